package com.lantatia.dialect;

/**
 * 连接提供者接口
 */
public interface ConnectionProvider {
    /**
     * Single method; each implementation decides how the connection is obtained.
     */
    com.sqltool.engine.sql.core.SqlConnection getConnection();
}
