/*
 * Exports, through funcId 1121, a three-row PostgreSQL table whose values hold a comma, both kinds
 * of quote, a null and a newline, written as csv, tsv, txt, xlsx, xls, sql and json. Each file is
 * compared as text or read back through POI. With expFc, the client supplies the rows in expRs
 * over one or more calls marked expFirst and expLast, and no file exists after a first part alone.
 * The last test pins the error answers for a missing file, rows of the wrong width, an unknown
 * type and a last part with no rows.
 */
package com.lantatia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Export (1121) from a query on the server and from rows the client sends; each file is read
 * back.
 */
class FileJobsExportTest extends FileJobsBaseTest {

    private static final String QUERY = "select * from t1 order by id";
    private static int pg;

    @BeforeAll
    static void createData() throws Exception {
        pg = newPgDatabase(uniqueName("fjexp_"));
        Backend.sql(pg, "create table t1 (id int primary key, name varchar(20), note text)");
        // In Java, E'l1\\nl2' is the escape string E'l1\nl2', which stores a real newline. Row 2's
        // note is null.
        Backend.sql(pg, "insert into t1 values (1, 'a,b', 'x\"y'), (2, 'o''k', null), (3, 'c', E'l1\\nl2')");
    }

    static String read(String file) throws Exception {
        return Files.readString(Path.of(file), StandardCharsets.UTF_8);
    }

    static String cell(Sheet sheet, int row, int col) {
        // Cell.toString gives the cell's value as text. A missing row or cell throws
        // NullPointerException.
        return sheet.getRow(row).getCell(col).toString();
    }

    @Test
    void exportsQueryToCsvWithHeader() throws Exception {
        String f = file("a.csv");
        ok(call(1121, pg, "sql", QUERY, "type", "csv", "file", f, "includeHead", true));
        // Worked CSV: values holding a comma, a double quote or a newline are wrapped in double
        // quotes, and the inner quote is doubled, as in "x""y". o'k stays bare, and null becomes
        // an empty field.
        assertEquals("id,name,note\n1,\"a,b\",\"x\"\"y\"\n2,o'k,\n3,c,\"l1\nl2\"\n", read(f));
    }

    @Test
    void separatorsQualifierRowLimitAndColumnChoice() throws Exception {
        String tsv = file("a.tsv");
        // The separators are sent as backslash escapes, but the file must hold a real tab and
        // CRLF. rows caps the output at 2. expCol matches without regard to case, so ID selects
        // id. No header is written without includeHead.
        ok(call(1121, pg, "sql", QUERY, "type", "tsv", "file", tsv, "rows", 2,
                "fieldSep", "\\t", "lineSep", "\\r\\n", "expCol", List.of("ID", "NAME")));
        assertEquals("1\ta,b\r\n2\to'k\r\n", read(tsv));

        String txt = file("a.txt");
        // With textQua set to ', only the multi-line value gets quoted, and x"y is written bare.
        // The header takes the source column's name "note", not the case of the requested "Note".
        ok(call(1121, pg, "sql", QUERY, "type", "txt", "file", txt, "includeHead", true,
                "fieldSep", "|", "textQua", "'", "expCol", List.of("id", "Note")));
        assertEquals("id|note\n1|x\"y\n2|\n3|'l1\nl2'\n", read(txt));
        // With no textQua, double quotes are used again, and x"y is quoted and doubled even though
        // the separator is ";". Without expCol, all three columns are written.
        ok(call(1121, pg, "sql", QUERY, "type", "txt", "file", txt, "rows", 1, "fieldSep", ";"));
        assertEquals("1;a,b;\"x\"\"y\"\n", read(txt));
    }

    @Test
    void excelFilesHoldResultsAndStatementSheets() throws Exception {
        String xlsx = file("a.xlsx");
        ok(call(1121, pg, "sql", QUERY, "type", "xlsx", "file", xlsx, "includeHead", true));
        try (Workbook wb = WorkbookFactory.create(new File(xlsx))) {
            assertInstanceOf(XSSFWorkbook.class, wb);
            Sheet results = wb.getSheet("Results");
            assertEquals("id", cell(results, 0, 0));
            assertEquals("note", cell(results, 0, 2));
            assertEquals("a,b", cell(results, 1, 1));
            // The header takes row 0, so three data rows end at index 3. The Statement sheet holds
            // the query text in its first cell.
            assertEquals(3, results.getLastRowNum());
            assertEquals(QUERY, cell(wb.getSheet("Statement"), 0, 0));
        }
        String xls = file("a.xls");
        ok(call(1121, pg, "sql", QUERY, "type", "xls", "file", xls, "includeHead", false));
        try (Workbook wb = WorkbookFactory.create(new File(xls))) {
            assertInstanceOf(HSSFWorkbook.class, wb);
            // Without a header, the first data row sits at row 0.
            assertEquals("a,b", cell(wb.getSheet("Results"), 0, 1));
        }
    }

    @Test
    void sqlExportNamesTheSourceTableOrTheGivenOne() throws Exception {
        String f = file("a.sql");
        ok(call(1121, pg, "sql", QUERY, "type", "sql", "file", f, "includeHead", true));
        // The table name comes from the query's source table. includeHead adds a double-quoted
        // column list. Quotes are doubled, null is written as null, and the newline stays raw
        // inside the literal.
        assertEquals("INSERT INTO t1 (\"id\",\"name\",\"note\") VALUES (1,'a,b','x\"y');\n"
                + "INSERT INTO t1 (\"id\",\"name\",\"note\") VALUES (2,'o''k',null);\n"
                + "INSERT INTO t1 (\"id\",\"name\",\"note\") VALUES (3,'c','l1\nl2');\n", read(f));

        // When a tableName is given and includeHead is absent, the column list is left out.
        ok(call(1121, pg, "sql", "select id, name from t1 where id = 2", "type", "sql", "file", f,
                "tableName", "copy1"));
        assertEquals("INSERT INTO copy1 VALUES (2,'o''k');\n", read(f));
    }

    @Test
    void fractionsOfSecondsKeepTheirLeadingZeros() throws Exception {
        String q = "select timestamp '2024-03-04 05:06:07.05' as a, timestamp '2024-03-04 05:06:07.000123' as b";
        // Fractions .05 and .000123 must keep their leading zeros, both in the rows answer and in
        // the exported INSERT.
        assertEquals("[[\"2024-03-04 05:06:07.05\",\"2024-03-04 05:06:07.000123\"]]", rows(pg, q).toJSONString());
        String f = file("ts.sql");
        ok(call(1121, pg, "sql", q, "type", "sql", "file", f, "tableName", "ts"));
        assertEquals("INSERT INTO ts VALUES ('2024-03-04 05:06:07.05','2024-03-04 05:06:07.000123');\n", read(f));
    }

    @Test
    void jsonExportWritesOneLowerCaseObjectPerRow() throws Exception {
        String f = file("a.json");
        // The requested ID and name match id and "Name" without regard to case. Each line is one
        // object with exactly those two keys, written in lowercase.
        ok(call(1121, pg, "sql", "select id, name as \"Name\", note from t1 order by id", "type", "json",
                "file", f, "expCol", List.of("ID", "name")));
        List<String> lines = Files.readAllLines(Path.of(f));
        assertEquals(3, lines.size());
        JSONObject second = JSON.parseObject(lines.get(1));
        assertEquals(2, second.size());
        assertEquals(2, second.getIntValue("id"));
        assertEquals("o'k", second.getString("name"));
    }

    @Test
    void clientRowsAreGatheredUntilTheLastPart() throws Exception {
        String csv = file("c.csv");
        // A first part alone writes nothing. The last part, which adds the header, writes both
        // parts' rows in order. A single call flagged both first and last writes at once.
        ok(call(1121, pg, "sql", "q", "type", "csv", "file", csv, "expFc", true, "expFirst", true,
                "expRs", List.of(List.of(1, "a,b"))));
        assertFalse(new File(csv).exists());
        ok(call(1121, pg, "sql", "q", "type", "csv", "file", csv, "expFc", true, "expLast", true,
                "includeHead", true, "expCol", List.of("id", "name"), "expRs", List.of(List.of(2, "c"))));
        assertEquals("id,name\n1,\"a,b\"\n2,c\n", read(csv));
        ok(call(1121, pg, "sql", "q", "type", "txt", "file", csv, "expFc", true, "expFirst", true,
                "expLast", true, "fieldSep", ";", "expRs", List.of(List.of(1, "a;b"), List.of(2, "c"))));
        assertEquals("1;\"a;b\"\n2;c\n", read(csv));

        List<List<Object>> rs = List.of(List.of(1, "o'k"), List.of(2, "z"));
        String sql = file("c.sql");
        ok(call(1121, pg, "sql", "q", "type", "sql", "file", sql, "expFc", true, "expFirst", true,
                "expLast", true, "tableName", "tt", "expCol", List.of("id", "name"), "expRs", rs));
        // Rows from the client come out as a lowercase insert whose values start on the next line.
        // Only the trimmed text is compared.
        assertEquals("insert into tt (\"id\",\"name\")\nvalues (1,'o''k');\n"
                + "insert into tt (\"id\",\"name\")\nvalues (2,'z');", read(sql).trim());

        String json = file("c.json");
        ok(call(1121, pg, "sql", "q", "type", "json", "file", json, "expFc", true, "expFirst", true,
                "expLast", true, "expCol", List.of("ID", "Name"), "expRs", rs));
        assertEquals("o'k", JSON.parseObject(Files.readAllLines(Path.of(json)).get(0)).getString("name"));

        String xlsx = file("c.xlsx");
        ok(call(1121, pg, "sql", "q", "type", "xlsx", "file", xlsx, "expFc", true, "expFirst", true,
                "expLast", true, "includeHead", true, "expCol", List.of("ID", "Name"), "expRs", rs));
        try (Workbook wb = WorkbookFactory.create(new File(xlsx))) {
            assertEquals("Name", cell(wb.getSheet("Results"), 0, 1));
            assertEquals("z", cell(wb.getSheet("Results"), 2, 1));
            // The "sql" value "q" is what lands in the Statement sheet.
            assertEquals("q", cell(wb.getSheet("Statement"), 0, 0));
        }
    }

    @Test
    void refusesMissingFileUnevenRowsAndUnknownTypes() throws Exception {
        // Without "file", the request fails with errNo -1.
        JSONObject res = call(1121, pg, "sql", QUERY, "type", "csv");
        assertEquals(-1, res.getIntValue("errNo"));
        assertEquals("Parameter error", res.getString("errInfo"));

        String f = file("e.csv");
        // A last part with a one-column row answers 1786. So does a three-column last part that
        // follows a two-column first part.
        res = call(1121, pg, "sql", "q", "type", "csv", "file", f, "expFc", true, "expLast", true,
                "expRs", List.of(List.of(1)));
        assertEquals("Export fetched error!(1786)", res.getString("errInfo"));
        ok(call(1121, pg, "sql", "q", "type", "csv", "file", f, "expFc", true, "expFirst", true,
                "expRs", List.of(List.of(1, 2))));
        res = call(1121, pg, "sql", "q", "type", "csv", "file", f, "expFc", true, "expLast", true,
                "expRs", List.of(List.of(1, 2, 3)));
        assertEquals("Export fetched error!(1786)", res.getString("errInfo"));
        // The unknown type "pdf" answers 1793, and a last part without expRs answers 1794. None of
        // these calls leaves e.csv on disk.
        res = call(1121, pg, "sql", "q", "type", "pdf", "file", f, "expFc", true, "expFirst", true,
                "expLast", true, "expRs", List.of(List.of(1)));
        assertEquals("Export fetched error!(1793)", res.getString("errInfo"));
        res = call(1121, pg, "sql", "q", "type", "csv", "file", f, "expFc", true, "expLast", true);
        assertEquals("Export fetched error!(1794)", res.getString("errInfo"));
        assertFalse(new File(f).exists());
    }
}
