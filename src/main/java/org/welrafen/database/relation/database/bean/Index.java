package org.welrafen.database.relation.database.bean;

/**
 * An index of a table: its name and definition.
 */
public class Index {
    private String name;
    private String def;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }
}
