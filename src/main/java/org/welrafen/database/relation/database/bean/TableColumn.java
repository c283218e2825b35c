/*
 * Mutable bean for one column, as getFields and getSpatialTableWithColumns return it; tests filter
 * a column list on getIsPrimary to find the key column.
 */
package org.welrafen.database.relation.database.bean;

/**
 * A column of a table.
 */
public class TableColumn {
    private String name;
    private String type;
    private String comment;
    /**
     * A primitive, so it reads false until set, unlike the nullable String fields.
     */
    private boolean isPrimary;
    /**
     * Held as text rather than a boolean, and this class gives its values no form.
     */
    private String notnull;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean getIsPrimary() {
        return isPrimary;
    }

    public void setIsPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public String getNotnull() {
        return notnull;
    }

    public void setNotnull(String notnull) {
        this.notnull = notnull;
    }
}
