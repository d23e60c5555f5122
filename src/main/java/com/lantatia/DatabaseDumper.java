package com.lantatia;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

/**
 * Writes table structure and rows as a script in the dialect picked by session.dbType, using the
 * codes marked on the case labels. For identity columns, writeTableDdl stores state in
 * session.options and writeTableData reads and removes it, so a table's DDL must be written before
 * its data, under the same name string.
 */
public class DatabaseDumper {

	public ResultSet resultSet;
	public List entries = null;

	/**
	 * Doubles single quotes so a value can sit inside a '...' literal; for example, a'b becomes
	 * a''b. null stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// ------------------------------------------------------------------------
	// DDL generation (CREATE TABLE).
	// ------------------------------------------------------------------------

	/**
	 * Writes the CREATE TABLE statement of one table, optionally preceded by
	 * a DROP of the existing table.
	 */
	private static void writeTableDdl(DbSession session, PrintWriter writer, String qualifiedObjectName,
            boolean skipHeader) {
        // When skipHeader is true, each dialect writes a drop of the existing table before its
        // definition.
        boolean dropCascade = DbUtil.toBoolean(session.options.get("dropCascade"));
        boolean includeSchema = DbUtil.toBoolean(session.options.get("include_schema"));
        boolean includeStorage = DbUtil.toBoolean(session.options.get("include_storage"));
        Statement stmt = null;
        try {
            stmt = session.createStatement();
            switch (session.dbType) {
            // Mongo shell scripts do not accept "--" lines, so MongoDB gets no header.
            case 107: // MongoDB
            	break;
            default:
            	writer.println("-- ----------------------------");
            	writer.println("-- Table structure for " + qualifiedObjectName);
            	writer.println("-- ----------------------------");
            	break;
            }
            switch (session.dbType) {
                case 101: { // MySQL
                    // SHOW CREATE TABLE returns the statement in a "Create Table" column; JDBC
                    // column-label lookup ignores case.
                    try (ResultSet rs = stmt.executeQuery("show create table "
                            + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName));) {
                        if (rs.next()) {
                            if (skipHeader) {
                                writer.println("DROP TABLE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName) + ";");
                            }
                            // print followed by ";\n" gives the statement its terminator and a
                            // blank line after it.
                            writer.print(rs.getString("create table").trim());
                            writer.println(";\n");
                        }
                    }
                    break;
                }
                case 102: { // SQL Server
                	writer.println("");
                	//检查是否存在非DBO的Schema，这里恢复时要自动创建
                	Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, qualifiedObjectName, true);
                	String schemaName = ownerAndName.getLeft();
                	ownerAndName.getRight();
                	if(!"dbo".equalsIgnoreCase(schemaName)) {
                		//非默认DBO，需要检查有没有创建
	                	writer.println("IF SCHEMA_ID('" + escapeSqlLiteral(schemaName) + "') IS NULL");
	                	writer.println("BEGIN");
	                	writer.println("  EXEC ('CREATE SCHEMA " + schemaName + "')");
	                	writer.println("END");
	                	writer.println("GO");
                	}
                	if (skipHeader) {
                        // The quoted qualified name sits inside an N'...' literal, so it is
                        // escaped for single quotes.
                        writer.println("IF OBJECT_ID(N'" + escapeSqlLiteral(DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName)) + "') IS NOT NULL ");
                        writer.println("  DROP TABLE " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName));
                        writer.println("GO");
                    }

                    writer.println(SqlScriptGenerator.getTableDefinition(session.connection, session.schema, qualifiedObjectName).trim());
                    writer.println("");
                	break;
                }
                case 103: { // Oracle
                	writer.println("");
                	Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, qualifiedObjectName, true);
                	String schemaName = ownerAndName.getLeft();
                	String tableName = ownerAndName.getRight();

                	// ocol is the name written into the script. It is schema-qualified only when
                	// include_schema is set; otherwise the DDL applies to whichever schema runs
                	// the script.
                	String ocol = includeSchema ? DbUtil.qualifyName(session, tableName, schemaName) : DbUtil.quoteTableName(session, tableName);
                	// table and schema are passed as string literals to GET_DDL and to the
                	// dictionary query, so they must match the stored spelling exactly rather than
                	// carry identifier quotes.
                	String schema = DbUtil.normalizeIdentifier(session, schemaName);
                	String table = DbUtil.normalizeIdentifier(session, tableName);
                	if (skipHeader) {
                		// CASCADE CONSTRAINTS also drops foreign keys in other tables that point
                		// at this one. It is added only when dropCascade is set.
                		String sql = "DROP TABLE " + ocol + (dropCascade ? " CASCADE CONSTRAINTS" : "");
                		SqlScriptGenerator.writeExecuteImmediateIgnoringAll(writer, sql);
                    }
                	String obfmt = "SELECT DBMS_METADATA.GET_DDL('TABLE','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(obfmt, escapeSqlLiteral(table), escapeSqlLiteral(schema)))) {
                        if (rs.next()) {
                            String sql = rs.getString("create_sql").trim();
                            boolean isIdentity = false;
                            // The identity lookup runs only when TableExpData_ is set. That option
                            // must be a Boolean or absent, since it is cast without a check. The
                            // column and mode found here are keyed by qualifiedObjectName, so
                            // writeTableData must receive the identical string to find them.
                            if(isIdentity = ((Boolean)session.options.getOrDefault("TableExpData_", Boolean.FALSE))) {
                            	String sqlfmt = "select column_name from all_tab_columns where table_name='%s' and owner='%s' and identity_column='YES'";
                                try (ResultSet rs2 = stmt.executeQuery(String.format(sqlfmt, escapeSqlLiteral(table), escapeSqlLiteral(schema)))) {
                                    // Oracle allows at most one identity column per table, so only
                                    // the first row is read.
                                    if (rs2.next()) {
                                    	String idcol = rs2.getString("column_name");
                                    	if(idcol != null) {
                                    		idcol = DbUtil.quoteIfMixedCase(session, idcol); //如果是驼峰时一定要加双引号
                                    		session.options.put("TableIdenCol_" + qualifiedObjectName, idcol);
                                    		// Group 1 captures the mode between GENERATED and AS
                                    		// IDENTITY, for example "ALWAYS" or "BY DEFAULT".
                                    		// m.start(1) and m.end(1) bound exactly the span
                                    		// replaced below.
                                    		Pattern p = Pattern.compile("(?i)" + idcol + ".+GENERATED\\s+([\\w\\s]+)\\s+AS\\s+IDENTITY");
                                    		Matcher m = p.matcher(sql);
                                    		if(m.find()) {
                                    			String idtype = m.group(1).trim();
                                    			session.options.put("TableIdenType_" + qualifiedObjectName, idtype);
                                    			// An ALWAYS identity column rejects explicit values,
                                    			// so the written DDL says BY DEFAULT and the dumped
                                    			// rows keep their ids. The original mode stays under
                                    			// TableIdenType_ so writeTableData can put it back
                                    			// after the inserts.
                                    			if("ALWAYS".equalsIgnoreCase(idtype)) {
                                    				//如果是ALWAYS类型，修改为BY DEFAULT
                                    				sql = sql.substring(0, m.start(1)) + "BY DEFAULT" + sql.substring(m.end(1));
                                    			}
                                    		}
                                    	}
                                    }
                                } catch (SQLException e) {
                                	// identity lookup is optional; the DDL is written without it
                                }
                            }

                            writer.println(sql);
                            // A slash line runs the preceding statement in SQL*Plus-style scripts.
                            writer.println("/");
                        }
                    }
                    writer.println("");
                	break;
                }
                case 104: { // PostgreSQL
                	writer.println("\n");
                	Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, qualifiedObjectName, true);
                	String schemaName = ownerAndName.getLeft();
                	ownerAndName.getRight();
                   	//如果源表名称带SCHEMA，那么我们转移到目标服务器也尝试在目标服务器上用相同的SCHEMA
                	if(!"public".equalsIgnoreCase(schemaName)) {
                        writer.println("CREATE SCHEMA IF NOT EXISTS " + schemaName + ";");
                	}
                    if (skipHeader) {
                        writer.println("DROP TABLE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName) + (dropCascade ? " CASCADE" : "") + ";");
                    }

                    String def;
                    def = SqlScriptGenerator.getPostgresTableDefinition(session, session.schema, qualifiedObjectName);
                    def = def.trim();
                    // A semicolon is added only when missing, so the definition is terminated
                    // exactly once.
                    if (!def.endsWith(";")) def = def + ";";
                    writer.println(def);

                    // Only ALWAYS is captured, so TableIdenType_ is set only when a column is
                    // GENERATED ALWAYS. Unlike Oracle, the DDL itself is written unchanged.
                    String patternStr = "(?i)GENERATED\\s+(ALWAYS)\\s+AS\\s+IDENTITY";
                    Pattern p = Pattern.compile(patternStr);
                    Matcher m = p.matcher(def);
                    if(m.find()){
                    	String t = m.group(1).trim();
                    	session.options.put("TableIdenType_" + qualifiedObjectName, t);
                    }

                    // The name is cast with ::regclass inside a literal, so its quotes are
                    // escaped. obj_name comes back schema-qualified with a quote_ident-ed table
                    // part, so the COMMENT statement names the same table. A null or empty comment
                    // writes nothing.
                    String sql = ("select\n"
                    		+ "    format('%s.%s',c.relnamespace::regnamespace::text,quote_ident(c.relname)) AS obj_name,\n"
                    		+ "    pg_catalog.obj_description(c.oid) as comments\n"
                    		+ "from pg_class c\n"
                    		+ "where c.oid='{tableName}'::regclass").replace("{tableName}", escapeSqlLiteral(qualifiedObjectName));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                        	String obj_name = rs.getString("obj_name");
                        	String comments = rs.getString("comments");
                        	if(comments!=null && comments.length()>0) {
                            	comments = "COMMENT ON TABLE " + obj_name + " IS '" + comments.replace("'", "''") + "';";
                            	writer.println(comments);
                        	}
                        }
                    }

                    // attnum > 0 leaves out system columns, and attisdropped=false leaves out
                    // dropped ones. Ordering by attnum writes the comments in column order.
                    sql = ("select\n"
                    		+ "    format('%s.%s',c.relnamespace::regnamespace::text,quote_ident(c.relname)) AS obj_name, quote_ident(a.attname) AS column_name,\n"
                    		+ "    pg_catalog.col_description(c.oid,a.attnum) as comments\n"
                    		+ "from pg_class c\n"
                    		+ "inner join pg_attribute a on a.attrelid = c.oid\n"
                    		+ "where c.oid='{tableName}'::regclass and a.attnum > 0 and a.attisdropped=false\n"
                    		+ "order by a.attnum").replace("{tableName}", escapeSqlLiteral(qualifiedObjectName));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        while (rs.next()) {
                        	String obj_name = rs.getString("obj_name");
                        	String comments = rs.getString("comments");
                        	String column_name = rs.getString("column_name");
                        	if(comments!=null && comments.length()>0) {
                            	comments = "COMMENT on COLUMN " + obj_name + "." + column_name + " IS '" +  comments.replace("'", "''")  + "';";
                            	writer.println(comments);
                        	}
                        }
                    }
                	break;
                }
                case 105: { // SQLite
                    // The literal 'sqlite_%' contains a percent sign that String.format would
                    // reject. So the two %s slots are filled in order with replaceFirst: first the
                    // master table, then the table name. The filter skips entries without stored
                    // SQL and SQLite's own sqlite_ tables, and it matches the name regardless of
                    // case.
                    String sql = "select sql from %s where type = 'table' and length(sql)>0 and name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                    sql = sql.replaceFirst("%s", DbUtil.qualifyName(session, "sqlite_master", session.schema));
                    sql = sql.replaceFirst("%s", DbUtil.escapeNormalizedName(session, qualifiedObjectName));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                    	if (rs.next()) {
                            if (skipHeader) {
                                writer.println("DROP TABLE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName) + ";");
                            }
                    		writer.print(rs.getString("sql").trim());
                    		writer.println(";\n");
                    	}
                    }
                    break;
                }
                case 107: // MongoDB
                    if (skipHeader) {
                        writer.println("db." + qualifiedObjectName + ".drop();");
                    }
                	break;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

	// ------------------------------------------------------------------------
	// Row + identity generation.
	// ------------------------------------------------------------------------

    private static void writeTableData(DbSession session, PrintWriter out, String tableToDump,
            JSONArray includeColumns) {
        // Writes one table's rows as INSERT statements, or as insertOne calls for MongoDB. A
        // non-empty includeColumns limits both the select list and the insert column list.
        boolean dropCascade = DbUtil.toBoolean(session.options.get("dropCascade"));
        boolean includeSchema = DbUtil.toBoolean(session.options.get("include_schema"));
        boolean includeStorage = DbUtil.toBoolean(session.options.get("include_storage"));

        Statement stmt = null;
        try {
            stmt = session.createStatement();

            // mustShowFrom is the name read from, oracoutFrom the name written into
            String mustShowFrom = DbUtil.quoteQualifiedName(session.dbType, tableToDump);
            String oracoutFrom;
            switch (session.dbType) {
            	case 103: { // Oracle
            		Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, tableToDump, true);
            		String schemaName = ownerAndName.getLeft();
            		String tableName = ownerAndName.getRight();
		        	// The same include_schema rule as the DDL, so the inserts target the table
		        	// that the DDL created.
		        	oracoutFrom = includeSchema ? DbUtil.qualifyName(session, tableName, schemaName) : DbUtil.quoteTableName(session, tableName);
		        	DbUtil.normalizeIdentifier(session, schemaName);
		        	DbUtil.normalizeIdentifier(session, tableName);
		        	break;
            	}
		        case 105: // SQLite
		        	// SQLite reads through session.schema as qualifier, while the inserts name the
		        	// table without it.
		        	mustShowFrom = DbUtil.qualifyName(session, tableToDump, session.schema);
		        	// fall through
        		default:
        			oracoutFrom = DbUtil.quoteQualifiedName(session.dbType, tableToDump);
        			break;
            }

        	switch (session.dbType) {
                case 107: { // MongoDB
                    String sql = "db.getCollection('%s').find({})";
                    sql = String.format(sql, tableToDump);
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                    	ResultSetMetaData meta = rs.getMetaData();
                    	int columnCount = meta.getColumnCount();

                        if (columnCount <= 0) {
                            return;
                        }
                        List<String> columns = new ArrayList<>();
                        Set<Integer> objectColumns = new HashSet<>();
                        for (int i = 1; i <= columnCount; i++) {
                            String key = DbUtil.quoteIdentifier(session, rs.getMetaData().getColumnLabel(i));
                            columns.add(key);
                            String typeName = DbUtil.extractTypeName(rs.getMetaData().getColumnTypeName(i));
                            if (DbUtil.EMPTY_SET.contains(typeName)) {
                                objectColumns.add(i);
                            }
                        }

                        StringBuilder buff = new StringBuilder();
                        while (true) {
                        	// Checking before each row lets a long dump be stopped between rows.
                        	DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }

                            // The driver returns the whole document in column 1, and only that
                            // column is read.
                            Document doc = (Document)rs.getObject(1);
                            // A HashMap does not keep field order, so the emitted JSON may list
                            // fields in a different order than the stored document.
                            Map<String,Object> vals = new HashMap<>();
                            buff.append(String.format("db.%s.insertOne(", tableToDump));
	                        if (includeColumns != null && !includeColumns.isEmpty()) {
	                        	for(int i=0; i<includeColumns.size(); i++) {
                        			// A name in includeColumns that the document lacks still gets
                        			// a key, with a null value.
                        			String k = includeColumns.getString(i);
                        			vals.put(k, DbUtil.normalizeValue(doc.get(k)));
	                        	}
		                        buff.append(JSON.toJSONString(vals));
		                    } else {
		                    	Set<Map.Entry<String, Object>> entries = doc.entrySet();
		                    	for(Map.Entry<String, Object> t:entries) {
		                    		vals.put(t.getKey(), DbUtil.normalizeValue(t.getValue()));
		                    	}
		                    	buff.append(JSON.toJSONString(vals));
		                    }

	                        buff.append(");\n");
	                        // Rows build up in memory and are written once past 400 * 1024 =
	                        // 409,600 characters, which bounds memory on large tables. The println
	                        // after the loop writes the rest and always ends with a newline, even
	                        // for an empty table.
	                        if (buff.length() > 400 * 1024) {
	                            out.print(buff.toString());
	                            out.flush();
	                            buff.setLength(0);
	                        }
                        }

                        out.println(buff.toString());
                        out.flush();
                    }
                    break;
                }
                case 102: { // SQL Server
                    boolean hasIdentityColumn = false;
                    // OBJECTPROPERTY yields 1 when the table has an identity column. For an
                    // unknown name it yields NULL, which getBoolean reads as false.
                    String sql = "SELECT OBJECTPROPERTY(OBJECT_ID(N'%s'),'TableHasIdentity')";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, escapeSqlLiteral(tableToDump)));) {
                        if (rs.next()) {
                            hasIdentityColumn = rs.getBoolean(1);
                        }
                    }
                	sql = "select %s from " + DbUtil.quoteQualifiedName(session.dbType, tableToDump);
                    if (includeColumns != null && includeColumns.size() > 0) {
                        List<String> newColumns = new ArrayList<>();
                        for (int i = 0; i < includeColumns.size(); i++) {
                            String key = DbUtil.quoteIdentifier(session, includeColumns.getString(i));
                            newColumns.add(key);
                        }
                        sql = String.format(sql, StringUtils.join(newColumns, ','));
                    } else {
                        sql = String.format(sql, "*");
                    }

                    try (ResultSet rs = stmt.executeQuery(sql);) {
                        ResultSetMetaData meta = rs.getMetaData();
                        int columnCount = meta.getColumnCount();
                        // Returning here also means no IDENTITY_INSERT lines are written.
                        if (columnCount <= 0) {
                            return;
                        }
                        StringBuilder p = new StringBuilder();
                        p.append(" (");
                        Set<Integer> objectColumns = new HashSet<>();
                        for (int i = 1; i <= columnCount; i++) {
                            String label = meta.getColumnLabel(i);
                            if (i > 1) {
                                p.append(",");
                            }
                            p.append(DbUtil.quoteColumnName(session.dbType, label));
                            String typeName = DbUtil.extractTypeName(meta.getColumnTypeName(i));
                            if (DbUtil.EMPTY_SET.contains(typeName)) {
                                objectColumns.add(i);
                            }
                        }
                        p.append(")");

                        if (hasIdentityColumn) {
                        	//mssql需要加入这行才可以让identity列插入数据，否则出错
                            out.println("SET IDENTITY_INSERT " + DbUtil.quoteQualifiedName(session.dbType, tableToDump) + " ON;");
                        }

                        StringBuilder insertPrefix = new StringBuilder();
                        insertPrefix.append("INSERT INTO ");
                        insertPrefix.append(DbUtil.quoteQualifiedName(session.dbType, tableToDump));
                        insertPrefix.append(p);
                        insertPrefix.append(" VALUES (");
                        StringBuilder buff = new StringBuilder();
                        while (true) {
                        	DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }

                            buff.append(insertPrefix);
                            boolean needComma = false;
                            for (int i = 1; i <= columnCount; i++) {
                                if (needComma) {
                                    buff.append(",");
                                }
                                needComma = true;
                                buff.append(DbUtil.getColumnSqlLiteral(session.dbType, rs, i, objectColumns));
                            }
                            buff.append(");\n");
                            // Same 409,600-character flush as the MongoDB branch.
                            if (buff.length() > 400 * 1024) {
                                out.print(buff.toString());
                                out.flush();
                                buff.setLength(0);
                            }
                        }
                        out.println(buff.toString());
                        out.flush();

                        // Identity inserts are switched off again. CHECKIDENT with RESEED raises
                        // the seed to the highest value now in the table, so later inserts do not
                        // reuse ids.
                        if (hasIdentityColumn) {
                            out.println("SET IDENTITY_INSERT " + DbUtil.quoteQualifiedName(session.dbType, tableToDump) + " OFF;");
                            // The quoted name is placed inside a string literal, hence the
                            // escaping.
                            sql = "DBCC CHECKIDENT ('%s', RESEED);";
                            out.println(String.format(sql, escapeSqlLiteral(DbUtil.quoteQualifiedName(session.dbType, tableToDump))));
                        }
                        out.flush();
                    }
                    break;
                }
                case 101: // MySQL
                case 103: // Oracle
                case 105: { // SQLite
                	String sql = "select %s from " + mustShowFrom;
		            if (includeColumns != null && includeColumns.size() > 0) {
		                // select col1,col2,cola from table
		                List<String> newColumns = new ArrayList<>();
		                for (int i = 0; i < includeColumns.size(); i++) {
		                    String key = DbUtil.quoteIdentifier(session, includeColumns.getString(i));
		                    newColumns.add(key);
		                }
		                sql = String.format(sql, StringUtils.join(newColumns, ','));
		            } else {
		                sql = String.format(sql, "*");
		            }
		            try (ResultSet rs = stmt.executeQuery(sql);) {
		                ResultSetMetaData meta = rs.getMetaData();
		                int columnCount = meta.getColumnCount();
		                // With no columns, nothing is written. The return also leaves the method
		                // before the Oracle identity restore further down.
		                if (columnCount <= 0) {
		                    return;
		                }
		                List<String> columns = new ArrayList<>();
		                Set<Integer> objectColumns = new HashSet<>();
		                for (int i = 1; i <= columnCount; i++) {
		                    String key = DbUtil.quoteIdentifier(session, rs.getMetaData().getColumnLabel(i));
		                    columns.add(key);
		                    String typeName = DbUtil.extractTypeName(rs.getMetaData().getColumnTypeName(i));
		                    if (DbUtil.EMPTY_SET.contains(typeName)) {
		                        objectColumns.add(i);
		                    }
		                }
		                StringBuilder insertPrefix = new StringBuilder();
		                insertPrefix.append("INSERT INTO ");
		                insertPrefix.append(oracoutFrom);
		                insertPrefix.append("(" + StringUtils.join(columns, ",") + ")");
		                insertPrefix.append(" VALUES (");
		                StringBuilder buff = new StringBuilder();
		                while (true) {
		                	DbUtil.checkNotInterrupted();
		                    if (!rs.next()) {
		                        break;
		                    }
		                    buff.append(insertPrefix);
		                    boolean needComma = false;
		                    for (int i = 1; i <= columnCount; i++) {
		                        if (needComma) {
		                            buff.append(",");
		                        }
		                        needComma = true;
		                        buff.append(DbUtil.getColumnSqlLiteral(session.dbType, rs, i, objectColumns));
		                    }
		                    buff.append(");\n");
		                    if (buff.length() > 400 * 1024) {
		                        out.print(buff.toString());
		                        out.flush();
		                        buff.setLength(0);
		                    }
		                }
		                out.println(buff.toString());
		                out.flush();
		            }
		            break;
                }
                case 104: { // PostgreSQL
                	String isIdentity = (String)session.options.getOrDefault("TableIdenType_" + tableToDump,"");
                    // The key is consumed here so a later dump of the same name does not inherit
                    // it. Without a prior DDL phase it reads as "" and no override is added.
                    session.options.remove("TableIdenType_" + tableToDump);
                    boolean isAlways = "ALWAYS".equalsIgnoreCase(isIdentity);

                	String sql = "select %s from " + DbUtil.quoteQualifiedName(session.dbType, tableToDump);
                    if (includeColumns != null && includeColumns.size() > 0) {
                        List<String> newColumns = new ArrayList<>();
                        for (int i = 0; i < includeColumns.size(); i++) {
                            String key = DbUtil.quoteIdentifier(session, includeColumns.getString(i));
                            newColumns.add(key);
                        }
                        sql = String.format(sql, StringUtils.join(newColumns, ','));
                    } else {
                        sql = String.format(sql, "*");
                    }

                    try (ResultSet rs = stmt.executeQuery(sql);) {
                        ResultSetMetaData meta = rs.getMetaData();
                        int columnCount = meta.getColumnCount();
                        if (columnCount <= 0) {
                            return;
                        }
                        List<String> columns = new ArrayList<>();
                        Set<Integer> objectColumns = new HashSet<>();
                        for (int i = 1; i <= columnCount; i++) {
                            String key = DbUtil.quoteIdentifier(session, rs.getMetaData().getColumnLabel(i));
                            columns.add(key);
                            String typeName = DbUtil.extractTypeName(rs.getMetaData().getColumnTypeName(i));
                            if (DbUtil.EMPTY_SET.contains(typeName)) {
                                objectColumns.add(i);
                            }
                        }
                        StringBuilder insertPrefix = new StringBuilder();
                        insertPrefix.append("INSERT INTO ");
                        insertPrefix.append(DbUtil.quoteQualifiedName(session.dbType, tableToDump));
                        insertPrefix.append("(" + StringUtils.join(columns, ',') + ")");
                        // A GENERATED ALWAYS identity column refuses explicit values unless the
                        // INSERT says OVERRIDING SYSTEM VALUE.
                        if (isAlways) {
                             insertPrefix.append(" OVERRIDING SYSTEM VALUE");
                        }
                        insertPrefix.append(" VALUES (");

                        StringBuilder buff = new StringBuilder();
                        while (true) {
                        	DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }
                            buff.append(insertPrefix);
                            boolean needComma = false;
                            for (int i = 1; i <= columnCount; i++) {
                                if (needComma) {
                                    buff.append(",");
                                }
                                needComma = true;
                                buff.append(DbUtil.getColumnSqlLiteral(session.dbType, rs, i, objectColumns));
                            }
                            buff.append(");\n");
                            if (buff.length() > 400 * 1024) {
                                out.print(buff.toString());
                                out.flush();
                                buff.setLength(0);
                            }
                        }
                        out.println(buff.toString());
                        out.flush();
                    }
                    break;
                }
            }

        	switch (session.dbType) {
	            case 103: { // Oracle: restore the identity column type changed during DDL export
	                String idcol = (String)session.options.getOrDefault("TableIdenCol_" + tableToDump,"");
	                String idtype = (String)session.options.getOrDefault("TableIdenType_" + tableToDump,"");
                    // Both keys are removed whether or not a restore is written, so one table's
                    // entries never reach the next table.
                    session.options.remove("TableIdenCol_" + tableToDump);
                    session.options.remove("TableIdenType_" + tableToDump);
	                // A restore is written only when both the column and its mode were recorded.
	                // If either is missing, the DDL phase found no identity or did not run for
	                // this name.
	                if(idcol.length()>0 && idtype.length()>0) {
	                	// START WITH LIMIT VALUE makes the next generated value follow the highest
	                	// value now in the column, so new rows do not collide with the inserted
	                	// ids. idtype restores the mode that the DDL rewrote.
	                	String sql = "ALTER TABLE " + oracoutFrom + " MODIFY " + DbUtil.quoteQualifiedName(session.dbType, idcol) +  " GENERATED " + idtype + " AS IDENTITY (START WITH LIMIT VALUE)";
                        out.println(sql + ";");
                    	out.println();
	                }
	                break;
	            }
        	}

        } catch (Throwable e) {
            throw rethrow(e);
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }

}
