/*
 * Checks function 1122, which loads rows into a target table from a delimited or fixed-width text
 * file, a JSON-lines file, one sheet of an xlsx workbook or a query on another session, and
 * reports the loaded count in udRows. Each test creates its own table with table() in the database
 * made once for the class, writes its input with write(), and passes a field map built by map().
 * It then reads the table back ordered by id and compares the result with a JSON literal. The
 * xlsx, other-session and file-database tests open their own sessions as well.
 */
package com.lantatia;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Import (1122) of text, fixed width, json and xlsx files and of another session's rows.
 */
class FileJobsImportTest extends FileJobsBaseTest {

    /**
     * Session on the shared database. Each test adds a table with a new name, so the tests don't
     * share rows.
     */
    private static int pg;
    private static String pgDb;

    /**
     * Runs once before all tests, so every test in the class uses this one database and session.
     */
    @BeforeAll
    static void createDatabase() throws Exception {
        pgDb = uniqueName("fjimp_");
        pg = newPgDatabase(pgDb);
    }

    /**
     * Writes content as UTF-8 into the test's temporary directory, replacing any file of the same
     * name. Returns the path string that is sent as the file parameter.
     */
    String write(String name, String content) throws Exception {
        Path p = tmp.resolve(name);
        Files.writeString(p, content, StandardCharsets.UTF_8);
        return p.toString();
    }

    /**
     * Turns alternating source and target names into the fmap list of {sf, tf} entries. An empty
     * target drops that source field. An odd count fails with an index exception on the last pair,
     * and Map.of rejects a null name.
     */
    static List<Map<String, String>> map(String... sourceTarget) {
        List<Map<String, String>> fmap = new java.util.ArrayList<>();
        for (int i = 0; i < sourceTarget.length; i += 2) {
            // For example, map("id", "id", "skip", "") gives [{sf:id, tf:id}, {sf:skip, tf:""}].
            fmap.add(Map.of("sf", sourceTarget[i], "tf", sourceTarget[i + 1]));
        }
        return fmap;
    }

    /**
     * Creates a table with a unique name in the shared database. The name is returned for tarTable
     * and for the read-back query.
     */
    static String table(String columns) throws Exception {
        String name = uniqueName("t_");
        Backend.sql(pg, "create table " + name + " (" + columns + ")");
        return name;
    }

    @Test
    void importsCsvWithHeaderAndMapping() throws Exception {
        String t = table("id int, name varchar(20), amount numeric(10,2)");
        // The quoted "a,b" keeps its comma, the doubled quote in "o""k" becomes one quote, and the
        // empty trailing amount becomes null rather than zero.
        String f = write("a.csv", "id,skip,name,amount\n1,x,\"a,b\",1.5\n2,y,\"o\"\"k\",\n");
        JSONObject res = ok(call(1122, pg, "dbName", pgDb, "type", "csv", "file", f, "tarTable", t,
                "hasHead", true, "fieldSep", ",", "fmap", map("id", "id", "skip", "", "name", "name", "amount", "amount")));
        // The header line is not counted, so two data lines give two rows.
        assertEquals(2, res.getIntValue("udRows"));
        // The numeric(10,2) column brings 1.5 back as 1.50.
        assertEquals("[[1,\"a,b\",1.50],[2,\"o\\\"k\",null]]",
                rows(pg, "select * from " + t + " order by id").toJSONString());
    }

    @Test
    void splitsOnTheGivenSeparatorAndQualifier() throws Exception {
        String t = table("id int, name varchar(20)");
        // A tab separator leaves the comma in a,b as data, and the CRLF line endings don't reach
        // the name column.
        String tsv = write("a.tsv", "1\ta,b\r\n2\tc\r\n");
        // With no hasHead every line is data, and the source names c1 and c2 stand for the first
        // and second fields.
        ok(call(1122, pg, "dbName", pgDb, "type", "tsv", "file", tsv, "tarTable", t, "fieldSep", "\t",
                "fmap", map("c1", "id", "c2", "name")));
        // Setting textQua to a single quote strips the quotes and keeps the | inside them as data.
        String txt = write("a.txt", "3|'d|e'\n");
        ok(call(1122, pg, "dbName", pgDb, "type", "txt", "file", txt, "tarTable", t, "fieldSep", "|",
                "textQua", "'", "fmap", map("c1", "id", "c2", "name")));
        // With ; as the separator, the comma in f,g is plain data.
        ok(call(1122, pg, "dbName", pgDb, "type", "txt", "file", write("b.txt", "4;f,g\n"), "tarTable", t,
                "fieldSep", ";", "fmap", map("c1", "id", "c2", "name")));
        // No fieldSep is given for csv, yet 5,h splits into two fields on the comma.
        ok(call(1122, pg, "dbName", pgDb, "type", "csv", "file", write("b.csv", "5,h\n"), "tarTable", t,
                "fmap", map("c1", "id", "c2", "name")));
        assertEquals("[[1,\"a,b\"],[2,\"c\"],[3,\"d|e\"],[4,\"f,g\"],[5,\"h\"]]",
                rows(pg, "select * from " + t + " order by id").toJSONString());
    }

    @Test
    void cutsFixedWidthLinesByColumnRange() throws Exception {
        String t = table("id int, name varchar(20)");
        // The header is skipped and the empty line yields no row, which is why udRows is 2.
        String f = write("fw.txt", "ID NAME   X\n001alice  x\n\n002bob    y\n");
        // Each f_start-end_label name cuts the characters from start up to end. On 001alice  x,
        // 0-3 gives 001, stored as 1, and 3-10 gives alice with its two trailing spaces kept.
        JSONObject res = ok(call(1122, pg, "dbName", pgDb, "type", "txt", "file", f, "tarTable", t,
                "isFixed", true, "hasHead", true, "fmap", map("f_0-3_id", "id", "f_3-10_first_name", "name", "f_10-11_x", "")));
        assertEquals(2, res.getIntValue("udRows"));
        assertEquals("[[1,\"alice  \"],[2,\"bob    \"]]",
                rows(pg, "select * from " + t + " order by id").toJSONString());
    }

    @Test
    void importsJsonObjectsByKey() throws Exception {
        String t = table("id int, label varchar(20)");
        // Keys are matched by name on each line. extra maps to "" and is dropped, and the second
        // object has no name, so its label is null.
        String f = write("a.json", "{\"id\":1,\"name\":\"j1\",\"extra\":5}\n{\"id\":2}\n");
        JSONObject res = ok(call(1122, pg, "dbName", pgDb, "type", "json", "file", f, "tarTable", t,
                "fmap", map("id", "id", "name", "label", "extra", "")));
        assertEquals(2, res.getIntValue("udRows"));
        assertEquals("[[1,\"j1\"],[2,null]]", rows(pg, "select * from " + t + " order by id").toJSONString());
    }

    @Test
    void importsTheChosenXlsxSheet() throws Exception {
        // A separate MariaDB database made with realTypeId 106 holds the target table x1.
        String db = uniqueName("fjimpm_");
        int maria = newMariaDatabase(106, db);
        Backend.sql(maria, "create table x1 (id int, amount decimal(10,2), name varchar(20))");
        Path f = tmp.resolve("in.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f.toFile())) {
            // The first sheet is a decoy: choosing the Data sheet by name must skip it.
            wb.createSheet("Other").createRow(0).createCell(0).setCellValue("ignored");
            Sheet s = wb.createSheet("Data");
            // Numbers are written as Double cells and the rest as string cells. The header row
            // sits in the sheet and is skipped by hasHead.
            Object[][] cells = {{"id", "amount", "name"}, {1.0, 2.5, "a"}, {2.0, 10.0, "b"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < 3; c++) {
                    if (cells[r][c] instanceof Double) {
                        row.createCell(c).setCellValue((Double) cells[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) cells[r][c]);
                    }
                }
            }
            wb.write(out);
        }
        // The fmap source names are the header cells, matched by name because hasHead is set.
        JSONObject res = ok(call(1122, maria, "dbName", db, "type", "xlsx", "file", f.toString(), "sheet", "Data",
                "hasHead", true, "tarTable", "x1", "fmap", map("id", "id", "amount", "amount", "name", "name")));
        assertEquals(2, res.getIntValue("udRows"));
        // The 1.0 cell arrives in the int column as 1, and 2.5 in decimal(10,2) as 2.50.
        assertEquals("[[1,2.50,\"a\"],[2,10.00,\"b\"]]", rows(maria, "select * from x1 order by id").toJSONString());
    }

    @Test
    void copiesRowsFromAnotherSession() throws Exception {
        String db = uniqueName("fjimps_");
        // The source is a MariaDB session, while the target stays the shared database.
        int maria = newMariaDatabase(101, db);
        Backend.sql(maria, "create table src (id int, name varchar(20))");
        Backend.sql(maria, "insert into src values (1, 'a'), (2, 'b'), (3, 'c')");
        String t = table("id int, name varchar(20)");
        // A batchSize of 2 splits the three source rows into two batches, and udRows still counts
        // all three.
        JSONObject res = ok(call(1122, pg, "dbName", pgDb, "type", "datasource", "src_connId", maria,
                "src_dbName", db, "src_type", "table", "src_tbName", "src", "tarTable", t, "batchSize", 2,
                "fmap", map("id", "id", "name", "name")));
        assertEquals(3, res.getIntValue("udRows"));
        // With src_type sql the mapped column comes from the query's alias. name is not mapped, so
        // it is null in the new rows.
        res = ok(call(1122, pg, "dbName", pgDb, "type", "datasource", "src_connId", maria,
                "src_dbName", db, "src_type", "sql", "src_sql", "select id + 10 as id from src where id > 1",
                "tarTable", t, "fmap", map("id", "id")));
        assertEquals(2, res.getIntValue("udRows"));
        // Source rows 2 and 3 arrive as 12 and 13 through id + 10.
        assertEquals("[[1,\"a\"],[2,\"b\"],[3,\"c\"],[12,null],[13,null]]",
                rows(pg, "select * from " + t + " order by id").toJSONString());
    }

    @Test
    void badRowIsSkippedOnlyWhenErrorsAreIgnored() throws Exception {
        String t = table("id int primary key, name varchar(20)");
        // The second line repeats primary key 1, so its insert fails.
        String f = write("bad.csv", "1,a\n1,dup\n3,c\n");
        // With ignoreErr and a batch of 10 that holds all three lines, only the duplicate is lost
        // and both good rows are kept.
        JSONObject res = ok(call(1122, pg, "dbName", pgDb, "type", "csv", "file", f, "tarTable", t,
                "fieldSep", ",", "batchSize", 10, "ignoreErr", true, "fmap", map("id", "id", "name", "name")));
        assertEquals(2, res.getIntValue("udRows"));
        assertEquals("[[1,\"a\"],[3,\"c\"]]", rows(pg, "select * from " + t + " order by id").toJSONString());

        String t2 = table("id int primary key, name varchar(20)");
        // Without ignoreErr and with batches of one, the first row stays in the table when the
        // second fails. The call reports errNo -1 along with the count already imported.
        res = call(1122, pg, "dbName", pgDb, "type", "csv", "file", f, "tarTable", t2,
                "fieldSep", ",", "batchSize", 1, "fmap", map("id", "id", "name", "name"));
        assertEquals(-1, res.getIntValue("errNo"));
        assertTrue(res.getString("errInfo").contains("1 rows have been imported"), res.toString());
        JSONArray left = rows(pg, "select * from " + t2);
        assertEquals("[[1,\"a\"]]", left.toJSONString());
    }

    @Test
    void sqliteImportIgnoringErrorsKeepsTheGoodRows() throws Exception {
        int db = Backend.connect(105, 105, file("bad.db"));
        Backend.sql(db, "create table t (id integer primary key, name text)");
        // Two lines fail: X is not an integer for the key, and the second 1 repeats a key. Rows 1,
        // 3 and 5 remain.
        String f = write("bad2.csv", "1,a\nX,b\n3,c\n1,dup\n5,e\n");
        // Here the fmap source names are the zero-based field positions 0 and 1, and no dbName is
        // sent.
        ok(call(1122, db, "type", "csv", "file", f, "tarTable", "t", "fieldSep", ",", "batchSize", 10,
                "ignoreErr", true, "fmap", map("0", "id", "1", "name")));
        assertEquals("[[1,\"a\"],[3,\"c\"],[5,\"e\"]]", rows(db, "select * from t order by id").toJSONString());
    }
}
