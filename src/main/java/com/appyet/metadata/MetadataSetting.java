/*
 * App-wide switches and appearance. SearchConfig reads SearchMode, and ThemeManager reads Theme
 * and both colours.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public String Theme;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public int SearchMode;
    public String CardStyle;
}
