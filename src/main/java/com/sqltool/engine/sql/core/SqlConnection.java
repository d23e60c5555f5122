package com.sqltool.engine.sql.core;

/**
 * The connection type that ConnectionProvider hands out.
 */
public interface SqlConnection {
}
