package com.lantatia;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dbschema.mongo.resultSet.ResultSetIterator;
import com.lantatia.db.BigIntegerConverter;
import com.lantatia.db.CellStyleHandler;
import com.lantatia.db.LocalDateTimeConverter;
import com.lantatia.jdbc.MongoResultSet;
import com.lantatia.test.TestMain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.bson.Document;

public class DataExporter {
    public ResultSet resultSet ;
    private Statement statement ;
    public int rowLimit = 10000 ;

    public List entries = null ;
    public List columns = null ;

    public long startTime = System.currentTimeMillis() ;

    public static ApiResult export(JSONObject jObj){

        ApiResult ar = new ApiResult() ;
        try{
            String sql = jObj.getString("sql") ;
            String type = jObj.getString("type") ;
            String file = jObj.getString("file") ;
            int rows = jObj.getIntValue("rows") ;

            // 结果集是否从前端获取，如果该值为true，则expRs传递了数据，否则应服务端提取数据
            boolean expFc = jObj.getBooleanValue("expFc") ;

            boolean includeHead = jObj.getBooleanValue("includeHead") ;

            boolean append = jObj.getBooleanValue("append") ;

            if(sql == null || type == null || file == null){
                ar.setErrNo(-1);
                ar.setErrInfo("Parameter error");
                return ar ;
            }
            DbSession dbs = DbRequestHandler.getConnection(jObj);

            // 结果集由前端传入
            if(expFc == true){
                JSONArray expRs = jObj.getJSONArray("expRs");
                if(expRs != null){
                    //expFirst是所有的带追加结果的第一个结果
                    boolean expFirst = jObj.getBooleanValue("expFirst");
                    if(expFirst == true){
                        dbs.rows = new ArrayList();
                    }
                    boolean listFlat = true ;
                    if(dbs.rows != null && dbs.rows.size() > 0 && expRs.size() > 0) {
                        JSONArray makeUpRow = expRs.getJSONArray(0);
                        List row = (List)dbs.rows.get(0);
                        if (makeUpRow.size() != row.size()) {
                            listFlat = false;
                        } else {
                            listFlat = true;
                        }
                    }
                    if(dbs.rows == null || listFlat == false){
                        ar.setErrNo(-1);
                        ar.setErrInfo("Export fetched error!(1786)");
                        return ar ;
                    }
                    for(int i=0;i<expRs.size();i++){
                        JSONArray jArray = expRs.getJSONArray(i) ;
                        List rowList = new ArrayList() ;
                        dbs.rows.add(rowList);
                        if(jArray != null){
                            for(int j=0;j<jArray.size();j++){
                                rowList.add(jArray.get(j));
                            }
                        }
                    }

                    //expLast是所有的带追加结果的最后一个结果
                    boolean expLast = jObj.getBooleanValue("expLast");
                    if(expLast == true){
                        if(dbs.rows == null){
                            ar.setErrNo(-1);
                            ar.setErrInfo("Export fetched error!(1787)");
                            return ar ;
                        }
                        JSONArray expCol = jObj.getJSONArray("expCol");
                        if("xls".equals(type) || "xlsx".equals(type)){
                            List title = new ArrayList() ;
                            if(expCol != null){
                                for(int i=0;i<expCol.size();i++){
                                    String name = expCol.getString(i) ;
                                    title.add(name);
                                }
                            }
                            Consumer<Cell> gridCell = cell -> {
                                //包含表头时，首行单元格应用表头样式
                                if(includeHead == true && cell.getRowIndex() == 0)
                                CellStyleHandler.applyHeaderStyle(cell);
                            };
                            ExcelWriter writer = EasyExcel.write(file)
                                    .registerConverter(new BigIntegerConverter())
                                    .registerConverter(new LocalDateTimeConverter())
                                    .build();
                            WriteSheet sheetResult = EasyExcel.writerSheet(0, "Results")
                                    .registerWriteHandler(new CellStyleHandler(gridCell))
                                    .build();
                            if(includeHead == true){
                                dbs.rows.add(0, title);
                            }
                            writer.write(dbs.rows, sheetResult);
                            dbs.rows.clear();
                            List sqlList = new ArrayList();
                            sqlList.add(sql) ;
                            dbs.rows.add(sqlList);
                            WriteSheet sheetSql = EasyExcel.writerSheet(1, "Statement").build();
                            writer.write(dbs.rows,sheetSql);
                            writer.finish() ;
                            dbs.rows = null ;

                        }else if("txt".equals(type) || "csv".equals(type) || "tsv".equals(type)){
                            CSVPrinter csvPrinter = null ;
                            try{
                                int rSize = dbs.rows.size() ;

                                File f = new File(file) ;
                                f.createNewFile();

                                String fieldSep = jObj.getString("fieldSep");
                                String fieldSeparator = "," ;
                                if(fieldSep != null && !fieldSep.isEmpty() ){
                                    fieldSeparator = StringEscapeUtils.unescapeEcmaScript(fieldSep);
                                }

                                String lineSep = jObj.getString("lineSep");
                                String lineSeparator = "\n";
                                if(lineSep != null && !lineSep.isEmpty() ){
                                    lineSeparator = StringEscapeUtils.unescapeEcmaScript(lineSep);
                                }

                                String textQua = jObj.getString("textQua");
                                String quote = "" ;
                                if(textQua != null && !textQua.isEmpty() ){
                                    quote = StringEscapeUtils.unescapeEcmaScript(textQua);
                                }

                                CSVFormat format = null ;
                                if(",".equals(fieldSeparator)){
                                    format = CSVFormat.EXCEL;
                                }else if("\t".equals(fieldSeparator)){
                                    format = CSVFormat.TDF;
                                }else if("|".equals(fieldSeparator)){
                                    format = CSVFormat.EXCEL.builder().setDelimiter('|').build();
                                }
                                if(lineSeparator != null && lineSeparator.length() > 0){
                                    format = format.builder().setRecordSeparator(lineSeparator).build() ;
                                }
                                if(quote != null && quote.length() > 0){
                                    format = format.builder().setQuote(quote.charAt(0)).build();
                                }
                                csvPrinter = format.print(f, Charset.forName("UTF-8"));

                                if(includeHead == true && expCol != null){
                                    List headList = new ArrayList() ;
                                    for(int i=0;i<expCol.size();i++){
                                        String name = expCol.getString(i) ;
                                        headList.add(name);
                                    }
                                    csvPrinter.printRecord ( headList);
                                }

                                for(int i=0;i<rSize;i++){
                                    List valueList = new ArrayList() ;
                                    List row = (List)dbs.rows.get(i);

                                    for(int j=0;j<row.size();j++){
                                        Object value = row.get(j) ;
                                        valueList.add(value) ;
                                    }
                                    csvPrinter.printRecord ( valueList);
                                }
                                csvPrinter.flush();
                                dbs.rows = null ;
                            }finally {
                                if (csvPrinter != null) {
                                    csvPrinter.close();
                                }
                            }

                        }else if("sql".equals(type)){
                            BufferedWriter sqlw = null ;
                            try{
                                int rSize = dbs.rows.size();

                                File f = new File(file) ;
                                f.createNewFile();

                                sqlw = new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(f), "UTF-8"));
                                String tableName = jObj.getString("tableName");
                                if(tableName == null || tableName.length() == 0)
                                    tableName = "<table_name>" ;
                                StringBuilder insSql = new StringBuilder();
                                insSql.append("insert into ");
                                insSql.append(tableName);
                                insSql.append(" (");
                                if(expCol != null) {
                                    for (int i = 0; i < expCol.size(); i++) {
                                        if (i > 0)
                                            insSql.append(",");
                                        String name = expCol.getString(i);
                                        insSql.append(DbUtil.quoteIdentifier(dbs.dbType, name));
                                    }
                                    sqlw.write("\n");
                                }
                                insSql.append(")\nvalues (") ;

                                StringBuilder content = new StringBuilder() ;
                                for(int i=0;i<rSize;i++) {
                                    content.append(insSql);
                                    List row = (List)dbs.rows.get(i);

                                    for (int j = 0; j < row.size(); j++) {
                                        if (j > 0)
                                            content.append(",");
                                        Object value = row.get(j);
                                        if (value == null) {
                                            content.append("null");
                                        } else if (value instanceof String) {
                                            content.append("'" + DbUtil.quoteString(dbs.dbType, value.toString()) + "'");
                                        }else{
                                            content.append(value.toString());
                                        }
                                    }

                                    content.append(");\n");
                                    if(content.length() > 1000 * 1024){
                                        sqlw.write(content.toString());
                                        content.setLength(0);
                                    }
                                }
                                sqlw.write(content.toString());
                                sqlw.flush();
                                dbs.rows = null ;
                            }finally {
                                if(sqlw != null)
                                    sqlw.close() ;
                            }

                        }else if("json".equals(type)) {

                            BufferedWriter jsonWriter = null;
                            try {
                                int rSize = dbs.rows.size();

                                File f = new File(file);
                                f.createNewFile();

                                jsonWriter = new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(f), "UTF-8"));

                                List nameList = new ArrayList();
                                if(expCol != null){
                                    for(int i=0;i<expCol.size();i++){
                                        String name = expCol.getString(i);
                                        nameList.add(name==null ? "" : name.toLowerCase());
                                    }
                                }

                                for (int i = 0; i < rSize; i++) {
                                    JSONObject jobRow = new JSONObject() ;
                                    List row = (List)dbs.rows.get(i);

                                    for (int j = 0; j < row.size(); j++) {
                                        Object value = row.get(j);
                                        jobRow.put((String)nameList.get(j),value) ;
                                    }
                                    JSON.writeJSONString(jsonWriter,jobRow
                                            ,SerializerFeature.WriteMapNullValue) ;
                                    jsonWriter.write(10);
                                }
                                jsonWriter.flush();
                                dbs.rows = null ;
                            } finally {
                                if (jsonWriter != null) {
                                    jsonWriter.close();
                                }
                            }
                        }else{
                            ar.setErrNo(-1);
                            ar.setErrInfo("Export fetched error!(1793)");
                            return ar ;
                        }
                    }
                }else{
                    ar.setErrNo(-1);
                    ar.setErrInfo("Export fetched error!(1794)");
                    return ar ;
                }
                //结果要在服务端提取
            }else{
                dbs.rows = null ;
                if (DbRequestHandler.isConnected(dbs)==false) {
                    ar.setErrNo(-1003);
                    ar.setErrInfo("Connection closed.");
                    return ar;
                }
                switch(dbs.dbType){
                    case 107: // MongoDB
                        if(rows > 0){
                            String sqlNew = sql.trim() ;
                            sqlNew = StringUtils.stripEnd(sqlNew,";");
                            sqlNew += (".limit("+rows+")");
                            sql = sqlNew ;
                        }
                        break;
                    default:break;
                }
                JSONArray setColumn = jObj.getJSONArray("expCol");

                Set columnSet = new HashSet() ;
                if(setColumn != null){
                    for (int i = 0; i < setColumn.size(); i++) {
                        String column = setColumn.getString(i);
                        columnSet.add(column.toLowerCase());
                    }
                }

                if("txt".equals(type) || "csv".equals(type) || "tsv".equals(type)) {
                    Statement st = null;
                    CSVPrinter csvPrinter = null;
                    try {
                        st = dbs.createStatement();
                        if (rows >= 0)
                            st.setMaxRows(rows);
                        ResultSet rs = st.executeQuery(sql);
                        switch (dbs.dbType) {
                            case 107: // MongoDB
                                if (rs.getMetaData().getColumnCount() == 1) {
                                    if (rs instanceof ResultSetIterator) {
                                        rs = new MongoResultSet((ResultSetIterator) rs);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        int cCount = rs.getMetaData().getColumnCount();

                        File f = new File(file) ;
                        f.createNewFile();

                        String fieldSep = jObj.getString("fieldSep");
                        String fieldSeparator = "," ;
                        if(fieldSep != null && !fieldSep.isEmpty() ){
                            fieldSeparator = StringEscapeUtils.unescapeEcmaScript(fieldSep);
                        }

                        String lineSep = jObj.getString("lineSep");
                        String lineSeparator = "\n";
                        if(lineSep != null && !lineSep.isEmpty() ){
                            lineSeparator = StringEscapeUtils.unescapeEcmaScript(lineSep);
                        }

                        String textQua = jObj.getString("textQua");
                        String quote = "" ;
                        if(textQua != null && !textQua.isEmpty() ){
                            quote = StringEscapeUtils.unescapeEcmaScript(textQua);
                        }

                        List cIndexs = new ArrayList() ;
                        Set specId = new HashSet<>() ;
                        for(int i=1;i<=cCount;i++){
                            String colName = rs.getMetaData().getColumnLabel(i);
                            colName = colName.toLowerCase();
                            String colType = rs.getMetaData().getColumnTypeName(i);
                            if(DbUtil.EMPTY_SET.contains(DbUtil.extractTypeName(colType))){
                                specId.add(i) ;
                            }
                            if (CollectionUtils.isEmpty(setColumn)) { //为空，全表导出
                                cIndexs.add(i);
                            } else { //根据设置的列
                                if (columnSet.contains(colName)) {
                                    cIndexs.add(i);
                                }
                            }
                        }

                        CSVFormat format = null ;
                        if(",".equals(fieldSeparator)){
                            format = CSVFormat.EXCEL;
                        }else if("\t".equals(fieldSeparator)){
                            format = CSVFormat.TDF;
                        }else if("|".equals(fieldSeparator)){
                            format = CSVFormat.EXCEL.builder().setDelimiter('|').build();
                        }
                        if(lineSeparator != null && lineSeparator.length() > 0){
                            format = format.builder().setRecordSeparator(lineSeparator).build() ;
                        }
                        if(quote != null && quote.length() > 0){
                            format = format.builder().setQuote(quote.charAt(0)).build();
                        }
                        csvPrinter = format.print(f, Charset.forName("UTF-8"));


                        if(includeHead == true){
                            List nameList = new ArrayList();
                            Iterator<Integer> it = cIndexs.iterator() ;
                            while(it.hasNext()){
                                int colIndex = it.next() ;
                                nameList.add(rs.getMetaData().getColumnLabel(colIndex));
                            }
                            csvPrinter.printRecord ( nameList);
                        }

                        while (true) {
                            DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }
                            List row = new ArrayList();

                            Iterator<Integer> it = cIndexs.iterator() ;
                            while(it.hasNext()){
                                int colIndex = it.next() ;
                                String value = DbUtil.getColumnString(dbs.dbType, rs, colIndex, specId);
                                row.add(value);
                            }
                            csvPrinter.printRecord ( row);
                        }
                        rs.close();
                        csvPrinter.flush();
                    } finally {
                        if (csvPrinter != null) {
                            csvPrinter.close();
                        }
                        if (st != null) {
                            st.close();
                        }
                    }
                }else if("xls".equals(type) || "xlsx".equals(type)) {
                    Statement st = null;
                    ExcelWriter writer = null;

                    try {
                        st = dbs.createStatement();
                        if (rows >= 0)
                            st.setMaxRows(rows);
                        ResultSet rs = st.executeQuery(sql);

                        switch (dbs.dbType) {
                            case 107: // MongoDB
                                if (rs.getMetaData().getColumnCount() == 1) {
                                    if (rs instanceof ResultSetIterator) {
                                        rs = new MongoResultSet((ResultSetIterator) rs);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        int cCount = rs.getMetaData().getColumnCount();

                        List cIndexs = new ArrayList() ;
                        Set specId = new HashSet() ;
                        for(int i=1;i<=cCount;i++){
                            String colName = rs.getMetaData().getColumnLabel(i);
                            colName = colName.toLowerCase();
                            String colType = rs.getMetaData().getColumnTypeName(i);
                            if(DbUtil.EMPTY_SET.contains(DbUtil.extractTypeName(colType))){
                                specId.add(i) ;
                            }
                            if (CollectionUtils.isEmpty(setColumn)) { //为空，全表导出
                                cIndexs.add(i);
                            } else { //根据设置的列
                                if (columnSet.contains(colName)) {
                                    cIndexs.add(i);
                                }
                            }
                        }

                        List title = new ArrayList() ;
                        Iterator<Integer> it = cIndexs.iterator() ;
                        while(it.hasNext()){
                            int colIndex = it.next() ;
                            title.add(rs.getMetaData().getColumnLabel(colIndex));
                        }


                        List rowList = new ArrayList() ;
                        while (true) {
                            DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }
                            List row = new ArrayList();
                            rowList.add(row);

                            it = cIndexs.iterator() ;
                            while(it.hasNext()){
                                int colIndex = it.next() ;
                                Object value = DbUtil.getColumnValue(dbs.dbType, rs, colIndex, specId);
                                row.add(value);
                            }
                        }
                        rs.close();

                        Consumer<Cell> gridCell = cell -> {
                            //包含表头时，首行单元格应用表头样式
                            if(includeHead == true && cell.getRowIndex() == 0)
                                CellStyleHandler.applyHeaderStyle(cell);
                        };
                        writer = EasyExcel.write(file)
                                .registerConverter(new BigIntegerConverter())
                                .registerConverter(new LocalDateTimeConverter())
                                .build();
                        WriteSheet sheetResult = EasyExcel.writerSheet(0, "Results")
                                .registerWriteHandler(new CellStyleHandler(gridCell))
                                .build();
                        if(includeHead == true){
                            rowList.add(0, title);
                        }
                        writer.write(rowList, sheetResult);
                        rowList.clear();
                        List sqlList = new ArrayList();
                        sqlList.add(sql) ;
                        rowList.add(sqlList);
                        WriteSheet sheetSql = EasyExcel.writerSheet(1, "Statement").build();
                        writer.write(rowList,sheetSql);

                    } finally {
                        if (writer != null) {
                            writer.finish();
                        }
                        if (st != null) {
                            st.close();
                        }
                    }
                }else if("sql".equals(type)) {
                    Statement st = null;
                    BufferedWriter sqlw = null;

                    try {
                        st = dbs.createStatement();
                        if (rows >= 0)
                            st.setMaxRows(rows);
                        ResultSet rs = st.executeQuery(sql);

                        switch (dbs.dbType) {
                            case 107: // MongoDB
                                if (rs.getMetaData().getColumnCount() == 1) {
                                    if (rs instanceof ResultSetIterator) {
                                        rs = new MongoResultSet((ResultSetIterator) rs);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        ResultSetMetaData metaData = rs.getMetaData();
                        int cCount = metaData.getColumnCount();
                        if(cCount <= 0){
                            ar.setErrNo(-1);
                            ar.setErrInfo("Empty table!");
                            return ar;
                        }

                        List cIndexs = new ArrayList() ;
                        Set specId = new HashSet() ;
                        for(int i=1;i<=cCount;i++){
                            String colName = rs.getMetaData().getColumnLabel(i);
                            colName = colName.toLowerCase();
                            String colType = rs.getMetaData().getColumnTypeName(i);
                            if(DbUtil.EMPTY_SET.contains(DbUtil.extractTypeName(colType))){
                                specId.add(i) ;
                            }
                            if (CollectionUtils.isEmpty(setColumn)) { //为空，全表导出
                                cIndexs.add(i);
                            } else { //根据设置的列
                                if (columnSet.contains(colName)) {
                                    cIndexs.add(i);
                                }
                            }
                        }

                        // 未指定表名时，若所选列都来自同一张表则使用该表名
                        String tableName = jObj.getString("tableName");
                        if(tableName == null || tableName.trim().length() == 0){
                            Set tableSet = new HashSet() ;
                            Iterator<Integer> it = cIndexs.iterator() ;
                            while(it.hasNext()){
                                int colIndex = it.next() ;
                                tableSet.add(metaData.getTableName(colIndex)) ;
                            }
                            if(tableSet.size() == 1){
                                tableName = (String)tableSet.toArray()[0] ;
                            }
                        }
                        if(tableName == null || tableName.length() == 0)
                            tableName = "<table_name>" ;

                        File f = new File(file) ;
                        f.createNewFile();
                        sqlw = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(f), "UTF-8"));

                        StringBuilder insSql = new StringBuilder();
                        insSql.append("INSERT INTO ");
                        insSql.append(tableName);

                        // 根据includeHead添加列定义
                        if (includeHead) {
                            insSql.append(" (");
                            boolean first = true;
                            Iterator<Integer> it1 = cIndexs.iterator() ;
                            while(it1.hasNext()){
                                int colIndex = it1.next() ;
                                if (!first) insSql.append(",");
                                first = false;
                                insSql.append(DbUtil.quoteQualifiedName(dbs.dbType,DbUtil.quoteIfMixedCase(dbs, metaData.getColumnLabel(colIndex))));
                            }
                            insSql.append(")");
                        }

                        insSql.append(" VALUES (");

                        StringBuilder content = new StringBuilder();
                        while (true) {
                            DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }

                            content.append(insSql);
                            Iterator<Integer> it1 = cIndexs.iterator() ;
                            boolean first = true ;
                            while(it1.hasNext()){
                                int colIndex = it1.next() ;
                                if (!first) content.append(",");
                                first = false;
                                content.append(DbUtil.getColumnSqlLiteral(dbs.dbType, rs, colIndex, specId));
                            }
                            content.append(");\n");
                            if(content.length() > 1000 * 1024){
                                sqlw.write(content.toString());
                                content.setLength(0);
                            }
                        }

                        rs.close();
                        sqlw.write(content.toString());
                        sqlw.flush();
                    } finally {
                        if (sqlw != null) {
                            sqlw.close();
                        }
                        if (st != null) {
                            st.close();
                        }
                    }
                }else if("json".equals(type)) {
                    Statement st = null;
                    BufferedWriter jsonWriter = null;

                    try {
                        st = dbs.createStatement();
                        if (rows >= 0)
                            st.setMaxRows(rows);
                        ResultSet rs = st.executeQuery(sql);


                        File f = new File(file) ;
                        f.createNewFile();

                        jsonWriter = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(f), "UTF-8"));
                        boolean writeFinish = false ;
                        switch (dbs.dbType) {
                            case 107: // MongoDB
                                if (rs.getMetaData().getColumnCount() == 1) {
                                    if (rs instanceof ResultSetIterator) {
                                        int jsonType = rs.getMetaData().getColumnType(1);
                                        if (jsonType == Types.JAVA_OBJECT) {
                                            writeFinish = true ;
                                            while (true) {
                                                DbUtil.checkNotInterrupted();
                                                if (!rs.next()) {
                                                    break;
                                                }
                                                Document cc = (Document) rs.getObject(1);
                                                if (!CollectionUtils.isEmpty(setColumn)) { //只保留设置的列
                                                    Document docTemp = new Document();
                                                    for(Map.Entry<String, Object> next : cc.entrySet()){
                                                        String key = next.getKey();
                                                        if (columnSet.contains(key.toLowerCase())) {
                                                            docTemp.put(key, next.getValue());
                                                        }
                                                    }
                                                    cc = docTemp ;
                                                }
                                                jsonWriter.write(cc.toJson());
                                                jsonWriter.write(10);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if(writeFinish == false){
                            int cCount = rs.getMetaData().getColumnCount();

                            List cIndexs = new ArrayList() ;
                            Set specId = new HashSet() ;
                            for(int i=1;i<=cCount;i++){
                                String colName = rs.getMetaData().getColumnLabel(i);
                                colName = colName.toLowerCase();
                                String colType = rs.getMetaData().getColumnTypeName(i);
                                if(DbUtil.EMPTY_SET.contains(DbUtil.extractTypeName(colType))){
                                    specId.add(i) ;
                                }
                                if (CollectionUtils.isEmpty(setColumn)) { //为空，全表导出
                                    cIndexs.add(i);
                                } else { //根据设置的列
                                    if (columnSet.contains(colName)) {
                                        cIndexs.add(i);
                                    }
                                }
                            }

                            ResultSetMetaData metaData = rs.getMetaData();

                            while (true) {
                                DbUtil.checkNotInterrupted();
                                if (!rs.next()) {
                                    break;
                                }
                                JSONObject jobRow = new JSONObject();

                                Iterator<Integer> it = cIndexs.iterator() ;
                                while(it.hasNext()){
                                    int colIndex = it.next() ;
                                    Object value = DbUtil.readColumnValue(dbs.dbType, rs, colIndex, specId);
                                    jobRow.put(metaData.getColumnLabel(colIndex).toLowerCase(), value);
                                }

                                JSON.writeJSONString(jsonWriter,jobRow
                                        ,SerializerFeature.WriteMapNullValue) ;
                                jsonWriter.write(10);
                            }
                        }

                        rs.close();
                        jsonWriter.flush();
                    } finally {
                        if (jsonWriter != null) {
                            jsonWriter.close();
                        }
                        if (st != null) {
                            st.close();
                        }
                    }
                }

            }
            ar.setErrNo(0);
            return ar;

        }catch(Throwable ex){
            TestMain.logError(ex);
            ar.setErrNo(-1);
            String errorStr = ex.toString();
            ar.setErrInfo("Export error!\n" + errorStr);
            return ar;
        }
    }

}
