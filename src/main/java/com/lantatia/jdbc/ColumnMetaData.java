/*
 * Implements JDBC ResultSetMetaData over arrays supplied by the caller, with one entry per column
 * in column order. Column indexes follow the JDBC 1-based convention and are shifted by one into
 * the arrays, so index 1 reads element 0. Most flags are constants rather than per-column data:
 * every column reports not nullable, writable and a String class name, whatever its type name. The
 * column count comes from the names array alone, so the type and size arrays must be at least as
 * long.
 */
package com.lantatia.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * Used for ResultSet meta data about each column.
 */
public final class ColumnMetaData implements ResultSetMetaData {
    /**
     * Table name.
     */
    private final String tableName;
    /**
     * List of all column names.
     */
    private final String[] columnNames;

    /**
     * List of all column types.
     */
    private final String[] columnTypeNames;

    /**
     * List of all column display sizes.
     */
    private final int[] columnDisplaySizes;

    /**
     * Create metadata about each column.
     *
     * @param tableName          name of the table.
     * @param columnNames        name of each column.
     * @param columnTypeNames    type name for each column.
     * @param columnDisplaySizes display size for each column.
     */
    public ColumnMetaData(String tableName, String[] columnNames, String[] columnTypeNames, int[] columnDisplaySizes) {
        // The arrays are kept as given, not copied, so later changes made by the caller show
        // through here.
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.columnDisplaySizes = columnDisplaySizes;
        this.columnTypeNames = columnTypeNames;
    }

    @Override
    public final Object unwrap(Class aClass) {
        return null;
    }

    @Override
    public final boolean isWrapperFor(Class aClass) {
        return false;
    }

    @Override
    public final int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public final boolean isAutoIncrement(int i) {
        return false;
    }

    @Override
    public final boolean isCaseSensitive(int i) {
        return false;
    }

    @Override
    public final boolean isSearchable(int i) {
        return false;
    }

    @Override
    public final boolean isCurrency(int i) {
        return false;
    }

    @Override
    public final int isNullable(int i) {
        return ResultSetMetaData.columnNoNulls;
    }

    @Override
    public final boolean isSigned(int i) {
        return false;
    }

    @Override
    public final int getColumnDisplaySize(int i) {
        // An index of 0 or above the column count throws ArrayIndexOutOfBoundsException rather
        // than SQLException.
        return columnDisplaySizes[i - 1];
    }

    @Override
    public final String getColumnLabel(int i) {
        return columnNames[i - 1];
    }

    @Override
    public final String getColumnName(int i) {
        return columnNames[i - 1];
    }

    @Override
    public final String getSchemaName(int i) {
        return null;
    }

    @Override
    public final int getPrecision(int i) {
        return 0;
    }

    @Override
    public final int getScale(int i) {
        return 0;
    }

    @Override
    public final String getTableName(int i) {
        // The argument is not read, so every index, including out-of-range ones, gets the same
        // table name.
        return tableName;
    }

    @Override
    public final String getCatalogName(int i) {
        return null;
    }

    @Override
    public final int getColumnType(int i) {
        // Matching is exact and case sensitive. A name such as "string" or "VARCHAR", or a null
        // name, matches nothing and falls through to Types.OTHER, while "Long" yields
        // Types.BIGINT.
        final String columnTypeName = columnTypeNames[i - 1];
        if ("String".equals(columnTypeName)) return Types.VARCHAR;
        if ("Integer".equals(columnTypeName)) return Types.INTEGER;
        if ("Long".equals(columnTypeName)) return Types.BIGINT;
        if ("Double".equals(columnTypeName)) return Types.DOUBLE;
        if ("Float".equals(columnTypeName)) return Types.FLOAT;
        if ("Boolean".equals(columnTypeName)) return Types.BOOLEAN;
        if ("Date".equals(columnTypeName)) return Types.DATE;
        if ("Timestamp".equals(columnTypeName)) return Types.TIMESTAMP;
        if ("Time".equals(columnTypeName)) return Types.TIME;
        if ("Array".equals(columnTypeName)) return Types.ARRAY;
        if ("Object".equals(columnTypeName)) return Types.JAVA_OBJECT; //Java object
        if ("Int32".equals(columnTypeName)) return Types.INTEGER; //alias for Integer
        if ("Int64".equals(columnTypeName)) return Types.BIGINT; //alias for Long
        return Types.OTHER;
    }

    @Override
    public final String getColumnTypeName(int i) {
        // Returns the caller's name unchanged, so it can differ from the type getColumnType
        // reports: "Int64" here comes out as BIGINT there.
        return columnTypeNames[i - 1];
    }

    @Override
    public final boolean isReadOnly(int i) {
        return false;
    }

    @Override
    public final boolean isWritable(int i) {
        return true;
    }

    @Override
    public final boolean isDefinitelyWritable(int i) {
        return true;
    }

    @Override
    public final String getColumnClassName(int i) {
        // Every column claims String as its Java class, even columns whose type name maps to
        // INTEGER or DATE.
        return String.class.getCanonicalName();
    }
}
