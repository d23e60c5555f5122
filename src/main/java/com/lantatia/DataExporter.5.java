package com.lantatia;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Writes DDL scripts for functions, procedures, triggers and events. Each database type is handled
 * by its own branch of a switch. An object that cannot be found or read adds nothing but the
 * separating blank lines some branches print first.
 */
public class DataExporter {

    public ResultSet resultSet;
    private Statement statement;
    public List columns = null;

    /**
     * Emits an optional DROP and then the CREATE text for one function. The dialect depends on
     * session.dbType, and an unhandled type prints nothing. The statement is closed in finally on
     * every path, including after an SQLException.
     */
    private static void writeFunctionDdl(DbSession session, PrintWriter out, String name, boolean includeDrop) {
        var options = session.options;
        var dropCascade = DbUtil.toBoolean(options.get("dropCascade"));
        var includeSchema = DbUtil.toBoolean(options.get("include_schema"));
        DbUtil.toBoolean(options.get("include_storage"));
        StringBuilder sb;
        Statement stmt = null;
        try {
            stmt = session.getConnection();
            switch (session.dbType) {
                case 101: // MySQL
                    try (ResultSet rs = stmt.executeQuery("show create function " + DbUtil.quoteQualifiedName(session.dbType, name))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Function structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP FUNCTION IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + ";");
                            }
                            // The body contains semicolons, so the script switches the client
                            // delimiter to $$ around it. It then restores ";" so later statements
                            // end normally.
                            out.println("delimiter $$");
                            // The lazy match removes everything between CREATE and the first
                            // FUNCTION keyword, line breaks included. For example, "CREATE
                            // DEFINER=`u`@`%` FUNCTION f() ..." becomes "CREATE FUNCTION f() ...".
                            out.println(rs.getString("create function").replaceFirst("(?i)CREATE[\\s\\S]+?FUNCTION", "CREATE FUNCTION"));
                            out.println("$$");
                            out.println("delimiter ;\n");
                        }
                    }
                    break;
                case 102: { // SQL Server
                    out.println();
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    String sql = "select schema_name(o.schema_id) schema_name,name obj_name,object_definition(o.object_id) definition from sys.objects o where o.type='FN' and o.object_id=object_id(N'%s')";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(name)))) {
                        if (rs.next()) {
                            // The CREATE SCHEMA is wrapped in EXEC and followed by GO, because SQL
                            // Server requires CREATE SCHEMA to stand alone in its batch. The dbo
                            // schema is skipped since it always exists.
                            if (!"dbo".equalsIgnoreCase(schemaName)) {
                                out.println("IF SCHEMA_ID('" + schemaName + "') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA " + schemaName + "')");
                                out.println("END");
                                out.println("GO");
                            }
                            out.println("-- ----------------------------");
                            out.println("-- Function structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                // The OBJECT_ID check means the DROP runs only when the object
                                // exists, so rerunning the script does not fail here.
                                out.println("IF OBJECT_ID(N'" + DbUtil.quoteQualifiedName(session.dbType, name) + "') IS NOT NULL ");
                                out.println("  DROP FUNCTION " + DbUtil.quoteQualifiedName(session.dbType, name));
                                out.println("GO");
                            }
                            // The definition is trimmed and GO is printed on a new line, so the
                            // batch separator never shares a line with the body's last token.
                            out.print(rs.getString("definition").trim());
                            out.println("\nGO");
                            //read extended properties
                            sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'FUNCTION', N'%s', default, default)";
                            try (ResultSet rs1 = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(schemaName), DbUtil.escapeSingleQuotes(obName)))) {
                                while (rs1.next()) {
                                    var propName = rs1.getString("name");
                                    var propValue = rs1.getString("value");
                                    // Properties with a null or empty value produce no
                                    // sp_addextendedproperty call.
                                    if (propValue != null && propValue.length() > 0) {
                                        sb = new StringBuilder();
                                        sb.append("EXEC sp_addextendedproperty");
                                        sb.append("\n'%s', N'%s',");
                                        sb.append("\n'SCHEMA', N'%s',");
                                        sb.append("\n'FUNCTION', N'%s'");
                                        out.print(String.format(sb.toString(), DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propValue), schemaName, obName));
                                        out.println("\nGO");
                                    }
                                }
                            }
                        }
                    }
                    out.println();
                    break;
                }
                case 103: { // Oracle
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    // The name used in the DROP is built before normalizeIdentifier runs, so it
                    // keeps the form given by the caller. Only the lookup values passed to GET_DDL
                    // below are normalized. Moving this line after the normalization changes the
                    // emitted DROP.
                    var qualiedName = includeSchema ? DbUtil.qualifyName(session, obName, schemaName) : DbUtil.quoteQualifiedName(session, obName);
                    schemaName = DbUtil.normalizeIdentifier(session, schemaName);
                    obName = DbUtil.normalizeIdentifier(session, obName);
                    out.println();
                    var sql = "SELECT DBMS_METADATA.GET_DDL('FUNCTION','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(obName), DbUtil.escapeSingleQuotes(schemaName)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Function structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out, "DROP FUNCTION " + qualiedName);
                            }
                            out.print(rs.getString("create_sql").trim());
                            // The "/" on its own line ends the PL/SQL block, so the next statement
                            // in the script is not treated as part of the body.
                            out.println("\n/");
                        }
                    }
                    out.println();
                    break;
                }
                case 104: { // PostgreSQL
                    out.println();
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    objName.getRight();
                    // Non-public schemas are created first so the definition below has a schema to
                    // land in.
                    if (!"public".equalsIgnoreCase(schemaName)) {
                        out.println("CREATE SCHEMA IF NOT EXISTS " + schemaName + ";");
                    }
                    // The ::regproc cast resolves the name to a single function. A name that
                    // matches no function, or several overloads, raises an SQLException, and the
                    // object is then skipped by the catch below.
                    var sql = "select pg_get_functiondef('{objName}'::regproc) as create_sql";
                    try (ResultSet rs = stmt.executeQuery(sql.replace("{objName}", DbUtil.escapeSingleQuotes(name)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Function structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP FUNCTION IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + (dropCascade ? " CASCADE" : "") + ";");
                            }
                            // pg_get_functiondef returns the definition without a closing
                            // semicolon, so one is appended to make the script runnable.
                            out.println(rs.getString("create_sql") + ";");
                            out.println();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (SQLException ex) {
            // objects whose definition cannot be read are skipped
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * This follows the same flow as writeFunctionDdl, for procedures. Output, dialect rules and
     * failure handling match that method.
     */
    private static void writeProcedureDdl(DbSession session, PrintWriter out, String name, boolean includeDrop) {

        var options = session.options;
        var dropCascade = DbUtil.toBoolean(options.get("dropCascade"));
        var includeSchema = DbUtil.toBoolean(options.get("include_schema"));
        DbUtil.toBoolean(options.get("include_storage"));
        StringBuilder sb;
        Statement stmt = null;
        try {
            stmt = session.getConnection();
            switch (session.dbType) {
                case 101: // MySQL
                    try (ResultSet rs = stmt.executeQuery("show create procedure " + DbUtil.quoteQualifiedName(session.dbType, name))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Procedure structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP PROCEDURE IF EXISTS " + name + ";");
                            }
                            out.println("delimiter $$");
                            // The lazy match drops whatever sits between CREATE and the first
                            // PROCEDURE keyword, for example a DEFINER clause.
                            out.println(rs.getString("create procedure").replaceFirst("(?i)CREATE[\\s\\S]+?PROCEDURE", "CREATE PROCEDURE"));
                            out.println("$$");
                            out.println("delimiter ;\n");
                        }
                    }
                    break;
                case 102: { // SQL Server
                    out.println();
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    String sql = "select schema_name(o.schema_id) schema_name,name obj_name,object_definition(o.object_id) definition from sys.objects o where o.type='P' and o.object_id=object_id(N'%s')";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(name)))) {
                        if (rs.next()) {
                            if (!"dbo".equalsIgnoreCase(schemaName)) {
                                out.println("IF SCHEMA_ID('" + schemaName + "') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA " + schemaName + "')");
                                out.println("END");
                                out.println("GO");
                            }
                            out.println("-- ----------------------------");
                            out.println("-- Procedure structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("IF OBJECT_ID(N'" + DbUtil.quoteQualifiedName(session.dbType, name) + "') IS NOT NULL ");
                                out.println("  DROP PROCEDURE " + DbUtil.quoteQualifiedName(session.dbType, name));
                                out.println("GO");
                            }
                            out.print(rs.getString("definition").trim());
                            out.println("\nGO");
                            //read extended properties
                            sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'PROCEDURE', N'%s', default, default)";
                            try (ResultSet rs1 = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(schemaName), DbUtil.escapeSingleQuotes(obName)))) {
                                while (rs1.next()) {
                                    var propName = rs1.getString("name");
                                    var propValue = rs1.getString("value");
                                    if (propValue != null && propValue.length() > 0) {
                                        sb = new StringBuilder();
                                        sb.append("EXEC sp_addextendedproperty");
                                        sb.append("\n'%s', N'%s',");
                                        sb.append("\n'SCHEMA', N'%s',");
                                        sb.append("\n'PROCEDURE', N'%s'");
                                        out.print(String.format(sb.toString(), DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propValue), schemaName, obName));
                                        out.println("\nGO");
                                    }
                                }
                            }
                        }
                    }
                    out.println();
                    break;
                }
                case 103: { // Oracle
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    var qualiedName = includeSchema ? DbUtil.qualifyName(session, obName, schemaName) : DbUtil.quoteQualifiedName(session, obName);
                    schemaName = DbUtil.normalizeIdentifier(session, schemaName);
                    obName = DbUtil.normalizeIdentifier(session, obName);
                    out.println();
                    var sql = "SELECT DBMS_METADATA.GET_DDL('PROCEDURE','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(obName), DbUtil.escapeSingleQuotes(schemaName)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Procedure structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out, "DROP PROCEDURE " + qualiedName);
                            }
                            out.print(rs.getString("create_sql").trim());
                            out.println("\n/");
                        }
                    }
                    out.println();
                    break;
                }
                case 104: { // PostgreSQL
                    out.println();
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    objName.getRight();
                    if (!"public".equalsIgnoreCase(schemaName)) {
                        out.println("CREATE SCHEMA IF NOT EXISTS " + schemaName + ";");
                    }
                    // Procedures are read through pg_get_functiondef as well. The same regproc
                    // rules apply: an unknown or overloaded name raises an error and the procedure
                    // is skipped.
                    var sql = "select pg_get_functiondef('{objName}'::regproc) as create_sql";
                    try (ResultSet rs = stmt.executeQuery(sql.replace("{objName}", DbUtil.escapeSingleQuotes(name)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Procedure structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP PROCEDURE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + (dropCascade ? " CASCADE" : "") + ";");
                            }
                            out.println(rs.getString("create_sql") + ";");
                            out.println();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (SQLException ex) {
            // objects whose definition cannot be read are skipped
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Writes the DDL for one trigger. tableName may be null. The SQL Server and PostgreSQL
     * branches can fill it in, from the catalog or from a "trigger@table" name.
     */
    private static void writeTriggerDdl(DbSession session, PrintWriter out, String name, boolean includeDrop, String tableName) {

        var options = session.options;
        DbUtil.toBoolean(options.get("dropCascade"));
        var includeSchema = DbUtil.toBoolean(options.get("include_schema"));
        DbUtil.toBoolean(options.get("include_storage"));
        StringBuilder sb;
        Statement stmt = null;
        try {
            stmt = session.getConnection();
            switch (session.dbType) {
                case 101: // MySQL
                    try (ResultSet rs = stmt.executeQuery("show create trigger " + DbUtil.quoteQualifiedName(session.dbType, name))) {

                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Trigger structure for " + name + (tableName != null ? " on table " + tableName : ""));
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP TRIGGER IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + ";");
                            }
                            out.println("delimiter $$");
                            // For triggers, SHOW CREATE TRIGGER returns the text in the "SQL
                            // Original Statement" column. The column lookup ignores case.
                            out.println(rs.getString("sql original statement").replaceFirst("(?i)CREATE[\\s\\S]+?TRIGGER", "CREATE TRIGGER"));
                            out.println("$$");
                            out.println("delimiter ;\n");
                        }
                    }
                    break;
                case 102: { // SQL Server
                    out.println();
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    String sql = "select schema_name(o.schema_id) schema_name,name obj_name,object_name(o.parent_object_id) table_name,object_definition(o.object_id) definition from sys.objects o where o.type='TR' and o.object_id=object_id(N'%s')";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(name)))) {
                        if (rs.next()) {
                            if (!"dbo".equalsIgnoreCase(schemaName)) {
                                out.println("IF SCHEMA_ID('" + schemaName + "') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA " + schemaName + "')");
                                out.println("END");
                                out.println("GO");
                            }
                            // When the caller gave no table, the trigger's parent table reported
                            // by sys.objects is used instead. This value feeds both the header and
                            // the extended property lookup below.
                            var triggerTable = DbUtil.qualifyWithSchema(rs.getString("table_name"), schemaName);
                            if (tableName == null) {
                                tableName = triggerTable;
                            }
                            out.println("-- ----------------------------");
                            out.println("-- Trigger structure for " + name + (tableName != null ? " on table " + tableName : ""));
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("IF OBJECT_ID(N'" + DbUtil.quoteQualifiedName(session.dbType, name) + "') IS NOT NULL ");
                                out.println("  DROP TRIGGER " + DbUtil.quoteQualifiedName(session.dbType, name));
                                out.println("GO");
                            }
                            out.print(rs.getString("definition").trim());
                            out.println("\nGO");
                            //read extended properties
                            tableName = tableName.indexOf('.') >= 0 ? tableName.substring(tableName.indexOf('.') + 1) : tableName;
                            sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'TABLE', N'%s', 'TRIGGER', N'%s')";
                            try (ResultSet rs1 = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(schemaName), DbUtil.escapeSingleQuotes(tableName), DbUtil.escapeSingleQuotes(obName)))) {
                                while (rs1.next()) {
                                    var propName = rs1.getString("name");
                                    var propValue = rs1.getString("value");
                                    if (propValue != null && propValue.length() > 0) {
                                        sb = new StringBuilder();
                                        sb.append("EXEC sp_addextendedproperty");
                                        sb.append("\n'%s', N'%s',");
                                        sb.append("\n'SCHEMA', N'%s',");
                                        sb.append("\n'TABLE', N'%s',");
                                        sb.append("\n'TRIGGER', N'%s'");
                                        out.print(String.format(sb.toString(), DbUtil.escapeSingleQuotes(propName), DbUtil.escapeSingleQuotes(propValue), schemaName, tableName, obName));
                                        out.println("\nGO");
                                    }
                                }
                            }
                        }
                    }
                    out.println();
                    break;
                }
                case 103: { // Oracle
                    var objName1 = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName1.getLeft();
                    var obName = objName1.getRight();
                    var qualiedName = includeSchema ? DbUtil.qualifyName(session, obName, schemaName) : DbUtil.quoteQualifiedName(session, obName);
                    schemaName = DbUtil.normalizeIdentifier(session, schemaName);
                    obName = DbUtil.normalizeIdentifier(session, obName);
                    out.println();

                    var sql = "SELECT DBMS_METADATA.GET_DDL('TRIGGER','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(obName), DbUtil.escapeSingleQuotes(schemaName)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Trigger structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out, "DROP TRIGGER " + qualiedName);
                            }
                            //remove alter trigger enable from end
                            sql = rs.getString("create_sql");
                            // DBMS_METADATA appends an ALTER TRIGGER ... ENABLE statement after
                            // the trigger body. Without DOTALL the .+ cannot cross a line break,
                            // so the match is only an ALTER statement written on one line. The
                            // greedy .+ runs to the last ENABLE on that line.
                            sql = sql.replaceFirst("ALTER\\s+TRIGGER.+ENABLE\\s*;?\\s*", "");

                            out.print(sql.trim());
                            out.println("\n/");
                        }
                    }
                    out.println();
                    break;
                }
                case 104: { // PostgreSQL
                    // a name of the form "trigger@table" carries the table when none is given
                    if ((tableName == null || tableName.isBlank())) {
                        var temp = new ArrayList<String>(Arrays.asList(name.split("@")));
                        if (temp.size() > 1) {
                            name = temp.get(0);
                            temp.remove(0);
                            tableName = StringUtils.join(temp, "@");
                        }
                    }
                    var sql = "select pg_get_triggerdef(t.oid) as create_sql from pg_trigger t\nwhere t.tgrelid='{tableName}'::regclass and t.tgname='{trgName}'";
                    sql = sql.replace("{tableName}", DbUtil.escapeSingleQuotes(tableName));
                    // tgname is compared as a stored identifier, so the trigger name is normalized
                    // first. The table text is left as given, for the regclass cast to resolve.
                    sql = sql.replace("{trgName}", DbUtil.escapeSingleQuotes(DbUtil.normalizeIdentifier(session.dbType, name)));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Trigger structure for " + name + (tableName != null ? " on table " + tableName : ""));
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                // PostgreSQL scopes trigger names to their table, so the DROP must
                                // name the table with ON.
                                out.println("DROP TRIGGER IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + " ON " + DbUtil.quoteQualifiedName(session.dbType, tableName) + ";");
                            }
                            out.println(rs.getString("create_sql") + ";");
                            out.println();
                        }
                    }
                    break;
                }
                case 105: { // SQLite
                    // The query text holds a literal percent sign in 'sqlite_%', so String.format
                    // would reject it; the two %s markers are filled with replaceFirst instead,
                    // and their order matters: the first becomes the qualified sqlite_master
                    // table, the second the trigger name.
                    var sql = "select sql from %s where type = 'trigger' and length(sql)>0 and name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                    // sqlite_master is qualified with the session schema, so the trigger is looked
                    // up in that attached database rather than only in the main one.
                    sql = sql.replaceFirst("%s", DbUtil.qualifyName(session, "sqlite_master", session.schema));
                    sql = sql.replaceFirst("%s", DbUtil.escapeNormalizedName(session, name));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Trigger structure for " + name + (tableName != null ? " on table " + tableName : ""));
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP TRIGGER IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + ";");
                            }
                            out.print(rs.getString("sql").trim());
                            // The stored SQLite definition has no terminating semicolon, so one is
                            // added after trimming.
                            out.println(";\n");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (SQLException ex) {
            // objects whose definition cannot be read are skipped
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

    /**
     * Writes a single event using only the SHOW CREATE EVENT form, whatever session.dbType is. If
     * the database does not support it, an SQLException is raised and nothing is printed.
     */
    private static void writeEventDdl(DbSession session, PrintWriter out, String name, boolean includeDrop) {
        ResultSet rs;
        Statement stmt = null;
        try {
            stmt = session.getConnection();
            rs = stmt.executeQuery("show create event " + DbUtil.quoteQualifiedName(session.dbType, name));

            if (rs.next()) {
                out.println("-- ----------------------------");
                out.println("-- Event structure for " + name);
                out.println("-- ----------------------------");
                if (includeDrop) {
                    out.println("DROP EVENT IF EXISTS " + name + ";");
                }
                out.println("delimiter $$");
                // The lazy match drops whatever sits between CREATE and the first EVENT keyword,
                // for example a DEFINER clause.
                out.println(rs.getString("create event").replaceFirst("(?i)CREATE[\\s\\S]+?EVENT", "CREATE EVENT"));
                out.println("$$");
                out.println("delimiter ;\n");
            }
        } catch (SQLException ex) {
            // objects whose definition cannot be read are skipped
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

    public DataExporter(int dbType, ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    /**
     * The cancel runs before the result set and statement are closed. Any exception from the check
     * or the cancel is ignored, so both closes below always run.
     */
    public void close() {
        try {
            // cancel a statement whose results were not read to the end
            if (!this.resultSet.isAfterLast()) {
                DbUtil.cancelStatement(this.statement);
            }
        } catch (Throwable ex) {
        }
        DbUtil.closeResultSet(this.resultSet);
        DbUtil.closeStatement(this.statement);
    }

}
