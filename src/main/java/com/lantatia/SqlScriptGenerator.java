/*
 * Builds T-SQL DDL scripts by reading catalog views through JDBC, and adds helpers for other
 * engines. getTableDefinition returns either a view's stored text or a CREATE TABLE followed by
 * sp_addextendedproperty calls. getIndexesAndConstraintsScript and getForeignKeysScript emit ALTER
 * TABLE and CREATE INDEX statements, then the extended properties of only the objects they
 * scripted. Each of these three first switches the connection's catalog, fills a query template
 * with the escaped name, walks the rows and ends every statement with a GO line. The remaining
 * methods turn Struct and Array values into nested lists, wrap a statement in a PL/SQL EXECUTE
 * IMMEDIATE block, script a PostgreSQL table or view, and collect printed server output.
 */
package com.lantatia;

import dm.jdbc.driver.DmdbStatement;

import java.io.PrintWriter;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据库元数据获取
 */
public class SqlScriptGenerator {
    /**
     * Column query for one table. All four %s slots receive the same escaped target name. Every
     * row also carries the sparse and identity flags and the table-wide identity seed and
     * increment. Through the left join on sys.computed_columns it carries the expression and
     * persisted flag of computed columns, which are null for ordinary columns. Rows come in
     * ordinal order, and that becomes the column order of the generated CREATE TABLE.
     */
    private static String GET_TABLE_DEFINITION = "select c.table_catalog,c.table_schema,c.table_name,c.column_name,c.data_type,c.character_maximum_length,c.character_octet_length,\n" +
            "c.numeric_precision,c.numeric_precision_radix,c.numeric_scale,c.datetime_precision,\n" +
            "c.character_set_name,c.collation_name,c.is_nullable,c.column_default,c.ordinal_position,columnproperty(object_id(c.table_schema+'.'+c.table_name),c.column_name,'IsSparse') is_sparse,\n" +
            "columnproperty(object_id(c.table_schema+'.'+c.table_name),c.column_name,'IsIdentity') is_identity,ident_seed(N'%s') ident_seed,ident_incr(N'%s') ident_incr,cc.expr,cc.is_persisted\n" +
            "from information_schema.columns c\n" +
            "inner join sys.objects o on c.TABLE_NAME=o.name and c.TABLE_SCHEMA=schema_name(o.schema_id)\n" +
            "left join (\n" +
            "    select schema_name(o.schema_id) AS schema_name, \n" +
            "        c.name AS column_name, \n" +
            "        object_name(c.object_id) AS table_name, \n" +
            "        type_name(c.user_type_id) AS data_type, \n" +
            "        c.definition expr,c.is_persisted\n" +
            "    from sys.computed_columns c\n" +
            "    join sys.objects o ON o.object_id = c.object_id\n" +
            "    where c.object_id=object_id(N'%s') and c.is_computed=1) cc on c.TABLE_SCHEMA=cc.schema_name and c.TABLE_NAME=cc.table_name and c.COLUMN_NAME=cc.column_name\n" +
            "where o.object_id=Object_Id(N'%s')\n" +
            "order by c.ordinal_position";

    /**
     * Returns one row per key column of each index on the table. index_id > 0 drops the heap
     * entry, is_hypothetical = 0 drops hypothetical indexes, and key_ordinal > 0 drops included
     * columns, so INCLUDE lists never reach the script. Ordering by index_id and then key_ordinal
     * keeps each index's columns in key order, and the merge in getIndexesAndConstraintsScript
     * preserves that order.
     */
    private static String GET_INDEXES_AND_CONSTRAINTS_SCRIPT = "select s.name schema_name, t.name table_name, c.name col_name, i.name index_name,i.type_desc,i.is_unique,i.is_primary_key,i.is_unique_constraint,i.is_disabled,ic.is_descending_key from sys.tables t\n" +
            "inner join sys.schemas s on s.schema_id = t.schema_id\n" +
            "inner join sys.indexes i on i.object_id = t.object_id\n" +
            "inner join sys.index_columns ic on ic.object_id = t.object_id and ic.index_id=i.index_id\n" +
            "inner join sys.columns c on c.object_id = t.object_id and c.column_id=ic.column_id\n" +
            "where i.index_id > 0\n" +
            " and i.is_hypothetical = 0\n" +
            " and ic.key_ordinal > 0\n" +
            " and t.object_id=object_id(N'%s')\n" +
            "order by i.index_id,ic.key_ordinal";

    /**
     * Returns one row per foreign key whose parent is the table. Each STUFF(... FOR XML PATH(''))
     * subquery builds a comma-joined list of QUOTENAME-bracketed columns in constraint_column_id
     * order, and STUFF then removes the leading comma. As a result cols and r_cols, for example
     * [a],[b], are pasted into the DDL unchanged.
     */
    private static String GET_FOREIGN_KEYS_SCRIPT = "select\n" +
            "  f.name AS foreign_key_name,\n" +
            "  OBJECT_NAME(f.parent_object_id) AS table_name,\n" +
            "  STUFF(\n" +
            "    (\n" +
            "      SELECT\n" +
            "        ',' + QUOTENAME([REFZ].[name])\n" +
            "      FROM\n" +
            "        [sys].[foreign_key_columns] [fkcolz]\n" +
            "        INNER JOIN [sys].[columns] [REFZ] ON [fkcolz].[parent_object_id] = [REFZ].[object_id]\n" +
            "        AND [fkcolz].[parent_column_id] = [REFZ].[column_id]\n" +
            "      WHERE\n" +
            "        [fkcolz].[parent_object_id] = [f].[parent_object_id]\n" +
            "        AND [fkcolz].[constraint_object_id] = [f].[object_id]\n" +
            "      ORDER BY\n" +
            "        [fkcolz].[constraint_column_id] FOR XML PATH(''),\n" +
            "        TYPE\n" +
            "    ).[value]('.', 'varchar(max)'),\n" +
            "    1,\n" +
            "    1,\n" +
            "    ''\n" +
            "  ) cols,\n" +
            "  SCHEMA_NAME (ft.schema_id) AS r_schema,\n" +
            "  OBJECT_NAME (f.referenced_object_id) AS r_table_name,\n" +
            "  STUFF(\n" +
            "    (\n" +
            "      SELECT\n" +
            "        ',' + QUOTENAME([REFZ].[name])\n" +
            "      FROM\n" +
            "        [sys].[foreign_key_columns] [fkcolz]\n" +
            "        INNER JOIN [sys].[columns] [REFZ] ON [fkcolz].[referenced_object_id] = [REFZ].[object_id]\n" +
            "        AND [fkcolz].[referenced_column_id] = [REFZ].[column_id]\n" +
            "      WHERE\n" +
            "        [fkcolz].[referenced_object_id] = [f].[referenced_object_id]\n" +
            "        AND [fkcolz].[constraint_object_id] = [f].[object_id]\n" +
            "      ORDER BY\n" +
            "        [fkcolz].[constraint_column_id] FOR XML PATH(''),\n" +
            "        TYPE\n" +
            "    ).[value]('.', 'varchar(max)'),\n" +
            "    1,\n" +
            "    1,\n" +
            "    ''\n" +
            "  ) r_cols,\n" +
            "  is_disabled,\n" +
            "  f.is_not_for_replication,\n" +
            "  delete_referential_action_desc,\n" +
            "  update_referential_action_desc\n" +
            "from\n" +
            "  sys.foreign_keys AS f\n" +
            "  INNER JOIN sys.tables as ft on f.referenced_object_id = ft.object_id\n" +
            "WHERE\n" +
            "  f.parent_object_id = OBJECT_ID(N'%s')";

    /**
     * Returns the check constraints of the one table, with their definition text and their
     * disabled and not-for-replication flags.
     */
    private static String GET_CHECK_CONSTRAINTS_SCRIPT = "select con.[name] as constraint_name,\n" +
            "    schema_name(t.schema_id) + '.' + t.[name]  as [table],\n" +
            "    con.[definition],\n" +
            "    con.is_disabled,\n" +
            "    con.is_not_for_replication\n" +
            "from sys.check_constraints con\n" +
            "inner join sys.objects t on con.parent_object_id = t.object_id\n" +
            "where t.object_id=object_id(N'%s')";

    /**
     * Lists column-level extended properties: the first %s is the schema and the second the table.
     * Each row gives objname (the column), name and value.
     */
    private static String GET_EXTENDED_PROPERTIES = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'TABLE', N'%s', 'COLUMN', default)";
    /**
     * Lists table-level extended properties. The ? markers are bound as schema, then table,
     * through a PreparedStatement rather than String.format.
     */
    private static String GET_SP_EXTENDED_PROPERTIES = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',?, 'TABLE', ?, default, default)";
    /**
     * The %s slots take, in order, property name, value, schema and table. Callers escape every
     * argument before formatting.
     */
    private static String SP_ADD_EXTENDED_PROPERTY =
            "EXEC sp_addextendedproperty\n" +
                    "'%s', N'%s',\n" +
                    "'SCHEMA', N'%s',\n" +
                    "'TABLE', N'%s'";

    /**
     * Same call as the table form, with a fifth %s for the column name.
     */
    private static String SP_ADD_EXTENDED_PROPERTY_COL =
            "EXEC sp_addextendedproperty\n" +
                    "'%s', N'%s',\n" +
                    "'SCHEMA', N'%s',\n" +
                    "'TABLE', N'%s',\n" +
                    "'COLUMN', N'%s'";

    /**
     * Lists index-level properties of the table; objname is the index name, which is later matched
     * against the scripted index names.
     */
    private static String GET_INDEXES_EXT_PROPERTIES = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'TABLE', N'%s', 'INDEX', default)";
    /**
     * Lists constraint-level properties. Both the index/constraint script and the foreign key
     * script run it, and each filters the rows by its own set of scripted names.
     */
    private static String GET_CONSTRAINTS_EXT_PROPERTIES = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'TABLE', N'%s', 'CONSTRAINT', default)";
    /**
     * Index property call; the fifth %s is the index name.
     */
    private static String SP_ADD_EXTENDED_PROPERTY_IDX =
            "EXEC sp_addextendedproperty\n" +
                    "'%s', N'%s',\n" +
                    "'SCHEMA', N'%s',\n" +
                    "'TABLE', N'%s',\n" +
                    "'INDEX', N'%s'";
    /**
     * Constraint property call; the fifth %s is the constraint name.
     */
    private static String SP_ADD_EXTENDED_PROPERTY_CONS =
            "EXEC sp_addextendedproperty\n" +
                    "'%s', N'%s',\n" +
                    "'SCHEMA', N'%s',\n" +
                    "'TABLE', N'%s',\n" +
                    "'CONSTRAINT', N'%s'";

    /**
     * Yields one row whose is_view is positive when the named object is a view. getTableDefinition
     * uses it to choose between the stored view text and a generated CREATE TABLE.
     */
    private static final String IS_VIEW = "select objectproperty(object_id(N'%s'),'IsView') is_view";

    public int sqlType;
    public int sqlPrecision;
    public int sqlScale;
    public String this_schema_name;
    public String this_table_name;

    SqlScriptGenerator() {}

    @SneakyThrows
    public static String getTableDefinition(Connection conn, String catalog, String targetName) {
        // Setting the catalog first makes object_id, information_schema and the sys views below
        // resolve in that database.
        conn.setCatalog(DbUtil.normalizeIdentifier(102, catalog));
        //判断是否视图先
        Statement viewStmt = null;
        ResultSet viewRset = null;
        try {
            viewStmt = conn.createStatement();
            viewRset = viewStmt.executeQuery(String.format(IS_VIEW, DbUtil.escapeSingleQuotes(targetName)));
            // For a view, the method returns the trimmed object_definition text at once, and none
            // of the table queries run. A null definition comes back as an empty string.
            if (viewRset.next() && viewRset.getInt("is_view") > 0) {
                String definition = "";
                ResultSet rset = null;
                try {
                    // Re-executing viewStmt closes viewRset under JDBC rules, so viewRset must not be read
                    // after this; the later close of viewRset is a no-op.
                    rset = viewStmt.executeQuery(String.format("select object_definition(object_id(N'%s')) definition", DbUtil.escapeSingleQuotes(targetName)));
                    if (rset.next()) {
                        definition = StringUtils.trimToEmpty(rset.getString("definition"));
                    }
                } finally {
                    if (rset != null) {
                        rset.close();
                    }
                }
                // This return still passes through the outer finally, so viewRset and viewStmt are
                // closed.
                return definition;
            }
        } finally {
            if (viewRset != null) {
                viewRset.close();
            }
            if (viewStmt != null) {
                viewStmt.close();
            }
        }

        new VariableLengthTypes();
        new FixedLengthTypes();
        StringBuilder sb = new StringBuilder();
        Statement stmt = null;

        ResultSet colResults = null;
        int cols = 0;
        String sql = null;

        // The schema defaults to dbo when the name has no dot; otherwise the name is split at the
        // first dot. So sales.orders gives sales and orders, and a.b.c gives a and b.c. These
        // parts drive the property lookups, while the column query uses the full targetName.
        String this_schema_name = "dbo";
        String this_table_name = targetName;
        int pos = targetName.indexOf('.');
        if (pos >= 0) {
            this_schema_name = targetName.substring(0, pos);
            this_table_name = targetName.substring(pos + 1);
        }

        // print columns
        sb.append("CREATE TABLE ");
        sb.append(DbUtil.quoteQualifiedName(102, targetName));
        sb.append(" (\n");

        try {
            String targetLiteral = DbUtil.escapeSingleQuotes(targetName);
            // All four placeholders of the column template take the same escaped name.
            sql = String.format(GET_TABLE_DEFINITION, targetLiteral, targetLiteral, targetLiteral, targetLiteral);
            stmt = conn.createStatement();
            colResults = stmt.executeQuery(sql);

            // Each column row becomes one line. The separator is written before every column
            // except the first, so no comma precedes the closing parenthesis.
            while (colResults.next()) {
                if (cols > 0) {
                    sb.append(",\n");
                }
                cols++;
                sb.append("  ");
                String colName = colResults.getString("column_name");
                sb.append(colName);
                String expr = colResults.getString("expr");
                // A computed column is written as name AS expression, with PERSISTED when flagged,
                // and carries no data type. An ordinary column gets its type plus a size suffix
                // chosen by the switch below.
                if (StringUtils.isNotBlank(expr)){
                    sb.append(" AS ");
                    sb.append(expr);
                    if (BooleanUtils.isTrue(colResults.getBoolean("is_persisted"))){
                        sb.append(" PERSISTED");
                    }
                }else {
                    sb.append(" ");
                    String dataType = colResults.getString("data_type");
                    sb.append(dataType);
                    // getInt returns 0 for SQL NULL, so a type without length, precision or scale
                    // reads as 0 in these variables.
                    int charLen = colResults.getInt("character_maximum_length");
                    int timeScale = colResults.getInt("datetime_precision");
                    int precision = colResults.getInt("numeric_precision");
                    int scale = colResults.getInt("numeric_scale");
                    switch (dataType.trim().toLowerCase()) {
                        case "time":
                        case "datetime2":
                        case "datetimeoffset":
                            // A scale of 7 is left off and any smaller scale is written. For
                            // example, datetime2 with datetime_precision 3 gives datetime2(3),
                            // while precision 7 gives plain datetime2.
                            if (timeScale < 7) {
                                sb.append("(" + timeScale + ")");
                            }
                            break;
                        case "char":
                        case "varchar":
                        case "nchar":
                        case "nvarchar":
                        case "binary":
                        case "varbinary":
                            // character_maximum_length is -1 for max types, so varchar(max) comes
                            // out with (max) and nvarchar(50) with (50). A NULL length, read as 0,
                            // adds no suffix.
                            if (charLen < 0) {
                                sb.append("(max)");
                            } else if (charLen > 0) {
                                sb.append("(" + charLen + ")");
                            }
                            break;

                        case "numeric":
                        case "decimal":
                            // Precision and scale are always written, e.g. decimal(18,2).
                            sb.append("(" + precision + "," + scale + ")");
                            break;

                        case "float":
                            // Only a precision other than 53 is written, so float(24) keeps its
                            // suffix and float(53) prints as plain float.
                            if (precision != 53) {
                                sb.append("(" + precision + ")");
                            }
                            break;

                        // These types get no suffix, and neither does any type not listed.
                        case "datetime":
                        case "text":
                        case "real":
                        case "money":
                        case "image":
                            // no additional info
                            break;

                        default:
                            break;
                    }
                }

                // is_identity comes from columnproperty. Seed and increment come from the
                // ident_seed and ident_incr columns, which hold the same values on every row of
                // the table.
                int isIdentity = colResults.getInt("is_identity");
                if (isIdentity > 0) {
                    sb.append(" IDENTITY");
                    int seed = colResults.getInt("ident_seed");
                    int incr = colResults.getInt("ident_incr");
                    // Seed and increment are appended whenever an increment is read, for example
                    // "IDENTITY(0,-1)". Otherwise a bare IDENTITY is written.
                    if (incr != 0) {
                        sb.append("(" + seed + "," + incr + ")");
                    }
                }

                // Any non-blank collation_name is written as an explicit COLLATE clause.
                String collate = colResults.getString("collation_name");
                if (collate != null && collate.trim().length() > 0) {
                    sb.append(" COLLATE ");
                    sb.append(collate);
                }

                // columnproperty yields 1 for sparse columns; any positive value adds SPARSE.
                int isSparse = colResults.getInt("is_sparse");
                if (isSparse > 0) {
                    sb.append(" SPARSE");
                }

                // Any is_nullable value other than yes (case ignored), including null, produces
                // NOT NULL.
                String nullable = colResults.getString("is_nullable");
                if (!"yes".equalsIgnoreCase(nullable)) {
                    sb.append(" NOT NULL");
                }

                // column_default is copied exactly as stored, usually already in parentheses such
                // as ((0)), so it is not wrapped again.
                String defaultValue = colResults.getString("column_default");
                if (defaultValue != null && defaultValue.trim().length() > 0) {
                    sb.append(" DEFAULT ");
                    sb.append(defaultValue);
                }
            }
        } finally {
            // Failures while closing are swallowed so that they cannot replace an exception thrown
            // while reading the rows.
            if (colResults != null) try {
                colResults.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        // end of CREATE TABLE statement
        sb.append(")\n" + "GO\n");

        //获取表的扩展属性
        ResultSet rset = null;
        PreparedStatement pst = null;
        try {
            // Each table-level property with a non-empty value becomes an sp_addextendedproperty
            // call followed by GO. Every argument is escaped for its N'...' literal.
            pst = conn.prepareStatement(GET_SP_EXTENDED_PROPERTIES);
            pst.setString(1, this_schema_name);
            pst.setString(2, this_table_name);
            rset = pst.executeQuery();
            while (rset.next()) {
                String propName = rset.getString("name");
                String propVal = rset.getString("value");
                // Properties whose value is null or empty are not recreated.
                if (propVal != null && propVal.length() > 0) {
                    sb.append(String.format(SP_ADD_EXTENDED_PROPERTY, DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propVal), DbUtil.escapeSingleQuotes(this_schema_name), DbUtil.escapeSingleQuotes(this_table_name)));
                    sb.append("\n" + "GO\n");
                }
            }
        } finally {
            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (pst != null) try {
                pst.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        //获取列的扩展属性
        sql = String.format(GET_EXTENDED_PROPERTIES, DbUtil.escapeSingleQuotes(this_schema_name), DbUtil.escapeSingleQuotes(this_table_name));
        // stmt was closed above, so a new statement is created for the column-level property
        // query.
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                // objname holds the column name because the query asks for the COLUMN level.
                String colName = rset.getString("objname");
                String propName = rset.getString("name");
                String propVal = rset.getString("value");
                if (propVal != null && propVal.length() > 0) {
                    sb.append(String.format(SP_ADD_EXTENDED_PROPERTY_COL, DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propVal), DbUtil.escapeSingleQuotes(this_schema_name), DbUtil.escapeSingleQuotes(this_table_name), DbUtil.escapeSingleQuotes(colName)));
                    sb.append("\n" + "GO\n");
                }
            }
        } finally {
            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        // The script ends up as CREATE TABLE ... ) and GO, then the table properties, then the
        // column properties, each call followed by its own GO.
        return sb.toString();
    }

    /**
     * Scripts the primary keys, unique constraints, other indexes and check constraints of
     * tableName, then the extended properties attached to exactly those objects. tableName is
     * passed whole to object_id and, split at the first dot, supplies schema and table for the
     * property lookups. Unlike getTableDefinition, this method declares SQLException.
     */
    public static String getIndexesAndConstraintsScript(Connection conn, String catalog, String tableName) throws SQLException {
        conn.setCatalog(DbUtil.normalizeIdentifier(102, catalog));

        StringBuilder sb = new StringBuilder();

        // Holds the lower-cased names of every index and check constraint scripted here. The
        // property sections emit only names found in this set, so foreign key properties, which
        // the same constraint query also returns, are left to getForeignKeysScript.
        Set<String> indexNames = new HashSet<String>();
        Statement stmt = null;
        ResultSet rset = null;
        List<Map<String,String>> rows = null;
        try {
            //处理普通索引
            String sql = String.format(GET_INDEXES_AND_CONSTRAINTS_SCRIPT, DbUtil.escapeSingleQuotes(tableName));

            rows = new ArrayList<Map<String,String>>();
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                Map<String,String> row = new HashMap<String,String>();
                row.put("schema_name",rset.getString("schema_name"));
                row.put("table_name",rset.getString("table_name"));
                // Column names are quoted as they are read, and a descending key gets DESC
                // appended before the merge. The merged list therefore keeps each column's
                // direction, e.g. a, b DESC.
                row.put("col_name",DbUtil.quoteIdentifier(102, rset.getString("col_name")));
                row.put("index_name",rset.getString("index_name"));
                row.put("type_desc",rset.getString("type_desc"));
                row.put("is_unique",rset.getString("is_unique"));
                row.put("is_primary_key",rset.getString("is_primary_key"));
                row.put("is_unique_constraint",rset.getString("is_unique_constraint"));
                row.put("is_disabled",rset.getString("is_disabled"));
                row.put("is_descending_key",rset.getString("is_descending_key"));
                if (DbUtil.isTrueString(row.get("is_descending_key"))) {
                    row.put("col_name",row.get("col_name") + " DESC");
                }
                rows.add(row);
            }

        } finally {
            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        //concat multiple columns into single row index command
        for (int i = 0; i < rows.size(); i++ ){
            Map<String,String> row = rows.get(i);
            String indexName = row.get("index_name");
            if (indexName != null) {
                // Later rows with the same index name (case ignored) are folded into row i and
                // removed. j is not advanced after a removal because the next row shifts into slot
                // j. For example, IX1:a, IX1:b, IX2:c become IX1 with "a, b" and IX2 with "c".
                for ( int j = i + 1; j < rows.size() ;) {
                    Map<String,String> otherRow = rows.get(j);
                    if (indexName.equalsIgnoreCase(otherRow.get("index_name"))) {
                        row.put("col_name",row.get("col_name") + ", " + otherRow.get("col_name"));
                        rows.remove(j);
                    }else{
                        j++;
                    }
                }
            }
        }

        //process the columns
        for (int i = 0; i < rows.size(); i++ ){
            Map<String,String> row = rows.get(i);
            String indexName = row.get("index_name");
            if (indexName != null) {
                indexNames.add(indexName.toLowerCase());
                // A primary key is tested first, then a unique constraint, and anything else
                // becomes CREATE [UNIQUE] INDEX. Only a type_desc of CLUSTERED writes CLUSTERED;
                // every other index type is written as NONCLUSTERED.
                if (DbUtil.isTrueString(row.get("is_primary_key"))) {
                    StringBuilder sbTemp = new StringBuilder();
                    sbTemp.append("ALTER TABLE " + DbUtil.quoteQualifiedName(102, tableName));
                    sbTemp.append(" ADD CONSTRAINT " + DbUtil.quoteIdentifier(102, row.get("index_name")));
                    sbTemp.append(" PRIMARY KEY");
                    if ("CLUSTERED".equalsIgnoreCase(row.get("type_desc"))) {
                        sbTemp.append(" CLUSTERED");
                    } else {
                        sbTemp.append(" NONCLUSTERED");
                    }
                    sbTemp.append(" (" + row.get("col_name") + ")");
                    sbTemp.append("\n" + "GO\n");
                    sb.append(sbTemp);
                }else if (DbUtil.isTrueString(row.get("is_unique_constraint"))) {
                    StringBuilder sbTemp = new StringBuilder();
                    sbTemp.append("ALTER TABLE " + DbUtil.quoteQualifiedName(102, tableName));
                    sbTemp.append(" ADD CONSTRAINT " + DbUtil.quoteIdentifier(102, row.get("index_name")));
                    sbTemp.append(" UNIQUE");
                    if ("CLUSTERED".equalsIgnoreCase(row.get("type_desc"))) {
                        sbTemp.append(" CLUSTERED");
                    } else {
                        sbTemp.append(" NONCLUSTERED");
                    }
                    sbTemp.append(" (" + row.get("col_name") + ")");
                    sbTemp.append("\n" + "GO\n");
                    // After the creating statement, a disabled index gets ALTER INDEX ... DISABLE
                    // in its own batch. Only this branch and the plain-index branch do so; the
                    // primary key branch writes no DISABLE.
                    if (DbUtil.isTrueString(row.get("is_disabled"))) {
                        sbTemp.append("ALTER INDEX " + DbUtil.quoteIdentifier(102, row.get("index_name")));
                        sbTemp.append(" ON " + DbUtil.quoteQualifiedName(102, tableName));
                        sbTemp.append(" DISABLE");
                        sbTemp.append("\n" + "GO\n");
                    }
                    sb.append(sbTemp);

                }else{
                    StringBuilder sbTemp = new StringBuilder();
                    sbTemp.append("CREATE");

                    // is_unique on a plain index writes CREATE UNIQUE; primary keys and unique
                    // constraints were already taken by the earlier branches.
                    if (DbUtil.isTrueString(row.get("is_unique"))) {
                        sbTemp.append(" UNIQUE");
                    }
                    if ("CLUSTERED".equalsIgnoreCase(row.get("type_desc"))) {
                        sbTemp.append(" CLUSTERED");
                    } else {
                        sbTemp.append(" NONCLUSTERED");
                    }
                    sbTemp.append(" INDEX " + DbUtil.quoteIdentifier(102, row.get("index_name")));
                    sbTemp.append(" ON " + DbUtil.quoteQualifiedName(102, tableName));
                    sbTemp.append(" (" + row.get("col_name") + ")");
                    sbTemp.append("\n" + "GO\n");

                    if (DbUtil.isTrueString(row.get("is_disabled"))) {
                        sbTemp.append("ALTER INDEX " + DbUtil.quoteIdentifier(102, row.get("index_name")));
                        sbTemp.append(" ON " + DbUtil.quoteQualifiedName(102, tableName));
                        sbTemp.append(" DISABLE");
                        sbTemp.append(  "\n" + "GO\n");
                    }

                    sb.append(sbTemp);
                }
            }
        }

        //获取检查约束check约束
        String sql = String.format(GET_CHECK_CONSTRAINTS_SCRIPT, DbUtil.escapeSingleQuotes(tableName));
        // Each check constraint's name joins indexNames so its properties are emitted later. A NOT
        // FOR REPLICATION constraint gets that clause before the definition. A disabled one is
        // added and then followed by ALTER TABLE ... NOCHECK CONSTRAINT.
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                sb.append("ALTER TABLE " + DbUtil.quoteQualifiedName(102, tableName));

                String con_name = rset.getString("constraint_name");
                indexNames.add(con_name.toLowerCase());
                sb.append(" ADD CONSTRAINT " + DbUtil.quoteIdentifier(102, con_name));
                sb.append(" CHECK");
                boolean isNotForReplication = rset.getBoolean("is_not_for_replication");
                if (isNotForReplication) {
                    sb.append(" NOT FOR REPLICATION ");
                }
                // definition is copied from sys.check_constraints, which stores it in parentheses,
                // e.g. ([qty]>(0)).
                sb.append(" " + rset.getString("definition"));
                sb.append("\n" + "GO\n");
                boolean isDisabled = rset.getBoolean("is_disabled");
                if (isDisabled) {
                    sb.append("ALTER TABLE " + DbUtil.quoteQualifiedName(102, tableName));
                    sb.append(" NOCHECK CONSTRAINT " + DbUtil.quoteIdentifier(102, con_name));
                    sb.append("\n" + "GO\n");
                }
            }
        } finally {

            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        // Uses the same first-dot split as getTableDefinition, defaulting to dbo when the name has
        // no dot.
        String schema_name = "dbo";
        String table_name = tableName;
        int idx = tableName.indexOf('.');
        if (idx >= 0) {
            schema_name = tableName.substring(0, idx);
            table_name = tableName.substring(idx + 1);
        }

        //获取索引相关的扩展属性
        sql = String.format(GET_INDEXES_EXT_PROPERTIES, DbUtil.escapeSingleQuotes(schema_name), DbUtil.escapeSingleQuotes(table_name));
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                String index_name = rset.getString("objname");
                String propName = rset.getString("name");
                String propVal = rset.getString("value");
                // The lookup returns properties for every index of the table. Only names collected
                // above, compared lower-cased, are scripted, and empty values are skipped.
                if (indexNames.contains(index_name.toLowerCase())) {
                    if (propVal != null && propVal.length() > 0) {
                        sb.append(String.format(SP_ADD_EXTENDED_PROPERTY_IDX, DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propVal), DbUtil.escapeSingleQuotes(schema_name), DbUtil.escapeSingleQuotes(table_name), DbUtil.escapeSingleQuotes(index_name)));
                        sb.append("\n" + "GO\n");
                    }
                }
            }
        } finally {
            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        //获取约束相关的扩展属性
        sql = String.format(GET_CONSTRAINTS_EXT_PROPERTIES, DbUtil.escapeSingleQuotes(schema_name), DbUtil.escapeSingleQuotes(table_name));
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                String constraint_name = rset.getString("objname");
                String propName = rset.getString("name");
                String propVal = rset.getString("value");
                // The constraint lookup also returns constraints not scripted here, such as
                // foreign keys. Those are dropped because their names are not in indexNames.
                if (indexNames.contains(constraint_name.toLowerCase())) {
                    if (propVal != null && propVal.length() > 0) {
                        sb.append(String.format(SP_ADD_EXTENDED_PROPERTY_CONS, DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propVal), DbUtil.escapeSingleQuotes(schema_name), DbUtil.escapeSingleQuotes(table_name), DbUtil.escapeSingleQuotes(constraint_name)));
                        sb.append("\n" + "GO\n");
                    }
                }
            }
        } finally {
            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }
        // Output order is key and index statements, check constraints, index properties, then
        // constraint properties.
        return sb.toString();

    }

    /**
     * Scripts every foreign key declared on tableName as ALTER TABLE ... ADD CONSTRAINT ...
     * FOREIGN KEY, then the extended properties of those keys. The referenced table is prefixed
     * with its quoted schema when r_schema is non-empty.
     */
    public static String getForeignKeysScript(Connection conn, String catalog, String tableName) throws SQLException {
        conn.setCatalog(DbUtil.normalizeIdentifier(102, catalog));

        StringBuilder sb = new StringBuilder();

        // Collects lower-cased foreign key names, used to filter the constraint properties further
        // down.
        Set<String> indexNames = new HashSet<String>();
        Statement stmt = null;
        ResultSet rset = null;
        //处理外键
        String sql = String.format(GET_FOREIGN_KEYS_SCRIPT, DbUtil.escapeSingleQuotes(tableName));
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                sb.append("ALTER TABLE " + DbUtil.quoteQualifiedName(102, tableName));

                String fkey_name = rset.getString("foreign_key_name");
                indexNames.add(fkey_name.toLowerCase());
                sb.append(" ADD CONSTRAINT " + DbUtil.quoteIdentifier(102, fkey_name));
                sb.append(" FOREIGN KEY");
                // cols and r_cols arrive already bracketed and comma-joined by the query, so they
                // are not quoted again here.
                sb.append(" (" + rset.getString("cols") + ")");
                String r_schema = rset.getString("r_schema");
                String r_table = DbUtil.quoteIdentifier(102, rset.getString("r_table_name"));
                if (r_schema != null && r_schema.length() > 0) {
                    r_table = DbUtil.quoteIdentifier(102, r_schema) + "." + r_table;
                }
                sb.append(" REFERENCES " + r_table);
                sb.append(" (" + rset.getString("r_cols") + ")");
                // Action descriptions become clauses by replacing underscores with spaces.
                // SET_NULL gives ON DELETE SET NULL, and NO_ACTION gives ON DELETE NO ACTION,
                // which is also written whenever the description is non-empty.
                String d_action = rset.getString("delete_referential_action_desc");
                if (d_action != null && d_action.length() > 0) {
                    sb.append(" ON DELETE " + d_action.replace("_", " "));
                }
                String u_action = rset.getString("update_referential_action_desc");
                if (u_action != null && u_action.length() > 0) {
                    sb.append(" ON UPDATE " + u_action.replace("_", " "));
                }

                boolean isNotForReplication = rset.getBoolean("is_not_for_replication");
                if (isNotForReplication) {
                    sb.append(" NOT FOR REPLICATION ");
                }
                sb.append("\n" + "GO\n");
                // A disabled key is first added and then switched off with NOCHECK CONSTRAINT in
                // its own batch.
                boolean isDisabled = rset.getBoolean("is_disabled");
                if (isDisabled) {
                    sb.append("ALTER TABLE " + DbUtil.quoteQualifiedName(102, tableName));
                    sb.append(" NOCHECK CONSTRAINT " + DbUtil.quoteIdentifier(102, fkey_name));
                    sb.append("\n" + "GO\n");
                }
            }
        } finally {

            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }

        // Same first-dot split, defaulting to dbo, for the property lookup.
        String schema_name = "dbo";
        String table_name = tableName;
        int idx = tableName.indexOf('.');
        if (idx >= 0) {
            schema_name = tableName.substring(0, idx);
            table_name = tableName.substring(idx + 1);
        }

        //获取外键约束相关的扩展属性
        sql = String.format(GET_CONSTRAINTS_EXT_PROPERTIES, DbUtil.escapeSingleQuotes(schema_name), DbUtil.escapeSingleQuotes(table_name));
        try {
            stmt = conn.createStatement();
            rset = stmt.executeQuery(sql);
            while (rset.next()) {
                String constraint_name = rset.getString("objname");
                String propName = rset.getString("name");
                String propVal = rset.getString("value");
                // Only properties of foreign keys scripted above pass this filter; check and key
                // constraint properties belong to getIndexesAndConstraintsScript.
                if (indexNames.contains(constraint_name.toLowerCase())) {
                    if (propVal != null && propVal.length() > 0) {
                        sb.append(String.format(SP_ADD_EXTENDED_PROPERTY_CONS, DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propVal), DbUtil.escapeSingleQuotes(schema_name), DbUtil.escapeSingleQuotes(table_name), DbUtil.escapeSingleQuotes(constraint_name)));
                        sb.append("\n" + "GO\n");
                    }
                }
            }
        } finally {
            if (rset != null) try {
                rset.close();
            } catch (SQLException e) {
                // ignore
            }
            if (stmt != null) try {
                stmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }
        return sb.toString();

    }

    /**
     * Converts a Struct's attributes to a List in attribute order. It recurses, so nested Structs
     * become nested Lists and nested Arrays go through arrayToList. Null attributes stay as null
     * entries, and a null Struct returns null.
     */
    public static List structToList(Struct struct) throws SQLException {
        if (struct == null) return null;
        List<Object> ret = new ArrayList<Object>();
        Object[] attrs = struct.getAttributes();
        for (Object attr : attrs) {
            if (attr == null) {
                ret.add(null);
                continue;
            }
            if (attr instanceof Struct) {
                ret.add(structToList((Struct) attr));
            } else if (attr instanceof Array) {
                ret.add(arrayToList((Array) attr));
            } else {
                ret.add(attr);
            }
        }
        return ret;
    }

    /**
     * Does the same conversion for an Array. getArray() is cast to Object[], so the driver must
     * return an object array. For example, an array of two Structs gives a list of two attribute
     * lists.
     */
    private static List arrayToList(Array arr) throws SQLException {
        if (arr == null) return null;
        List ret = new ArrayList();
        // Arrays.asList only wraps the elements for iteration; the method builds and returns a
        // separate list, ret.
        List list = Arrays.asList((Object[]) arr.getArray());
        for (Object obj : list) {
            if (obj == null) {
                ret.add(null);
                continue;
            }
            if (obj instanceof Struct) {
                ret.add(structToList((Struct) obj));
            } else if (obj instanceof Array) {
                ret.add(arrayToList((Array) obj));
            } else {
                ret.add(obj);
            }
        }
        return ret;
    }

    /**
     * Writes stmt into an anonymous PL/SQL block, followed by a line holding only /. Errors with
     * SQLCODE -955 or -1408 are ignored and any other error is re-raised. A blank statement writes
     * nothing.
     */
    public static void writeExecuteImmediateIgnoringExisting(PrintWriter writer, String stmt) {
        if (StringUtils.isBlank(stmt)){
            return;
        }
        // Trailing semicolons are removed because the template adds its own ; after the quoted
        // string. Runs of CR and LF then collapse to one space, so "CREATE TABLE t (\n id INT);"
        // becomes "CREATE TABLE t ( id INT)". Finally the text is escaped for the single-quoted
        // literal.
        stmt = StringUtils.stripEnd(stmt.trim(),";");
        stmt = stmt.replaceAll("[\\r\\n]+"," ");
        stmt = DbUtil.escapeSingleQuotes(stmt);

        final String TMPL = "BEGIN\n" +
                "    EXECUTE IMMEDIATE '%s';\n" +
                "EXCEPTION\n" +
                "    WHEN OTHERS THEN\n" +
                "        IF SQLCODE = -955 or SQLCODE = -1408 THEN\n" +
                "          NULL;\n" +
                "        ELSE\n" +
                "           RAISE;\n" +
                "        END IF;\n" +
                "END;\n" +
                "/";

        writer.println(String.format(TMPL,stmt));
    }

    /**
     * Prepares the statement the same way as writeExecuteImmediateIgnoringExisting, but the
     * handler discards every error, so the block never fails.
     */
    public static void writeExecuteImmediateIgnoringAll(PrintWriter writer, String stmt) {

        if (StringUtils.isBlank(stmt)){
            return;
        }
        stmt = StringUtils.stripEnd(stmt.trim(),";");
        stmt = stmt.replaceAll("[\\r\\n]+"," ");
        stmt = DbUtil.escapeSingleQuotes(stmt);
        final String TMPL = "BEGIN\n" +
                "    EXECUTE IMMEDIATE '%s';\n" +
                "EXCEPTION\n" +
                "    WHEN OTHERS THEN NULL;\n" +
                "END;\n" +
                "/";

        writer.println(String.format(TMPL, stmt));
    }

    /**
     * Returns PostgreSQL DDL for tableName: CREATE VIEW ... AS with pg_get_viewdef for a view, or
     * a CREATE TABLE built from pg_attribute for any other relation. The relkind tests let only
     * one branch of the UNION ALL return a row. The method returns null when no row comes back.
     */
    public static String getPostgresTableDefinition(final DbSession con, String schemaName, String tableName) throws SQLException {
        con.setSchema(schemaName);
        ResultSet resultSet = null;
        String ret = null;
        // In the table branch, each column becomes its quoted name, the format_type text, and NULL
        // or NOT NULL. It then gets either a DEFAULT for ordinary columns or GENERATED ALWAYS AS
        // ... STORED when is_gen is 1, followed by the collation and an identity clause taken from
        // the dependent pg_sequence. array_agg joins the columns with commas inside CREATE TABLE
        // name ( ... );.
        String sqlTemplate = "select 'CREATE VIEW '||format('%s.%s',c.relnamespace::regnamespace::text,quote_ident(c.relname))||E' AS\\n'||pg_get_viewdef(c.oid,true) as definition\n" +
                "from pg_class c where c.relkind = 'v' and c.oid='{tableName}'::regclass\n" +
                "union all\n" +
                "select\n" +
                "    'CREATE TABLE '||table_name||E'\\n(\\n'||\n" +
                "    array_to_string(\n" +
                "        array_agg('    '||quote_ident(column_name)||' '||col_type||' '||not_null||\n" +
                "        case when is_gen!=1 and length(col_default)>0 then (' DEFAULT '||col_default) else '' end||\n" +
                "        col_collation||\n" +
                "        case when is_gen=1 and length(col_default)>0 then (' GENERATED ALWAYS AS ' ||col_default||'  STORED') else '' end||\n" +
                "        iden),\n" +
                "        E',\\n'\n" +
                "    )||E'\\n);\\n' as definition\n" +
                "from\n" +
                "(\n" +
                "    select\n" +
                "        c.oid::regclass::text AS table_name, a.attname AS column_name,\n" +
                "        pg_catalog.format_type(a.atttypid, a.atttypmod) as col_type,\n" +
                "        case when a.attnotnull then 'NOT NULL' else 'NULL' end as not_null,\n" +
                "        coalesce(substring(pg_catalog.pg_get_expr(d.adbin, d.adrelid), '(.*)'),'') as col_default,\n" +
                "        case when length(cl.collname)>0 then ' COLLATE '||format('%s.%s',cl.collnamespace::regnamespace::text,quote_ident(cl.collname)) else '' end as col_collation,\n" +
                "        case when a.attidentity in ('a','d') and seq.seqrelid is not null then\n" +
                "            ' GENERATED '||(case when a.attidentity='a' then 'ALWAYS' else 'BY DEFAULT' end)||\n" +
                "            ' AS IDENTITY (START WITH '||seq.seqstart||' INCREMENT BY '||seq.seqincrement||' MINVALUE '||seq.seqmin||' MAXVALUE '||seq.seqmax||')'\n" +
                "            else '' end as iden,\n" +
                "         {canGenerated} is_gen\n" +
                "    from pg_class c\n" +
                "    inner join pg_attribute a on a.attrelid = c.oid\n" +
                "    left join pg_catalog.pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum\n" +
                "    left join pg_collation cl on a.attcollation=cl.oid\n" +
                "    left join pg_depend as d_seq on d_seq.refobjid = c.oid and d_seq.refobjsubid = a.attnum and (d_seq.classid = 'pg_catalog.pg_class'::regclass and d_seq.refclassid = 'pg_catalog.pg_class'::regclass and d_seq.deptype = 'i')\n" +
                "    left join pg_sequence seq on d_seq.objid=seq.seqrelid\n" +
                "    where c.relkind != 'v' and c.oid='{tableName}'::regclass and a.attnum > 0 and a.attisdropped=false\n" +
                "    order by a.attnum\n" +
                ") as tabledefinition\n" +
                "group by table_name";

        // The placeholders are swapped with String.replace rather than String.format, because the
        // SQL itself contains format('%s.%s', ...) calls that must reach the server unchanged.
        sqlTemplate = sqlTemplate.replace("{tableName}", DbUtil.escapeSingleQuotes(tableName));
        String sql;
        // On servers of major version 12 or later, is_gen is read from pg_attribute.attgenerated.
        // On older servers the literal 0 is used, so every default is written as DEFAULT.
        int major = con.connection.getMetaData().getDatabaseMajorVersion();
        if (major >= 12) {
            sql = sqlTemplate.replace("{canGenerated}", "case when a.attgenerated='s' then 1 else 0 end");

        } else {
            sql = sqlTemplate.replace("{canGenerated}", "0");
        }

        // Closing the statement through try-with-resources also closes resultSet under JDBC rules.
        try (Statement statement = con.createStatement()) {
            resultSet = statement.executeQuery(sql);
            if (resultSet.next()) {
                ret = resultSet.getString("definition");
                ret = ret.trim();
            }
        }
        return ret;
    }

    /**
     * Collects the printed server output left after statement ran. It returns null when
     * dbConnection is null, when dbType is not 103, when nothing was printed, or when fetching
     * fails.
     */
    public static List getServerOutput(DbSession dbConnection, Statement statement) {
        if (dbConnection == null) {
            return null;
        }
        List serverOutput = null;
        switch (dbConnection.dbType){
            case 103: {
                switch (dbConnection.realTypeId){
                    case 108:
                    {
                        // Dameng driver keeps PRINT output on the statement
                        DmdbStatement stmt = (DmdbStatement)statement;
                        // The message is returned as a one-element list; an empty or null message
                        // leaves the result null.
                        String printMsg = stmt.getPrintMsg();
                        if (StringUtils.isNotEmpty(printMsg)){
                            serverOutput = new ArrayList();
                            serverOutput.add(printMsg);
                        }
                        break;
                    }
                    default:
                    {
                        // For other realTypeId values under 103, dbms_output.get_lines is called
                        // with num set to 1000, reading up to that many buffered lines into an
                        // array out parameter of type DBMSOUTPUT_LINESARRAY. Any exception is
                        // swallowed and leaves the result null.
                        try (CallableStatement cstmt = statement
                                .getConnection()
                                .prepareCall("declare num integer:=1000; begin dbms_output.get_lines(?, num); end;");)
                        {
                            cstmt.registerOutParameter(1, Types.ARRAY, "DBMSOUTPUT_LINESARRAY");
                            cstmt.execute();
                            Array array = null;

                            try {
                                array = cstmt.getArray(1);
                                // getArray() returns a Java Object[], which is wrapped as a
                                // fixed-size list. The finally block then frees the JDBC Array.
                                serverOutput = Arrays.asList((Object[]) array.getArray());
                            }
                            finally {
                                if (array != null)
                                    array.free();
                            }
                        }
                        catch (Exception e) {
                            //do nothing
                        }

                        break;
                    }
                }

            }
        }

        return serverOutput;
    }

}
