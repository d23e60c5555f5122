/*
 * Imports rows into a target table or MongoDB collection from fixed-width or delimited text, JSON,
 * Excel sheets or another connected database, and runs SQL script files. importData reads the
 * request options and turns the "fmap" array into ColumnMapping entries. Then, for each source
 * format, it either fills lists of Documents that are flushed with insertMany, or fills row lists
 * that executeBatchInsert binds to one prepared INSERT built by buildInsertSql. Relational inserts
 * run with auto-commit off, which is restored in finally blocks, and each batch is committed on
 * its own. When errors are ignored, a failed batch is retried in smaller chunks and then row by
 * row by insertRowByRow, which skips failing rows.
 */
package com.lantatia;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.dbschema.mongo.MongoConnection;
import com.dbschema.mongo.resultSet.ResultSetIterator;
import com.lantatia.progress.ScriptRunner;
import com.lantatia.db.StringConverter;
import com.lantatia.jdbc.MongoResultSet;
import com.lantatia.test.TestMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Holds only static methods and no fields. Every call works on the sessions that DbRequestHandler
 * hands back for the request.
 */
public final class DataImporter {

    /**
     * 导入数据。
     */
    @SuppressWarnings("resource")
    public static ApiResult importData(JSONObject request) {
        // Returned unchanged when the import type is null or unknown, so its error number stays
        // whatever a new ApiResult starts with.
        ApiResult result = new ApiResult();
        // Declared outside the try so the catch block can report how many rows were already
        // committed when an SQLException stops the import part way.
        long successCount = 0;
        try {
            // The target session is resolved from the request and checked before any option is
            // used, so a closed connection returns -1003 without touching the file.
            DbSession connector = DbRequestHandler.getConnection(request);
            if (!DbRequestHandler.isConnected(connector)) {
                result.setErrNo(-1003);
                result.setErrInfo("Connection closed.");
                return result;
            }
            // Selected on the target session. The MongoDB branches also pass this same name to the
            // driver to look up the collection.
            String database = request.getString("dbName");
            connector.selectDatabase(database);
            String impType = request.getString("type");
            String fileName = request.getString("file");
            String table = request.getString("tarTable");
            // Quoted for the target's dbType. The same string is used in the INSERT text and as
            // the MongoDB collection name.
            String destTable = DbUtil.quoteQualifiedName(connector.dbType, table);
            boolean hasHeading = request.getBooleanValue("hasHead");
            // Each entry holds "sf" (source field) and "tf" (target field). A blank tf becomes
            // null through trimToNull below, and that marks the source column as not imported.
            JSONArray fieldMap = request.getJSONArray("fmap");
            String encoding = request.getString("encoding");

            // For MongoDB targets this keys documents by source field names and takes every
            // mapping. For a relational source it also puts every source field into the generated
            // SELECT.
            boolean allFieldsAsOne = request.getBooleanValue("allFields");
            if (StringUtils.isEmpty(encoding)) {
                encoding = StandardCharsets.UTF_8.name();
            }
            // When set, a failed batch is retried in smaller pieces and failing rows are skipped
            // instead of the exception ending the import.
            boolean ignoreErr = request.getBooleanValue("ignoreErr");
            // A missing value reads as 0. The text, Excel and datasource paths raise non-positive
            // values to 1 before batching.
            int batchSize = request.getIntValue("batchSize");

            // unknown import type: nothing to do
            if (impType == null) {
                return result;
            }

            // Each case builds its own mapping list because the meaning of "sf" and the use of
            // index differ by format.
            switch (impType) {
                case "txt", "csv", "tsv" -> {
                    // Chooses between slicing each line by character positions and parsing with
                    // commons-csv using the separators below.
                    boolean isFixedWidth = request.getBooleanValue("isFixed");
                    String lineSep = request.getString("lineSep");
                    String fieldSep = request.getString("fieldSep");
                    String textQua = request.getString("textQua");
                    if (isFixedWidth) {
                        List<ColumnMapping> mappings = new ArrayList();
                        for (int i = 0; i < fieldMap.size(); i++) {
                            JSONObject pc = fieldMap.getJSONObject(i);
                            String sf = pc.getString("sf");
                            String tf = pc.getString("tf");
                            tf = StringUtils.trimToNull(tf);
                            // In fixed-width mode "sf" encodes the slice, e.g. "f_0-5_id" becomes
                            // "0-5_id", with range "0-5" and source name "id". With no name part,
                            // as in "f_3-8", sourceField keeps the whole original "f_3-8".
                            String fieldName = sf.replace("f_", "");
                            String[] nameParts = fieldName.split("_");
                            String fieldRange = nameParts[0];

                            ColumnMapping m = new ColumnMapping();
                            String[] startEnd = fieldRange.split("-");
                            // Used directly with String.substring, so start is inclusive and end
                            // exclusive. For "0-5" the first five characters are taken.
                            m.start = Integer.parseInt(startEnd[0]);
                            m.end = Integer.parseInt(startEnd[1]);
                            m.targetField = tf;
                            if (nameParts.length > 1) {
                                m.sourceField = fieldName.substring(fieldRange.length() + 1);
                            } else {
                                m.sourceField = sf;
                            }
                            mappings.add(m);
                        }
                        // A non-positive size becomes 1, so every line is sent as its own batch.
                        if (batchSize <= 0) {
                            batchSize = 1;
                        }
                        // Only mappings with a target field get a column and a placeholder, in
                        // mapping order. The row lists below append values in that same order, so
                        // positions line up.
                        String insSql = buildInsertSql(destTable, mappings);
                        // The session's auto-commit setting is saved and restored in the finally
                        // block, so the shared connection returns to its old mode even when the
                        // import fails. Meanwhile executeBatchInsert commits each batch itself.
                        boolean autoCommitBak = connector.connection.getAutoCommit();
                        connector.connection.setAutoCommit(false);
                        PreparedStatement ps = null;
                        // Each Scanner token is one record, because the delimiter is set to the
                        // line separator rather than whitespace.
                        try (Scanner sc = new Scanner(new FileInputStream(fileName), encoding)) {
                            if (lineSep == null || lineSep.length() == 0) {
                                // With no separator given, CRLF, a lone CR and a lone LF all end a
                                // line.
                                sc.useDelimiter("\r\n?|\n");
                            } else {
                                // Quoted so a custom separator such as "|" is matched literally
                                // instead of as a regular expression.
                                sc.useDelimiter(Pattern.quote(lineSep));
                            }
                            // Only one leading token is dropped, and only if the file has one.
                            if (hasHeading && sc.hasNext()) {
                                sc.next();  // skip heading
                            }
                            // Prepared before the target switch. The MongoDB branch inserts
                            // through the driver and does not use it.
                            ps = connector.prepareStatement(insSql);
                            switch (connector.dbType) {
                                case 107 -> {  // MongoDB
                                    List<Document> docs = new ArrayList();
                                    while (true) {
                                        // Checked before each line, so a cancelled import stops
                                        // between rows. Batches already inserted stay in the
                                        // collection.
                                        DbUtil.checkNotInterrupted();
                                        if (!sc.hasNext()) {
                                            break;
                                        }
                                        String line = sc.next();
                                        // Empty lines, such as the gap between two separators, are
                                        // neither inserted nor counted.
                                        if (line.length() == 0) {
                                            continue;
                                        }
                                        Document doc = new Document();
                                        docs.add(doc);
                                        // In this mode every mapping becomes a key named by its
                                        // source field, including mappings whose target is blank.
                                        if (allFieldsAsOne) {
                                            for (int i = 0; i < mappings.size(); i++) {
                                                ColumnMapping m = mappings.get(i);
                                                // A line shorter than a mapping's end position makes
                                                // substring throw. The outer catch then reports
                                                // error -1, with the rows flushed so far left in
                                                // place.
                                                String v = line.substring(m.start, m.end);
                                                doc.put(m.sourceField, v);
                                            }
                                        } else {
                                            for (int i = 0; i < mappings.size(); i++) {
                                                ColumnMapping m = mappings.get(i);
                                                if (!StringUtils.isEmpty(m.targetField)) {
                                                    String v = line.substring(m.start, m.end);
                                                    doc.put(m.targetField, v);
                                                }
                                            }
                                        }
                                        // The MongoDB flush size is capped at 100 documents:
                                        // batchSize 500 flushes every 100, while batchSize 20
                                        // flushes every 20.
                                        if (docs.size() >= Math.min(100, batchSize)) {
                                            ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                    .getCollection(destTable).insertMany(docs);
                                            successCount += docs.size();
                                            docs.clear();
                                        }
                                    }
                                    // Sends the final partial batch left after the last line.
                                    if (docs.size() > 0) {
                                        ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                .getCollection(destTable).insertMany(docs);
                                        successCount += docs.size();
                                        docs.clear();
                                    }
                                }
                                default -> {
                                    // Each inner list holds one row's values in the order of the
                                    // mapped target columns.
                                    List<List<Object>> mList = new ArrayList();
                                    while (true) {
                                        DbUtil.checkNotInterrupted();
                                        if (!sc.hasNext()) {
                                            break;
                                        }
                                        String line = sc.next();
                                        if (line.length() == 0) {
                                            continue;
                                        }
                                        List<Object> subList = new ArrayList();
                                        mList.add(subList);
                                        for (int i = 0; i < mappings.size(); i++) {
                                            ColumnMapping m = mappings.get(i);
                                            if (!StringUtils.isEmpty(m.targetField)) {
                                                // Slices are kept as raw strings with their padding.
                                                // Only a zero-length slice becomes null, because
                                                // this call path passes emptyToNull as true.
                                                String e = line.substring(m.start, m.end);
                                                subList.add(e);
                                            }
                                        }
                                        // A full batch is sent and committed, then the list is
                                        // cleared for reuse. The count comes from
                                        // executeBatchInsert, so skipped rows are not counted when
                                        // errors are ignored.
                                        if (mList.size() >= batchSize) {
                                            successCount += executeBatchInsert(ps, mList, ignoreErr, true);
                                            mList.clear();
                                        }
                                    }
                                    if (mList.size() > 0) {
                                        successCount += executeBatchInsert(ps, mList, ignoreErr, true);
                                        mList.clear();
                                    }
                                }
                            }
                            // Reached only after every line is processed. An exception before this
                            // point skips to the outer catch instead.
                            result.setErrNo(0);
                            result.put("udRows", successCount);
                        } finally {
                            // Restored before the statement is closed, on both the success path
                            // and the failure path.
                            connector.connection.setAutoCommit(autoCommitBak);
                            if (ps != null) {
                                ps.close();
                            }
                        }
                    } else {
                        // In delimited mode each mapping's index is its position in "fmap", and it
                        // is used as the CSV column number. The mapping list therefore has to
                        // follow the file's column order.
                        List<ColumnMapping> mappings = new ArrayList();
                        for (int i = 0; i < fieldMap.size(); i++) {
                            JSONObject pc = fieldMap.getJSONObject(i);
                            String tf = pc.getString("tf");
                            String sf = pc.getString("sf");
                            tf = StringUtils.trimToNull(tf);
                            ColumnMapping m = new ColumnMapping();
                            m.index = i;
                            m.sourceField = sf;
                            m.targetField = tf;
                            mappings.add(m);
                        }
                        if (batchSize <= 0) {
                            batchSize = 1;
                        }
                        String insSql = buildInsertSql(destTable, mappings);
                        boolean autoCommitBak = connector.connection.getAutoCommit();
                        connector.connection.setAutoCommit(false);

                        PreparedStatement ps = null;
                        try (Reader in = new BufferedReader(new FileReader(fileName, Charset.forName(encoding)))) {
                            ps = connector.prepareStatement(insSql);
                            // Defaults to the Excel CSV dialect. A comma or an empty separator
                            // keeps it, and a tab switches to the tab-delimited format.
                            CSVFormat csvForm = CSVFormat.EXCEL;
                            if (",".equals(fieldSep)) {
                                csvForm = CSVFormat.EXCEL;
                            } else if ("\t".equals(fieldSep)) {
                                csvForm = CSVFormat.TDF;
                            } else if (fieldSep != null && fieldSep.length() > 0) {
                                // Any other separator, including a multi-character one, is set on
                                // a copy of the Excel format.
                                csvForm = CSVFormat.EXCEL.builder().setDelimiter(fieldSep).build();
                            }
                            if (lineSep != null && lineSep.length() > 0) {
                                csvForm = csvForm.builder().setRecordSeparator(lineSep).build();
                            }
                            if (textQua != null && textQua.length() > 0) {
                                // Only the first character of the text qualifier is used as the
                                // quote character.
                                csvForm = csvForm.builder().setQuote(textQua.charAt(0)).build();
                            }
                            // The parser reads records lazily from the reader, so large files are
                            // not loaded into memory at once.
                            Iterable<CSVRecord> records = csvForm.parse(in);
                            Iterator<CSVRecord> itor = records.iterator();
                            // Drops the first parsed record as the header, if one exists.
                            if (hasHeading && itor.hasNext()) {
                                itor.next();  // skip heading
                            }
                            switch (connector.dbType) {
                                case 107 -> {  // MongoDB
                                    List<Document> docs = new ArrayList();
                                    while (true) {
                                        DbUtil.checkNotInterrupted();
                                        if (!itor.hasNext()) {
                                            break;
                                        }
                                        CSVRecord record = itor.next();
                                        Document doc = new Document();
                                        docs.add(doc);
                                        if (allFieldsAsOne) {
                                            for (int i = 0; i < mappings.size(); i++) {
                                                ColumnMapping m = mappings.get(i);
                                                // Uses the column position, not a header name. A
                                                // record with fewer columns than the mappings makes
                                                // get throw, and the outer catch turns that into
                                                // error -1.
                                                String v = record.get(m.index);
                                                // Trimmed for MongoDB targets, so blank or
                                                // space-only cells are stored as null fields.
                                                v = StringUtils.trimToNull(v);
                                                doc.put(m.sourceField, v);
                                            }
                                        } else {
                                            for (int i = 0; i < mappings.size(); i++) {
                                                ColumnMapping m = mappings.get(i);
                                                if (!StringUtils.isEmpty(m.targetField)) {
                                                    String v = record.get(m.index);
                                                    v = StringUtils.trimToNull(v);
                                                    doc.put(m.targetField, v);
                                                }
                                            }
                                        }
                                        // Flushes with the same 100-document cap as the
                                        // fixed-width path.
                                        if (docs.size() >= Math.min(100, batchSize)) {
                                            ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                    .getCollection(destTable).insertMany(docs);
                                            successCount += docs.size();
                                            docs.clear();
                                        }
                                    }
                                    // Closed as soon as the records are used up. The second close
                                    // from try-with-resources has no further effect on a
                                    // BufferedReader.
                                    in.close();
                                    if (docs.size() > 0) {
                                        ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                .getCollection(destTable).insertMany(docs);
                                        successCount += docs.size();
                                        docs.clear();
                                    }
                                }
                                default -> {
                                    List<List<Object>> mList = new ArrayList();
                                    while (true) {
                                        DbUtil.checkNotInterrupted();
                                        if (!itor.hasNext()) {
                                            break;
                                        }
                                        CSVRecord record = itor.next();
                                        List<Object> subList = new ArrayList();
                                        mList.add(subList);
                                        for (int i = 0; i < mappings.size(); i++) {
                                            ColumnMapping m = mappings.get(i);
                                            if (!StringUtils.isEmpty(m.targetField)) {
                                                // Relational values are not trimmed. Only empty
                                                // strings become null later in executeBatchInsert.
                                                String e = record.get(m.index);
                                                subList.add(e);
                                            }
                                        }
                                        if (mList.size() >= batchSize) {
                                            successCount += executeBatchInsert(ps, mList, ignoreErr, true);
                                            mList.clear();
                                        }
                                    }
                                    in.close();
                                    if (mList.size() > 0) {
                                        successCount += executeBatchInsert(ps, mList, ignoreErr, true);
                                        mList.clear();
                                    }
                                }
                            }
                            result.setErrNo(0);
                            result.put("udRows", successCount);
                        } finally {
                            connector.connection.setAutoCommit(autoCommitBak);
                            if (ps != null) {
                                ps.close();
                            }
                        }
                    }
                }
                case "json" -> {
                    // JSONReader reads one object at a time from the file instead of parsing the
                    // whole file into memory.
                    try (JSONReader reader = new JSONReader(new FileReader(fileName, Charset.forName(encoding)))) {
                        // JSON mappings carry no index, because fields are looked up by their
                        // source name.
                        List<ColumnMapping> mappings = new ArrayList();
                        for (int i = 0; i < fieldMap.size(); i++) {
                            JSONObject pc = fieldMap.getJSONObject(i);
                            String sf = pc.getString("sf");
                            String tf = pc.getString("tf");
                            tf = StringUtils.trimToNull(tf);
                            ColumnMapping m = new ColumnMapping();
                            m.sourceField = sf;
                            m.targetField = tf;
                            mappings.add(m);
                        }
                        // This branch keeps its own counter, so successCount stays 0 here and the
                        // outer catch adds no row count for JSON imports.
                        int recordCount = 0;
                        List<List<Object>> mList = new ArrayList();
                        List<Document> dList = new ArrayList();
                        try {
                            Object obj;
                            // The loop ends when readObject returns null. Each value read is cast
                            // to JSONObject.
                            while ((obj = reader.readObject()) != null) {
                                JSONObject r = (JSONObject) obj;
                                switch (connector.dbType) {
                                    case 107 -> {  // MongoDB
                                        // Round-trips through JSON text so nested objects and
                                        // arrays become BSON values in the Document.
                                        Document doc = Document.parse(r.toJSONString());
                                        // With allFieldsAsOne the whole parsed object is stored as
                                        // it is, and the mapping list is ignored.
                                        if (allFieldsAsOne) {
                                            dList.add(doc);
                                        } else {
                                            Document docMapped = new Document();
                                            for (int i = 0; i < mappings.size(); i++) {
                                                ColumnMapping m = mappings.get(i);
                                                if (!StringUtils.isEmpty(m.targetField)) {
                                                    // A source key missing from the object gives null,
                                                    // so the target field is still written, holding
                                                    // null.
                                                    Object v = doc.get(m.sourceField);
                                                    docMapped.put(m.targetField, v);
                                                }
                                            }
                                            dList.add(docMapped);
                                        }
                                        // Flushes at the smaller of 100 and batchSize. With
                                        // batchSize 0 the threshold is 0, so every document is
                                        // sent on its own.
                                        if (dList.size() >= Math.min(100, batchSize)) {
                                            // The list is swapped before insertMany. If the insert
                                            // throws, those documents are no longer in dList, so
                                            // the finally block does not send them a second time.
                                            List<Document> dsClone = dList;
                                            dList = new ArrayList();
                                            ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                    .getCollection(destTable).insertMany(dsClone);
                                            recordCount += dsClone.size();
                                        }
                                    }
                                    default -> {
                                        List<Object> subList = new ArrayList();
                                        mList.add(subList);
                                        for (int i = 0; i < mappings.size(); i++) {
                                            ColumnMapping m = mappings.get(i);
                                            if (!StringUtils.isEmpty(m.targetField)) {
                                                // getString turns any JSON value into its text form,
                                                // so numbers and nested objects reach the INSERT as
                                                // strings.
                                                Object v = r.getString(m.sourceField);
                                                subList.add(v);
                                            }
                                        }
                                        // A full batch goes to insertBatches, which prepares its
                                        // own statement for each flush and splits the list into
                                        // batchSize chunks.
                                        if (mList.size() >= batchSize) {
                                            // Swapped before the insert so that the finally block
                                            // sees only rows not yet sent.
                                            List<List<Object>> mListClone = mList;
                                            mList = new ArrayList();
                                            recordCount += insertBatches(connector, destTable, mappings, mListClone, ignoreErr, batchSize);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {  // 遇到无法识别的字符

                        } finally {
                            // Runs whether the loop ended normally, stopped on a JSONException or
                            // failed with another exception, so leftover rows are still inserted.
                            // With an empty mList, insertBatches only prepares and closes a
                            // statement and adds 0.
                            switch (connector.dbType) {
                                case 107 -> {
                                    if (dList.size() > 0) {
                                        ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                .getCollection(destTable).insertMany(dList);
                                        recordCount += dList.size();
                                    }
                                }
                                default ->
                                    recordCount += insertBatches(connector, destTable, mappings, mList, ignoreErr, batchSize);
                            }
                        }
                        // Also reached after a swallowed JSONException: rows read before the
                        // unreadable point are kept and counted, and the error number is still 0.
                        result.setErrNo(0);
                        result.put("udRows", recordCount);
                    }
                }
                case "xls", "xlsx" -> {
                    String sheetName = request.getString("sheet");
                    // With headRowNumber(0), every row, including any header, comes back as a map
                    // keyed by zero-based column index. The whole sheet is held in memory before
                    // inserting.
                    List<Map<Integer, Object>> list = EasyExcel.read(fileName).registerConverter(new StringConverter())
                            .sheet(sheetName).headRowNumber(0).doReadSync();
                    // The header is removed by hand because EasyExcel was told not to treat any
                    // row as a header.
                    if (hasHeading && list.size() > 0) {
                        list.remove(0);
                    }
                    List<ColumnMapping> mappings = new ArrayList();
                    for (int i = 0; i < fieldMap.size(); i++) {
                        JSONObject pc = fieldMap.getJSONObject(i);
                        String sf = pc.getString("sf");
                        String tf = pc.getString("tf");
                        tf = StringUtils.trimToNull(tf);
                        ColumnMapping m = new ColumnMapping();
                        // The position in "fmap" is the spreadsheet column index used to look up
                        // cells, so mappings have to follow the sheet's column order.
                        m.index = i;
                        m.targetField = tf;
                        m.sourceField = sf;
                        mappings.add(m);
                    }
                    switch (connector.dbType) {
                        case 107 -> {  // MongoDB
                            List<Document> dList = new ArrayList();
                            for (int i = 0; i < list.size(); i++) {
                                Map<Integer, Object> rMap = list.get(i);
                                Document doc = new Document();
                                dList.add(doc);
                                if (allFieldsAsOne) {
                                    for (int j = 0; j < mappings.size(); j++) {
                                        ColumnMapping m = mappings.get(j);
                                        // A cell missing from the row map gives null, so the field
                                        // is still written, holding null.
                                        Object value = rMap.get(m.index);
                                        doc.put(m.sourceField, value);
                                    }
                                } else {
                                    for (int j = 0; j < mappings.size(); j++) {
                                        ColumnMapping m = mappings.get(j);
                                        if (!StringUtils.isEmpty(m.targetField)) {
                                            Object value = rMap.get(m.index);
                                            doc.put(m.targetField, value);
                                        }
                                    }
                                }
                            }
                            // Unlike the text paths, all sheet rows go to MongoDB in one
                            // insertMany call, with no 100-document split.
                            if (dList.size() > 0) {
                                ((MongoConnection) connector.connection).getService().getDatabase(database)
                                        .getCollection(destTable).insertMany(dList);
                                successCount += dList.size();
                                dList.clear();
                            }
                        }
                        default -> {
                            List<List<Object>> mList = new ArrayList();
                            for (int i = 0; i < list.size(); i++) {
                                Map<Integer, Object> rMap = list.get(i);
                                List<Object> subList = new ArrayList();
                                mList.add(subList);
                                for (int j = 0; j < mappings.size(); j++) {
                                    ColumnMapping m = mappings.get(j);
                                    if (!StringUtils.isEmpty(m.targetField)) {
                                        Object value = rMap.get(m.index);
                                        subList.add(value);
                                    }
                                }
                            }
                            if (mList.size() > 0) {
                                // insertBatches splits the rows into batchSize chunks, turns empty
                                // strings into null and returns the committed count. successCount
                                // is still 0 at this point, so assigning and adding give the same
                                // result.
                                successCount = insertBatches(connector, destTable, mappings, mList, ignoreErr, batchSize);
                                mList.clear();
                            }
                        }
                    }
                    result.setErrNo(0);
                    result.put("udRows", successCount);
                }
                case "datasource" -> {
                    // The source session is looked up by its own id, separate from the target
                    // session taken from the request.
                    int srcConnId = request.getIntValue("src_connId");
                    String srcDbName = request.getString("src_dbName");
                    String srcType = request.getString("src_type");

                    DbSession srcConn = DbRequestHandler.getOrCreateSession(srcConnId);
                    if (!DbRequestHandler.isConnected(srcConn)) {
                        result.setErrNo(-1003);
                        result.setErrInfo("Connection closed.");
                        return result;
                    }
                    // The source database is selected before the query is built and run, so
                    // unqualified table names resolve against it.
                    srcConn.selectDatabase(srcDbName);

                    // The index here is only the position in "fmap". Columns are found later by
                    // name in the result set.
                    List<ColumnMapping> fieldMapList = new ArrayList();
                    for (int i = 0; i < fieldMap.size(); i++) {
                        JSONObject pc = fieldMap.getJSONObject(i);
                        String sf = pc.getString("sf");
                        String tf = pc.getString("tf");
                        tf = StringUtils.trimToNull(tf);
                        ColumnMapping m = new ColumnMapping();
                        m.index = i;
                        m.sourceField = sf;
                        m.targetField = tf;
                        fieldMapList.add(m);
                    }
                    String selectSql;
                    switch (srcConn.dbType) {
                        case 107 -> {  // MongoDB
                            if ("sql".equals(srcType)) {
                                selectSql = request.getString("src_sql");
                            } else {
                                String tbName = request.getString("src_tbName");
                                // For a MongoDB source given as a table, a shell-style query reads
                                // every document, e.g. tbName "users" gives "db.users.find({})".
                                selectSql = String.format("db.%s.find({})", tbName);
                            }
                        }
                        default -> {
                            // For relational sources the column list holds each mapped source
                            // field, or every source field with allFieldsAsOne. For example, sf a
                            // and b with tf x and blank give "select a from t", or "select a,b
                            // from t" with allFieldsAsOne.
                            String selectPrefix = "select ";
                            List<String> fNames = new ArrayList();
                            for (int i = 0; i < fieldMapList.size(); i++) {
                                ColumnMapping m = fieldMapList.get(i);
                                if (allFieldsAsOne || !StringUtils.isEmpty(m.targetField)) {
                                    fNames.add(m.sourceField);
                                }
                            }
                            String fieldsPart = StringUtils.join(fNames, ',');
                            selectPrefix += fieldsPart;
                            // Strips trailing commas left by the join. If no field qualifies, the
                            // text becomes "select  from ".
                            selectPrefix = StringUtils.stripEnd(selectPrefix, ",");
                            selectPrefix += " from ";

                            if ("sql".equals(srcType)) {
                                String subSql = request.getString("src_sql");
                                // A user query is wrapped as a derived table named tmp, so the
                                // generated column list selects from its output.
                                selectSql = selectPrefix + "(" + subSql + ") tmp";
                            } else {
                                String tableName = request.getString("src_tbName");
                                selectSql = selectPrefix + tableName;
                            }
                        }
                    }
                    // With no mappings at all, the method returns success before running any
                    // query, and no "udRows" entry is added.
                    if (fieldMapList.size() == 0) {
                        result.setErrNo(0);
                        return result;
                    }
                    try (Statement statement = srcConn.createStatement()) {
                        ResultSet rs = null;
                        try {
                            switch (srcConn.dbType) {
                                case 101 -> {  // MySQL: stream the rows instead of loading them all
                                    try {
                                        // If the driver rejects this fetch size, the exception is
                                        // ignored and the query runs with the driver's default
                                        // fetching.
                                        statement.setFetchSize(Integer.MIN_VALUE);
                                    } catch (SQLException sqlEx) {
                                    }
                                }
                            }
                            rs = statement.executeQuery(selectSql);
                            switch (srcConn.dbType) {
                                case 107 -> {
                                    // 假如来源是mongodb，只有一个字段，并且字段是个字典，那么转换成MongoResultSet，方便解析源文档中的字段。
                                    if (rs.getMetaData().getColumnCount() == 1 && rs instanceof ResultSetIterator) {
                                        // 假如目标也是mongodb，并且目标匹配模式是所有字段，那么就不用转换了
                                        if (!(connector.dbType == 107 && allFieldsAsOne)) {
                                            // The raw iterator is kept only when both sides are
                                            // MongoDB and allFieldsAsOne is set. In that case
                                            // column 1 still holds each whole source document for
                                            // the copy below.
                                            rs = new MongoResultSet((ResultSetIterator) rs);
                                        }
                                    }
                                }
                            }
                            // Non-positive batch sizes become 1, so every row is its own batch.
                            if (batchSize <= 0) {
                                batchSize = 1;
                            }
                            // Built before the target switch but only used by the relational
                            // branch. The MongoDB branch writes through the driver.
                            String insertSql = buildInsertSql(destTable, fieldMapList);
                            boolean autoCommitBak = connector.connection.getAutoCommit();
                            // Auto-commit is off during the copy so that executeBatchInsert
                            // controls commits per batch. The finally block restores the saved
                            // value.
                            connector.connection.setAutoCommit(false);
                            PreparedStatement ps = null;
                            try {
                                switch (connector.dbType) {
                                    case 107 -> {  // MongoDB
                                        List<Document> docs = new ArrayList();
                                        while (rs.next()) {
                                            Document doc = new Document();
                                            docs.add(doc);
                                            if (allFieldsAsOne) {
                                                // When the raw single-column iterator was kept, the
                                                // whole source document is copied field by field
                                                // into the new document.
                                                if (rs.getMetaData().getColumnCount() == 1 && rs instanceof ResultSetIterator) {
                                                    Document selDoc = (Document) rs.getObject(1);
                                                    doc.putAll(selDoc);
                                                } else {
                                                    for (int i = 0; i < fieldMapList.size(); i++) {
                                                        ColumnMapping m = fieldMapList.get(i);
                                                        // Source fields are looked up by their name,
                                                        // normalized for the source database type, rather
                                                        // than by position.
                                                        String srcColName = DbUtil.escapeNormalizedName(srcConn.dbType, m.sourceField);
                                                        Object v = rs.getObject(srcColName);
                                                        doc.put(m.sourceField, v);
                                                    }
                                                }
                                            } else {
                                                for (int i = 0; i < fieldMapList.size(); i++) {
                                                    ColumnMapping m = fieldMapList.get(i);
                                                    if (!StringUtils.isEmpty(m.targetField)) {
                                                        String srcColName = DbUtil.escapeNormalizedName(srcConn.dbType, m.sourceField);
                                                        Object v = rs.getObject(srcColName);
                                                        doc.put(m.targetField, v);
                                                    }
                                                }
                                            }
                                            // This path flushes at batchSize with no 100-document
                                            // cap, unlike the file imports.
                                            if (docs.size() >= batchSize) {
                                                ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                        .getCollection(destTable).insertMany(docs);
                                                successCount += docs.size();
                                                docs.clear();
                                            }
                                        }
                                        if (docs.size() > 0) {
                                            ((MongoConnection) connector.connection).getService().getDatabase(database)
                                                    .getCollection(destTable).insertMany(docs);
                                            successCount += docs.size();
                                            docs.clear();
                                        }
                                    }
                                    default -> {
                                        // Target columns are matched to source column positions
                                        // once, using column labels, before any row is read.
                                        ResultSetMetaData srcMeta = rs.getMetaData();
                                        List<Integer> indexes = new ArrayList();
                                        List<String> srcColNames = new ArrayList();
                                        for (int i = 1; i <= srcMeta.getColumnCount(); i++) {
                                            String cName = srcMeta.getColumnLabel(i);
                                            srcColNames.add(cName);
                                        }
                                        for (int i = 0; i < fieldMapList.size(); i++) {
                                            ColumnMapping m = fieldMapList.get(i);
                                            if (!StringUtils.isEmpty(m.targetField)) {
                                                String srcColName = DbUtil.escapeNormalizedName(srcConn.dbType, m.sourceField);
                                                // A mapped field whose name is not found gives a
                                                // negative index, and that mapping is left out of
                                                // indexes.
                                                int idx = DbUtil.indexOfColumn(srcColNames, srcColName);
                                                if (idx >= 0) {
                                                    // Adds 1 because JDBC result set columns count from
                                                    // 1 while the list index counts from 0.
                                                    indexes.add(idx + 1);
                                                }
                                            }
                                        }
                                        ps = connector.prepareStatement(insertSql);
                                        List<List<Object>> mList = new ArrayList();
                                        while (rs.next()) {
                                            List<Object> subList = new ArrayList();
                                            mList.add(subList);
                                            for (Integer idx : indexes) {
                                                subList.add(rs.getObject(idx));
                                            }
                                            if (mList.size() >= batchSize) {
                                                // emptyToNull is false here, so empty strings from a
                                                // source database are inserted as empty strings,
                                                // unlike in the file imports.
                                                successCount += executeBatchInsert(ps, mList, ignoreErr, false);
                                                mList.clear();
                                            }
                                        }
                                        if (mList.size() > 0) {
                                            successCount += executeBatchInsert(ps, mList, ignoreErr, false);
                                            mList.clear();
                                        }
                                    }
                                }
                                result.setErrNo(0);
                                result.put("udRows", successCount);
                            } finally {
                                connector.connection.setAutoCommit(autoCommitBak);
                                // Closes the insert statement, which stays null when the target
                                // was MongoDB.
                                DbUtil.closeStatement(ps);
                            }
                        } finally {
                            // The source result set is closed after the target work. The source
                            // Statement is closed next by try-with-resources.
                            DbUtil.closeResultSet(rs);
                        }
                    }
                }
                default -> {
                    // unknown import type: nothing to do
                }
            }
        } catch (Throwable ex) {
            Throwable ex1 = ex;
            // For an SQLException after some committed rows, the count is added to the message,
            // e.g. the original text followed by "250 rows have been imported". Other exception
            // types are reported unchanged.
            if (ex instanceof SQLException && successCount > 0) {
                ex1 = new SQLException(ex1.getMessage() + "\n" + successCount + " rows have been imported");
            }
            // The error is logged and its toString text is returned with error number -1. Batches
            // committed before the failure are not rolled back.
            TestMain.logError(ex1);
            result.setErrNo(-1);
            result.setErrInfo(ex1.toString());
        }
        return result;
    }

    /**
     * Builds a positional INSERT from the mappings that have a target field. For example, table t
     * with targets a, blank and c gives "insert into t(a,c) values(?,?)". Target names are used as
     * given, and with no mapped fields the result is "insert into t() values()".
     */
    private static String buildInsertSql(String tableName, List<ColumnMapping> fieldMapList) {
        StringBuilder buff = new StringBuilder();
        buff
                .append("insert into ")
                .append(tableName)
                .append("(");
        List<String> mappedFields = new ArrayList();
        for (int i = 0; i < fieldMapList.size(); i++) {
            ColumnMapping m = fieldMapList.get(i);
            if (!StringUtils.isEmpty(m.targetField)) {
                mappedFields.add(m.targetField);
            }
        }
        buff.append(StringUtils.join(mappedFields, ','));
        buff.append(") values(");
        for (int i = 0; i < mappedFields.size(); i++) {
            if (i > 0) {
                buff.append(",");
            }
            buff.append("?");
        }
        buff.append(")");
        return buff.toString();
    }

    // Inserts the rows in chunks of batchSize with a fresh statement.
    private static int insertBatches(DbSession connector, String destTable, List<ColumnMapping> fieldMapList, List<List<Object>> mList, boolean ignoreErr, int batchSize) throws SQLException {
        // Non-positive sizes become 1, so the chunking loop below always moves forward.
        if (batchSize <= 0) {
            batchSize = 1;
        }
        int resultCount = 0;
        String insertSql = buildInsertSql(destTable, fieldMapList);
        // Saves and turns off auto-commit around its own prepared statement. The finally block
        // restores the value even if a chunk fails.
        boolean autoCommitBak = connector.connection.getAutoCommit();
        connector.connection.setAutoCommit(false);
        PreparedStatement ps = null;
        try {
            ps = connector.prepareStatement(insertSql);
            int i = 0;
            // Splits into consecutive ranges, e.g. 250 rows with batchSize 100 give [0,100),
            // [100,200) and [200,250). The last bound is clipped to the list size.
            while (i < mList.size()) {
                int from = i;
                i += batchSize;
                int to = i;
                if (to > mList.size()) {
                    to = mList.size();
                }
                // subList is a view of the caller's list, which executeBatchInsert only reads.
                List<List<Object>> subList = mList.subList(from, to);
                resultCount += executeBatchInsert(ps, subList, ignoreErr, true);
            }
        } catch (SQLException ex) {
            // Rethrown as is, after the finally block restores auto-commit and closes the
            // statement.
            throw ex;
        } finally {
            connector.connection.setAutoCommit(autoCommitBak);
            if (ps != null) {
                ps.close();
            }
        }
        return resultCount;
    }

    /**
     * Turns only zero-length strings into null. Strings of spaces and all other types pass through
     * unchanged.
     */
    private static Object emptyToNull(Object v) {
        if (v != null && v instanceof String && ((String) v).length() == 0) {
            v = null;
        }
        return v;
    }

    /**
     * Binds value j of each row to parameter j+1, adds every row to one batch, then executes and
     * commits once. On success it counts the list size rather than the driver's update counts. On
     * failure it rolls back and either throws or retries according to ignoreErr.
     */
    private static int executeBatchInsert(PreparedStatement ps, List<List<Object>> mList, boolean ignoreErr, boolean emptyToNull) throws SQLException {
        // Commits go through the statement's own connection, which every caller has switched to
        // manual commit.
        Connection connNeedCommit = ps.getConnection();
        // Clears rows that a previous failed attempt may have left queued on this shared
        // statement.
        ps.clearBatch();
        int resultCount = 0;
        for (int i = 0; i < mList.size(); i++) {
            List<Object> subList = mList.get(i);
            for (int j = 0; j < subList.size(); j++) {
                Object v = subList.get(j);
                if (emptyToNull) {
                    v = emptyToNull(v);
                }
                ps.setObject(j + 1, v);
            }
            ps.addBatch();
        }
        try {
            ps.executeBatch();
            connNeedCommit.commit();
            resultCount += mList.size();
        } catch (SQLException ex) {
            // Rolls back the failed batch before any retry, so rows from it that were applied but
            // not committed are not left behind.
            connNeedCommit.rollback();
            if (!ignoreErr) {
                throw ex;
            }
            // retry in chunks of 50 rows, small batches row by row
            if (mList.size() > 50) {
                // Retries in slices of 50 rows, e.g. 230 rows give 50, 50, 50, 50 and 30. A slice
                // that fails again is at most 50 rows and goes row by row, so recursion is at most
                // two levels deep.
                int i = 0;
                while (i < mList.size()) {
                    int from = i;
                    i += 50;
                    int to = i;
                    if (to > mList.size()) {
                        to = mList.size();
                    }
                    List<List<Object>> subList = mList.subList(from, to);
                    resultCount += executeBatchInsert(ps, subList, ignoreErr, emptyToNull);
                }
            } else {
                // A batch of 50 rows or fewer is inserted one row at a time, skipping the rows
                // that fail.
                resultCount += insertRowByRow(ps, mList, emptyToNull);
            }
        }
        return resultCount;
    }

    /**
     * Inserts each row as a one-row batch and commits it at once. A failing row is rolled back and
     * skipped, and the loop resumes at the next row. Returns the sum of the driver-reported counts
     * for the rows that succeeded.
     */
    private static int insertRowByRow(PreparedStatement ps, List<List<Object>> mList, boolean emptyToNull) {
        int affected = 0;
        Connection connNeedCommit = null;
        int i = 0;
        try {
            connNeedCommit = ps.getConnection();
            // Each pass restarts the inner loop at the current row. The interruption check runs
            // once per pass, not once per row.
            do {
                DbUtil.checkNotInterrupted();
                try {
                    // Clears parameters left by a failed row before binding the next one.
                    ps.clearParameters();
                    for (; i < mList.size(); i++) {
                        List<Object> subList = mList.get(i);
                        for (int j = 0; j < subList.size(); j++) {
                            Object v = subList.get(j);
                            if (emptyToNull) {
                                v = emptyToNull(v);
                            }
                            ps.setObject(j + 1, v);
                        }
                        // a batch of one row, since a failed executeUpdate closes the statement on SQLite
                        ps.addBatch();
                        // With exactly one row in the batch, element 0 is that row's update count.
                        int currAffected = ps.executeBatch()[0];
                        connNeedCommit.commit();
                        affected += currAffected;
                    }
                    break;
                } catch (SQLException ex) {
                    // skip the failing row
                    connNeedCommit.rollback();
                    // The for loop's increment did not run for the failed row, so i still points
                    // at it, and advancing here skips it.
                    i++;
                    continue;
                }
            } while (true);
        } catch (Exception ex) {
            // the rows inserted so far are committed below
        } finally {
            // A final commit runs on every exit path. Its own failure is ignored so the count can
            // still be returned.
            if (connNeedCommit != null) {
                try {
                    connNeedCommit.commit();
                } catch (SQLException ex) {
                }
            }
        }
        return affected;
    }

    /**
     * 导入文件。
     */
    public static ApiResult importFromFile(JSONObject connectData) {
        // Runs a SQL script file against the target session through ScriptRunner and reports how
        // many statements failed.
        ApiResult result = new ApiResult();
        try {
            connectData.getIntValue("reqNum");
            String file = connectData.getString("file");
            String database = connectData.getString("dbName");
            boolean autoCommit = connectData.getBooleanValue("autoCommit");
            boolean stopOnError = connectData.getBooleanValue("stopOnError");
            int batchSize = connectData.getIntValue("batchSize");
            String codec = connectData.getString("codec");
            // Only the file path is required. A missing path returns -1 before any session is
            // looked up.
            if (file == null) {
                result.setErrNo(-1);
                result.setErrInfo("Parameter error");
                return result;
            }
            DbSession connector = DbRequestHandler.getConnection(connectData);
            if (DbRequestHandler.isConnected(connector)) {
                connector.selectDatabase(database);
                // ScriptRunner receives the raw request along with the commit and stop options.
                // Encoding and batch size are set before runFile starts.
                ScriptRunner sr = new ScriptRunner(connectData, autoCommit, stopOnError);
                sr.setEncoding(codec);
                sr.setBatchSize(batchSize);
                File sqlFile = new File(file);
                sr.runFile(sqlFile);
                // The error number is 0 whenever runFile returns, however many statements failed.
                // Failures are reported through errorNum.
                result.put("errorNum", sr.getErrorCount());
                result.setErrNo(0);
            } else {
                result.setErrNo(-1003);
                result.setErrInfo("Connection closed.");
            }
        } catch (Throwable ex) {
            // Any exception, including one thrown by runFile, is logged and returned as error -1
            // with its toString text.
            TestMain.logError(ex);
            result.setErrNo(-1);
            result.setErrInfo(ex.toString());
        }
        return result;
    }
}
