/*
 * Round trips through dumpDatabase and importFromFile: source objects are built, dumped to a
 * script in the temporary folder, and the script text is checked for expected fragments. The
 * script is then run into a fresh database, and the copy is queried to show that data, views,
 * routines and triggers survived. The remaining tests write small scripts by hand. They pin how
 * the importer counts errors, honours stopOnError, ends a statement before a trailing comment,
 * reads a sourced file in the given codec, and keeps running after a failed statement. Every job
 * must report a rate of 100.
 */
package com.lantatia;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * dumpDatabase (1123) on MariaDB, PostgreSQL and SQLite, each script run back into an empty
 * database by importFromFile (1131), with queryRate (1035) after each job.
 */
class FileJobsDumpTest extends FileJobsBaseTest {

    static double rate(int connId, JSONObject job) throws Exception {
        // queryRate finds the job by the reqNum that Backend.call stamped into that same request
        // object. It must therefore be called after the job, with the same object.
        return ok(call(1035, connId, "startReqNum", job.getIntValue("reqNum"))).getDoubleValue("rate");
    }

    /**
     * Dumps from src, checks the script holds each part, runs it on dst and returns it.
     */
    String dumpAndRunBack(int src, int dst, String dstDb, List<String> parts, Object... dumpArgs) throws Exception {
        String f = file("dump.sql");
        JSONObject dump = Backend.request(1123, src);
        dump.put("file", f);
        dump.put("tableColumns", new JSONObject());
        dump.put("expData", true);
        dump.put("dropIfExists", true);
        // The extra pairs are put after the defaults, so a pair with the same key overrides file,
        // tableColumns, expData or dropIfExists.
        for (int i = 0; i < dumpArgs.length; i += 2) {
            dump.put((String) dumpArgs[i], dumpArgs[i + 1]);
        }
        ok(Backend.call(dump));
        assertEquals(100.0, rate(src, dump));
        // Files.readString decodes as UTF-8 and throws on malformed input, so the emoji fragments
        // can only match if the script was written as UTF-8.
        String script = Files.readString(Path.of(f));
        for (String part : parts) {
            assertTrue(script.contains(part), part + " missing from\n" + script);
        }
        JSONObject run = Backend.request(1131, dst);
        run.put("file", f);
        run.put("dbName", dstDb);
        run.put("autoCommit", true);
        // errorNum counts failed statements, and the script text is attached as the failure
        // message.
        assertEquals(0, ok(Backend.call(run)).getIntValue("errorNum"), script);
        assertEquals(100.0, rate(dst, run));
        return script;
    }

    @Test
    void dumpsMariaDbAndRunsItBack() throws Exception {
        String srcDb = uniqueName("fjdm_");
        int src = newMariaDatabase(101, srcDb);
        Backend.sql(src, "create table items (id int auto_increment primary key, name varchar(20) comment 'nm', qty int) comment='tbl'");
        Backend.sql(src, "create table log (id int auto_increment primary key, msg varchar(50))");
        // The Java literal 'a''b\\\\' reaches MariaDB as 'a''b\\' and is stored as a'b\. The dump
        // must write it back as 'a\'b\\'. The second value puts a semicolon and a 4-byte emoji
        // inside one literal, and the third row's name is null.
        Backend.sql(src, "insert into items (name, qty) values ('a''b\\\\', 1), ('c;d \uD83D\uDE00', 2), (null, 3)");
        Backend.sql(src, "create view v_items as select id, name from items where qty > 1");
        // These bodies contain inner semicolons, so the round trip only passes if the script keeps
        // each body as one statement.
        Backend.sql(src, "create function f_double(x int) returns int deterministic begin declare y int; set y = x * 2; return y; end");
        Backend.sql(src, "create procedure p_count(out n int) begin select count(*) into n from items; end");
        Backend.sql(src, "create trigger trg_items after insert on items for each row begin insert into log (msg) values (concat('ins ', new.id)); end");
        // The event is created disabled, so it never deletes from log while the test runs.
        Backend.sql(src, "create event ev_clean on schedule every 1 day disable do delete from log");
        String dstDb = uniqueName("fjdm2_");
        // realTypeId 106 makes the import run through the MariaDB driver, while the source session
        // uses the MySQL one.
        int dst = newMariaDatabase(106, dstDb);

        dumpAndRunBack(src, dst, dstDb, List.of("SET NAMES utf8mb4;", "CREATE TABLE `items`", "COMMENT='tbl'", "CREATE TABLE `log`",
                        "VALUES (1,'a\\'b\\\\',1);", "VALUES (2,'c;d \uD83D\uDE00',2);", "CREATE VIEW `v_items`", "CREATE FUNCTION `f_double`",
                        "CREATE PROCEDURE `p_count`", "CREATE TRIGGER trg_items", "CREATE EVENT `ev_clean`"),
                "dbName", srcDb, "tables", List.of("items", "log"), "views", List.of("v_items"),
                "functions", List.of("f_double"), "procedures", List.of("p_count"), "triggers", List.of("trg_items"),
                "events", List.of("ev_clean"), "expTableTrg", true);

        assertEquals("[[1,\"a'b\\\\\",1],[2,\"c;d \uD83D\uDE00\",2],[3,null,3]]", rows(dst, "select * from items order by id").toJSONString());
        assertEquals("[[2,\"c;d \uD83D\uDE00\"],[3,null]]", rows(dst, "select * from v_items order by id").toJSONString());
        assertEquals("[[8]]", rows(dst, "select f_double(4)").toJSONString());
        // This insert fires the copied trigger. The table holds ids 1 to 3, so the new row gets id
        // 4, and the log holds "ins 4".
        Backend.sql(dst, "insert into items (name, qty) values ('e', 4)");
        assertEquals("[[\"ins 4\"]]", rows(dst, "select msg from log").toJSONString());
        // The union of event and procedure names in the copy is sorted by the first column, so
        // ev_clean comes before p_count.
        assertEquals("[[\"ev_clean\"],[\"p_count\"]]", rows(dst, "select event_name from information_schema.events where event_schema = '"
                + dstDb + "' union select routine_name from information_schema.routines where routine_schema = '"
                + dstDb + "' and routine_type = 'PROCEDURE' order by 1").toJSONString());
    }

    @Test
    void dumpsPostgresAndRunsItBack() throws Exception {
        String srcDb = uniqueName("fjdp_");
        int src = newPgDatabase(srcDb);
        // "Id" is a quoted, mixed-case GENERATED ALWAYS column. The script must quote it, and it
        // must insert with OVERRIDING SYSTEM VALUE, because PostgreSQL otherwise rejects explicit
        // values for it.
        Backend.sql(src, "create table items (\"Id\" int generated always as identity primary key, name varchar(20) not null, qty int default 0)");
        Backend.sql(src, "comment on table items is 'it''s items'");
        Backend.sql(src, "comment on column items.name is 'the name'");
        Backend.sql(src, "create index ix_items_qty on items (qty)");
        Backend.sql(src, "insert into items (name, qty) values ('a''b', 1), ('c;d', 2)");
        // Array, bytea, uuid and json columns each need their own literal form in the dump.
        Backend.sql(src, "create table odd (a text[], b bytea, u uuid, j json)");
        Backend.sql(src, "insert into odd values (array['o''k'], '\\x0102', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11', '{\"k\":\"it''s\"}')");
        Backend.sql(src, "create view v_items as select \"Id\", name as logo from items where qty > 1");
        // The first nextval in the copy must return 100, so the dump has to keep the sequence's
        // starting point.
        Backend.sql(src, "create sequence seq_orders start 100 increment 5");
        Backend.sql(src, "create function f_double(x int) returns int language plpgsql as $$ begin return x * 2; end; $$");
        String dstDb = uniqueName("fjdp2_");
        int dst = newPgDatabase(dstDb);

        dumpAndRunBack(src, dst, dstDb, List.of("CREATE SEQUENCE IF NOT EXISTS public.seq_orders", "CREATE TABLE items",
                        "GENERATED ALWAYS AS IDENTITY", "COMMENT ON TABLE public.items IS 'it''s items';",
                        "COMMENT on COLUMN public.items.name IS 'the name';", "OVERRIDING SYSTEM VALUE VALUES (1,'a''b',1);",
                        "CREATE INDEX ix_items_qty", "PRIMARY KEY (\"Id\")", "CREATE VIEW public.v_items",
                        "CREATE OR REPLACE FUNCTION public.f_double"),
                "dbName", srcDb, "tables", List.of("items", "odd"), "views", List.of("v_items"),
                "functions", List.of("f_double"), "sequences", List.of("seq_orders"));

        assertEquals("[[1,\"a'b\",1],[2,\"c;d\",2]]", rows(dst, "select * from items order by 1").toJSONString());
        // arrays, bytea, uuid and json are written as literals of their own
        assertEquals("[[\"{o'k}\",\"0102\",\"a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11\",\"{\\\"k\\\":\\\"it's\\\"}\"]]",
                rows(dst, "select * from odd").toJSONString());
        // Worked check: column 2 of items is name, so col_description gives "the name".
        // attidentity 'a' marks GENERATED ALWAYS. f_double(4) is 8. v_items keeps only rows with
        // qty > 1, which is the 'c;d' row renamed to logo.
        assertEquals("[[\"it's items\",\"the name\",\"a\",100,8,\"c;d\"]]", rows(dst,
                "select obj_description('items'::regclass), col_description('items'::regclass, 2),"
                        + " (select attidentity from pg_attribute where attrelid = 'items'::regclass and attname = 'Id'),"
                        + " nextval('seq_orders'), f_double(4), (select logo from v_items)").toJSONString());
        // "Id" is omitted, so the identity supplies 3. That only works if the copy's identity was
        // moved past the two dumped rows.
        Backend.sql(dst, "insert into items (name) values ('e')");
        assertEquals("[[3]]", rows(dst, "select \"Id\" from items where name = 'e'").toJSONString());
    }

    @Test
    void dumpsSqliteAndRunsItBack() throws Exception {
        // For SQLite the dbName is a file path. "main" is SQLite's name for the primary database
        // of a connection, which is why the import passes it.
        int src = Backend.connect(105, 105, file("src.db"));
        Backend.sql(src, "create table items (id integer primary key autoincrement, name text not null, qty int default 0)");
        // Names containing $ must pass through the dump unchanged.
        Backend.sql(src, "create table log$ (id integer primary key, msg text)");
        Backend.sql(src, "create table bin (b blob)");
        Backend.sql(src, "insert into bin values (X'0102')");
        // 2.5 goes into an int column, and SQLite keeps it as 2.5 because integer affinity
        // converts only values that have no fraction.
        Backend.sql(src, "insert into items (name, qty) values ('a''b', 1), ('c;d', 2.5)");
        Backend.sql(src, "create view v$items as select id, name from items where qty > 1");
        Backend.sql(src, "create trigger trg$items after insert on items begin insert into log$ (msg) values ('ins ' || new.id); end");
        int dst = Backend.connect(105, 105, file("dst.db"));

        dumpAndRunBack(src, dst, "main", List.of("CREATE TABLE items", "CREATE TABLE log$",
                        "INSERT INTO \"items\"(\"id\",\"name\",\"qty\") VALUES (2,'c;d',2.5);", "CREATE VIEW v$items",
                        "CREATE TRIGGER trg$items"),
                "dbName", "main", "tables", List.of("items", "log$", "bin"), "views", List.of("v$items"),
                "triggers", List.of("trg$items"));

        assertEquals("[[1,\"a'b\",1],[2,\"c;d\",2.5]]", rows(dst, "select * from items order by id").toJSONString());
        assertEquals("[[2,\"c;d\"]]", rows(dst, "select * from v$items").toJSONString());
        // The bin value must come back with type blob, not as text.
        assertEquals("[[\"blob\",\"0102\"]]", rows(dst, "select typeof(b), hex(b) from bin").toJSONString());
        Backend.sql(dst, "insert into items (name) values ('e')");
        // autoincrement continues after id 2, so the copied trigger logs "ins 3".
        assertEquals("[[\"ins 3\"]]", rows(dst, "select msg from log$").toJSONString());
    }

    @Test
    void scriptErrorsAreCountedOrStopTheRun() throws Exception {
        int db = Backend.connect(105, 105, file("s.db"));
        Path script = tmp.resolve("s.sql");
        Files.writeString(script, "create table s1 (id int);\nalter table nosuch add column x int;\ncreate table s2 (id int);\n");
        JSONObject res = ok(call(1131, db, "file", script.toString(), "dbName", "main", "autoCommit", true));
        assertEquals(1, res.getIntValue("errorNum"));
        assertEquals("[[\"s1\"],[\"s2\"]]", rows(db, "select name from sqlite_master order by name").toJSONString());

        res = call(1131, db, "file", script.toString(), "dbName", "main", "autoCommit", true, "stopOnError", true);
        assertEquals(-1, res.getIntValue("errNo"));
        assertTrue(res.getString("errInfo").contains("Execution error on lines 1 to 1."), res.toString());

        // Leaving out "file" gives "Parameter error" for both the import and the dump.
        assertEquals("Parameter error", call(1131, db, "dbName", "main").getString("errInfo"));
        assertEquals("Parameter error", call(1123, db, "dbName", "main").getString("errInfo"));
    }

    @Test
    void statementEndsBeforeATrailingLineComment() throws Exception {
        int db = Backend.connect(105, 105, file("c.db"));
        Path script = tmp.resolve("c.sql");
        // The "-- first" comment follows the semicolon on the same line. errorNum 0 and both
        // tables show that each statement still ends at its semicolon.
        Files.writeString(script, "create table c1 (id int); -- first\ncreate table c2 (id int);\n");
        assertEquals(0, ok(call(1131, db, "file", script.toString(), "dbName", "main", "autoCommit", true)).getIntValue("errorNum"));
        assertEquals("[[\"c1\"],[\"c2\"]]", rows(db, "select name from sqlite_master order by name").toJSONString());
    }

    @Test
    void sourcedFileIsReadInTheScriptsCodecAndErrorsBeforeItCount() throws Exception {
        int db = Backend.connect(105, 105, file("u.db"));
        Path inner = tmp.resolve("u_in.sql");
        // Both scripts are UTF-16LE with a leading BOM.
        Files.writeString(inner, "\uFEFFcreate table u1 (name text);\ninsert into u1 values ('\u00e9');\n", StandardCharsets.UTF_16LE);
        Path script = tmp.resolve("u.sql");
        // The SOURCE path is written relative to the JVM's working directory.
        Files.writeString(script, "\uFEFFalter table nosuch add column x int;\nSOURCE " + Path.of("").toAbsolutePath().relativize(inner) + ";\n",
                StandardCharsets.UTF_16LE);
        // errorNum 1 counts the failed alter before SOURCE, and the sourced statements add no
        // more. The é read back from u1 shows the inner file was decoded as UTF-16LE too.
        assertEquals(1, ok(call(1131, db, "file", script.toString(), "dbName", "main", "autoCommit", true, "codec", "UTF-16LE")).getIntValue("errorNum"));
        assertEquals("[[\"\u00e9\"]]", rows(db, "select name from u1").toJSONString());
    }

    @Test
    void failedBatchRunsItsOtherStatementsWithoutStopOnError() throws Exception {
        int db = Backend.connect(105, 105, file("b.db"));
        Path script = tmp.resolve("b.sql");
        // The third statement breaks the primary key of t. The view created after it, and reading
        // ids 1, 2 and 3 through that view, show that the statements around the failure still ran.
        Files.writeString(script, "create table t (id integer primary key, v text);\ninsert into t values (1,'a');\n"
                + "insert into t values (1,'dup');\ninsert into t values (2,'b');\ncreate view vv as select * from t;\n"
                + "insert into t values (3,'c');\n");
        JSONObject res = ok(call(1131, db, "file", script.toString(), "dbName", "main", "autoCommit", true));
        assertEquals(1, res.getIntValue("errorNum"));
        assertEquals("[[1],[2],[3]]", rows(db, "select id from vv order by id").toJSONString());
    }

    @Test
    void batchFlushedBySizeRunsInAutoCommitMode() throws Exception {
        int db = Backend.connect(105, 105, file("big.db"));
        StringBuilder sb = new StringBuilder("create table big (id int, v text);\n");
        // Each of the 220 lines carries a 10,000-character value, over 2.2 million characters in
        // all. A count of 220 shows that no insert was lost across the run.
        String pad = "x".repeat(10000);
        for (int i = 0; i < 220; i++) {
            sb.append("insert into big values (").append(i).append(", '").append(pad).append("');\n");
        }
        Path script = tmp.resolve("big.sql");
        Files.writeString(script, sb);
        JSONObject res = ok(call(1131, db, "file", script.toString(), "dbName", "main", "autoCommit", true));
        assertEquals(0, res.getIntValue("errorNum"));
        assertEquals("[[220]]", rows(db, "select count(*) from big").toJSONString());
    }
}
