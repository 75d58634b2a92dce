/*
 * Reads modules straight from the DatabaseHelper on every call, with no caching, and holds the id
 * of the module currently shown.
 */
package com.appyet.manager;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.Module;

import java.util.List;

/** The modules of the app, and the one on show. */
public class ModuleManager {
    private final DatabaseHelper database;
    /**
     * Starts at 0 and changes only through setCurrentModule. It is not checked against the
     * database.
     */
    public long currentModuleId;

    public ModuleManager(DatabaseHelper database) {
        this.database = database;
    }

    public Module getModule(long moduleId) {
        // Each call queries the database, so repeated calls return fresh objects rather than one
        // shared instance.
        return database.getModule(moduleId);
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }

    public List<Module> getModules() {
        return database.getModules();
    }
}
