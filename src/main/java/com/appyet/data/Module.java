/*
 * Holds one app module row: its id, identity, display name, type and layout strings, its JSON
 * settings text and its place in the ordering.
 */
package com.appyet.data;

public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    /**
     * ForumManager.getForumModule parses this text and reads the string member Path of its
     * top-level object.
     */
    private String jsonData;
    /**
     * A primitive, so a module with no order set holds 0.
     */
    private int sortOrder;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
}
