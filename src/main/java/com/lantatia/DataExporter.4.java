package com.lantatia;
import com.lantatia.DbSession;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;

public class DataExporter {


    public int rowLimit = 10000;
    public List entries = null;


    /**
     * Writes the DDL for one view, chosen by dbs.dbType, after a three-line header. An unmatched
     * type, or a view the catalog query does not return, leaves only the header. Any SQLException
     * ends the method quietly and keeps whatever was already printed.
     */
    private static void dumpView(DbSession dbs, PrintWriter out, String viewName, boolean includeDrop) {
        boolean dropCascade = DbUtil.toBoolean(dbs.options.get("dropCascade"));
        boolean include_schema = DbUtil.toBoolean(dbs.options.get("include_schema"));
        DbUtil.toBoolean(dbs.options.get("include_storage"));
        Statement stmt = null;
        try {
            stmt = dbs.createStatement();
            out.println("-- ----------------------------");
            out.println("-- View structure for " + viewName);
            out.println("-- ----------------------------");

            switch (dbs.dbType) {
                case 101: { // MySQL
                    String sql = "show create view "+DbUtil.quoteIdentifier(dbs.dbType,viewName);
                    try (ResultSet rs = stmt.executeQuery(sql)){
                        if (rs.next()) {
                            if(includeDrop){
                                out.println("DROP VIEW IF EXISTS " + DbUtil.quoteIdentifier(dbs.dbType,viewName) + ";");
                            }
                            // JDBC matches column labels case-insensitively, so this finds MySQL's
                            // "Create View" column.
                            String create_view = rs.getString("create view");
                            // The lazy match cuts everything between the first CREATE and the
                            // first VIEW. For example, "CREATE ALGORITHM=UNDEFINED DEFINER=`u`@`%`
                            // SQL SECURITY DEFINER VIEW `v` AS ..." becomes "CREATE VIEW `v` AS
                            // ...".
                            out.print(create_view.replaceFirst("(?i)CREATE[\\s\\S]+?VIEW", "CREATE VIEW"));
                            out.println(";\n");
                        }
                    }
                    break;
                }
                case 105: { // SQLite
                    // COLLATE NOCASE lets the view name match regardless of case.
                    String sql = "select sql from %s where type = 'view' and length(sql)>0 and name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                    // Placeholders are filled with replaceFirst, in order: the catalog table
                    // first, then the view name. String.format cannot be used here because it
                    // would reject the bare % in 'sqlite_%'.
                    sql = sql.replaceFirst("%s", DbUtil.qualifyName(dbs,"sqlite_master", dbs.schema)).replaceFirst("%s", DbUtil.escapeLiteral(dbs,viewName));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            if(includeDrop){
                                out.println("DROP VIEW IF EXISTS " + DbUtil.quoteIdentifier(dbs.dbType,viewName) + ";");
                            }
                            out.print(rs.getString("sql").trim());
                            out.println(";\n");
                        }
                    }
                    break;
                }
                case 102: { // SQL Server
                    out.println("");
                    // The left part is used as the schema and the right part as the object name.
                    Pair<String,String> tidpair = DbUtil.splitSchemaAndName(dbs, viewName, true);
                    String tname = tidpair.getLeft();
                    String tviewname = tidpair.getRight();
                    String sql = "select schema_name(o.schema_id) view_shema,v.name view_name,object_definition(v.object_id) definition from sys.views v inner join sys.objects o on v.object_id=o.object_id\n" +
                            "where v.object_id=object_id(N'%s')";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql,DbUtil.escapeLiteral(dbs,viewName)))) {
                        if (rs.next()) {
                            // Every schema other than dbo is created first. CREATE SCHEMA must
                            // start its own batch, so it is wrapped in EXEC to sit inside the IF,
                            // and the block ends with GO.
                            if(!"dbo".equalsIgnoreCase(tname)){
                                out.println("IF SCHEMA_ID('"+tname+"') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA "+tname+"')");
                                out.println("END");
                                out.println("GO");
                            }
                            if(includeDrop){
                                out.println("IF OBJECT_ID(N'"+DbUtil.quoteIdentifier(dbs.dbType,viewName)+"') IS NOT NULL ");
                                out.println("  DROP VIEW "+DbUtil.quoteIdentifier(dbs.dbType,viewName));
                                out.println("GO");

                            }
                            out.print(rs.getString("definition").trim());
                            out.println("\nGO");
                        }
                    }

                    // This query runs whether or not the definition was found. With default name
                    // arguments it lists every extended property on the view, and each non-empty
                    // one is re-emitted as sp_addextendedproperty.
                    sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'VIEW', N'%s', default, default)";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql,DbUtil.escapeLiteral(dbs,tname),DbUtil.escapeLiteral(dbs,tviewname)))) {
                        while (rs.next()) {
                            String name = rs.getString("name");
                            String value = rs.getString("value");
                            if(value!=null && value.length()>0){
                                String sql2 = "EXEC sp_addextendedproperty\n'%s', N'%s',\n'SCHEMA', N'%s',\n'VIEW', N'%s'";
                                out.print(String.format(sql2,DbUtil.escapeSql(name),DbUtil.escapeSql(value),tname,tviewname));
                                out.println("\nGO");
                            }
                        }
                    }
                    out.println("");
                    break;
                }
                case 104: { // PostgreSQL
                    out.println("\n");
                    Pair<String,String> tidpair = DbUtil.splitSchemaAndName(dbs, viewName, true);
                    String schema = tidpair.getLeft();
                    // The public schema is not created, since PostgreSQL databases normally have
                    // it already.
                    if(!"public".equalsIgnoreCase(schema)){
                        out.println("CREATE SCHEMA IF NOT EXISTS "+schema +";");
                    }
                    if(includeDrop){
                        out.println("DROP VIEW IF EXISTS " + DbUtil.quoteIdentifier(dbs.dbType,viewName)+(dropCascade?" CASCADE":"") + ";");
                    }
                    String create_sql = SqlScriptGenerator.getPostgresTableDefinition(dbs,dbs.schema,viewName);
                    create_sql = create_sql.trim();
                    // A semicolon is appended only when missing, so a definition that already ends
                    // in one does not get two.
                    if(!create_sql.endsWith(";")) create_sql += ";";
                    out.println(create_sql);

                    String sql = "select\n" +
                            "    format('%s.%s',c.relnamespace::regnamespace::text,quote_ident(c.relname)) AS obj_name,\n" +
                            "    pg_catalog.obj_description(c.oid) as comments\n" +
                            "from pg_class c\n" +
                            "where c.oid='{tableName}'::regclass";
                    // The ::regclass cast resolves the name through the search path. An unknown
                    // name raises an SQLException, which ends the method after the CREATE has
                    // already been printed.
                    sql = sql.replace("{tableName}",DbUtil.escapeLiteral(dbs,viewName));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            String obj_name = rs.getString("obj_name");
                            String comments = rs.getString("comments");
                            if(comments!=null && comments.length()>0){
                                // Single quotes are doubled so the comment stays a valid SQL
                                // literal. obj_name is already schema-qualified and quoted by
                                // format()/quote_ident.
                                out.println("COMMENT ON VIEW "+obj_name+" IS '"+comments.replace("'", "''")+"';");
                            }
                        }
                    }
                    break;
                }
                case 103: { // Oracle
                    Pair<String,String> tidpair = DbUtil.splitSchemaAndName(dbs, viewName, true);
                    String schema = tidpair.getLeft();
                    String view = tidpair.getRight();
                    String dropName;
                    // The DROP target carries the schema only when include_schema is set. The
                    // GET_DDL lookup below always uses both parts.
                    if(include_schema){
                        dropName = DbUtil.qualifyName(dbs, view,schema);
                    } else {
                        dropName = DbUtil.quoteObjectName(dbs, view);
                    }
                    String nschema = DbUtil.toMetadataName(dbs,schema);
                    String nview = DbUtil.toMetadataName(dbs,view);
                    out.println("");
                    // DBMS_METADATA.GET_DDL takes object type, name and schema, in that order.
                    String sql = "SELECT DBMS_METADATA.GET_DDL('VIEW','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeLiteral(dbs,nview),DbUtil.escapeLiteral(dbs,nschema)))) {
                        if (rs.next()) {
                            if (includeDrop) {
                                String dropSql = "DROP VIEW " + dropName+(dropCascade?" CASCADE CONSTRAINTS":"");
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out,dropSql);
                            }
                            String create_sql = rs.getString("create_sql").trim();
                            out.print(create_sql);
                            // A lone "/" line makes SQL*Plus-style clients run the preceding
                            // statement.
                            out.println("\n/");
                        }
                    }
                    out.println("");
                    break;
                }
                default:
                    break;
            }
        } catch (SQLException e1) {
            return;
        } finally {
            DbUtil.closeQuietly(stmt);
        }
    }

    /**
     * Writes the DDL for one sequence. Only SQL Server, PostgreSQL and Oracle have branches; other
     * types print nothing. The header is printed only when the catalog returns the sequence.
     */
    private static void dumpSequence(DbSession dbs, PrintWriter out, String sequenceName, boolean includeDrop) {
        DbUtil.toBoolean(dbs.options.get("dropCascade"));
        boolean include_schema = DbUtil.toBoolean(dbs.options.get("include_schema"));
        DbUtil.toBoolean(dbs.options.get("include_storage"));
        Statement stmt = null;
        try {
            stmt = dbs.createStatement();

            switch (dbs.dbType) {
                case 102: { // SQL Server
                    out.println("");
                    Pair<String,String> tidpair = DbUtil.splitSchemaAndName(dbs, sequenceName, true);
                    String tname = tidpair.getLeft();
                    String sname = tidpair.getRight();

                    String sql = "SELECT CONCAT(N'CREATE SEQUENCE ' + QUOTENAME(s.[name]) + N'.' + QUOTENAME(sq.[name]),NCHAR(13) + NCHAR(10),\n" +
                            "              N'  START WITH ',CONVERT(varchar(128),(cast(sq.current_value as bigint)+cast(sq.increment as bigint))), NCHAR(13) + NCHAR(10),\n" +
                            "              N'  INCREMENT BY ',CONVERT(varchar(128),sq.increment), NCHAR(13) + NCHAR(10),\n" +
                            "              N'  MINVALUE ',CONVERT(varchar(128),sq.minimum_value), NCHAR(13) + NCHAR(10),\n" +
                            "              N'  MAXVALUE ',CONVERT(varchar(128),sq.maximum_value), NCHAR(13) + NCHAR(10),\n" +
                            "              CASE sq.is_cycling WHEN 0 THEN N'  NO CYCLE' WHEN 1 THEN N'  CYCLE' end, NCHAR(13) + NCHAR(10),\n" +
                            "              CASE sq.is_cached WHEN 0 THEN N'  NO CACHE' WHEN 1 THEN N'  CACHE' end, NCHAR(13) + NCHAR(10)\n" +
                            "              ) create_sql\n" +
                            "FROM sys.schemas s\n" +
                            "     JOIN sys.sequences sq ON s.schema_id = sq.schema_id\n" +
                            "WHERE sq.object_id=object_id(N'%s')";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeLiteral(dbs,sequenceName)))) {
                        if (rs.next()) {
                            // As with views, a non-dbo schema is created through EXEC in its own
                            // GO batch before the sequence.
                            if(!"dbo".equalsIgnoreCase(tname)){
                                out.println("IF SCHEMA_ID('"+tname+"') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA "+tname+"')");
                                out.println("END");
                                out.println("GO");
                            }
                            out.println("-- ----------------------------");
                            out.println("-- Sequence structure for " + sequenceName);
                            out.println("-- ----------------------------");
                            if(includeDrop){
                                out.println("IF OBJECT_ID(N'"+DbUtil.quoteIdentifier(dbs.dbType,sequenceName)+"') IS NOT NULL ");
                                out.println("  DROP SEQUENCE "+DbUtil.quoteIdentifier(dbs.dbType,sequenceName));
                                out.println("GO");

                            }
                            out.print(rs.getString("create_sql").trim());
                            out.println("\nGO");
                        }
                    }

                    // This query runs even when no sequence row was found. Each non-empty extended
                    // property is re-emitted.
                    sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'SEQUENCE', N'%s', default, default)";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql,DbUtil.escapeLiteral(dbs,tname),DbUtil.escapeLiteral(dbs,sname)))) {
                        while (rs.next()) {
                            String name = rs.getString("name");
                            String value = rs.getString("value");
                            if(value!=null && value.length()>0){
                                String sql2 = "EXEC sp_addextendedproperty\n'%s', N'%s',\n'SCHEMA', N'%s',\n'SEQUENCE', N'%s'";
                                out.print(String.format(sql2,DbUtil.escapeSql(name),DbUtil.escapeSql(value),tname,sname));
                                out.println("\nGO");
                            }
                        }
                    }
                    out.println("");
                    break;
                }
                case 104: { // PostgreSQL
                    out.println();
                    Pair<String,String> tidpair = DbUtil.splitSchemaAndName(dbs, sequenceName, true);
                    String schema = tidpair.getLeft();
                    if(!"public".equalsIgnoreCase(schema)){
                        out.println("CREATE SCHEMA IF NOT EXISTS "+schema +";");
                    }
                    // The statement uses seqstart, the defined start value, not the last issued
                    // value, and carries no MINVALUE or MAXVALUE. IF NOT EXISTS leaves an existing
                    // sequence untouched, so this branch prints no DROP.
                    String sql = "select 'CREATE SEQUENCE IF NOT EXISTS '||(select format('%s.%s',c.relnamespace::regnamespace::text,quote_ident(c.relname)) from pg_class c where c.oid=seq.seqrelid)||\n" +
                            "    E'\\n    START WITH '||seq.seqstart||\n" +
                            "    E'\\n    INCREMENT BY '||seq.seqincrement||\n" +
                            "    E'\\n    '||CASE WHEN seq.seqcycle THEN 'CYCLE' ELSE 'NO CYCLE' END||\n" +
                            "    E'\\n    CACHE '||seq.seqcache as create_sql\n" +
                            "from pg_sequence seq\n" +
                            "where seqrelid='{objName}'::regclass";
                    // The ::regclass cast fails for an unknown name. The SQLException then ends
                    // the method with nothing printed for this sequence.
                    sql=sql.replace("{objName}",DbUtil.escapeLiteral(dbs,sequenceName));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Sequence structure for " + sequenceName);
                            out.println("-- ----------------------------");
                            String create_sql = rs.getString("create_sql");
                            out.print(create_sql.trim());
                            out.println(";");
                        }
                    }
                    break;
                }
                case 103: { // Oracle
                    Pair<String,String> tidpair = DbUtil.splitSchemaAndName(dbs, sequenceName, true);
                    String schema = tidpair.getLeft();
                    String sname = tidpair.getRight();
                    String dropName;
                    if(include_schema){
                        dropName = DbUtil.qualifyName(dbs, sname,schema);
                    } else {
                        dropName = DbUtil.quoteObjectName(dbs, sname);
                    }
                    String nschema = DbUtil.toMetadataName(dbs,schema);
                    // The Oracle lookup passes sequence name, then schema, matching GET_DDL's
                    // argument order.
                    String nsequenceName = DbUtil.toMetadataName(dbs,sname);
                    out.println("");
                    String sql = "SELECT DBMS_METADATA.GET_DDL('SEQUENCE','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeLiteral(dbs,nsequenceName),DbUtil.escapeLiteral(dbs,nschema)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Sequence structure for " + sequenceName);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                String dropSql = "DROP SEQUENCE " + dropName;
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out,dropSql);
                            }
                            String create_sql = rs.getString("create_sql").trim();
                            out.print(create_sql);
                            out.println("\n/");
                        }
                    }
                    out.println("");
                    break;
                }
                default:
                    break;
            }
        } catch (SQLException e1) {
            return;
        } finally {
            DbUtil.closeQuietly(stmt);
        }

    }
}
