/*
 * Exports data and schema from a database session to files through three static entry points. Each
 * takes a request JSONObject and reports through an ApiResult whose errNo is 0 on success and -1
 * (or -1003 for a closed connection) on failure. export writes query results as Excel, delimited
 * text, INSERT statements or JSON lines, either from rows the client posts in chunks that build up
 * in the session's rows list across calls, or by running the query itself and reading the
 * ResultSet. exportSchema turns client-supplied table, function and procedure metadata into a
 * cross-linked Excel workbook without querying the database. dumpDatabase writes a
 * dialect-specific SQL script by calling the per-object writers below it; writeTableDdl must run
 * before writeTableData for a table, because it leaves identity details in session.options that
 * writeTableData reads and removes. An instance only holds one ResultSet and Statement, which
 * close() cancels and releases.
 */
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
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.dbschema.mongo.MongoConnection;
import com.lantatia.progress.ProgressRate;
import com.mongodb.client.ListIndexesIterable;
import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import org.apache.commons.lang3.tuple.Pair;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The static methods keep their working state in locals and in the DbSession they resolve, so none
 * of them needs an instance. An instance exists only to own one ResultSet and Statement pair until
 * close() is called.
 */
public class DataExporter {
    /**
     * Set only by the constructor. close() reads its cursor position to decide whether the
     * statement still has to be cancelled before both are released.
     */
    public ResultSet resultSet ;
    /**
     * Owned by this object after construction and released only through close(), which may cancel
     * it first when its results were not read to the end.
     */
    private Statement statement ;
    public int rowLimit = 10000 ;

    public List entries = null ;
    public List columns = null ;

    /**
     * Captured in milliseconds since the epoch when the instance is created.
     */
    public long startTime = System.currentTimeMillis() ;

    /**
     * Returns errNo 0 also for a client chunk that is not the last one, since such a call only
     * appends rows and writes nothing. On the server path a type outside xls, xlsx, txt, csv, tsv,
     * sql and json runs no branch and still returns 0. On the client path an unknown type is
     * rejected only on the expLast call. Every Throwable, including those raised by helpers, is
     * logged and reported as errNo -1 with the exception text.
     */
    public static ApiResult export(JSONObject jObj){

        ApiResult ar = new ApiResult() ;
        try{
            String sql = jObj.getString("sql") ;
            String type = jObj.getString("type") ;
            String file = jObj.getString("file") ;
            // getIntValue yields 0 when the key is absent. The server-side branches pass rows to
            // Statement.setMaxRows whenever it is zero or more, and JDBC treats 0 as no limit, so
            // an absent rows exports every row. A negative value skips the call and also leaves
            // the result unlimited.
            int rows = jObj.getIntValue("rows") ;

            // 结果集是否从前端获取，如果该值为true，则expRs传递了数据，否则应服务端提取数据
            boolean expFc = jObj.getBooleanValue("expFc") ;

            // Absent keys read as false through getBooleanValue. In the Excel branches this flag
            // adds a title row styled as a header, and in the delimited branches a header record.
            // In the server-side sql branch it adds the column list to each INSERT. The client sql
            // branch and both JSON branches ignore it.
            boolean includeHead = jObj.getBooleanValue("includeHead") ;

            boolean append = jObj.getBooleanValue("append") ;

            // Only presence is checked here. An empty sql, type or file string passes this test
            // and fails later, if at all, in the branch that uses it; an empty type on the server
            // path reaches no branch.
            if(sql == null || type == null || file == null){
                ar.setErrNo(-1);
                ar.setErrInfo("Parameter error");
                return ar ;
            }
            // The session is resolved before either path runs. Its rows field is the buffer that
            // carries client-supplied rows from one call to the next, so every chunk of one export
            // has to resolve to the same DbSession.
            DbSession dbs = DbRequestHandler.getConnection(jObj);

            // 结果集由前端传入
            if(expFc == true){
                // expRs holds this call's rows, each a JSONArray of cell values. A request with
                // expFc set but no expRs is answered with the 1794 error at the end of this branch
                // and leaves the buffer untouched.
                JSONArray expRs = jObj.getJSONArray("expRs");
                if(expRs != null){
                    //expFirst是所有的带追加结果的第一个结果
                    boolean expFirst = jObj.getBooleanValue("expFirst");
                    // The first chunk of an export starts a fresh buffer and drops anything an
                    // unfinished export left on the session. A chunk sent without a preceding
                    // first chunk finds rows null, because the server path and every finished
                    // export set it to null, and is rejected just below.
                    if(expFirst == true){
                        dbs.rows = new ArrayList();
                    }
                    // The width check compares only the first incoming row with the first buffered
                    // row. For example, a buffer whose first row has 5 cells and a chunk whose
                    // first row has 4 fails with error 1786. An empty buffer or an empty chunk
                    // skips the check, and later rows of the chunk are never compared.
                    boolean sameWidth = true ;
                    if(dbs.rows != null && dbs.rows.size() > 0 && expRs.size() > 0) {
                        JSONArray firstNewRow = expRs.getJSONArray(0);
                        List row = (List)dbs.rows.get(0);
                        if (firstNewRow.size() != row.size()) {
                            sameWidth = false;
                        } else {
                            sameWidth = true;
                        }
                    }
                    // A null buffer means no first chunk opened this export on the session, or a
                    // finished export already released it. Both cases, and a width mismatch,
                    // return error 1786 before anything of this chunk is appended.
                    if(dbs.rows == null || sameWidth == false){
                        ar.setErrNo(-1);
                        ar.setErrInfo("Export fetched error!(1786)");
                        return ar ;
                    }
                    // Each incoming row becomes a new ArrayList of the fastjson values in their
                    // order. A null entry in expRs still adds a row, but an empty one. Rows are
                    // only appended, so the buffer grows across calls until the expLast call
                    // writes and releases it.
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
                    // Only the call flagged expLast writes the file, from everything buffered so
                    // far including this call's rows; earlier calls return 0 after appending. A
                    // single-call export therefore has to set both expFirst and expLast, or its
                    // rows either fail the null check or never get written.
                    if(expLast == true){
                        if(dbs.rows == null){
                            ar.setErrNo(-1);
                            ar.setErrInfo("Export fetched error!(1787)");
                            return ar ;
                        }
                        // Client column names are used as sent, in every format, and are never
                        // matched against the buffered cells. They should line up with the row
                        // cells position by position. The JSON branch needs at least as many names
                        // as a row has cells, or its lookup throws.
                        JSONArray expCol = jObj.getJSONArray("expCol");
                        if("xls".equals(type) || "xlsx".equals(type)){
                            // title becomes row 0 of the Results sheet when includeHead is set.
                            // With includeHead and no expCol it is an empty list, which produces
                            // an empty first row rather than no title row.
                            List title = new ArrayList() ;
                            if(expCol != null){
                                for(int i=0;i<expCol.size();i++){
                                    String name = expCol.getString(i) ;
                                    title.add(name);
                                }
                            }
                            // The callback is handed to CellStyleHandler for the Results sheet. It
                            // applies the header style only when includeHead is set and the cell
                            // sits in row index 0, so without a title row the first data row keeps
                            // the ordinary style.
                            Consumer<Cell> gridCell = cell -> {
                                //包含表头时，首行单元格应用表头样式
                                if(includeHead == true && cell.getRowIndex() == 0)
                                CellStyleHandler.applyHeaderStyle(cell);
                            };
                            // The writer targets the file path directly. Sheet 0, named Results,
                            // receives the rows, and sheet 1, named Statement, receives a single
                            // cell holding the SQL text. finish() writes the workbook out and
                            // releases the file.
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
                            // After the Results sheet is written, the same list is emptied and
                            // refilled with one row holding the SQL text for the Statement sheet.
                            // Setting rows to null afterwards ends this export on the session, so
                            // any further chunk must start with expFirst.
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
                                // rSize is taken once; the buffer is not changed while the records
                                // are printed.
                                int rSize = dbs.rows.size() ;

                                File f = new File(file) ;
                                // createNewFile only creates the file when it is missing and
                                // returns false otherwise. The printer opened below is what writes
                                // the content.
                                f.createNewFile();

                                // Separator settings arrive escaped and are decoded with
                                // unescapeEcmaScript, so the two characters backslash and t become
                                // a real tab. Absent or empty values keep the defaults: a comma
                                // between fields and a line feed between records.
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

                                // quote stays empty unless textQua is given. Only the first
                                // decoded character is then used, so a two-character value keeps
                                // just its first. With no textQua the chosen CSVFormat keeps its
                                // own double-quote character.
                                String textQua = jObj.getString("textQua");
                                String quote = "" ;
                                if(textQua != null && !textQua.isEmpty() ){
                                    quote = StringEscapeUtils.unescapeEcmaScript(textQua);
                                }

                                CSVFormat format = null ;
                                // The preset is picked from the decoded separator. A comma selects
                                // EXCEL and a tab selects TDF. A pipe, or any other string, is set
                                // as the delimiter on a copy of EXCEL; the String overload of
                                // setDelimiter also accepts a multi-character separator such as
                                // two pipes.
                                if(",".equals(fieldSeparator)){
                                    format = CSVFormat.EXCEL;
                                }else if("\t".equals(fieldSeparator)){
                                    format = CSVFormat.TDF;
                                }else if("|".equals(fieldSeparator)){
                                    format = CSVFormat.EXCEL.builder().setDelimiter('|').build();
                                }else{
                                    format = CSVFormat.EXCEL.builder().setDelimiter(fieldSeparator).build();
                                }
                                // Both presets separate records with CRLF. The line-feed default,
                                // or the decoded lineSep, replaces it here; the length check only
                                // skips the call if decoding produced an empty string.
                                if(lineSeparator != null && lineSeparator.length() > 0){
                                    format = format.builder().setRecordSeparator(lineSeparator).build() ;
                                }
                                if(quote != null && quote.length() > 0){
                                    format = format.builder().setQuote(quote.charAt(0)).build();
                                }
                                // The printer writes UTF-8 to the file, and each record ends with
                                // the record separator configured above.
                                csvPrinter = format.print(f, Charset.forName("UTF-8"));

                                // The header is written only when includeHead is set and expCol
                                // was sent. With includeHead and no expCol, the file starts
                                // directly with data.
                                if(includeHead == true && expCol != null){
                                    List headList = new ArrayList() ;
                                    for(int i=0;i<expCol.size();i++){
                                        String name = expCol.getString(i) ;
                                        headList.add(name);
                                    }
                                    csvPrinter.printRecord ( headList);
                                }

                                // Cell values go to the printer as objects. CSVPrinter prints
                                // their toString form, and with no null string configured it
                                // writes a null cell as an empty field.
                                for(int i=0;i<rSize;i++){
                                    List valueList = new ArrayList() ;
                                    List row = (List)dbs.rows.get(i);

                                    for(int j=0;j<row.size();j++){
                                        Object value = row.get(j) ;
                                        valueList.add(value) ;
                                    }
                                    csvPrinter.printRecord ( valueList);
                                }
                                // The printer is flushed before the buffer is released. close() in
                                // the finally block runs whether or not a record failed, and an
                                // exception then leaves the buffer on the session.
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
                                // rSize is taken before writing; the buffer is not changed while
                                // the script text is built.
                                int rSize = dbs.rows.size();

                                File f = new File(file) ;
                                f.createNewFile();

                                // FileOutputStream replaces any earlier content of the file, and
                                // the writer encodes the script in UTF-8.
                                sqlw = new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(f), "UTF-8"));
                                // An absent or empty tableName becomes the literal placeholder
                                // text <table_name>, which has to be replaced by hand before the
                                // script is run.
                                String tableName = jObj.getString("tableName");
                                if(tableName == null || tableName.length() == 0)
                                    tableName = "<table_name>" ;
                                // The statement prefix is built once and copied in front of every
                                // row. Column names come from expCol, each quoted by
                                // DbUtil.quoteIdentifier for the session's dbType. This client
                                // branch adds the list whether or not includeHead is set.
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
                                        // Each cell becomes a literal by its Java type. null gives
                                        // null, a String is wrapped in single quotes after
                                        // DbUtil.quoteString, and anything else uses toString. For
                                        // example, the row [7, null, true] produces values
                                        // (7,null,true); with a line feed before values from the
                                        // prefix.
                                        if (value == null) {
                                            content.append("null");
                                        } else if (value instanceof String) {
                                            content.append("'" + DbUtil.quoteString(dbs.dbType, value.toString()) + "'");
                                        }else{
                                            content.append(value.toString());
                                        }
                                    }

                                    content.append(");\n");
                                    // The text is written out in batches once the builder passes
                                    // 1000 * 1024 = 1,024,000 characters. This bounds the script
                                    // text held in memory, although the rows themselves are
                                    // already buffered on the session.
                                    if(content.length() > 1000 * 1024){
                                        sqlw.write(content.toString());
                                        content.setLength(0);
                                    }
                                }
                                // The final partial batch is written after the loop; with no rows
                                // only the earlier line feed reaches the file.
                                sqlw.write(content.toString());
                                sqlw.flush();
                                // Releasing the buffer ends this export; a further chunk would
                                // need a new first chunk.
                                dbs.rows = null ;
                            }finally {
                                if(sqlw != null)
                                    sqlw.close() ;
                            }

                        }else if("json".equals(type)) {

                            // The JSON file is written line by line through a UTF-8 BufferedWriter
                            // that replaces any earlier content.
                            BufferedWriter jsonWriter = null;
                            try {
                                int rSize = dbs.rows.size();

                                File f = new File(file);
                                f.createNewFile();

                                jsonWriter = new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(f), "UTF-8"));

                                // JSON keys are the expCol names lowercased, with a null name
                                // becoming the empty key. Two names that differ only in case
                                // collapse to one key, and the value of the later column wins.
                                List nameList = new ArrayList();
                                if(expCol != null){
                                    for(int i=0;i<expCol.size();i++){
                                        String name = expCol.getString(i);
                                        nameList.add(name==null ? "" : name.toLowerCase());
                                    }
                                }

                                // Each row is written as one JSON object followed by a line feed
                                // (character code 10), giving one object per line.
                                // WriteMapNullValue keeps null cells as explicit null members
                                // instead of dropping them. nameList must be at least as long as
                                // each row, or get(j) throws and the export ends with errNo -1.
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
                // Starting a server-side export clears any rows a client export left on the
                // session, so a half-sent client export cannot be finished afterwards.
                dbs.rows = null ;
                // The connection is checked before any statement is created, and a closed one
                // reports -1003 without touching the output file.
                if (DbRequestHandler.isConnected(dbs)==false) {
                    ar.setErrNo(-1003);
                    ar.setErrInfo("Connection closed.");
                    return ar;
                }
                // Only the MongoDB type 107 limits inside the query text. Surrounding whitespace
                // and every trailing semicolon are removed, and .limit(n) is appended. For
                // example, db.c.find({});; with rows 50 becomes db.c.find({}).limit(50). With rows
                // 0 the text is left alone; setMaxRows is still applied below.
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
                // Selected columns are matched by lowercased label, so expCol entries ID, id and
                // Id all select a column labelled Id. Each entry is lowercased without a null
                // check, so a null entry makes the export fail with errNo -1.
                JSONArray setColumn = jObj.getJSONArray("expCol");

                Set columnSet = new HashSet() ;
                if(setColumn != null){
                    for (int i = 0; i < setColumn.size(); i++) {
                        String column = setColumn.getString(i);
                        columnSet.add(column.toLowerCase());
                    }
                }

                // The delimited export streams: each row is read from the ResultSet and printed at
                // once, so memory does not grow with the row count.
                if("txt".equals(type) || "csv".equals(type) || "tsv".equals(type)) {
                    Statement st = null;
                    CSVPrinter csvPrinter = null;
                    try {
                        // Each server branch creates its own Statement from the session and closes
                        // it in its own finally block.
                        st = dbs.createStatement();
                        if (rows >= 0)
                            st.setMaxRows(rows);
                        ResultSet rs = st.executeQuery(sql);
                        // When a MongoDB query returns a single column from a ResultSetIterator,
                        // the result set is replaced by a MongoResultSet wrapper before its
                        // metadata is read. All column counts, labels and values below then come
                        // from the wrapper.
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

                        // cCount is read after the optional wrap, so it reflects the wrapper's
                        // columns rather than the single raw column.
                        int cCount = rs.getMetaData().getColumnCount();

                        File f = new File(file) ;
                        // The file is created only after the query and its column count have
                        // succeeded, so a failing query leaves no new file behind.
                        f.createNewFile();

                        // The separator decoding and the CSVFormat choice below repeat the
                        // client-side delimited branch exactly. A change to one copy needs the
                        // same change in the other, or the two export paths produce different
                        // files.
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

                        // cIndexs holds 1-based JDBC column positions in result order; expCol only
                        // filters and never reorders. For example, result columns ID, Name, Age
                        // with expCol ["age", "id"] give cIndexs [1, 3], written as ID then Age.
                        // specId collects positions whose type DbUtil lists as a geometry type and
                        // is passed to each DbUtil value reader.
                        List cIndexs = new ArrayList() ;
                        Set specId = new HashSet<>() ;
                        for(int i=1;i<=cCount;i++){
                            String colName = rs.getMetaData().getColumnLabel(i);
                            colName = colName.toLowerCase();
                            String colType = rs.getMetaData().getColumnTypeName(i);
                            if(DbUtil.GEOMETRY_TYPES.contains(DbUtil.extractTypeName(colType))){
                                specId.add(i) ;
                            }
                            if (CollectionUtils.isEmpty(setColumn)) { //为空，全表导出
                                cIndexs.add(i);
                            } else { //根据设置的列
                                // When no label matches any expCol entry, cIndexs stays empty and
                                // every row below is printed as an empty record.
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
                        }else{
                            format = CSVFormat.EXCEL.builder().setDelimiter(fieldSeparator).build();
                        }
                        if(lineSeparator != null && lineSeparator.length() > 0){
                            format = format.builder().setRecordSeparator(lineSeparator).build() ;
                        }
                        if(quote != null && quote.length() > 0){
                            format = format.builder().setQuote(quote.charAt(0)).build();
                        }
                        // The printer wraps the file created above, writing UTF-8 with the
                        // configured delimiter, quote and record separator.
                        csvPrinter = format.print(f, Charset.forName("UTF-8"));


                        // Header names keep the labels as the driver returns them, even though
                        // matching used the lowercase form.
                        if(includeHead == true){
                            List nameList = new ArrayList();
                            Iterator<Integer> it = cIndexs.iterator() ;
                            while(it.hasNext()){
                                int colIndex = it.next() ;
                                nameList.add(rs.getMetaData().getColumnLabel(colIndex));
                            }
                            csvPrinter.printRecord ( nameList);
                        }

                        // DbUtil.checkNotInterrupted is called before every fetch, including the
                        // one that finds the end, so it runs once per row plus once more.
                        while (true) {
                            DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }
                            List row = new ArrayList();

                            Iterator<Integer> it = cIndexs.iterator() ;
                            while(it.hasNext()){
                                int colIndex = it.next() ;
                                // Delimited output takes text from DbUtil.getColumnString. The
                                // other server branches use getColumnValue for Excel,
                                // getColumnSqlLiteral for INSERT scripts and readColumnValue for
                                // JSON, so a change to how one format renders values belongs in
                                // the matching reader.
                                String value = DbUtil.getColumnString(dbs.dbType, rs, colIndex, specId);
                                row.add(value);
                            }
                            csvPrinter.printRecord ( row);
                        }
                        // The printer and the statement are closed in the finally block on every
                        // path. Under JDBC, closing the statement also closes its current result
                        // set when an exception skipped this explicit close.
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
                    // Unlike the delimited branch, the Excel branch reads every row into rowList
                    // before the writer is created. Memory grows with the result size, and only
                    // the rows limit bounds it. A query failure therefore happens before any
                    // workbook is started.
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

                        // Column selection works exactly as in the delimited branch: result order,
                        // lowercase label match, and geometry positions collected in specId.
                        int cCount = rs.getMetaData().getColumnCount();

                        List cIndexs = new ArrayList() ;
                        Set specId = new HashSet() ;
                        for(int i=1;i<=cCount;i++){
                            String colName = rs.getMetaData().getColumnLabel(i);
                            colName = colName.toLowerCase();
                            String colType = rs.getMetaData().getColumnTypeName(i);
                            if(DbUtil.GEOMETRY_TYPES.contains(DbUtil.extractTypeName(colType))){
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

                        // Titles follow cIndexs and keep the labels as returned, so they line up
                        // with the values gathered below.
                        List title = new ArrayList() ;
                        Iterator<Integer> it = cIndexs.iterator() ;
                        while(it.hasNext()){
                            int colIndex = it.next() ;
                            title.add(rs.getMetaData().getColumnLabel(colIndex));
                        }


                        // rowList holds one list per row, each in cIndexs order, matching the
                        // title built above.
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
                                // getColumnValue returns Object values rather than text, so
                                // EasyExcel and the registered converters see each value's own
                                // Java type.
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
                        // The writer is created only after all rows are read. finish() runs in the
                        // finally block, so once the writer exists it is finished even when
                        // writing a sheet throws.
                        writer = EasyExcel.write(file)
                                .registerConverter(new BigIntegerConverter())
                                .registerConverter(new LocalDateTimeConverter())
                                .build();
                        WriteSheet sheetResult = EasyExcel.writerSheet(0, "Results")
                                .registerWriteHandler(new CellStyleHandler(gridCell))
                                .build();
                        // With includeHead the title row is put in front of the data, making it
                        // row index 0, the only row the styling callback marks as a header.
                        if(includeHead == true){
                            rowList.add(0, title);
                        }
                        writer.write(rowList, sheetResult);
                        // The Statement sheet reuses rowList as a one-row list holding the SQL
                        // text, which includes any .limit added for MongoDB.
                        rowList.clear();
                        List sqlList = new ArrayList();
                        sqlList.add(sql) ;
                        rowList.add(sqlList);
                        WriteSheet sheetSql = EasyExcel.writerSheet(1, "Statement").build();
                        writer.write(rowList,sheetSql);

                    } finally {
                        // finish() runs before the statement is closed. If the query or a row read
                        // failed, the writer was never created and only the statement is closed.
                        if (writer != null) {
                            writer.finish();
                        }
                        if (st != null) {
                            st.close();
                        }
                    }
                }else if("sql".equals(type)) {
                    // The INSERT script is streamed like the delimited export: rows are appended
                    // to a text buffer that is written out whenever it grows past a threshold.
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

                        // metaData is taken after the MongoDB wrap, so table names and labels come
                        // from the wrapper as well.
                        ResultSetMetaData metaData = rs.getMetaData();
                        int cCount = metaData.getColumnCount();
                        // A result with no columns is reported as Empty table! before the output
                        // file is created; the finally block still closes the statement.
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
                            if(DbUtil.GEOMETRY_TYPES.contains(DbUtil.extractTypeName(colType))){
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
                        // With no tableName, the source table is taken from ResultSetMetaData when
                        // every selected column reports the same one. For example, a join over
                        // orders and customers yields two names and falls back to the placeholder.
                        // A driver that reports an empty name for every column yields one empty
                        // name, which the next check also turns into the placeholder.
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

                        // The file is created and opened only after the column check and the table
                        // name have been settled. FileOutputStream replaces any earlier content.
                        File f = new File(file) ;
                        f.createNewFile();
                        sqlw = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(f), "UTF-8"));

                        StringBuilder insSql = new StringBuilder();
                        insSql.append("INSERT INTO ");
                        insSql.append(tableName);

                        // 根据includeHead添加列定义
                        if (includeHead) {
                            // Each column label goes through DbUtil.quoteIfMixedCase and then
                            // DbUtil.quoteQualifiedName. Without includeHead the statements list
                            // values only and rely on the target table's column order matching the
                            // selected columns.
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

                        // The prefix ends with an open parenthesis, and each row appends its
                        // literals and the closing ); to it.
                        insSql.append(" VALUES (");

                        StringBuilder content = new StringBuilder();
                        while (true) {
                            DbUtil.checkNotInterrupted();
                            if (!rs.next()) {
                                break;
                            }

                            // Each row repeats the prefix and adds one literal per selected column
                            // from DbUtil.getColumnSqlLiteral, comma-separated, so every output
                            // line is a complete statement.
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
                            // The same 1,024,000-character batching as the client sql branch keeps
                            // the script text in memory near one batch whatever the row count.
                            if(content.length() > 1000 * 1024){
                                sqlw.write(content.toString());
                                content.setLength(0);
                            }
                        }

                        // rs is closed before the final batch is written. The finally block then
                        // closes the writer and after it the statement.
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


                        // In the JSON branch the file is created after the query has run, so a
                        // failing query creates no new file.
                        File f = new File(file) ;
                        f.createNewFile();

                        jsonWriter = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(f), "UTF-8"));
                        boolean writeFinish = false ;
                        // For MongoDB, a raw single-column ResultSetIterator whose column type is
                        // JAVA_OBJECT is written document by document, and writeFinish then skips
                        // the generic column loop. This branch checks the raw result set; it does
                        // not wrap it in MongoResultSet as the other branches do.
                        switch (dbs.dbType) {
                            case 107: // MongoDB
                                if (rs.getMetaData().getColumnCount() == 1) {
                                    if (rs instanceof ResultSetIterator) {
                                        // getColumnType returns the java.sql.Types code. Any
                                        // single-column MongoDB result with another type falls
                                        // through to the generic loop below.
                                        int jsonType = rs.getMetaData().getColumnType(1);
                                        if (jsonType == Types.JAVA_OBJECT) {
                                            writeFinish = true ;
                                            while (true) {
                                                DbUtil.checkNotInterrupted();
                                                if (!rs.next()) {
                                                    break;
                                                }
                                                // Each row's first column is cast to a BSON
                                                // Document. With expCol set, a new Document keeps
                                                // only the keys whose lowercase form is listed, with
                                                // their spelling unchanged; a listed name the
                                                // document lacks is simply absent.
                                                Document doc = (Document) rs.getObject(1);
                                                if (!CollectionUtils.isEmpty(setColumn)) { //只保留设置的列
                                                    Document docTemp = new Document();
                                                    for(Map.Entry<String, Object> next : doc.entrySet()){
                                                        String key = next.getKey();
                                                        if (columnSet.contains(key.toLowerCase())) {
                                                            docTemp.put(key, next.getValue());
                                                        }
                                                    }
                                                    doc = docTemp ;
                                                }
                                                // Document.toJson is the MongoDB driver's own
                                                // serializer, used here instead of fastjson; a line
                                                // feed ends each document.
                                                jsonWriter.write(doc.toJson());
                                                jsonWriter.write(10);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // The generic path writes one object per row with lowercased labels as
                        // keys, so labels that differ only in case overwrite each other. Values
                        // come from DbUtil.readColumnValue, and WriteMapNullValue keeps nulls.
                        if(writeFinish == false){
                            int cCount = rs.getMetaData().getColumnCount();

                            // The column selection repeats the one in the other server branches:
                            // result order, lowercase label match and geometry positions in
                            // specId.
                            List cIndexs = new ArrayList() ;
                            Set specId = new HashSet() ;
                            for(int i=1;i<=cCount;i++){
                                String colName = rs.getMetaData().getColumnLabel(i);
                                colName = colName.toLowerCase();
                                String colType = rs.getMetaData().getColumnTypeName(i);
                                if(DbUtil.GEOMETRY_TYPES.contains(DbUtil.extractTypeName(colType))){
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

                        // rs is closed on both paths before the final flush; the finally block
                        // closes the writer and then the statement.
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
            // Success is reported only after the chosen branch has closed its writer and statement
            // in its finally block.
            ar.setErrNo(0);
            return ar;

        }catch(Throwable ex){
            // Catching Throwable also turns Errors, such as running out of memory during an
            // in-memory Excel export, into an errNo -1 reply. errInfo carries ex.toString(), which
            // is the exception class name followed by its message.
            TestMain.logError(ex);
            ar.setErrNo(-1);
            String errorStr = ex.toString();
            ar.setErrInfo("Export error!\n" + errorStr);
            return ar;
        }
    }

	////////// schema exp //////////
	public static ApiResult exportSchema(JSONObject jobj1) {
		// Builds a workbook from client-supplied metadata under exp_objs: tables, each with
		// optional cols, idxs, fks, checks and triggers arrays, plus functions and procedures. The
		// database is not queried. The session only supplies dbType, which strips name quotes for
		// 103 and changes the identity heading and values. Table List and Table Info are created
		// together, and Functions and Procedures each on their own, each only when its array is
		// non-empty. Any Throwable becomes errNo -1 with its toString text.
		ApiResult ret1 = new ApiResult();
		try{
			DbSession session1 = DbRequestHandler.getConnection(jobj1);
			
			jobj1.getIntValue("reqNum");
			// Only file is required; a null file fails with Parameter error before any workbook is
			// created.
			String fn1 = jobj1.getString("file");
			jobj1.getString("dbName");
			
			if( fn1 == null ){
				ret1.setErrNo(-1);
				ret1.setErrInfo("Parameter error");
				return ret1;
			}
			
			// exp_objs must be present. Without it the first getJSONArray call throws, and the
			// outer catch reports the NullPointerException text with errNo -1, after the output
			// file has already been opened.
			JSONObject expObjs = jobj1.getJSONObject("exp_objs");
			
			Workbook workbook1;
			// A name ending in xls, in any case, gets the binary HSSF format, which allows at most
			// 65,536 rows per sheet. Every other name, including one ending in xlsx, gets XSSF.
			if( fn1.toLowerCase().endsWith("xls") ){
				workbook1 = new HSSFWorkbook();
			}
			else{
				workbook1 = new XSSFWorkbook();
			}
			
			// The output stream is opened before any sheet is built, so the target file is created
			// or emptied even when building fails later. try-with-resources closes it on both
			// paths.
			try(FileOutputStream out1 = new FileOutputStream(fn1)){
				// Two styles and one bold font are created once and shared by every header cell,
				// so the style count stays fixed however many tables are listed. headStyle fills
				// and borders the top-level headers. groupStyle only centres and bolds the
				// sub-table headings inside each table block.
				CellStyle headStyle1 = workbook1.createCellStyle();
				headStyle1.setFillForegroundColor(IndexedColors.LIGHT_TURQUOISE.getIndex());
				headStyle1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				headStyle1.setBorderBottom(BorderStyle.THIN);
				headStyle1.setBorderRight(BorderStyle.THIN);
				headStyle1.setBorderTop(BorderStyle.THIN);
				headStyle1.setBorderLeft(BorderStyle.THIN);
				headStyle1.setAlignment(HorizontalAlignment.CENTER);
				
				Font font1 = workbook1.createFont();
				font1.setBold(true);
				headStyle1.setFont(font1);
				
				CellStyle groupStyle1 = workbook1.createCellStyle();
				groupStyle1.setAlignment(HorizontalAlignment.CENTER);
				groupStyle1.setFont(font1);
				
				// tables
				JSONArray arr1 = expObjs.getJSONArray("tables");
				if( arr1 != null && arr1.size() > 0 ){
					Sheet listSheet = workbook1.createSheet("Table List");
					// POI column widths are in units of 1/256 of a character: 2048 is 8
					// characters, 2048*5 = 10,240 is 40, and 12,800 is 50.
					listSheet.setColumnWidth(0, 2048);  // col 1
					listSheet.setColumnWidth(1, 2048*5); // col 2
					listSheet.setColumnWidth(2, 2048);  // col 3
					listSheet.setColumnWidth(3, 12800); // col 4;
					
					Sheet infoSheet = workbook1.createSheet("Table Info");
					infoSheet.setColumnWidth(0, 2048);  // col 1
					infoSheet.setColumnWidth(1, 2048*5); // col 2
					// On the info sheet 2048*2.5 = 5,120 is 20 characters, 2048*1.25 = 2,560 is
					// 10, 2048*1.875 = 3,840 is 15 and 6,400 is 25. The int casts lose nothing,
					// since these products are whole numbers.
					infoSheet.setColumnWidth(2, (int)(2048*2.5f));  // col 3
					infoSheet.setColumnWidth(3, (int)(2048*1.25f)); // col 4;
					infoSheet.setColumnWidth(4, (int)(2048*1.25f));  // col 5;
					infoSheet.setColumnWidth(5, (int)(2048*1.875f)); // col 6;
					infoSheet.setColumnWidth(6, 6400); // col 7;
					infoSheet.setColumnWidth(7, 12800); // col 8;
					
					// Row 0 of Table List is the header. Table i lands on row i + 1, and its #
					// cell shows i + 1 as well, so numbering starts at 1.
					int listRowNum = 0;
					Row row = listSheet.createRow(listRowNum);
					Cell cell1 = row.createCell(0);
					cell1.setCellValue("#");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(1);
					cell1.setCellValue("Table Name");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(2);
					cell1.setCellValue("Type");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(3);
					cell1.setCellValue("Comment");
					cell1.setCellStyle(headStyle1);
					
					for(int i=0;i<arr1.size();i++){
						listRowNum++;
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String tableName = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							// For dbType 103 the enclosing quotes are stripped from the name. The
							// info-sheet loop applies the same step, which keeps the text in both
							// sheets identical so that the MATCH formulas linking them find each
							// other.
							tableName = DbUtil.stripEnclosingQuotes(tableName);
							
							break;
						}
						}
						
						row = listSheet.createRow(listRowNum);
						
						//col 1 #
						cell1 = row.createCell(0);
						cell1.setCellValue(i+1);
						
						//col 2 table name
						cell1 = row.createCell(1);
						// The plain name is set first, so the cell still shows it if the hyperlink
						// formula below cannot be set.
						cell1.setCellValue(tableName);
						
						try{
							// link to the table's block on the "Table Info" sheet
							String fstr = "HYPERLINK(\"#'Table Info'!A\"&MATCH(\"%s\",'Table Info'!D:D,0)&\":H\"&MATCH(\"%s\",'Table Info'!D:D,0)+%d,\"%s\")";

							// nLineNum is the row offset from a table's title row to the last row
							// of its block on Table Info. It is 1 for the column header plus one
							// per column, then 2 plus the row count for each non-empty idxs, fks,
							// checks or triggers group, covering a blank separator row and a group
							// heading. For example, 3 columns and 2 indexes give 1 + 3 + 2 + 2 =
							// 8, and the block written below indeed ends 8 rows after its title.
							int nLineNum = 1; //at least a header
							JSONArray arr2 = jobj2.getJSONArray("cols");
							if( arr2 != null ){
								nLineNum = 1 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("idxs");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("fks");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("checks");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							arr2 = jobj2.getJSONArray("triggers");
							if( arr2 != null && arr2.size() > 0 ){
								nLineNum += 2 + arr2.size();
							}
							
							// MATCH finds the first row of Table Info whose column D holds the
							// name, which is the title row written further down. The link then
							// spans columns A to H from that row through nLineNum rows further.
							// With duplicate names, every link points at the first such block. A
							// formula that POI rejects, for example because of characters in the
							// name, is dropped by the empty catch.
							cell1.setCellFormula(String.format(fstr, tableName, tableName, nLineNum, tableName));
						}
						catch(Exception ex){
						}
						
						//col 3 table type
						cell1 = row.createCell(2);
						// The Type column is left blank for plain tables, compared without case,
						// so only other kinds of object show their type.
						if( "table".equalsIgnoreCase(jobj2.getString("type")) == false ){
							cell1.setCellValue(jobj2.getString("type"));
						}
						
						//col 4 table comment
						cell1 = row.createCell(3);
						cell1.setCellValue(jobj2.getString("comment"));
					}
					
					// Blocks follow one another in list order. The jump of 3 leaves two empty
					// rows, so a block ending on row 12 is followed by a Back row on row 15.
					int infoRowNum = 0;
					for(int i=0;i<arr1.size();i++){
						if( i > 0 ){
							infoRowNum+=3; // skip 2 rows
						}
						
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String tableName = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							tableName = DbUtil.stripEnclosingQuotes(tableName);
							
							break;
						}
						}
						
						// The Back row sits directly above each table's title row.
						row = infoSheet.createRow(infoRowNum);
						cell1 = row.createCell(0);
						cell1.setCellValue("Back");

						try{
							// The Back link finds the table's row in column B of Table List with
							// MATCH and jumps there. A failing formula is dropped silently, as
							// with the forward link, and the cell keeps the plain text Back.
							String fstr = "HYPERLINK(\"#'Table List'!B\"&MATCH(\"%s\",'Table List'!B:B,0),\"Back\")";
							cell1.setCellFormula(String.format(fstr, tableName));
						}
						catch(Exception ex){
						}
						
						infoRowNum++;
						// blockStartRow is the title row. The medium outline drawn at the end of
						// the block starts here, so the Back row stays outside it.
						int blockStartRow = infoRowNum;
						row = infoSheet.createRow(infoRowNum);
						
						cell1 = row.createCell(0);
						String comment = jobj2.getString("comment");
						if( comment != null && comment.trim().length() > 0 ){
							comment = comment.trim();
							// Comments longer than 75 characters are cut to their first 70 plus an
							// ellipsis, 73 characters in all. Comments of 71 to 75 characters are
							// kept whole.
							if( comment.length() > 75 ){
								comment = comment.substring(0, 70) + "...";
							}
							cell1.setCellValue(tableName + "   (" + comment + ")");
						}
						else{
							cell1.setCellValue(tableName);
						}
						cell1.setCellStyle(headStyle1);
						
						// The name is written again in column D of the title row. That cell lies
						// inside the A to H range merged just below, so only the title in column A
						// shows, but MATCH over D:D still reads it. This hidden copy is the target
						// of the Table List links.
						cell1 = row.createCell(3);
						cell1.setCellValue(tableName);
						cell1.setCellStyle(headStyle1);
						
						// The title is merged across all eight columns and given thin borders on
						// every side of the merged range.
						CellRangeAddress cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
						infoSheet.addMergedRegion(cellAddresses);
						RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
				    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, infoSheet);
				    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, infoSheet);
				    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, infoSheet);
				    	
				    	JSONArray arr2 = jobj2.getJSONArray("cols");
				    	if( arr2 != null && arr2.size() > 0 ){
				    		// The column heading row follows the title directly, with no blank row
				    		// between them, unlike the later groups.
				    		infoRowNum++;
				    		
				    		row = infoSheet.createRow(infoRowNum);
				    		
				    		cell1 = row.createCell(0);
							cell1.setCellValue("#");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row.createCell(1);
							cell1.setCellValue("Column Name");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row.createCell(2);
							cell1.setCellValue("Type");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row.createCell(3);
							cell1.setCellValue("Not Null");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row.createCell(4);
							cell1.setCellValue("PK");
							cell1.setCellStyle(headStyle1);
							
							// For dbType 101 the heading reads AutoIncrement; every other type
							// uses Identity.
							String identityHead = "Identity";
							switch(session1.dbType){
							case 101:{
								identityHead = "AutoIncrement";
								
								break;
							}
							}
							
							cell1 = row.createCell(5);
							cell1.setCellValue(identityHead);
							cell1.setCellStyle(headStyle1);
							
							cell1 = row.createCell(6);
							cell1.setCellValue("Default/Expr");
							cell1.setCellStyle(headStyle1);
							
							cell1 = row.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(headStyle1);
							
							// Column rows are numbered from 1 within each table.
							for(int i2=0;i2<arr2.size();i2++){
								infoRowNum++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row = infoSheet.createRow(infoRowNum);
								
								cell1 = row.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row.createCell(2);
								cell1.setCellValue(jobj3.getString("type"));
								
								cell1 = row.createCell(3);
								// Not Null shows Yes only for true; a false or missing not_null
								// leaves the cell empty.
								cell1.setCellValue(jobj3.getBooleanValue("not_null") ? "Yes" : "");
								
								String pk_str = "";
								// pk is the column's position in the primary key, and 0 or absent
								// means none. With muti_cols_pk set on the table the position is
								// shown, so the second column of a composite key reads PK 2;
								// otherwise any positive value reads PK.
								int pk_no = jobj3.getIntValue("pk");
								if( pk_no > 0 ){
									if( jobj2.getBooleanValue("muti_cols_pk") == true ){
										pk_str = "PK " + pk_no;
									}
									else{
										pk_str = "PK";
									}
								}
								cell1 = row.createCell(4);
								cell1.setCellValue(pk_str);
								
								cell1 = row.createCell(5);
								String identity = "";
								// dbType 103 shows the identity text as sent. Other types reduce
								// it to Yes when it is non-blank. There the identity key must be
								// present, because trim() on a missing value throws and ends the
								// whole export with errNo -1.
								switch(session1.dbType){
								case 103:{
									identity = jobj3.getString("identity");
									
									break;
								}
								default:{
									if( jobj3.getString("identity").trim().length() > 0 ){
										identity = "Yes";
									}
									
									break;
								}
								}
								cell1.setCellValue(identity);
								
								cell1 = row.createCell(6);
								// Default/Expr shows the default text exactly as the client sent
								// it.
								cell1.setCellValue(jobj3.getString("default"));
								
								cell1 = row.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							// A thin bottom border under the last column row closes the column
							// table.
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
				    	}
				    	
				    	arr2 = jobj2.getJSONArray("idxs");
						if( arr2 != null && arr2.size() > 0 ){
							// Each optional group starts with a blank row merged across A to H,
							// which separates it from the previous group, followed by a heading
							// row in groupStyle.
							infoRowNum++;
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 0, 7));
							
							infoRowNum++;
							row = infoSheet.createRow(infoRowNum);
							
							cell1 = row.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(1);
							cell1.setCellValue("Index Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(2);
							cell1.setCellValue("Column List");
							cell1.setCellStyle(groupStyle1);
							
							// Column List spans C and D here and in every index row below, so
							// those two columns act as one wide cell.
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 3));
							
							cell1 = row.createCell(4);
							cell1.setCellValue("PK");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(5);
							cell1.setCellValue("Unique");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(6);
							cell1.setCellValue("Unique Constraint");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							// The heading row gets thin borders on all sides, like the title row.
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, infoSheet);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								infoRowNum++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row = infoSheet.createRow(infoRowNum);
								
								cell1 = row.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row.createCell(2);
								// columns is written as the single string the client sent; it is
								// not split or reformatted.
								cell1.setCellValue(jobj3.getString("columns"));
								
								infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 3));
								
								cell1 = row.createCell(4);
								// Each index flag shows Yes only when true; missing flags read as
								// false and leave the cell empty.
								cell1.setCellValue(jobj3.getBooleanValue("is_pk") ? "Yes" : "");
								
								cell1 = row.createCell(5);
								cell1.setCellValue(jobj3.getBooleanValue("is_unique") ? "Yes" : "");
								
								cell1 = row.createCell(6);
								cell1.setCellValue(jobj3.getBooleanValue("is_unique_constraint") ? "Yes" : "");
								
								cell1 = row.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
						}
						
						arr2 = jobj2.getJSONArray("fks");
						if( arr2 != null && arr2.size() > 0 ){
							infoRowNum++;
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 0, 7));
							
							infoRowNum++;
							row = infoSheet.createRow(infoRowNum);
							
							cell1 = row.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(1);
							cell1.setCellValue("FK Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(2);
							cell1.setCellValue("Column List");
							cell1.setCellStyle(groupStyle1);
							
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 3));
							
							cell1 = row.createCell(4);
							cell1.setCellValue("Reference Table");
							cell1.setCellStyle(groupStyle1);
							
							// Reference Table spans E and F, leaving G for the referenced columns
							// and H for the comment.
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 4, 5));
							cell1 = row.createCell(6);
							cell1.setCellValue("Reference Columns");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, infoSheet);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								infoRowNum++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row = infoSheet.createRow(infoRowNum);
								
								cell1 = row.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row.createCell(2);
								cell1.setCellValue(jobj3.getString("columns"));
								
								infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 3));
								
								cell1 = row.createCell(4);
								// The referenced table and columns are shown as sent, each in its
								// own merged or single cell matching the heading above.
								cell1.setCellValue(jobj3.getString("referenced_table_name"));
								
								infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 4, 5));
								
								cell1 = row.createCell(6);
								cell1.setCellValue(jobj3.getString("referenced_column_name"));
								
								cell1 = row.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
						}
						
						arr2 = jobj2.getJSONArray("checks");
						if( arr2 != null && arr2.size() > 0 ){
							infoRowNum++;
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 0, 7));
							
							infoRowNum++;
							row = infoSheet.createRow(infoRowNum);
							
							cell1 = row.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(1);
							cell1.setCellValue("Check Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(2);
							cell1.setCellValue("Check Definition");
							cell1.setCellStyle(groupStyle1);
							
							// A check definition gets the widest span, C through G, and its cells
							// are filled through CellStyleHandler.setTruncatedValue rather than
							// setCellValue.
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 6));
							
							cell1 = row.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, infoSheet);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								infoRowNum++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row = infoSheet.createRow(infoRowNum);
								
								cell1 = row.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row.createCell(2);
								CellStyleHandler.setTruncatedValue(cell1, jobj3.getString("definition"));
								
								infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 6));
								
								cell1 = row.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
						}
						
						arr2 = jobj2.getJSONArray("triggers");
						if( arr2 != null && arr2.size() > 0 ){
							infoRowNum++;
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 0, 7));
							
							infoRowNum++;
							row = infoSheet.createRow(infoRowNum);
							
							cell1 = row.createCell(0);
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(1);
							cell1.setCellValue("Trigger Name");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(2);
							cell1.setCellValue("Event");
							cell1.setCellStyle(groupStyle1);
							
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 3));
							
							cell1 = row.createCell(4);
							cell1.setCellValue("Timing");
							cell1.setCellStyle(groupStyle1);
							
							cell1 = row.createCell(5);
							cell1.setCellValue("Trigger Definition");
							cell1.setCellStyle(groupStyle1);
							
							// Trigger definitions span F and G, event text spans C and D, and
							// timing sits alone in E.
							infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 5, 6));
							
							cell1 = row.createCell(7);
							cell1.setCellValue("Comment");
							cell1.setCellStyle(groupStyle1);
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderRight(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderTop(BorderStyle.THIN, cellAddresses, infoSheet);
					    	RegionUtil.setBorderLeft(BorderStyle.THIN, cellAddresses, infoSheet);
					    	
							for(int i2=0;i2<arr2.size();i2++){
								infoRowNum++;
								
								JSONObject jobj3 = arr2.getJSONObject(i2);
								
								row = infoSheet.createRow(infoRowNum);
								
								cell1 = row.createCell(0);
								cell1.setCellValue(i2+1);
								
								cell1 = row.createCell(1);
								cell1.setCellValue(jobj3.getString("name"));
								
								cell1 = row.createCell(2);
								cell1.setCellValue(jobj3.getString("action"));
								
								infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 2, 3));
								
								cell1 = row.createCell(4);
								cell1.setCellValue(jobj3.getString("action_timing"));
								
								cell1 = row.createCell(5);
								CellStyleHandler.setTruncatedValue(cell1, jobj3.getString("definition"));
								
								infoSheet.addMergedRegion(new CellRangeAddress(infoRowNum, infoRowNum, 5, 6));
								
								cell1 = row.createCell(7);
								cell1.setCellValue(jobj3.getString("comment"));
							}
							
							cellAddresses = new CellRangeAddress(infoRowNum, infoRowNum, 0, 7);
							RegionUtil.setBorderBottom(BorderStyle.THIN, cellAddresses, infoSheet);
						}
						
						// The whole block, from the title row to the last row written, gets a
						// medium outline. RegionUtil sets only the outer edges of the range, so
						// the thin inner borders drawn earlier stay as they are.
						cellAddresses = new CellRangeAddress(blockStartRow, infoRowNum, 0, 7);
						RegionUtil.setBorderBottom(BorderStyle.MEDIUM, cellAddresses, infoSheet);
				    	RegionUtil.setBorderRight(BorderStyle.MEDIUM, cellAddresses, infoSheet);
				    	RegionUtil.setBorderTop(BorderStyle.MEDIUM, cellAddresses, infoSheet);
				    	RegionUtil.setBorderLeft(BorderStyle.MEDIUM, cellAddresses, infoSheet);
					}
				}
				
				// functions
				arr1 = expObjs.getJSONArray("functions");
				// Functions and procedures each get one flat sheet with #, name, comment and
				// definition columns; they have no detail blocks and no links.
				if( arr1 != null && arr1.size() > 0 ){
					Sheet listSheet = workbook1.createSheet("Functions");
					listSheet.setColumnWidth(0, 2048);  // col 1
					listSheet.setColumnWidth(1, 2048*5); // col 2
					listSheet.setColumnWidth(2, 12800); // col 3
					listSheet.setColumnWidth(3, 12800); // col 4;
					
					int listRowNum = 0;
					Row row = listSheet.createRow(listRowNum);
					Cell cell1 = row.createCell(0);
					cell1.setCellValue("#");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(1);
					cell1.setCellValue("Function Name");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(2);
					cell1.setCellValue("Comment");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(3);
					cell1.setCellValue("Function Definition");
					cell1.setCellStyle(headStyle1);
					
					for(int i=0;i<arr1.size();i++){
						listRowNum++;
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String objName = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							// Function names get the same quote stripping for dbType 103 as table
							// names.
							objName = DbUtil.stripEnclosingQuotes(objName);
							
							break;
						}
						}
						
						row = listSheet.createRow(listRowNum);
						
						//col 1 #
						cell1 = row.createCell(0);
						cell1.setCellValue(i+1);
						
						//col 2 function name
						cell1 = row.createCell(1);
						cell1.setCellValue(objName);
						
						//col 3 function comment
						cell1 = row.createCell(2);
						cell1.setCellValue(jobj2.getString("comment"));
						
						//col 4 function definition
						cell1 = row.createCell(3);
						// Definitions go through CellStyleHandler.setTruncatedValue, like check
						// and trigger definitions.
						CellStyleHandler.setTruncatedValue(cell1, jobj2.getString("create_sql"));
					}
				}
				
				// procedures
				arr1 = expObjs.getJSONArray("procedures");
				// Procedures use the same layout as functions, with create_sql as the definition.
				if( arr1 != null && arr1.size() > 0 ){
					Sheet listSheet = workbook1.createSheet("Procedures");
					listSheet.setColumnWidth(0, 2048);  // col 1
					listSheet.setColumnWidth(1, 2048*5); // col 2
					listSheet.setColumnWidth(2, 12800); // col 3
					listSheet.setColumnWidth(3, 12800); // col 4;
					
					int listRowNum = 0;
					Row row = listSheet.createRow(listRowNum);
					Cell cell1 = row.createCell(0);
					cell1.setCellValue("#");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(1);
					cell1.setCellValue("Procedure Name");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(2);
					cell1.setCellValue("Comment");
					cell1.setCellStyle(headStyle1);
					
					cell1 = row.createCell(3);
					cell1.setCellValue("Procedure Definition");
					cell1.setCellStyle(headStyle1);
					
					for(int i=0;i<arr1.size();i++){
						listRowNum++;
						JSONObject jobj2 = arr1.getJSONObject(i);
						
						String objName = jobj2.getString("name");
						
						switch(session1.dbType){
						case 103:{
							objName = DbUtil.stripEnclosingQuotes(objName);
							
							break;
						}
						}
						
						row = listSheet.createRow(listRowNum);
						
						//col 1 #
						cell1 = row.createCell(0);
						cell1.setCellValue(i+1);
						
						//col 2 procedure name
						cell1 = row.createCell(1);
						cell1.setCellValue(objName);
						
						//col 3 procedure comment
						cell1 = row.createCell(2);
						cell1.setCellValue(jobj2.getString("comment"));
						
						//col 4 procedure definition
						cell1 = row.createCell(3);
						CellStyleHandler.setTruncatedValue(cell1, jobj2.getString("create_sql"));
					}
				}
				
				// Called once every sheet, formula and style is in place, just before the workbook
				// is serialized to the open stream.
				CellStyleHandler.recalculateWorkbook(workbook1);
				// The workbook is written inside the try-with-resources block, so the stream
				// closes only after the full content has been written.
				workbook1.write(out1);
			}
			
			ret1.setErrNo(0);
			
			return ret1;
		}
		catch(Throwable t){
			// Unlike export, the error text carries no prefix, only t.toString(), and logging goes
			// through TestMain.log.
			TestMain.log(t);
			
			ret1.setErrNo(-1);
			ret1.setErrInfo(t.toString());
			
			return ret1;
		}
    }

    public int pageSize = 10000;
    public List rows = null;

    /**
     * Writes a dump script for the objects named in the request. A comment header comes first.
     * Then a switch on dbType picks the order in which sequences, tables with optional data,
     * indexes, constraints, views, functions, procedures, triggers and events are written, each
     * through the writer methods below. Types without a case get only the header. Progress is
     * counted per table through ProgressRate. Any Throwable ends the dump with errNo -1 and Dump
     * error!, while the finally block still flushes and closes what was written.
     */
    public static ApiResult dumpDatabase(JSONObject req)
    {
        ApiResult result = new ApiResult();
        PrintWriter output = null;

        try
        {
            req.getIntValue("reqNum");
            String fileName = req.getString("file");
            // dbName appears in the header and is selected on the session before any object is
            // read.
            String dbName = req.getString("dbName");
            // Every object list is optional, and a missing one skips its section. Names are passed
            // to the writers as sent, so their quoting and qualification must suit the session's
            // dialect.
            JSONArray tables = req.getJSONArray("tables");
            // tableColumns maps a table name to the column names to dump for it. It must be
            // present whenever expData is set and tables are given. A table without an entry gets
            // null, which the data writer treats as every column.
            JSONObject tableColumns = req.getJSONObject("tableColumns");
            JSONArray views = req.getJSONArray("views");
            JSONArray functions = req.getJSONArray("functions");
            JSONArray procedures = req.getJSONArray("procedures");
            JSONArray triggers = req.getJSONArray("triggers");
            JSONArray events = req.getJSONArray("events");
            JSONArray sequences = req.getJSONArray("sequences");

            // Absent flags read as false. expTableTrg adds a per-table trigger pass, and expData
            // adds rows after each table's DDL.
            boolean dropIfExists = req.getBooleanValue("dropIfExists");
            boolean dropCascade = req.getBooleanValue("dropCascade");
            boolean expTableTrg = req.getBooleanValue("expTableTrg");
            boolean include_schema = req.getBooleanValue("include_schema");
            boolean include_storage = req.getBooleanValue("include_storage");
            boolean expData=req.getBooleanValue("expData");

            // Only file is required. The connection is checked next, before the output file is
            // opened, so a closed connection leaves no file behind.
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

            // PrintWriter creates or truncates the file and encodes in UTF-8, matching the File
            // Encoding line in the header.
            output = new PrintWriter(fileName, "UTF-8");

            // Options reach the writer methods through the session, not as parameters: dumpView,
            // dumpSequence, writeTableDdl and the others read dropCascade, include_schema and
            // include_storage from dbSession.options. These puts must therefore run before the
            // first writer call. They stay on the session after the dump.
            dbSession.options.put("dropIfExists", dropIfExists);
            dbSession.options.put("dropCascade", dropCascade);
            dbSession.options.put("include_schema", include_schema);
            dbSession.options.put("include_storage", include_storage);

            // Finished progress records for this session are cleared before a new one is
            // registered from the request. The total is the table count. Each dumped table adds
            // one; views, routines and triggers are not counted.
            ProgressRate.removeFinished(dbSession);
            ProgressRate progressRate = ProgressRate.register(req);

            if (tables != null)
            {
                progressRate.setTotal(tables.size());
            }

            output.println("/*");
            output.println(" JookDB DUMP\n");
            output.println(" Source Server         : " + dbSession.connName);
            output.println(" Source Server Type    : " + dbSession.type);
            // The server version comes from DatabaseMetaData over the live connection.
            output.println(" Source Server Version : " + dbSession.connection.getMetaData().getDatabaseProductVersion());
            // dbType 105 gets no host and port line; every other type prints them.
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
            // The date line uses DbUtil.dateTimeFormat with the current time, so two dumps of the
            // same data differ in this line.
            output.println(" Date: " + DbUtil.dateTimeFormat.format(new Date()));
            output.println("*/\n");
            output.flush();

            // Everything queried below runs after the session has been switched to dbName, the
            // same name printed in the header.
            dbSession.selectDatabase(dbName);
            switch (dbSession.dbType)
            {
                // For MongoDB only tables are handled. Each collection gets an optional drop line
                // and, with expData, insertOne calls, and all index commands follow after the last
                // collection.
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
                            // Progress advances after each collection, before the index pass
                            // begins.
                            progressRate.setDone(progressRate.getDone() + 1);
                        }
                        //导出索引结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            // Indexes are read through the MongoDB driver service behind the JDBC
                            // connection, not through a query string, by database name and
                            // collection.
                            MongoConnection conn = (MongoConnection) dbSession.connection;
                            ListIndexesIterable<Document> indexes = conn.getService().getDatabase(dbName).getCollection(tables.getString(i)).listIndexes();
                            for (Document document : indexes)
                            {
                                // The default _id_ index is skipped, since MongoDB creates it for
                                // every collection on its own.
                                if ("_id_".equalsIgnoreCase(document.getString("name")))
                                {
                                    continue;
                                }
                                String cmdTemplate = "db.runCommand({createIndexes: '%s',indexes: [%s]});";
                                // ns is removed before the index document is serialized by
                                // fastjson into the createIndexes command. The remaining fields,
                                // including key and name, are written as they are.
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
                        // utf8mb4 is chosen for servers newer than 5.5 or reporting MariaDB in
                        // their version string. For example, 5.6 or 8.0 get utf8mb4, while 5.5 and
                        // older get utf8.
                        if (majorVersion > 5 || majorVersion == 5 && minorVersion > 5 || metaData.getDatabaseProductVersion().contains("MariaDB"))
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
                    // Unique and foreign-key checks are off while the script runs, so tables can
                    // be created and filled in list order even when a foreign key points at a
                    // table that comes later. Both checks are switched back on at the end of the
                    // script.
                    output.println("SET UNIQUE_CHECKS = 0;");
                    output.println("SET FOREIGN_KEY_CHECKS = 0;\n");

                    if (sequences != null)
                    {
                        //导出Sequence
                        for (int i = 0; i < sequences.size(); i++)
                        {
                            // Sequences lead the order for dbType 101, but dumpSequence has no
                            // case for 101, so this loop prints nothing there.
                            dumpSequence(dbSession, output, sequences.getString(i), dropIfExists);
                        }
                    }

                    if (tables != null)
                    {
                        //导出表结构
                        for (int i = 0; i < tables.size(); i++)
                        {
                            // Each table's DDL is followed directly by its rows, so the data
                            // always follows the CREATE it belongs to.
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
                            // Views, functions and procedures are written after all tables, so
                            // they are created after the tables they may use.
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

                    // Requested trigger names are collected lowercased. The per-table pass writes
                    // each table's triggers and removes their names, and the standalone pass then
                    // writes only names still left, so a trigger reached both ways is written
                    // once. For example, with triggers ["TRG_A", "trg_b"] and table t owning
                    // trg_a, the table pass writes trg_a and the second pass writes only trg_b.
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
                                // The first column of SHOW TRIGGERS is the trigger name. The table
                                // is passed along so the trigger header names it.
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
                                    // Standalone triggers are written without a table name.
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
                            // Events are written last, each through SHOW CREATE EVENT.
                            writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                        }
                    }
                    output.println("SET UNIQUE_CHECKS = 1;");
                    output.println("SET FOREIGN_KEY_CHECKS = 1;");
                    break;
                case 102:
                    // NOCOUNT suppresses the row-count message after each statement while the
                    // script runs, and it is switched off at the end.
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
                        // Indexes and constraints are written in a pass after every table exists,
                        // and foreign keys in a third pass after that, so a key may reference any
                        // table in the list, whatever its position.
                        for (int i = 0; i < tables.size(); i++)
                        {
                            // The script comes from SqlScriptGenerator with the session schema.
                            // Empty scripts are skipped, and each non-empty one is trimmed and
                            // framed by blank lines.
                            String script = SqlScriptGenerator.getIndexesAndConstraintsScript(dbSession.connection, dbSession.schema, tables.getString(i));
                            if (script != null && script.length() > 0)
                            {
                                output.println("");
                                output.println(script.trim());
                                output.println("");
                            }
                        }
                        for (int i = 0; i < tables.size(); i++)
                        {
                            String script = SqlScriptGenerator.getForeignKeysScript(dbSession.connection, dbSession.schema, tables.getString(i));
                            if (script != null && script.length() > 0)
                            {
                                output.println("");
                                output.println(script.trim());
                                output.println("");
                            }
                        }
                    }

                    // On SQL Server sequences come after the tables, their indexes and their
                    // foreign keys, followed by views, functions, procedures, triggers and events.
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

                    // The same dedup as for MySQL, but names are removed in the schema-qualified
                    // form built by DbUtil.qualifyWithSchema. A standalone request is skipped only
                    // when it is spelled in that qualified form, compared without case.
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
                                // sys.triggers is filtered by parent_id, the table's object id, so
                                // only triggers on that table are found. A failing query for one
                                // table is ignored and the loop moves on to the next.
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
                                        // Trigger names from the catalog are qualified with their
                                        // schema before writing and before removal from the set.
                                        String qualifiedTriggerName = DbUtil.qualifyWithSchema(trgName, schemaName);
                                        writeTriggerDdl(dbSession, output, qualifiedTriggerName, dropIfExists, tables.getString(i));
                                        validTriggerNames.remove(qualifiedTriggerName.toLowerCase());
                                    }
                                }
                                catch (SQLException ignored)
                                {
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
                            // writeEventDdl always sends SHOW CREATE EVENT; where the server
                            // rejects that statement, the call prints nothing.
                            writeEventDdl(dbSession, output, events.getString(i), dropIfExists);
                        }
                    }
                    output.println("SET NOCOUNT OFF;");
                    break;
                case 103:
                    // For dbType 103 a second switch on realTypeId chooses between the branch for
                    // realTypeId 108 and the default DBMS_METADATA branch.
                    switch (dbSession.realTypeId)
                    {
                        case 108:
                            try (Statement statement = dbSession.createStatement())
                            {
                                String cmdTemplate = "" +
                                        "BEGIN\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform, 'STORAGE', %s);\n" +
                                        "    DBMS_METADATA.set_transform_param (DBMS_METADATA.session_transform,'CONSTRAINTS',true);\n" +
                                        "END;";
                                // String.format prints the Java boolean as true or false, which is
                                // the PL/SQL literal the transform parameter takes. Unlike the
                                // default branch, this setup is not caught, so a failure here ends
                                // the whole dump.
                                String cmdText = String.format(cmdTemplate, include_storage);
                                statement.execute(cmdText);
                            }
                            if (tables != null)
                            {
                                // TableExpData_ is set only while tables are written.
                                // writeTableDdl reads it to decide whether to look up the identity
                                // column, and it is removed after the loop.
                                dbSession.options.put("TableExpData_", expData);
                                //导出表结构
                                for (int i = 0; i < tables.size(); i++)
                                {
                                    Pair<String, String> name = DbUtil.splitQualifiedName(dbSession, tables.getString(i), true);
                                    String schemaName = name.getLeft();
                                    String tableName = name.getRight();
                                    // quotedTableName is the name the COMMENT statements use,
                                    // schema-qualified only with include_schema. The normalized
                                    // parts serve only as bind values for dictionary lookups.
                                    String quotedTableName = include_schema ? DbUtil.qualifyName(dbSession, tableName, schemaName)
                                            : DbUtil.quoteQualifiedName(dbSession, tableName);

                                    String normalizedSchemaName = DbUtil.normalizeIdentifier(dbSession, schemaName);
                                    String normalizedTableName = DbUtil.normalizeIdentifier(dbSession, tableName);

                                    writeTableDdl(dbSession, output, tables.getString(i), dropIfExists);
                                    if (expData)
                                    {
                                        writeTableData(dbSession, output, tables.getString(i), tableColumns.getJSONArray(tables.getString(i)));
                                    }

                                    // A table comment is written only when present and non-blank
                                    // after trimming. A query failure is ignored, and a blank line
                                    // follows whenever the query ran.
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
                                                    // Single quotes in the comment go through
                                                    // DbUtil.escapeSingleQuotes before it is placed in
                                                    // the literal.
                                                    cmdText = String.format("COMMENT ON TABLE %s IS '%s';", quotedTableName, DbUtil.escapeSingleQuotes(comment));
                                                    output.println(cmdText);
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    // Column comments follow in result order, one COMMENT ON
                                    // COLUMN per non-blank comment, with the column name quoted by
                                    // DbUtil.quoteIdentifier.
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
                                                    cmdText = String.format("COMMENT ON COLUMN %s.%s IS '%s';", quotedTableName, DbUtil.quoteIdentifier(dbSession, columnName), DbUtil.escapeSingleQuotes(comment));
                                                    output.println(cmdText);
                                                }
                                            }
                                        }
                                        output.println();
                                    }
                                    catch (SQLException ignore)
                                    {
                                    }

                                    // The index query walks sysobjects from the table to its
                                    // schema and its INDEX children and returns their ids.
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
                                        // Ids are gathered first; blank ones become null through
                                        // trimToNull and are skipped below. Each remaining id is
                                        // passed to indexdef through the extra statement opened in
                                        // the same try.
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
                                                // The id goes into the query text through
                                                // String.format, one query per index.
                                                cmdTemplate = "select indexdef(%s,0)";
                                                cmdText = String.format(cmdTemplate, objId);
                                                try (ResultSet rs = statement.executeQuery(cmdText))
                                                {
                                                    if (rs.next())
                                                    {
                                                        indexDdl = rs.getString(1);
                                                        // Only results containing both CREATE and ON,
                                                        // ignoring case, are written, each through
                                                        // SqlScriptGenerator.writeExecuteImmediateIgnoringExisting
                                                        // followed by a blank line.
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

                                    // Progress counts a table only after its DDL, data, comments
                                    // and indexes are written.
                                    progressRate.setDone(progressRate.getDone() + 1);
                                }
                                // The flag is removed after the loop, so later writeTableDdl calls
                                // outside a table dump do not look up identities.
                                dbSession.options.remove("TableExpData_");
                            }
                            // In this branch sequences come after the tables, followed by views,
                            // functions, procedures, triggers and events.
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
                                        // all_triggers is queried with the session schema as owner
                                        // and the table name exactly as listed. The listed
                                        // spelling must match the stored name, or no trigger is
                                        // found for that table.
                                        String cmdTemplate = "select trigger_name from all_triggers where owner=? and table_name=?";
                                        try (
                                                PreparedStatement st = prepareQuery(dbSession, cmdTemplate, dbSession.schema, tables.getString(i));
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
                                        catch (SQLException ignored)
                                        {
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
                                // These session transforms shape every later GET_DDL call:
                                // statements end with a terminator, output is formatted, storage
                                // clauses follow include_storage and schema names follow
                                // include_schema. Foreign keys are left out of the table DDL so
                                // they can be written after all tables. A failure here is ignored,
                                // and the session keeps its earlier settings.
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

                                    // GET_DEPENDENT_DDL takes the dependent type, the base table
                                    // and its schema. For a table with no comments the call raises
                                    // an error, and the catch then writes nothing, not even the
                                    // blank line.
                                    String cmdTemplate = "select DBMS_METADATA.GET_DEPENDENT_DDL('COMMENT','%s','%s') create_sql from dual";
                                    // Names are escaped for the literal by
                                    // DbUtil.escapeNormalizedName and passed as listed, with the
                                    // session schema as the owner.
                                    String tableName = DbUtil.escapeNormalizedName(dbSession.dbType, tables.getString(i));
                                    String schemaName = DbUtil.escapeNormalizedName(dbSession.dbType, dbSession.schema);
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
                                                    // A semicolon is added when the returned text does
                                                    // not already end with one.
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
                                    // The index lookup reuses the escaped names computed for the
                                    // comment query.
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

                                                // All index DDL for the table comes back as one
                                                // text. It is split on semicolons, and each
                                                // non-empty piece is written on its own through
                                                // writeExecuteImmediateIgnoringExisting.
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

                                    // Progress counts a table once its DDL, data, comments and
                                    // indexes are done; foreign keys are not part of the count.
                                    progressRate.setDone(progressRate.getDone() + 1);
                                }
                                // The flag is removed before the foreign-key pass, so
                                // writeTableDdl never sees it outside the table loop.
                                dbSession.options.remove("TableExpData_");
                                //导出引用关系
                                for (int i = 0; i < tables.size(); i++)
                                {
                                    // Foreign keys are fetched in a separate pass after every
                                    // table, since REF_CONSTRAINTS was turned off for the table
                                    // DDL. Each table's foreign keys come back as one text,
                                    // terminated with a semicolon when needed.
                                    String cmdTemplate = "select DBMS_METADATA.GET_DEPENDENT_DDL('REF_CONSTRAINT','%s','%s') create_sql from dual";
                                    String tableName = DbUtil.escapeNormalizedName(dbSession.dbType, tables.getString(i));
                                    String schemaName = DbUtil.escapeNormalizedName(dbSession.dbType, dbSession.schema);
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
                                                PreparedStatement st = prepareQuery(dbSession, cmdTemplate, dbSession.schema, tables.getString(i));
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
                                        catch (SQLException ignored)
                                        {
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
                    // Sequences come before the tables here, so a column default that refers to
                    // one finds it already created.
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
                        // For each table, indexes are written first, then every non-foreign-key
                        // constraint as ALTER TABLE ADD CONSTRAINT; foreign keys follow in a
                        // separate pass once all tables and their keys exist. The names are cast
                        // with ::regclass, so an unknown table raises an SQLException that nothing
                        // here catches, and the dump ends.
                        for (int i = 0; i < tables.size(); i++)
                        {
                            // indexes that do not belong to a constraint
                            String indexSqlTemplate = "" +
                                    "select (select quote_ident(c_name.relname) from pg_class c_name where c_name.oid = idx.indexrelid) as idx_name,pg_get_indexdef(idx.indexrelid) create_sql\n" +
                                    "from pg_index idx\n" +
                                    "left join pg_constraint c on idx.indexrelid=c.conindid\n" +
                                    "where idx.indrelid = ?::regclass and c.conindid is null";

                            // The left join keeps only indexes that no constraint owns.
                            // Primary-key and unique indexes are left out because the ADD
                            // CONSTRAINT statements below create them again. pg_get_indexdef
                            // returns no terminator, so one is appended.
                            try (
                                    PreparedStatement statement = prepareQuery(dbSession, indexSqlTemplate, tables.getString(i));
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

                            try (
                                    PreparedStatement statement = prepareQuery(dbSession, keySqlTemplate, tables.getString(i));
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
                                        // The constraint name comes back through quote_ident and
                                        // the definition from pg_get_constraintdef. For example, a
                                        // key pk_t on id becomes ALTER TABLE <table> ADD
                                        // CONSTRAINT pk_t PRIMARY KEY (id); with the table quoted
                                        // by DbUtil.quoteQualifiedName.
                                        output.println("ALTER TABLE " + DbUtil.quoteQualifiedName(dbSession.dbType, tables.getString(i)) + " ADD CONSTRAINT " + constraintName + " " + constraintDdl + ";");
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

                            try (
                                    PreparedStatement statement = prepareQuery(dbSession, keySqlTemplate, tables.getString(i));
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
                                        // Foreign keys are added only after every table and its
                                        // own keys exist, so a reference never meets a missing
                                        // target.
                                        output.println("ALTER TABLE " + DbUtil.quoteQualifiedName(dbSession.dbType, tables.getString(i)) + " ADD CONSTRAINT " + constraintName + " " + constraintDdl + ";");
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
                                catch (SQLException ignored)
                                {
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
                    // Foreign-key enforcement is off while the script runs and is switched back on
                    // at the end.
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
                            // Index SQL is read from sqlite_master. Automatic indexes have no
                            // stored sql and fail length(sql)>0, and names starting with sqlite_
                            // are excluded, so only user-created indexes are written, each with an
                            // added semicolon.
                            String cmdTemplate = "select sql from %s where type = 'index' and length(sql)>0 and tbl_name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                            // Matcher.quoteReplacement keeps a $ or backslash in the table name
                            // from being read as a group reference by replaceFirst.
                            String cmdText = cmdTemplate
                                    .replaceFirst("%s", DbUtil.qualifyName(dbSession, "sqlite_master", dbSession.schema))
                                    .replaceFirst("%s", Matcher.quoteReplacement(DbUtil.escapeNormalizedName(dbSession, tables.getString(i))));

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
                        // Per-table trigger names are read from sqlite_master with one statement
                        // reused for every table; a failing table is skipped.
                        try (Statement st = dbSession.createStatement())
                        {
                            for (int i = 0; i < tables.size(); i++)
                            {
                                String cmdTemplate = "select name from %s where type = 'trigger' and length(sql)>0 and tbl_name='%s' COLLATE NOCASE and name not like 'sqlite_%'";
                                String cmdText = cmdTemplate
                                        .replaceFirst("%s", DbUtil.qualifyName(dbSession, "sqlite_master", dbSession.schema))
                                        .replaceFirst("%s", Matcher.quoteReplacement(DbUtil.escapeNormalizedName(dbSession, tables.getString(i))));
                                try (ResultSet tableDs = st.executeQuery(cmdText))
                                {
                                    while (tableDs.next())
                                    {
                                        triggerNameToExport = tableDs.getString("name");
                                        // The header names the table as listed.
                                        writeTriggerDdl(dbSession, output, triggerNameToExport, dropIfExists, tables.getString(i));
                                        triggerNamesToExport.remove(triggerNameToExport.toLowerCase());
                                    }
                                }
                                catch (SQLException ignored)
                                {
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
            // Progress is marked finished only after every section was written; a failure skips
            // this call.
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
            // The writer is flushed and closed on every path, so a failed dump leaves the part
            // already written in the file.
            if (output != null)
            {
                output.flush();
                output.close();
            }
        }
        return result;
    }

    /**
     * Binds each parameter as a string at positions 1, 2 and so on. If binding fails, the
     * statement is closed before the exception is rethrown, because the caller's
     * try-with-resources never received it.
     */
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

    /**
     * Writes the DDL for one view, chosen by dbs.dbType, after a three-line header. An unmatched
     * type, or a view the catalog query does not return, leaves only the header. Any SQLException
     * ends the method quietly and keeps whatever was already printed.
     */
    private static void dumpView(DbSession dbs, PrintWriter out, String viewName, boolean includeDrop) {
        // Only dropCascade and include_schema affect this method. Both are read from the session
        // options that dumpDatabase stores.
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
                    // The view name is quoted as one identifier with DbUtil.quoteIdentifier, both
                    // for SHOW CREATE VIEW and for the DROP.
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
                            // print followed by println(";\n") ends the statement with a semicolon
                            // and then a blank line.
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
                    sql = sql.replaceFirst("%s", DbUtil.qualifyName(dbs,"sqlite_master", dbs.schema)).replaceFirst("%s", Matcher.quoteReplacement(DbUtil.escapeNormalizedName(dbs,viewName)));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (rs.next()) {
                            if(includeDrop){
                                out.println("DROP VIEW IF EXISTS " + DbUtil.quoteIdentifier(dbs.dbType,viewName) + ";");
                            }
                            // The stored sqlite_master text is trimmed and given a terminator.
                            out.print(rs.getString("sql").trim());
                            out.println(";\n");
                        }
                    }
                    break;
                }
                case 102: { // SQL Server
                    out.println("");
                    // The left part is used as the schema and the right part as the object name.
                    Pair<String,String> ownerAndName = DbUtil.splitQualifiedName(dbs, viewName, true);
                    String schema = ownerAndName.getLeft();
                    String view = ownerAndName.getRight();
                    String sql = "select schema_name(o.schema_id) view_shema,v.name view_name,object_definition(v.object_id) definition from sys.views v inner join sys.objects o on v.object_id=o.object_id\n" +
                            "where v.object_id=object_id(N'%s')";
                    // object_id(N'...') resolves the name as given, with or without a schema, and
                    // the definition is the stored text from object_definition.
                    try (ResultSet rs = stmt.executeQuery(String.format(sql,DbUtil.escapeNormalizedName(dbs,viewName)))) {
                        if (rs.next()) {
                            // Every schema other than dbo is created first. CREATE SCHEMA must
                            // start its own batch, so it is wrapped in EXEC to sit inside the IF,
                            // and the block ends with GO.
                            if(!"dbo".equalsIgnoreCase(schema)){
                                out.println("IF SCHEMA_ID('"+schema+"') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA "+schema+"')");
                                out.println("END");
                                out.println("GO");
                            }
                            if(includeDrop){
                                // The DROP is guarded by OBJECT_ID, so the script also runs
                                // against a database without the view. GO closes that batch before
                                // the CREATE, which must start a batch of its own.
                                out.println("IF OBJECT_ID(N'"+DbUtil.quoteIdentifier(dbs.dbType,viewName)+"') IS NOT NULL ");
                                out.println("  DROP VIEW "+DbUtil.quoteIdentifier(dbs.dbType,viewName));
                                out.println("GO");

                            }
                            // The definition is printed trimmed and closed with GO on its own
                            // line.
                            out.print(rs.getString("definition").trim());
                            out.println("\nGO");
                        }
                    }

                    // This query runs whether or not the definition was found. With default name
                    // arguments it lists every extended property on the view, and each non-empty
                    // one is re-emitted as sp_addextendedproperty.
                    sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'VIEW', N'%s', default, default)";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql,DbUtil.escapeNormalizedName(dbs,schema),DbUtil.escapeNormalizedName(dbs,view)))) {
                        while (rs.next()) {
                            String name = rs.getString("name");
                            String value = rs.getString("value");
                            if(value!=null && value.length()>0){
                                String propSql = "EXEC sp_addextendedproperty\n'%s', N'%s',\n'SCHEMA', N'%s',\n'VIEW', N'%s'";
                                out.print(String.format(propSql,DbUtil.escapeSingleQuotes(name),DbUtil.escapeSingleQuotes(value),schema,view));
                                out.println("\nGO");
                            }
                        }
                    }
                    out.println("");
                    break;
                }
                case 104: { // PostgreSQL
                    // println of a line feed writes two line breaks before each view.
                    out.println("\n");
                    Pair<String,String> ownerAndName = DbUtil.splitQualifiedName(dbs, viewName, true);
                    String schema = ownerAndName.getLeft();
                    // The public schema is not created, since PostgreSQL databases normally have
                    // it already.
                    if(!"public".equalsIgnoreCase(schema)){
                        out.println("CREATE SCHEMA IF NOT EXISTS "+schema +";");
                    }
                    if(includeDrop){
                        // CASCADE is appended to the DROP only when dropCascade is set.
                        out.println("DROP VIEW IF EXISTS " + DbUtil.quoteIdentifier(dbs.dbType,viewName)+(dropCascade?" CASCADE":"") + ";");
                    }
                    // The view text comes from SqlScriptGenerator.getPostgresTableDefinition, the
                    // same source used for tables, with session.schema as the schema argument.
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
                    sql = sql.replace("{tableName}",DbUtil.escapeNormalizedName(dbs,viewName));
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
                    Pair<String,String> ownerAndName = DbUtil.splitQualifiedName(dbs, viewName, true);
                    String schema = ownerAndName.getLeft();
                    String view = ownerAndName.getRight();
                    String dropName;
                    // The DROP target carries the schema only when include_schema is set. The
                    // GET_DDL lookup below always uses both parts.
                    if(include_schema){
                        dropName = DbUtil.qualifyName(dbs, view,schema);
                    } else {
                        dropName = DbUtil.quoteQualifiedName(dbs, view);
                    }
                    String nschema = DbUtil.normalizeIdentifier(dbs,schema);
                    String nview = DbUtil.normalizeIdentifier(dbs,view);
                    out.println("");
                    // DBMS_METADATA.GET_DDL takes object type, name and schema, in that order.
                    String sql = "SELECT DBMS_METADATA.GET_DDL('VIEW','%s','%s') create_sql FROM dual";
                    // Both lookup parts are normalized and then escaped for the literal.
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeNormalizedName(dbs,nview),DbUtil.escapeNormalizedName(dbs,nschema)))) {
                        if (rs.next()) {
                            if (includeDrop) {
                                String dropSql = "DROP VIEW " + dropName+(dropCascade?" CASCADE CONSTRAINTS":"");
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out,dropSql);
                            }
                            String create_sql = rs.getString("create_sql").trim();
                            // The GET_DDL text is trimmed before the slash line is printed.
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
            DbUtil.closeStatement(stmt);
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
                    // The left part of the split is the schema, used for CREATE SCHEMA and for the
                    // property lookup. The sequence query below uses the full name.
                    Pair<String,String> ownerAndName = DbUtil.splitQualifiedName(dbs, sequenceName, true);
                    String schema = ownerAndName.getLeft();
                    String sname = ownerAndName.getRight();

                    // The generated CREATE SEQUENCE starts at current_value plus increment, so a
                    // restored sequence continues after the last value issued. For example,
                    // current_value 100 and increment 5 give START WITH 105. Lines are joined with
                    // CR LF, and the cycle and cache flags become CYCLE or NO CYCLE and CACHE or
                    // NO CACHE.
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
                    // object_id resolves the name as given. Unlike dumpView, the header is printed
                    // only after a row is found.
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeNormalizedName(dbs,sequenceName)))) {
                        if (rs.next()) {
                            // As with views, a non-dbo schema is created through EXEC in its own
                            // GO batch before the sequence.
                            if(!"dbo".equalsIgnoreCase(schema)){
                                out.println("IF SCHEMA_ID('"+schema+"') IS NULL");
                                out.println("BEGIN");
                                out.println("  EXEC ('CREATE SCHEMA "+schema+"')");
                                out.println("END");
                                out.println("GO");
                            }
                            out.println("-- ----------------------------");
                            out.println("-- Sequence structure for " + sequenceName);
                            out.println("-- ----------------------------");
                            if(includeDrop){
                                // The DROP is guarded by OBJECT_ID, so it runs only when the
                                // sequence exists.
                                out.println("IF OBJECT_ID(N'"+DbUtil.quoteIdentifier(dbs.dbType,sequenceName)+"') IS NOT NULL ");
                                out.println("  DROP SEQUENCE "+DbUtil.quoteIdentifier(dbs.dbType,sequenceName));
                                out.println("GO");

                            }
                            // The text is trimmed so GO lands on its own line straight after the
                            // last clause.
                            out.print(rs.getString("create_sql").trim());
                            out.println("\nGO");
                        }
                    }

                    // This query runs even when no sequence row was found. Each non-empty extended
                    // property is re-emitted.
                    sql = "SELECT * FROM ::fn_listextendedproperty (null, 'SCHEMA',N'%s', 'SEQUENCE', N'%s', default, default)";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql,DbUtil.escapeNormalizedName(dbs,schema),DbUtil.escapeNormalizedName(dbs,sname)))) {
                        while (rs.next()) {
                            String name = rs.getString("name");
                            String value = rs.getString("value");
                            if(value!=null && value.length()>0){
                                String propSql = "EXEC sp_addextendedproperty\n'%s', N'%s',\n'SCHEMA', N'%s',\n'SEQUENCE', N'%s'";
                                out.print(String.format(propSql,DbUtil.escapeSingleQuotes(name),DbUtil.escapeSingleQuotes(value),schema,sname));
                                out.println("\nGO");
                            }
                        }
                    }
                    out.println("");
                    break;
                }
                case 104: { // PostgreSQL
                    out.println();
                    Pair<String,String> ownerAndName = DbUtil.splitQualifiedName(dbs, sequenceName, true);
                    String schema = ownerAndName.getLeft();
                    // A schema other than public gets CREATE SCHEMA IF NOT EXISTS, printed even
                    // when the sequence lookup below then finds nothing.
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
                    sql=sql.replace("{objName}",DbUtil.escapeNormalizedName(dbs,sequenceName));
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
                    Pair<String,String> ownerAndName = DbUtil.splitQualifiedName(dbs, sequenceName, true);
                    String schema = ownerAndName.getLeft();
                    String sname = ownerAndName.getRight();
                    String dropName;
                    // dropName follows include_schema; the GET_DDL lookup below always uses both
                    // normalized parts.
                    if(include_schema){
                        dropName = DbUtil.qualifyName(dbs, sname,schema);
                    } else {
                        dropName = DbUtil.quoteQualifiedName(dbs, sname);
                    }
                    String nschema = DbUtil.normalizeIdentifier(dbs,schema);
                    // The Oracle lookup passes sequence name, then schema, matching GET_DDL's
                    // argument order.
                    String nsequenceName = DbUtil.normalizeIdentifier(dbs,sname);
                    out.println("");
                    String sql = "SELECT DBMS_METADATA.GET_DDL('SEQUENCE','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeNormalizedName(dbs,nsequenceName),DbUtil.escapeNormalizedName(dbs,nschema)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Sequence structure for " + sequenceName);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                String dropSql = "DROP SEQUENCE " + dropName;
                                // The DROP goes through writeExecuteImmediateIgnoringAll and is
                                // printed before the CREATE text.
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
            DbUtil.closeStatement(stmt);
        }

    }

/**
 * Writes DDL scripts for functions, procedures, triggers and events. Each database type is handled
 * by its own branch of a switch. An object that cannot be found or read adds nothing but the
 * separating blank lines some branches print first.
 */
    /**
     * Emits an optional DROP and then the CREATE text for one function. The dialect depends on
     * session.dbType, and an unhandled type prints nothing. The statement is closed in finally on
     * every path, including after an SQLException.
     */
    private static void writeFunctionDdl(DbSession session, PrintWriter out, String name, boolean includeDrop) {
        // Only dropCascade, for the PostgreSQL DROP, and include_schema, for the Oracle DROP name,
        // change the output. Both come from the session options set by dumpDatabase.
        var options = session.options;
        var dropCascade = DbUtil.toBoolean(options.get("dropCascade"));
        var includeSchema = DbUtil.toBoolean(options.get("include_schema"));
        DbUtil.toBoolean(options.get("include_storage"));
        StringBuilder sb;
        Statement stmt = null;
        try {
            stmt = session.createStatement();
            switch (session.dbType) {
                case 101: // MySQL
                    // show create function returns the text in a Create Function column, read
                    // below by a case-insensitive label.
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
                    // The split supplies the schema for CREATE SCHEMA and the property lookup,
                    // while the object query uses the full name.
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    // Only sys.objects rows of type FN, scalar SQL functions, match. A
                    // table-valued function yields no row, and only the surrounding blank lines
                    // are printed.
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
                            // The property query reuses stmt, which under JDBC closes rs. This is
                            // harmless only because rs is not read again after this point.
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
                    var qualifiedName = includeSchema ? DbUtil.qualifyName(session, obName, schemaName) : DbUtil.quoteQualifiedName(session, obName);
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
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out, "DROP FUNCTION " + qualifiedName);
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
                                // The PostgreSQL DROP appends CASCADE only when dropCascade is
                                // set.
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
            stmt = session.createStatement();
            switch (session.dbType) {
                case 101: // MySQL
                    // show create procedure returns the text in a Create Procedure column, read by
                    // a case-insensitive label.
                    try (ResultSet rs = stmt.executeQuery("show create procedure " + DbUtil.quoteQualifiedName(session.dbType, name))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            out.println("-- Procedure structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                out.println("DROP PROCEDURE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + ";");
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
                    // Type P limits the lookup to SQL stored procedures.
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
                            // As in writeFunctionDdl, stmt is reused here after rs has been read
                            // for the last time.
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
                    // The DROP name follows include_schema and is built before the parts are
                    // normalized for the GET_DDL lookup.
                    var qualifiedName = includeSchema ? DbUtil.qualifyName(session, obName, schemaName) : DbUtil.quoteQualifiedName(session, obName);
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
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out, "DROP PROCEDURE " + qualifiedName);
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
                                // CASCADE is added to the PostgreSQL DROP only when dropCascade is
                                // set.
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
            stmt = session.createStatement();
            switch (session.dbType) {
                case 101: // MySQL
                    // The trigger name is quoted with quoteQualifiedName for both SHOW CREATE
                    // TRIGGER and the DROP.
                    try (ResultSet rs = stmt.executeQuery("show create trigger " + DbUtil.quoteQualifiedName(session.dbType, name))) {

                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            // The header names the table only when the caller passed one.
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
                    // Type TR limits the lookup to triggers, and object_name(parent_object_id)
                    // reports the table the trigger belongs to.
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
                            // This query also reuses stmt after rs has been read for the last
                            // time, which closes rs under JDBC rules.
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
                    var objName = DbUtil.splitQualifiedName(session, name, true);
                    var schemaName = objName.getLeft();
                    var obName = objName.getRight();
                    // As for functions, the DROP name keeps the caller's form and follows
                    // include_schema; only the GET_DDL arguments are normalized.
                    var qualifiedName = includeSchema ? DbUtil.qualifyName(session, obName, schemaName) : DbUtil.quoteQualifiedName(session, obName);
                    schemaName = DbUtil.normalizeIdentifier(session, schemaName);
                    obName = DbUtil.normalizeIdentifier(session, obName);
                    out.println();

                    var sql = "SELECT DBMS_METADATA.GET_DDL('TRIGGER','%s','%s') create_sql FROM dual";
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, DbUtil.escapeSingleQuotes(obName), DbUtil.escapeSingleQuotes(schemaName)))) {
                        if (rs.next()) {
                            out.println("-- ----------------------------");
                            // The Oracle header names only the trigger, never its table.
                            out.println("-- Trigger structure for " + name);
                            out.println("-- ----------------------------");
                            if (includeDrop) {
                                SqlScriptGenerator.writeExecuteImmediateIgnoringAll(out, "DROP TRIGGER " + qualifiedName);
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
                        var nameParts = new ArrayList<String>(Arrays.asList(name.split("@")));
                        if (nameParts.size() > 1) {
                            name = nameParts.get(0);
                            nameParts.remove(0);
                            tableName = StringUtils.join(nameParts, "@");
                        }
                    }
                    // pg_get_triggerdef returns the CREATE TRIGGER text for the trigger found by
                    // its table and name.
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
                            // pg_get_triggerdef returns no terminator, so one is appended.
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
                    // The trigger name goes through Matcher.quoteReplacement, so a $ or backslash
                    // in it is taken literally.
                    sql = sql.replaceFirst("%s", Matcher.quoteReplacement(DbUtil.escapeNormalizedName(session, name)));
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
        Statement stmt = null;
        try {
            stmt = session.createStatement();
            ResultSet rs = stmt.executeQuery("show create event " + DbUtil.quoteQualifiedName(session.dbType, name));

            // The header and the optional DROP appear only when a row comes back; an empty result
            // prints nothing.
            if (rs.next()) {
                out.println("-- ----------------------------");
                out.println("-- Event structure for " + name);
                out.println("-- ----------------------------");
                if (includeDrop) {
                    out.println("DROP EVENT IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, name) + ";");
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

    /**
     * Takes ownership of the result set and statement. close() releases both, cancelling the
     * statement first when the result was not read to the end.
     */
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

/**
 * Writes table structure and rows as a script in the dialect picked by session.dbType, using the
 * codes marked on the case labels. For identity columns, writeTableDdl stores state in
 * session.options and writeTableData reads and removes it, so a table's DDL must be written before
 * its data, under the same name string.
 */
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
            boolean includeDrop) {
        // When includeDrop is true, each dialect writes a drop of the existing table before its
        // definition.
        boolean dropCascade = DbUtil.toBoolean(session.options.get("dropCascade"));
        boolean includeSchema = DbUtil.toBoolean(session.options.get("include_schema"));
        boolean includeStorage = DbUtil.toBoolean(session.options.get("include_storage"));
        Statement stmt = null;
        try {
            // One statement serves every query of this method and is closed in finally.
            stmt = session.createStatement();
            switch (session.dbType) {
            // Mongo shell scripts do not accept "--" lines, so MongoDB gets no header.
            case 107: // MongoDB
            	break;
            default:
            	// Every other dialect gets a three-line comment header naming the table. It is
            	// written before the switch that looks up the definition, so it appears even when
            	// the lookup finds nothing.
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
                        // The DROP is written only once the table is found, just before its
                        // definition.
                        if (rs.next()) {
                            if (includeDrop) {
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
                	// Schemas other than dbo are created first when missing. The name is quoted as
                	// an identifier and then escaped for the EXEC string, so a single quote inside
                	// it is doubled.
                	if(!"dbo".equalsIgnoreCase(schemaName)) {
                		//非默认DBO，需要检查有没有创建
	                	writer.println("IF SCHEMA_ID('" + escapeSqlLiteral(schemaName) + "') IS NULL");
	                	writer.println("BEGIN");
	                	writer.println("  EXEC ('CREATE SCHEMA " + escapeSqlLiteral(DbUtil.quoteIdentifier(session.dbType, schemaName)) + "')");
	                	writer.println("END");
	                	writer.println("GO");
                	}
                	if (includeDrop) {
                        // The quoted qualified name sits inside an N'...' literal, so it is
                        // escaped for single quotes.
                        writer.println("IF OBJECT_ID(N'" + escapeSqlLiteral(DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName)) + "') IS NOT NULL ");
                        writer.println("  DROP TABLE " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName));
                        writer.println("GO");
                    }

                    // The definition comes from SqlScriptGenerator.getTableDefinition with the
                    // session schema; the blank line after it separates the next table.
                    writer.println(SqlScriptGenerator.getTableDefinition(session.connection, session.schema, qualifiedObjectName).trim());
                    writer.println("");
                	break;
                }
                case 103: { // Oracle
                	writer.println("");
                	Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, qualifiedObjectName, true);
                	String schemaName = ownerAndName.getLeft();
                	String tableName = ownerAndName.getRight();

                	// dropName is the name written into the script. It is schema-qualified only when
                	// include_schema is set; otherwise the DDL applies to whichever schema runs
                	// the script.
                	String dropName = includeSchema ? DbUtil.qualifyName(session, tableName, schemaName) : DbUtil.quoteQualifiedName(session, tableName);
                	// table and schema are passed as string literals to GET_DDL and to the
                	// dictionary query, so they must match the stored spelling exactly rather than
                	// carry identifier quotes.
                	String schema = DbUtil.normalizeIdentifier(session, schemaName);
                	String table = DbUtil.normalizeIdentifier(session, tableName);
                	if (includeDrop) {
                		// CASCADE CONSTRAINTS also drops foreign keys in other tables that point
                		// at this one. It is added only when dropCascade is set.
                		String sql = "DROP TABLE " + dropName + (dropCascade ? " CASCADE CONSTRAINTS" : "");
                		// The DROP is written before GET_DDL runs, so it appears even when the
                		// definition lookup returns nothing.
                		SqlScriptGenerator.writeExecuteImmediateIgnoringAll(writer, sql);
                    }
                	String obfmt = "SELECT DBMS_METADATA.GET_DDL('TABLE','%s','%s') create_sql FROM dual";
                    // GET_DDL takes the type, then the table, then the schema. Both names are
                    // escaped with escapeSqlLiteral because they sit in string literals.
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
                	// println of a line feed writes two line breaks before the table block.
                	writer.println("\n");
                	Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, qualifiedObjectName, true);
                	String schemaName = ownerAndName.getLeft();
                	ownerAndName.getRight();
                   	//如果源表名称带SCHEMA，那么我们转移到目标服务器也尝试在目标服务器上用相同的SCHEMA
                	if(!"public".equalsIgnoreCase(schemaName)) {
                        writer.println("CREATE SCHEMA IF NOT EXISTS " + schemaName + ";");
                	}
                    if (includeDrop) {
                        writer.println("DROP TABLE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName) + (dropCascade ? " CASCADE" : "") + ";");
                    }

                    // The definition is fetched with session.schema and may come back without a
                    // terminator.
                    String def = SqlScriptGenerator.getPostgresTableDefinition(session, session.schema, qualifiedObjectName);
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
                    // find() stops at the first match, so the mode is recorded once per table.
                    if(m.find()){
                    	String idtype = m.group(1).trim();
                    	session.options.put("TableIdenType_" + qualifiedObjectName, idtype);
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
                    // Matcher.quoteReplacement keeps a $ or backslash in the name literal in the
                    // replacement text.
                    sql = sql.replaceFirst("%s", Matcher.quoteReplacement(DbUtil.escapeNormalizedName(session, qualifiedObjectName)));
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                    	if (rs.next()) {
                            if (includeDrop) {
                                writer.println("DROP TABLE IF EXISTS " + DbUtil.quoteQualifiedName(session.dbType, qualifiedObjectName) + ";");
                            }
                    		writer.print(rs.getString("sql").trim());
                    		writer.println(";\n");
                    	}
                    }
                    break;
                }
                case 107: // MongoDB
                    if (includeDrop) {
                        // For MongoDB only the optional drop call is written. No create statement
                        // is needed, since inserting into a collection creates it.
                        writer.println("db." + qualifiedObjectName + ".drop();");
                    }
                	break;
            }
        } catch (Throwable e) {
            // Unlike the view, sequence and routine writers, which swallow SQL errors, this method
            // lets a failure propagate, so dumpDatabase's catch ends the whole dump.
            throw DbUtil.sneakyThrow(e);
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
            // One statement serves the metadata query and the row query; the PostgreSQL identity
            // query uses its own prepared statement.
            stmt = session.createStatement();

            // selectFrom is the name read from, insertInto the name written into
            String selectFrom = DbUtil.quoteQualifiedName(session.dbType, tableToDump);
            String insertInto;
            switch (session.dbType) {
            	case 103: { // Oracle
            		Pair<String, String> ownerAndName = DbUtil.splitQualifiedName(session, tableToDump, true);
            		String schemaName = ownerAndName.getLeft();
            		String tableName = ownerAndName.getRight();
		        	// The same include_schema rule as the DDL, so the inserts target the table
		        	// that the DDL created.
		        	insertInto = includeSchema ? DbUtil.qualifyName(session, tableName, schemaName) : DbUtil.quoteQualifiedName(session, tableName);
		        	DbUtil.normalizeIdentifier(session, schemaName);
		        	DbUtil.normalizeIdentifier(session, tableName);
		        	break;
            	}
		        case 105: // SQLite
		        	// SQLite reads through session.schema as qualifier, while the inserts name the
		        	// table without it.
		        	selectFrom = DbUtil.qualifyName(session, tableToDump, session.schema);
		        	// fall through
        		default:
        			insertInto = DbUtil.quoteQualifiedName(session.dbType, tableToDump);
        			break;
            }

        	switch (session.dbType) {
                case 107: { // MongoDB
                    // The collection name is placed into the shell query text as given.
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
                            if (DbUtil.GEOMETRY_TYPES.contains(typeName)) {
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
		                        buff.append(JSON.toJSONString(vals, SerializerFeature.WriteMapNullValue));
		                    } else {
		                    	Set<Map.Entry<String, Object>> entries = doc.entrySet();
		                    	for(Map.Entry<String, Object> t:entries) {
		                    		vals.put(t.getKey(), DbUtil.normalizeValue(t.getValue()));
		                    	}
		                    	buff.append(JSON.toJSONString(vals, SerializerFeature.WriteMapNullValue));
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
                    // The identity check runs before the column query, and its result decides
                    // whether IDENTITY_INSERT lines wrap the inserts.
                    try (ResultSet rs = stmt.executeQuery(String.format(sql, escapeSqlLiteral(tableToDump)));) {
                        if (rs.next()) {
                            hasIdentityColumn = rs.getBoolean(1);
                        }
                    }
                	// The select list follows includeColumns, each name quoted, so the INSERT
                	// column order follows that list rather than the table's own column order.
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
                        // The column list is built from the result labels, so it matches the value
                        // order exactly.
                        StringBuilder columnList = new StringBuilder();
                        columnList.append(" (");
                        Set<Integer> objectColumns = new HashSet<>();
                        for (int i = 1; i <= columnCount; i++) {
                            String label = meta.getColumnLabel(i);
                            if (i > 1) {
                                columnList.append(",");
                            }
                            columnList.append(DbUtil.quoteIdentifier(session.dbType, label));
                            String typeName = DbUtil.extractTypeName(meta.getColumnTypeName(i));
                            if (DbUtil.GEOMETRY_TYPES.contains(typeName)) {
                                objectColumns.add(i);
                            }
                        }
                        columnList.append(")");

                        if (hasIdentityColumn) {
                        	//mssql需要加入这行才可以让identity列插入数据，否则出错
                            out.println("SET IDENTITY_INSERT " + DbUtil.quoteQualifiedName(session.dbType, tableToDump) + " ON;");
                        }

                        // SQL Server reads and writes the same name from quoteQualifiedName.
                        StringBuilder insertPrefix = new StringBuilder();
                        insertPrefix.append("INSERT INTO ");
                        insertPrefix.append(DbUtil.quoteQualifiedName(session.dbType, tableToDump));
                        insertPrefix.append(columnList);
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
                            // SQL Server allows IDENTITY_INSERT on only one table per session at a
                            // time, so it is switched off before the next table's inserts can turn
                            // it on.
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
                	// MySQL, Oracle and SQLite share this path and differ only in selectFrom and
                	// insertInto.
                	String sql = "select %s from " + selectFrom;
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
		                    // Labels go through DbUtil.quoteIfMixedCase and then quoteIdentifier,
		                    // the same chain the PostgreSQL branch uses.
		                    String key = DbUtil.quoteIdentifier(session, DbUtil.quoteIfMixedCase(session, rs.getMetaData().getColumnLabel(i)));
		                    columns.add(key);
		                    String typeName = DbUtil.extractTypeName(rs.getMetaData().getColumnTypeName(i));
		                    if (DbUtil.GEOMETRY_TYPES.contains(typeName)) {
		                        objectColumns.add(i);
		                    }
		                }
		                StringBuilder insertPrefix = new StringBuilder();
		                insertPrefix.append("INSERT INTO ");
		                insertPrefix.append(insertInto);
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
		                        // Values come from getColumnSqlLiteral, with objectColumns marking
		                        // the geometry-typed positions.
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
                	// The identity mode is the one writeTableDdl recorded under this exact table
                	// name. An ALWAYS value adds OVERRIDING SYSTEM VALUE to every INSERT.
                	String idType = (String)session.options.getOrDefault("TableIdenType_" + tableToDump,"");
                    // The key is consumed here so a later dump of the same name does not inherit
                    // it. Without a prior DDL phase it reads as "" and no override is added.
                    session.options.remove("TableIdenType_" + tableToDump);
                    boolean isAlways = "ALWAYS".equalsIgnoreCase(idType);

                	// The PostgreSQL read and write both use quoteQualifiedName of the same name.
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
                            String key = DbUtil.quoteIdentifier(session, DbUtil.quoteIfMixedCase(session, rs.getMetaData().getColumnLabel(i)));
                            columns.add(key);
                            String typeName = DbUtil.extractTypeName(rs.getMetaData().getColumnTypeName(i));
                            if (DbUtil.GEOMETRY_TYPES.contains(typeName)) {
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
                    // The rows keep their ids, so each identity sequence is set to the highest one.
                    try (PreparedStatement ps = prepareQuery(session, "select attname from pg_attribute where attrelid = ?::regclass and attidentity <> ''", tableToDump);
                         ResultSet rs = ps.executeQuery()) {
                        // One setval line is written per identity column. pg_get_serial_sequence
                        // gets the quoted table and the raw column name, and setval moves the
                        // sequence to the column's maximum. For example, ids up to 42 make the
                        // next generated value 43.
                        while (rs.next()) {
                            String table = DbUtil.quoteQualifiedName(session.dbType, tableToDump);
                            out.println("SELECT setval(pg_get_serial_sequence('" + escapeSqlLiteral(table) + "', '" + escapeSqlLiteral(rs.getString(1))
                                    + "'), max(" + DbUtil.quoteIdentifier(session, DbUtil.quoteIfMixedCase(session, rs.getString(1))) + ")) FROM " + table + ";\n");
                        }
                    }
                    break;
                }
            }

        	switch (session.dbType) {
	            case 103: { // Oracle: restore the identity column type changed during DDL export
	                // The Oracle restore reads the column and mode that writeTableDdl stored under
	                // this exact name.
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
	                	String sql = "ALTER TABLE " + insertInto + " MODIFY " + DbUtil.quoteQualifiedName(session.dbType, idcol) +  " GENERATED " + idtype + " AS IDENTITY (START WITH LIMIT VALUE)";
                        // For example, a column recorded as ALWAYS gives ALTER TABLE <table>
                        // MODIFY <column> GENERATED ALWAYS AS IDENTITY (START WITH LIMIT VALUE);
                        // followed by a blank line.
                        out.println(sql + ";");
                    	out.println();
	                }
	                break;
	            }
        	}

        } catch (Throwable e) {
            // Any failure propagates as in writeTableDdl, after the finally block has closed the
            // statement.
            throw DbUtil.sneakyThrow(e);
        } finally {
            DbUtil.closeStatement(stmt);
        }
    }
}
