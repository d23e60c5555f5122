/*
 * Pairs each database with its code as a string and its lower-case name; the codes are the numbers
 * a session's dbType is compared with.
 */
package com.lantatia.dialect;

/**
 * 数据库类型编码与名称
 */
public enum Dialect {
    MYSQL("101", "mysql"),
    SQLSERVER("102", "sqlserver"),
    ORACLE("103", "oracle"),
    POSTGRESQL("104", "postgresql");

    private final String key;
    private final String value;

    Dialect(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
