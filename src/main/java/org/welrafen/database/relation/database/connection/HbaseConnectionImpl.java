package org.welrafen.database.relation.database.connection;

/**
 * The connection of an HBase vector store: the store's url and one namespace in it.
 */
public class HbaseConnectionImpl extends BaseConnection {
    private String url;
    private String namespace;

    public HbaseConnectionImpl(String url, String namespace) {
        this.url = url;
        this.namespace = namespace;
    }

    public String getUrl() {
        return url;
    }

    public String getNamespace() {
        return namespace;
    }
}
