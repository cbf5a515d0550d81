/*
 * Holds one module-check row, built at once by the full constructor or filled field by field after
 * the empty one.
 */
package com.lorrera.greendao.entry;

/**
 * Plain entity holding an id, the module list and the firmware version as strings. Nothing checks
 * their contents. The no-argument constructor leaves both strings null.
 */
public class ModulesTable {
    /**
     * Because id is a primitive long, it is 0, never null, until it is set.
     */
    private long id;
    private String module;
    private String hexInfo;
    /**
     * Arguments are assigned in the order declared, so swapping module and hexInfo at a call site
     * still compiles.
     */
    public ModulesTable(long id, String module, String hexInfo) {
        this.id = id;
        this.module = module;
        this.hexInfo = hexInfo;
    }
    public ModulesTable() {
    }
    public long getId() {
        return this.id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getModule() {
        return this.module;
    }
    public void setModule(String module) {
        this.module = module;
    }
    public String getHexInfo() {
        return this.hexInfo;
    }
    public void setHexInfo(String hexInfo) {
        this.hexInfo = hexInfo;
    }

}
