/*
 * SQL condition that MetadataRepository runs for the module with this ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long Id;
    public long ModuleId;
    public String Query;
}
