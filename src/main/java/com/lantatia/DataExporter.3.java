package com.lantatia;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dbschema.mongo.MongoConnection;
import com.lantatia.progress.ProgressRate;
import com.lantatia.test.TestMain;
import com.mongodb.client.ListIndexesIterable;
import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.Document;

public class DataExporter
{
    public ResultSet resultSet;
    public int pageSize = 10000;
    public List columns = null;
    public List rows = null;

    public static ApiResult dumpDatabase(JSONObject req)
    {
        ApiResult result = new ApiResult();
        PrintWriter output = null;

        try
        {
            req.getIntValue("reqNum");
            String fileName = req.getString("file");
            String dbName = req.getString("dbName");
            JSONArray tables = req.getJSONArray("tables");
            JSONObject tableColumns = req.getJSONObject("tableColumns");
            JSONArray views = req.getJSONArray("views");
            JSONArray functions = req.getJSONArray("functions");
            JSONArray procedures = req.getJSONArray("procedures");
            JSONArray triggers = req.getJSONArray("triggers");
            JSONArray events = req.getJSONArray("events");
            JSONArray sequences = req.getJSONArray("sequences");

            boolean dropIfExists = req.getBooleanValue("dropIfExists");
            boolean dropCascade = req.getBooleanValue("dropCascade");
            boolean expTableTrg = req.getBooleanValue("expTableTrg");
            boolean include_schema = req.getBooleanValue("include_schema");
            boolean include_storage = req.getBooleanValue("include_storage");
            boolean expData=req.getBooleanValue("expData");

            if (fileName == null)
            {
                result.setErrNo(-1);
                result.setErrInfo("Parameter error");
                return result;
            }

            DbSession dbSession = DbRequestHandler.getConnection(req);
            if (!DbRequestHandler.isConnected(dbSession))
            {
                result.setErrNo(-1003);
                result.setErrInfo("Connection closed.");
                return result;
            }

            output = new PrintWriter(fileName, "UTF-8");

            dbSession.options.put("dropIfExists", dropIfExists);
            dbSession.options.put("dropCascade", dropCascade);
            dbSession.options.put("include_schema", include_schema);
            dbSession.options.put("include_storage", include_storage);

            ProgressRate.register(dbSession);
            ProgressRate progressRate = ProgressRate.register(req);

            if (tables != null)
            {
                progressRate.setTotal(tables.size());
            }

            output.println("/*");
            output.println(" JookDB DUMP\n");
            output.println(" Source Server         : " + dbSession.serverName);
            output.println(" Source Server Type    : " + dbSession.dbTypeName);
            output.println(" Source Server Version : " + dbSession.connection.getMetaData().getDatabaseProductVersion());
            switch (dbSession.dbType)
            {
                case 105:
                    break;
                default:
                    output.println(" Source Host           : " + dbSession.host + ":" + dbSession.port);
                    break;
            }

            output.println(" Source DBName         : " + dbName);
            output.println();
            output.println(" File Encoding         : UTF-8");
            output.println();
            output.println(" Date: " + SqlValueFormatter.dateTimeFormat.format(new Date()));
            output.println("*/\n");
            output.flush();

            dbSession.useDatabase(dbName);
            switch (dbSession.dbType)
            {
                case 107:
                    if (tables != null)
                    {
                        //导出表结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                            if (expData)
                            {
                                writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                            }
                            progressRate.setDone(progressRate.getDone() + 1);
                        }
                        //导出索引结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            MongoConnection conn = (MongoConnection) dbSession.connection;
                            ListIndexesIterable<Document> indexes = conn.getService().getDatabase(dbName).getCollection(tables.getString(i)).listIndexes();
                            for (Document document : indexes)
                            {
                                if ("_id_".equalsIgnoreCase(document.getString("name")))
                                {
                                    continue;
                                }
                                String cmdTemplate = "db.runCommand({createIndexes: '%s',indexes: [%s]});";
                                document.remove("ns");
                                output.println(String.format(cmdTemplate, tables.getString(i), JSON.toJSONString(document)));
                            }
                        }
                        output.println();
                    }
                    break;
                case 101:
                    if (dbSession.dbType == 101)
                    {
                        DatabaseMetaData metaData = dbSession.connection.getMetaData();
                        int majorVersion = metaData.getDatabaseMajorVersion();
                        int minorVersion = metaData.getDatabaseMinorVersion();
                        if (majorVersion > 5 || majorVersion == 5 && minorVersion > 5)
                        {
                            output.println("SET NAMES utf8mb4;");
                        }
                        else
                        {
                            output.println("SET NAMES utf8;");
                        }
                    }
                    else
                    {
                        output.println("SET NAMES utf8mb4;");
                    }
                    output.println("SET UNIQUE_CHECKS = 0;");
                    output.println("SET FOREIGN_KEY_CHECKS = 0;\n");

                    if (sequences != null)
                    {
                        //导出Sequence
                        for (int i = 0; i < sequences.size(); i++)
                        {
                            dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                        }
                    }

                    if (tables != null)
                    {
                        //导出表结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                            if (expData)
                            {
                                writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                            }
                            progressRate.setDone(progressRate.getDone() + 1);
                        }
                    }

                    if (views != null)
                    {
                        //导出视图
                        for (int i = 0; i < views.size(); i++)
                        {
                            dumpView(dbSession, output, views.getString(i), dropIfExists);
                        }
                    }

                    if (functions != null)
                    {
                        //导出函数
                        for (int i = 0; i < functions.size(); i++)
                        {
                            writeFunctionDdl(dbSession, output, functions.getString(i), dropIfExists);
                        }
                    }

                    if (procedures != null)
                    {
                        //导出过程
                        for (int i = 0; i < procedures.size(); i++)
                        {
                            writeProcedureDdl(dbSession, output, procedures.getString(i), dropIfExists);
                        }
                    }

                    Set<String> validTriggerNames = new HashSet<>();
                    String trgName;
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((trgName = triggers.getString(i)) != null)
                            {
                                validTriggerNames.add(trgName.toLowerCase());
                            }
                        }
                    }
                    //按表导出触发器
                    if (tables != null && expTableTrg)
                    {
                        for (int i = 0; i < tables.size(); i++)
                        {
                            try (
                                    PreparedStatement tableSt = prepareQuery(dbSession, "show triggers where `table`=?", tables.getString(i));
                                    ResultSet tableDs = tableSt.executeQuery()
                            )
                            {
                                while (tableDs.next())
                                {
                                    trgName = tableDs.getString(1);
                                    writeTriggerDdl(dbSession, output, trgName, dropIfExists, tables.getString(i));
                                    validTriggerNames.remove(trgName.toLowerCase());
                                }
                            }
                        }
                    }
                    //导出触发器
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((trgName = triggers.getString(i)) != null)
                            {
                                if (validTriggerNames.contains(trgName.toLowerCase()))
                                {
                                    writeTriggerDdl(dbSession, output, trgName, dropIfExists, null);
                                }
                            }
                        }
                    }

                    if (events != null)
                    {
                        //导出事件
                        for (int i = 0; i < events.size(); i++)
                        {
                            writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                        }
                    }
                    output.println("SET UNIQUE_CHECKS = 1;");
                    output.println("SET FOREIGN_KEY_CHECKS = 1;");
                    break;
                case 102:
                    output.println("SET NOCOUNT ON;");
                    if (tables != null)
                    {
                        for (int i = 0; i < tables.size(); i++)
                        {
                            writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                            if (expData)
                            {
                                writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                            }
                            progressRate.setDone(progressRate.getDone() + 1);
                        }
                        for (int i = 0; i < tables.size(); i++)
                        {
                            String script = SqlScriptGenerator.getIndexesAndConstraintsScript(dbSession.connection, dbSession.schemaName, tables.getString(i));
                            if (script != null && script.length() > 0)
                            {
                                output.println("");
                                output.println(script.trim());
                                output.println("");
                            }
                        }
                        for (int i = 0; i < tables.size(); i++)
                        {
                            String script = SqlScriptGenerator.getForeignKeysScript(dbSession.connection, dbSession.schemaName, tables.getString(i));
                            if (script != null && script.length() > 0)
                            {
                                output.println("");
                                output.println(script.trim());
                                output.println("");
                            }
                        }
                    }

                    if (sequences != null)
                    {
                        //导出Sequence
                        for (int i = 0; i < sequences.size(); i++)
                        {
                            dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                        }
                    }

                    if (views != null)
                    {
                        //导出视图
                        for (int i = 0; i < views.size(); i++)
                        {
                            dumpView(dbSession, output, views.getString(i), dropIfExists);
                        }
                    }

                    if (functions != null)
                    {
                        //导出函数
                        for (int i = 0; i < functions.size(); i++)
                        {
                            writeFunctionDdl(dbSession, output, functions.getString(i), dropIfExists);
                        }
                    }

                    if (procedures != null)
                    {
                        //导出过程
                        for (int i = 0; i < procedures.size(); i++)
                        {
                            writeProcedureDdl(dbSession, output, procedures.getString(i), dropIfExists);
                        }
                    }

                    validTriggerNames = new HashSet<>();
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((trgName = triggers.getString(i)) != null)
                            {
                                validTriggerNames.add(trgName.toLowerCase());
                            }
                        }
                    }
                    //按表导出触发器
                    if (tables != null && expTableTrg)
                    {
                        try
                        {
                            for (int i = 0; i < tables.size(); i++)
                            {
                                String cmdTemplate =
                                        "select\n" +
                                                "  schema_name(o.schema_id) trigger_schema,\n" +
                                                "  trg.name trigger_name\n" +
                                                "FROM sys.triggers trg\n" +
                                                "inner join sys.objects o on trg.object_id = o.object_id\n" +
                                                "where trg.parent_id=object_id(?)";
                                try (
                                        PreparedStatement st = prepareQuery(dbSession, cmdTemplate, tables.getString(i));
                                        ResultSet tableDs = st.executeQuery()
                                )
                                {
                                    while (tableDs.next())
                                    {
                                        String schemaName = tableDs.getString("trigger_schema");
                                        trgName = tableDs.getString("trigger_name");
                                        String qualifiedTriggerName = SqlValueFormatter.qualifyWithSchema(trgName, schemaName);
                                        writeTriggerDdl(dbSession, output, qualifiedTriggerName, dropIfExists, tables.getString(i));
                                        validTriggerNames.remove(qualifiedTriggerName.toLowerCase());
                                    }
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    //导出触发器
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((trgName = triggers.getString(i)) != null)
                            {
                                if (validTriggerNames.contains(trgName.toLowerCase()))
                                {
                                    writeTriggerDdl(dbSession, output, trgName, dropIfExists, null);
                                }
                            }
                        }
                    }

                    if (events != null)
                    {
                        //导出事件
                        for (int i = 0; i < events.size(); i++)
                        {
                            writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                        }
                    }
                    output.println("SET NOCOUNT OFF;");
                    break;
                case 103:
                    switch (dbSession.subType)
                    {
                        case 108:
                            try (Statement statement = dbSession.createStatement())
                            {
                                String cmdTemplate = "" +
                                        "BEGIN\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'STORAGE', %s);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform,'CONSTRAINTS',true);\n" +
                                        "END;";
                                String cmdText = String.format(cmdTemplate, include_storage);
                                statement.execute(cmdText);
                            }
                            if (tables != null)
                            {
                                dbSession.options.put("TableExpData_", expData);
                                //导出表结构
                                for (int i = 0; i < tables.size(); i++)
                                {
                                    Pair<String, String> name = SqlValueFormatter.splitQualifiedName(dbSession, tables.getString(i), true);
                                    String schemaName = name.getLeft();
                                    String tableName = name.getRight();
                                    String quotedTableName = include_schema ? SqlValueFormatter.qualifyName(dbSession, tableName, schemaName)
                                            : SqlValueFormatter.quoteQualifiedName(dbSession, tableName);

                                    String normalizedSchemaName = SqlValueFormatter.normalizeIdentifier(dbSession, schemaName);
                                    String normalizedTableName = SqlValueFormatter.normalizeIdentifier(dbSession, tableName);

                                    writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                                    if (expData)
                                    {
                                        writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                                    }

                                    String cmdTemplate = "" +
                                            "select cc.TABLE_NAME,cc.COMMENTS\n" +
                                            "from all_tab_comments cc\n" +
                                            "where cc.OWNER=? and cc.TABLE_NAME=?";
                                    String cmdText = cmdTemplate;
                                    try (
                                            PreparedStatement statement = prepareQuery(dbSession, cmdText, normalizedSchemaName, normalizedTableName);
                                            ResultSet resultSet = statement.executeQuery();
                                    )
                                    {
                                        if (resultSet.next())
                                        {
                                            String comment = resultSet.getString(2);
                                            if (comment != null)
                                            {
                                                comment = comment.trim();
                                                if (comment.length() > 0)
                                                {
                                                    cmdText = String.format("COMMENT ON TABLE %s IS '%s';", quotedTableName, SqlValueFormatter.escapeSingleQuotes(comment));
                                                    output.println(cmdText);
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    cmdTemplate = "" +
                                            "select cc.COLUMN_NAME,cc.COMMENTS\n" +
                                            "from all_col_comments cc\n" +
                                            "where cc.SCHEMA_NAME=? and cc.TABLE_NAME=?";
                                    cmdText = cmdTemplate;
                                    try (
                                            PreparedStatement statement = prepareQuery(dbSession, cmdText, normalizedSchemaName, normalizedTableName);
                                            ResultSet resultSet = statement.executeQuery();
                                    )
                                    {
                                        String columnName;
                                        String comment;
                                        while (resultSet.next())
                                        {
                                            columnName = resultSet.getString(1);
                                            comment = resultSet.getString(2);
                                            if (comment != null)
                                            {
                                                comment = comment.trim();
                                                if (comment.length() > 0)
                                                {
                                                    cmdText = String.format("COMMENT ON COLUMN %s(%s) IS '%s';", quotedTableName, SqlValueFormatter.quoteIdentifier(dbSession, columnName), SqlValueFormatter.escapeSingleQuotes(comment));
                                                    output.println(cmdText);
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    cmdTemplate = "" +
                                            "select\n" +
                                            "    c.name,c.id,c.subtype$\n" +
                                            "from\n" +
                                            "    sysobjects a\n" +
                                            "    inner join sysobjects b on a.SCHID=b.ID and b.TYPE$='SCH'\n" +
                                            "    inner join sysobjects c on c.PID=a.ID and c.SUBTYPE$='INDEX'\n" +
                                            "where\n" +
                                            "    a.subtype$ in ('STAB', 'UTAB')\n" +
                                            "    and b.NAME = ? and a.NAME=?";
                                    cmdText = cmdTemplate;
                                    try (
                                            PreparedStatement queryStatement = prepareQuery(dbSession, cmdText, normalizedSchemaName, normalizedTableName);
                                            ResultSet resultSet = queryStatement.executeQuery();
                                            Statement statement = dbSession.createStatement();
                                    )
                                    {
                                        List<String> objIds = new ArrayList<>();
                                        while (resultSet.next())
                                        {
                                            objIds.add(StringUtils.trimToNull(resultSet.getString("id")));
                                        }

                                        String indexDdl;
                                        for (String objId : objIds)
                                        {
                                            if (objId != null)
                                            {
                                                cmdTemplate = "select indexdef(%s,0)";
                                                cmdText = String.format(cmdTemplate, objId);
                                                try (ResultSet rs = statement.executeQuery(cmdText))
                                                {
                                                    if (rs.next())
                                                    {
                                                        indexDdl = rs.getString(1);
                                                        if (StringUtils.isNotBlank(indexDdl) && StringUtils.containsIgnoreCase(indexDdl, "CREATE") && StringUtils.containsIgnoreCase(indexDdl, "ON"))
                                                        {
                                                            SqlScriptGenerator.writeExecuteImmediateIgnoringExisting(output, indexDdl);
                                                            output.println();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    progressRate.setDone(progressRate.getDone() + 1);
                                }
                                dbSession.options.remove("TableExpData_");
                            }
                            if (sequences != null)
                            {
                                //导出Sequence
                                for (int i = 0; i < sequences.size(); i++)
                                {
                                    dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                                }
                            }
                            if (views != null)
                            {
                                //导出视图
                                for (int i = 0; i < views.size(); i++)
                                {
                                    dumpView(dbSession, output, views.getString(i), dropIfExists);
                                }
                            }
                            if (functions != null)
                            {
                                //导出函数
                                for (int i = 0; i < functions.size(); i++)
                                {
                                    writeFunctionDdl(dbSession, output, functions.getString(i), dropIfExists);
                                }
                            }
                            if (procedures != null)
                            {
                                //导出过程
                                for (int i = 0; i < procedures.size(); i++)
                                {
                                    writeProcedureDdl(dbSession, output, procedures.getString(i), dropIfExists);
                                }
                            }
                            validTriggerNames = new HashSet<>();
                            if (triggers != null)
                            {
                                for (int i = 0; i < triggers.size(); i++)
                                {
                                    if ((trgName = triggers.getString(i)) != null)
                                    {
                                        validTriggerNames.add(trgName.toLowerCase());
                                    }
                                }
                            }
                            //按表导出触发器
                            if (tables != null && expTableTrg)
                            {
                                try
                                {
                                    for (int i = 0; i < tables.size(); i++)
                                    {
                                        String cmdTemplate = "select trigger_name from all_triggers where owner=? and table_name=?";
                                        try (
                                                PreparedStatement st = prepareQuery(dbSession, cmdTemplate, dbSession.schemaName, tables.getString(i));
                                                ResultSet tableDs = st.executeQuery()
                                        )
                                        {
                                            while (tableDs.next())
                                            {
                                                trgName = tableDs.getString("trigger_name");
                                                writeTriggerDdl(dbSession, output, trgName, dropIfExists, tables.getString(i));
                                                validTriggerNames.remove(trgName.toLowerCase());
                                            }
                                        }
                                    }
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            //导出触发器
                            if (triggers != null)
                            {
                                for (int i = 0; i < triggers.size(); i++)
                                {
                                    if ((trgName = triggers.getString(i)) != null)
                                    {
                                        if (validTriggerNames.contains(trgName.toLowerCase()))
                                        {
                                            writeTriggerDdl(dbSession, output, trgName, dropIfExists, null);
                                        }
                                    }
                                }
                            }
                            if (events != null)
                            {
                                //导出事件
                                for (int i = 0; i < events.size(); i++)
                                {
                                    writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                                }
                            }
                            break;
                        default:
                            try (Statement statement = dbSession.createStatement())
                            {
                                String cmdTemplate = "" +
                                        "BEGIN\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'SQLTERMINATOR', true);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'PRETTY', true);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'SEGMENT_ATTRIBUTES', %s);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform,'EMIT_SCHEMA',%s);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform,'CONSTRAINTS',true);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform,'REF_CONSTRAINTS',false);\n" +
                                        "END;";
                                String cmdText = String.format(cmdTemplate, include_storage, include_schema);
                                statement.execute(cmdText);
                            }
                            catch (Exception ignored)
                            {

                            }
                            if (tables != null)
                            {
                                dbSession.options.put("TableExpData_", expData);
                                //导出表结构
                                for (int i = 0; i < tables.size(); i++)
                                {
                                    writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                                    if (expData)
                                    {
                                        writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                                    }

                                    String cmdTemplate = "select DBMS_METADATA.GET_DEPENDENT_DDL('COMMENT','%s','%s') create_sql from dual";
                                    String tableName = SqlValueFormatter.escapeNormalizedName(dbSession.dbType, tables.getString(i));
                                    String schemaName = SqlValueFormatter.escapeNormalizedName(dbSession.dbType, dbSession.schemaName);
                                    String cmdText = String.format(cmdTemplate, tableName, schemaName);
                                    try (
                                            Statement statement = dbSession.createStatement();
                                            ResultSet resultSet = statement.executeQuery(cmdText);
                                    )
                                    {
                                        String tableDdl;
                                        if (resultSet.next())
                                        {
                                            tableDdl = resultSet.getString("create_sql");
                                            if (tableDdl != null)
                                            {
                                                tableDdl = tableDdl.trim();
                                                if (tableDdl.length() > 0)
                                                {
                                                    if (!tableDdl.endsWith(";"))
                                                    {
                                                        tableDdl += ";";
                                                    }
                                                    output.println(tableDdl);
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    cmdTemplate = "select DBMS_METADATA.GET_DEPENDENT_DDL('INDEX','%s','%s') create_sql from dual";
                                    cmdText = String.format(cmdTemplate, tableName, schemaName);
                                    try (
                                            Statement statement = dbSession.createStatement();
                                            ResultSet resultSet = statement.executeQuery(cmdText);
                                    )
                                    {
                                        String indexDdl;
                                        if (resultSet.next())
                                        {
                                            indexDdl = resultSet.getString("create_sql");
                                            if (indexDdl != null)
                                            {
                                                indexDdl = indexDdl.trim();

                                                for (String s : indexDdl.split(";"))
                                                {
                                                    s = s.trim();
                                                    if (s.length() > 0)
                                                    {
                                                        SqlScriptGenerator.writeExecuteImmediateIgnoringExisting(output, s);
                                                        output.println();
                                                    }
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    progressRate.setDone(progressRate.getDone() + 1);
                                }
                                dbSession.options.remove("TableExpData_");
                                //导出引用关系
                                for (int i = 0; i < tables.size(); i++)
                                {
                                    String cmdTemplate = "select DBMS_METADATA.GET_DEPENDENT_DDL('REF_CONSTRAINT','%s','%s') create_sql from dual";
                                    String tableName = SqlValueFormatter.escapeNormalizedName(dbSession.dbType, tables.getString(i));
                                    String schemaName = SqlValueFormatter.escapeNormalizedName(dbSession.dbType, dbSession.schemaName);
                                    String cmdText = String.format(cmdTemplate, tableName, schemaName);

                                    try (
                                            Statement statement = dbSession.createStatement();
                                            ResultSet resultSet = statement.executeQuery(cmdText);
                                    )
                                    {
                                        String tableDdl;
                                        if (resultSet.next())
                                        {
                                            tableDdl = resultSet.getString("create_sql");
                                            if (tableDdl != null)
                                            {
                                                tableDdl = tableDdl.trim();
                                                if (tableDdl.length() > 0)
                                                {
                                                    if (!tableDdl.endsWith(";"))
                                                    {
                                                        tableDdl += ";";
                                                    }
                                                    output.println(tableDdl);
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }
                                }
                            }
                            if (sequences != null)
                            {
                                //导出Sequence
                                for (int i = 0; i < sequences.size(); i++)
                                {
                                    dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                                }
                            }
                            if (views != null)
                            {
                                //导出视图
                                for (int i = 0; i < views.size(); i++)
                                {
                                    dumpView(dbSession, output, views.getString(i), dropIfExists);
                                }
                            }
                            if (functions != null)
                            {
                                //导出函数
                                for (int i = 0; i < functions.size(); i++)
                                {
                                    writeFunctionDdl(dbSession, output, functions.getString(i), dropIfExists);
                                }
                            }
                            if (procedures != null)
                            {
                                //导出过程
                                for (int i = 0; i < procedures.size(); i++)
                                {
                                    writeProcedureDdl(dbSession, output, procedures.getString(i), dropIfExists);
                                }
                            }
                            validTriggerNames = new HashSet<>();
                            if (triggers != null)
                            {
                                for (int i = 0; i < triggers.size(); i++)
                                {
                                    if ((trgName = triggers.getString(i)) != null)
                                    {
                                        validTriggerNames.add(trgName.toLowerCase());
                                    }
                                }
                            }
                            //按表导出触发器
                            if (tables != null && expTableTrg)
                            {
                                try
                                {
                                    for (int i = 0; i < tables.size(); i++)
                                    {
                                        String cmdTemplate = "select trigger_name from all_triggers where owner=? and table_name=?";
                                        try (
                                                PreparedStatement st = prepareQuery(dbSession, cmdTemplate, dbSession.schemaName, tables.getString(i));
                                                ResultSet tableDs = st.executeQuery()
                                        )
                                        {
                                            while (tableDs.next())
                                            {
                                                trgName = tableDs.getString("trigger_name");
                                                writeTriggerDdl(dbSession, output, trgName, dropIfExists, tables.getString(i));
                                                validTriggerNames.remove(trgName.toLowerCase());
                                            }
                                        }
                                    }
                                }
                                catch (Exception ignored)
                                {
                                }
                            }
                            //导出触发器
                            if (triggers != null)
                            {
                                for (int i = 0; i < triggers.size(); i++)
                                {
                                    if ((trgName = triggers.getString(i)) != null)
                                    {
                                        if (validTriggerNames.contains(trgName.toLowerCase()))
                                        {
                                            writeTriggerDdl(dbSession, output, trgName, dropIfExists, null);
                                        }
                                    }
                                }
                            }
                            if (events != null)
                            {
                                //导出事件
                                for (int i = 0; i < events.size(); i++)
                                {
                                    writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                                }
                            }
                            break;
                    }
                    break;
                case 104:
                    if (sequences != null)
                    {
                        //导出Sequence
                        for (int i = 0; i < sequences.size(); i++)
                        {
                            dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                        }
                    }
                    if (tables != null)
                    {
                        //导出表结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                            if (expData)
                            {
                                writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                            }
                            progressRate.setDone(progressRate.getDone() + 1);
                        }
                        for (int i = 0; i < tables.size(); i++)
                        {
                            // indexes that do not belong to a constraint
                            String indexSqlTemplate = "" +
                                    "select (select quote_ident(c_name.relname) from pg_class c_name where c_name.oid = idx.indexrelid) as idx_name,pg_get_indexdef(idx.indexrelid) create_sql\n" +
                                    "from pg_index idx\n" +
                                    "left join pg_constraint c on idx.indexrelid=c.conindid\n" +
                                    "where idx.indrelid = ?::regclass and c.conindid is null";
                            String cmdText = indexSqlTemplate;

                            try (
                                    PreparedStatement statement = prepareQuery(dbSession, cmdText, tables.getString(i));
                                    ResultSet resultSet = statement.executeQuery();
                            )
                            {
                                String indexDdl;
                                while (resultSet.next())
                                {
                                    indexDdl = resultSet.getString("create_sql");
                                    if (indexDdl != null && !indexDdl.isBlank())
                                    {
                                        output.println(indexDdl + ";");
                                    }
                                }
                            }

                            String keySqlTemplate = "select quote_ident(c.conname) as conname,pg_get_constraintdef(c.oid) create_sql\n" +
                                    "from pg_constraint c\n" +
                                    "where c.conrelid = ?::regclass and c.contype!='f'";
                            cmdText = keySqlTemplate;

                            try (
                                    PreparedStatement statement = prepareQuery(dbSession, cmdText, tables.getString(i));
                                    ResultSet resultSet = statement.executeQuery();
                            )
                            {
                                String constraintName;
                                String constraintDdl;
                                while (resultSet.next())
                                {
                                    constraintName = resultSet.getString("conname");
                                    constraintDdl = resultSet.getString("create_sql");
                                    if (constraintDdl != null && !constraintDdl.isBlank())
                                    {
                                        output.println("ALTER TABLE " + SqlValueFormatter.quoteTableName(dbSession.dbType, tables.getString(i)) + " ADD CONSTRAINT " + constraintName + " " + constraintDdl + ";");
                                    }
                                }
                            }
                        }
                        output.println();
                        for (int i = 0; i < tables.size(); i++)
                        {
                            String keySqlTemplate = "select quote_ident(c.conname) as conname,pg_get_constraintdef(c.oid) create_sql\n" +
                                    "from pg_constraint c\n" +
                                    "where c.conrelid = ?::regclass and c.contype='f'";
                            String cmdText = keySqlTemplate;

                            try (
                                    PreparedStatement statement = prepareQuery(dbSession, cmdText, tables.getString(i));
                                    ResultSet resultSet = statement.executeQuery();
                            )
                            {
                                String constraintName;
                                String constraintDdl;
                                while (resultSet.next())
                                {
                                    constraintName = resultSet.getString("conname");
                                    constraintDdl = resultSet.getString("create_sql");
                                    if (constraintDdl != null && !constraintDdl.isBlank())
                                    {
                                        output.println("ALTER TABLE " + SqlValueFormatter.quoteTableName(dbSession.dbType, tables.getString(i)) + " ADD CONSTRAINT " + constraintName + " " + constraintDdl + ";");
                                    }
                                }
                            }
                        }
                    }
                    if (views != null)
                    {
                        //导出视图
                        for (int i = 0; i < views.size(); i++)
                        {
                            dumpView(dbSession, output, views.getString(i), dropIfExists);
                        }
                    }
                    if (functions != null)
                    {
                        //导出函数
                        for (int i = 0; i < functions.size(); i++)
                        {
                            writeFunctionDdl(dbSession, output, functions.getString(i), dropIfExists);
                        }
                    }
                    if (procedures != null)
                    {
                        //导出过程
                        for (int i = 0; i < procedures.size(); i++)
                        {
                            writeProcedureDdl(dbSession, output, procedures.getString(i), dropIfExists);
                        }
                    }
                    Set<String> triggerNamesToExport = new HashSet<>();
                    String triggerNameToExport;
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((triggerNameToExport = triggers.getString(i)) != null)
                            {
                                triggerNamesToExport.add(triggerNameToExport.toLowerCase());
                            }
                        }
                    }
                    //按表导出触发器
                    if (tables != null && expTableTrg)
                    {
                        try
                        {
                            for (int i = 0; i < tables.size(); i++)
                            {
                                String cmdTemplate = "select t.tgname,format('%s@%s',quote_ident(t.tgname),(select format('%s.%s',c.relnamespace::regnamespace::text,quote_ident(c.relname)) from pg_class c where c.oid=t.tgrelid)) as full_name from pg_trigger t\n" +
                                        "where t.tgrelid=?::regclass and t.tgisinternal=false";
                                try (
                                        PreparedStatement st = prepareQuery(dbSession, cmdTemplate, tables.getString(i));
                                        ResultSet tableDs = st.executeQuery()
                                )
                                {
                                    while (tableDs.next())
                                    {
                                        triggerNameToExport = tableDs.getString("tgname");
                                        String fullName = tableDs.getString("full_name");
                                        writeTriggerDdl(dbSession, output, triggerNameToExport, dropIfExists, tables.getString(i));
                                        triggerNamesToExport.remove(fullName.toLowerCase());
                                    }
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    //导出触发器
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((triggerNameToExport = triggers.getString(i)) != null)
                            {
                                if (triggerNamesToExport.contains(triggerNameToExport.toLowerCase()))
                                {
                                    writeTriggerDdl(dbSession, output, triggerNameToExport, dropIfExists, null);
                                }
                            }
                        }
                    }
                    if (events != null)
                    {
                        //导出事件
                        for (int i = 0; i < events.size(); i++)
                        {
                            writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                        }
                    }
                    break;
                case 105:
                    output.println("PRAGMA foreign_keys = 0;\n");
                    if (sequences != null)
                    {
                        //导出Sequence
                        for (int i = 0; i < sequences.size(); i++)
                        {
                            dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                        }
                    }
                    if (tables != null)
                    {
                        //导出表结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                            if (expData)
                            {
                                writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                            }
                            progressRate.setDone(progressRate.getDone() + 1);
                        }
                        for (int i = 0; i < tables.size(); i++)
                        {
                            String cmdTemplate = "select sql from %s where type = 'index' and length(sql)>0 and tbl_name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                            String cmdText = cmdTemplate
                                    .replaceFirst("%s", SqlValueFormatter.qualifyName(dbSession, "sqlite_master", dbSession.schemaName))
                                    .replaceFirst("%s", SqlValueFormatter.escapeTableName(dbSession, tables.getString(i)));

                            try (
                                    Statement statement = dbSession.createStatement();
                                    ResultSet resultSet = statement.executeQuery(cmdText);
                            )
                            {
                                String indexDdl;
                                while (resultSet.next())
                                {
                                    indexDdl = resultSet.getString("sql");
                                    if (indexDdl != null && !indexDdl.isBlank())
                                    {
                                        output.println(indexDdl + ";");
                                    }
                                }
                            }
                        }
                        output.println();
                    }
                    if (views != null)
                    {
                        //导出视图
                        for (int i = 0; i < views.size(); i++)
                        {
                            dumpView(dbSession, output, views.getString(i), dropIfExists);
                        }
                    }
                    if (functions != null)
                    {
                        //导出函数
                        for (int i = 0; i < functions.size(); i++)
                        {
                            writeFunctionDdl(dbSession, output, functions.getString(i), dropIfExists);
                        }
                    }
                    if (procedures != null)
                    {
                        //导出过程
                        for (int i = 0; i < procedures.size(); i++)
                        {
                            writeProcedureDdl(dbSession, output, procedures.getString(i), dropIfExists);
                        }
                    }
                    triggerNamesToExport = new HashSet<>();
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((triggerNameToExport = triggers.getString(i)) != null)
                            {
                                triggerNamesToExport.add(triggerNameToExport.toLowerCase());
                            }
                        }
                    }
                    //按表导出触发器
                    if (tables != null && expTableTrg)
                    {
                        try (Statement st = dbSession.createStatement())
                        {
                            for (int i = 0; i < tables.size(); i++)
                            {
                                String cmdTemplate = "select name from %s where type = 'trigger' and length(sql)>0 and tbl_name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                                String cmdText = cmdTemplate
                                        .replaceFirst("%s", SqlValueFormatter.qualifyName(dbSession, "sqlite_master", dbSession.schemaName))
                                        .replaceFirst("%s", SqlValueFormatter.escapeTableName(dbSession, tables.getString(i)));
                                try (ResultSet tableDs = st.executeQuery(cmdText))
                                {
                                    while (tableDs.next())
                                    {
                                        triggerNameToExport = tableDs.getString("name");
                                        writeTriggerDdl(dbSession, output, triggerNameToExport, dropIfExists, tables.getString(i));
                                        triggerNamesToExport.remove(triggerNameToExport.toLowerCase());
                                    }
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    //导出触发器
                    if (triggers != null)
                    {
                        for (int i = 0; i < triggers.size(); i++)
                        {
                            if ((triggerNameToExport = triggers.getString(i)) != null)
                            {
                                if (triggerNamesToExport.contains(triggerNameToExport.toLowerCase()))
                                {
                                    writeTriggerDdl(dbSession, output, triggerNameToExport, dropIfExists, null);
                                }
                            }
                        }
                    }
                    if (events != null)
                    {
                        //导出事件
                        for (int i = 0; i < events.size(); i++)
                        {
                            writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                        }
                    }
                    output.println("PRAGMA foreign_keys = 1;\n");
                    break;
                default:
                    break;
            }
            progressRate.markFinished(true);
            result.setErrNo(0);
        }
        catch (Throwable e)
        {
            TestMain.logError(e);
            result.setErrNo(-1);
            result.setErrInfo("Dump error!\n" + e.toString());
        }
        finally
        {
            if (output != null)
            {
                output.flush();
                output.close();
            }
        }
        return result;
    }

    private static PreparedStatement prepareQuery(DbSession dbSession, String sql, String... params) throws SQLException
    {
        PreparedStatement statement = dbSession.connection.prepareStatement(sql);
        try
        {
            for (int i = 0; i < params.length; i++)
            {
                statement.setString(i + 1, params[i]);
            }
        }
        catch (SQLException e)
        {
            statement.close();
            throw e;
        }
        return statement;
    }
}
