/*
 * Holds all metadata. The lists start empty rather than null, so scans over them simply find
 * nothing, while MetadataSetting stays null until assigned.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
    public List<MetadataModuleTwitter> MetadataModuleTwitters = new ArrayList<>();
}
