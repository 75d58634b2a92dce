/*
 * Twitter settings, found through MetadataRepository.getTwitterMetadata by Guid.
 */
package com.appyet.metadata;

public class MetadataModuleTwitter {
    public String Guid;
    public String ConsumerKey;
    public String ConsumerSecret;
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
