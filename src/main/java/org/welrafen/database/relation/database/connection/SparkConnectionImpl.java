package org.welrafen.database.relation.database.connection;

/**
 * The connection of a Spark source, which connects to nothing.
 */
public class SparkConnectionImpl extends BaseConnection {
}
