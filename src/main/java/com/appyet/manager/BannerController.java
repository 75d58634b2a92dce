/*
 * Holds one view and switches it between GONE and VISIBLE. Before attach, or after attaching null,
 * hide and show do nothing.
 */
package com.appyet.manager;

import android.view.View;

/** Stand-in for the ad banner: a placeholder view in MainActivity that the lists hide and show; loads no ads. */
public class BannerController {
    private View banner;

    public void attach(View banner) {
        this.banner = banner;
    }

    public void hide() {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }
}
