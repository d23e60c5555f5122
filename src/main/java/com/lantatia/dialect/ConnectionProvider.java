/*
 * Single-method interface for anything that supplies a SqlConnection.
 */
package com.lantatia.dialect;

import com.sqltool.engine.sql.core.SqlConnection;

/**
 * 连接提供者接口
 */
public interface ConnectionProvider {
    SqlConnection getConnection();
}
