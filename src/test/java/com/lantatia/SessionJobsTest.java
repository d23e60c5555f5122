/*
 * Drives the dispatcher's session functions end to end. These cover opening sessions of several
 * types; running SQL with paging, parameters, row counts and error positions; updating a row
 * through an open result set; commit and rollback; listing databases and their objects; and
 * closing sessions. Most tests build requests with call or Backend.request and check errNo, rows
 * and columns in the JSON reply. Others work from outside the program. The keep-alive test watches
 * the server's activity view through a second JDBC connection, one test starts the main class as a
 * child process, and the SSH tests need an SSH server whose address comes from system properties.
 */
package com.lantatia;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The session jobs (connect, SQL, result sets, lists, transactions, release) through the
 * program's own dispatch.
 */
class SessionJobsTest extends FileJobsBaseTest {
    /**
     * Address and login of the SSH server used by the tunnel tests. Each can be overridden with a
     * -D system property; otherwise the local default applies.
     */
    static final String SSH_HOST = System.getProperty("ssh.host", "127.0.0.1");
    static final int SSH_PORT = Integer.getInteger("ssh.port", 2222);
    static final String SSH_USER = System.getProperty("ssh.user", "tester");
    static final String SSH_PASSWORD = System.getProperty("ssh.password", "tester");

    /**
     * Fails with the whole reply as the message unless errNo is 0, then returns the rows array.
     */
    static JSONArray rows(JSONObject res) {
        assertEquals(0, res.getIntValue("errNo"), res.toString());
        return res.getJSONArray("rows");
    }

    /**
     * A new PostgreSQL database with table t1 (id, name), three rows, and a session on it.
     */
    static int pgSessionOnNewDatabase(String db) throws Exception {
        // The session returned by newPgDatabase also runs the setup SQL, so reading t1 ordered by
        // id gives [1,a], [2,b], [3,c].
        int connId = newPgDatabase(db);
        Backend.sql(connId, "create table t1 (id int primary key, name varchar(20))");
        Backend.sql(connId, "insert into t1 values (1, 'a'), (2, 'b'), (3, 'c')");
        return connId;
    }

    @Test
    void unknownFunctionAndNullBody() throws Exception {
        // An unknown funcId is answered with errNo -100 and the fixed text func no find.
        JSONObject res = Backend.send("{\"funcId\":9999,\"reqNum\":\"x1\"}", "x1");
        assertEquals(-100, res.getIntValue("errNo"));
        assertEquals("func no find", res.getString("errInfo"));
        // A body of JSON null gets errNo -1 instead of the unknown-function answer.
        assertEquals(-1, Backend.send("null", "null").getIntValue("errNo"));
    }

    @Test
    void pagesUpdatesAndClosesResultSetOnPostgres() throws Exception {
        int connId = pgSessionOnNewDatabase(uniqueName("sess_"));
        // Built with Backend.request rather than call, so the reqNum it assigns can be read
        // afterwards. That number names the open result set for the later paging, update and close
        // calls.
        JSONObject first = Backend.request(1004, connId);
        first.put("sql", "select id, name from t1 order by id");
        first.put("sqlType", "select");
        // A pageSize of 2 on three rows leaves one row for the next page and sets hasMore.
        first.put("pageSize", 2);
        JSONObject page = Backend.call(first);
        int rsReqNum = first.getIntValue("reqNum");
        assertEquals("[\"id\",\"name\"]", page.getJSONArray("columns").toJSONString());
        assertEquals("[[1,\"a\"],[2,\"b\"]]", rows(page).toJSONString());
        assertTrue(page.getBooleanValue("hasMore"));

        // 1013 continues from where the first page stopped.
        JSONObject next = call(1013, connId, "rsReqNum", rsReqNum);
        assertEquals("[[3,\"c\"]]", rows(next).toJSONString());
        assertFalse(next.getBooleanValue("hasMore"));

        JSONObject name = new JSONObject();
        name.put("name", "B");
        // row 2 updates id 2, the second row of the ordered result, so rows are counted from 1
        // here.
        assertEquals(0, call(1030, connId, "rsReqNum", rsReqNum, "row", 2, "updateJson", name).getIntValue("errNo"));
        assertEquals("[[\"B\"]]", rows(Backend.sql(connId, "select name from t1 where id = 2")).toJSONString());

        // Once 1014 closes the result set, both paging and row updates on it answer -1.
        assertEquals(0, call(1014, connId, "rsReqNum", rsReqNum).getIntValue("errNo"));
        assertEquals(-1, call(1013, connId, "rsReqNum", rsReqNum).getIntValue("errNo"));
        assertEquals(-1, call(1030, connId, "rsReqNum", rsReqNum, "row", 1, "updateJson", name).getIntValue("errNo"));
    }

    @Test
    void runsParametersCountsAndReportsErrorPositionOnPostgres() throws Exception {
        int connId = pgSessionOnNewDatabase(uniqueName("sess_"));
        // The string "1" bound to the placeholder selects the ids above 1.
        JSONObject res = call(1004, connId, "sql", "select name from t1 where id > ?", "sqlType", "select",
                "params", new JSONArray(java.util.List.of("1")));
        assertEquals("[[\"b\"],[\"c\"]]", rows(res).toJSONString());
        // With calcRowCout the reply counts all matching rows (2) while pageSize 1 returns only
        // one row. The trailing semicolon is accepted.
        JSONObject counted = call(1004, connId, "sql", "select name from t1 where id > 1;", "sqlType", "select",
                "calcRowCout", true, "pageSize", 1);
        assertEquals(2, counted.getIntValue("rowCount"));
        assertEquals(1, rows(counted).size());

        JSONObject update = call(1004, connId, "sql", "update t1 set name = 'z'", "sqlType", "update");
        // udRows is the number of changed rows: all three.
        assertEquals(3, update.getIntValue("udRows"));

        JSONObject error = call(1004, connId, "sql", "select nope from t1", "sqlType", "select");
        assertEquals(-1, error.getIntValue("errNo"));
        // errorPosition is 1-based: select plus a space is 7 characters, so nope starts at
        // position 8.
        assertEquals(8, error.getIntValue("errorPosition"));
    }

    @Test
    void transactionsFollowAutoCommitOnPostgres() throws Exception {
        int connId = pgSessionOnNewDatabase(uniqueName("sess_"));
        // 1006 turns autoCommit off, and 1007 reads the setting back.
        assertEquals(0, call(1006, connId, "autoCommit", false).getIntValue("errNo"));
        assertFalse(call(1007, connId).getBooleanValue("autoCommit"));

        JSONObject delete = call(1004, connId, "sql", "delete from t1 where id = 3", "sqlType", "delete");
        // A delete with autoCommit off is flagged needCommit, and the create statement after it
        // carries no such key.
        assertTrue(delete.getBooleanValue("needCommit"));
        JSONObject ddl = call(1004, connId, "sql", "create table t2 (a int)", "sqlType", "create");
        assertFalse(ddl.containsKey("needCommit"));
        // 1003 undoes the pending delete, so the count is 3 again.
        assertEquals(0, call(1003, connId).getIntValue("errNo"));
        assertEquals("[[3]]", rows(Backend.sql(connId, "select count(*) from t1")).toJSONString());

        Backend.sql(connId, "delete from t1 where id = 3");
        // 1002 is sent with the second delete pending, and the same session then counts two rows.
        assertEquals(0, call(1002, connId).getIntValue("errNo"));
        assertEquals("[[2]]", rows(Backend.sql(connId, "select count(*) from t1")).toJSONString());
    }

    @Test
    void listsObjectsAndSwitchesDatabaseOnPostgres() throws Exception {
        String db = uniqueName("sess_");
        int connId = pgSessionOnNewDatabase(db);
        // A view, a function and a procedure, so each listing call has one object to find.
        Backend.sql(connId, "create view v1 as select id from t1");
        Backend.sql(connId, "create function f1() returns int as 'select 1' language sql");
        Backend.sql(connId, "create procedure p1() language sql as 'select 1'");

        // The new database is expected in the first row of 1008's reply.
        assertEquals(db, rows(call(1008, connId)).getJSONArray(0).getString(0));
        // The table, view and function listings put the object name in column 2. Procedures are
        // searched for anywhere in the reply.
        assertEquals("t1", rows(call(1009, connId, "dbName", db, "schema", "public")).getJSONArray(0).getString(2));
        assertEquals("v1", rows(call(1012, connId, "dbName", db, "schema", "public")).getJSONArray(0).getString(2));
        assertEquals("f1", rows(call(1011, connId, "dbName", db, "schema", "public")).getJSONArray(0).getString(2));
        assertTrue(rows(call(1010, connId, "dbName", db, "schema", "public")).toJSONString().contains("\"p1\""));
        JSONArray columns = rows(call(1018, connId, "dbName", db, "tableName", "t1"));
        // 1018's rows carry the column name at index 3, in table order.
        assertEquals("id", columns.getJSONArray(0).getString(3));
        assertEquals("name", columns.getJSONArray(1).getString(3));

        // the session moves to another database and back; an unqualified table is found in public
        JSONObject other = call(1004, connId, "dbName", "postgres", "sql", "select current_database()", "sqlType", "select");
        assertEquals("[[\"postgres\"]]", rows(other).toJSONString());
        JSONObject create = call(1019, connId, "dbName", db, "tableName", "t1");
        // createSql starts with the bare table name, with no schema prefix.
        assertTrue(create.getString("createSql").startsWith("CREATE TABLE t1"), create.toString());
    }

    @Test
    void mariaDbThroughBothDrivers() throws Exception {
        String db = uniqueName("sess_");
        // The same checks run once for each realTypeId, each on its own database named with the id
        // as a suffix.
        for (int realTypeId : new int[]{101, 106}) {
            String name = db + realTypeId;
            int connId = newMariaDatabase(realTypeId, name);
            JSONObject create = call(1004, connId, "dbName", name, "sql",
                    "create table t1 (id int primary key, name varchar(20), g geometry)", "sqlType", "create");
            assertEquals(0, create.getIntValue("errNo"), create.toString());
            Backend.sql(connId, "insert into t1 values (1, 'a', ST_GeomFromText('POINT(1 2)')), (2, 'b', null)");

            JSONObject first = Backend.request(1004, connId);
            first.put("sql", "select * from t1 order by id");
            first.put("sqlType", "select");
            first.put("pageSize", 1);
            JSONObject page = Backend.call(first);
            // With pageSize 1 only the first row returns, and its point is shown as a
            // well-known-text string.
            assertEquals("[[1,\"a\",\"POINT (1 2)\"]]", rows(page).toJSONString());
            JSONObject name2 = new JSONObject();
            name2.put("name", "B");
            // Row 2 is updated through the result set even though only row 1 has been fetched.
            assertEquals(0, call(1030, connId, "rsReqNum", first.getIntValue("reqNum"), "row", 2, "updateJson", name2)
                    .getIntValue("errNo"));
            assertEquals("[[\"B\"]]", rows(Backend.sql(connId, "select name from t1 where id = 2")).toJSONString());

            assertTrue(rows(call(1008, connId)).toJSONString().contains("\"" + name + "\""));
            assertEquals("t1", rows(call(1009, connId, "dbName", name)).getJSONArray(0).getString(2));
        }
    }

    @Test
    void connectErrorsAndDriverProperties() throws Exception {
        // An unknown typeId answers -2. Type 105 with no file name and type 104 with a driver file
        // that is not a jar each give a fixed error text.
        JSONObject unknown = call(1000, Backend.newConnId(), "typeId", 199, "realTypeId", 199, "connStr", "{}");
        assertEquals(-2, unknown.getIntValue("errNo"));
        JSONObject noFile = call(1000, Backend.newConnId(), "typeId", 105, "realTypeId", 105, "connStr", "{}");
        assertEquals("File name cannot be empty", noFile.getString("errInfo"));
        JSONObject badJar = call(1000, Backend.newConnId(), "typeId", 104, "realTypeId", 104,
                "connStr", "{\"driverFile\":\"driver.zip\"}");
        assertEquals("Invalid Jar file", badJar.getString("errInfo"));

        // With driverPropOnly the reply lists the driver's properties, including the
        // ApplicationName value supplied here. No password is sent.
        JSONObject props = call(1000, Backend.newConnId(), "typeId", 104, "realTypeId", 104, "host", Backend.PG_HOST,
                "port", Backend.PG_PORT, "userName", Backend.PG_USER,
                "connStr", "{\"driverPropOnly\":true,\"driverProp\":[{\"name\":\"ApplicationName\",\"value\":\"probe\"}]}");
        assertEquals(0, props.getIntValue("errNo"));
        assertTrue(props.getJSONArray("driverProp").toJSONString().contains("\"probe\""));
    }

    @Test
    void connectsWithDriverJarOfOwn() throws Exception {
        // Finds the jar that the PostgreSQL driver class was loaded from, so no separate driver
        // file is needed.
        File jar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File lib = jar.getParentFile();
        int connId = Backend.newConnId();
        // libPath names the folder, driverFile the jar inside it, and driverClass the class to
        // load from it.
        JSONObject res = call(1000, connId, "typeId", 104, "realTypeId", 104, "host", Backend.PG_HOST,
                "port", Backend.PG_PORT, "userName", Backend.PG_USER, "password", Backend.PG_PASSWORD,
                "dbName", "postgres", "autoCommit", true, "libPath", lib.getAbsolutePath(),
                "connStr", "{\"driverFile\":\"" + jar.getName() + "\",\"driverClass\":\"org.postgresql.Driver\"}");
        assertEquals(0, res.getIntValue("errNo"), res.toString());
        assertEquals("[[1]]", rows(Backend.sql(connId, "select 1")).toJSONString());
    }

    @Test
    void sqliteKeyIsDecryptedOnlyAfterTheCipherIsInitialized() throws Exception {
        String secret = "client secret";
        // The key is encrypted with AES/ECB under the first 16 bytes of the SHA-256 digest of
        // secret, then Base64-encoded into connStr.
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.Arrays.copyOf(digest, 16), "AES"));
        String key = Base64.getEncoder().encodeToString(cipher.doFinal("k1".getBytes(StandardCharsets.UTF_8)));
        String connStr = "{\"db_file\":\"" + tmp.resolve("k.db") + "\",\"key\":\"" + key + "\"}";

        // Before the cipher is set, a connect that carries an encrypted key fails with errNo -1.
        JSONObject before = call(1000, Backend.newConnId(), "typeId", 105, "realTypeId", 105, "connStr", connStr);
        assertEquals(-1, before.getIntValue("errNo"));
        assertTrue(before.getString("errInfo").contains("Cipher key not initialized"), before.toString());

        // 1210 with the same string as the digest input sets up the cipher. It answers -9999, yet
        // the next connect succeeds.
        assertEquals(-9999, call(1210, 0, "key", secret).getIntValue("errNo"));
        JSONObject after = call(1000, Backend.newConnId(), "typeId", 105, "realTypeId", 105, "connStr", connStr);
        assertEquals(0, after.getIntValue("errNo"), after.toString());
    }

    @Test
    void closedConnectionAnswersMinus1003AndFailuresGoToStandardError() throws Exception {
        int connId = Backend.connect(105, 105, tmp.resolve("c.db").toString());
        assertEquals(0, call(1201, connId, "key", "proxy_session").getIntValue("errNo"));
        // After 1001 closes the session, each listed function answers -1003 for that id.
        assertEquals(0, call(1001, connId).getIntValue("errNo"));
        for (int funcId : new int[]{1002, 1003, 1004, 1007, 1008, 1009, 1013}) {
            assertEquals(-1003, call(funcId, connId, "sql", "select 1", "dbName", "main").getIntValue("errNo"));
        }
        connId = Backend.connect(105, 105, tmp.resolve("c.db").toString());
        // 1101 also ends the session, since the next 1004 gets -1003.
        assertEquals(0, call(1101, connId).getIntValue("errNo"));
        assertEquals(-1003, call(1004, connId, "sql", "select 1").getIntValue("errNo"));

        // System.err is swapped for a buffer to capture the failure report, and the finally block
        // restores it even if the assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            connId = Backend.connect(105, 105, tmp.resolve("c.db").toString());
            assertEquals(-1, call(1004, connId, "sql", "select * from missing_table").getIntValue("errNo"));
        } finally {
            System.setErr(err);
        }
        // The report names the failing table and includes a stack-trace line.
        assertTrue(captured.toString("UTF-8").contains("missing_table"));
        assertTrue(captured.toString("UTF-8").contains("\tat "), "a stack trace");
        assertEquals(0, Backend.STRAY.size(), Backend.STRAY.toString());
    }

    @Test
    void keepAlivePingsOpenSessions() throws Exception {
        // The pid of this session's server process lets a second connection watch what the session
        // runs.
        int connId = Backend.connect(104, 104, "postgres");
        int pid = rows(Backend.sql(connId, "select pg_backend_pid()")).getJSONArray(0).getIntValue(0);
        String url = "jdbc:postgresql://" + Backend.PG_HOST + ":" + Backend.PG_PORT + "/postgres";
        try (Connection c = DriverManager.getConnection(url, Backend.PG_USER, Backend.PG_PASSWORD);
             Statement st = c.createStatement()) {
            String query = null;
            // Polls every 500 ms, at most 40 times (20 seconds), until the session's last query in
            // pg_stat_activity is select 1, which this test never sends itself.
            for (int i = 0; i < 40 && !"select 1".equals(query); i++) {
                Thread.sleep(500);
                try (ResultSet rs = st.executeQuery("select query from pg_stat_activity where pid = " + pid)) {
                    query = rs.next() ? rs.getString(1) : null;
                }
            }
            assertEquals("select 1", query);
        }
    }

    @Test
    void exitsOnceStandardInputEnds() throws Exception {
        // Starts the main class in a child JVM with the same java binary and classpath. Its error
        // output is discarded, so it never has to be read.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NSMain.class.getName())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin after one request is the end of input that the program must react to by
        // exiting.
        try (OutputStream in = p.getOutputStream()) {
            in.write("{\"funcId\":9999,\"reqNum\":\"1\"}\n".getBytes(StandardCharsets.UTF_8));
        }
        // waitFor returns false if the process is still running after 30 seconds.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // stdout still holds the answer to the request sent before the input ended.
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("func no find"));
    }

    /**
     * Connects through an SSH tunnel described in connStr, with p_known_hosts pointing at the
     * given file.
     */
    static JSONObject connectThroughSsh(Path knownHosts) throws Exception {
        JSONObject tunnel = new JSONObject();
        tunnel.put("proxy_type", "ssh");
        tunnel.put("p_host", SSH_HOST);
        tunnel.put("p_port", SSH_PORT);
        tunnel.put("p_username", SSH_USER);
        tunnel.put("p_passwd", SSH_PASSWORD);
        tunnel.put("p_known_hosts", knownHosts.toString());
        return call(1000, Backend.newConnId(), "typeId", 104, "realTypeId", 104, "host", Backend.PG_HOST,
                "port", Backend.PG_PORT, "userName", Backend.PG_USER, "password", Backend.PG_PASSWORD,
                "dbName", "postgres", "connStr", tunnel.toJSONString());
    }

    @Test
    void sshTunnelAcceptsOnlyTheHostKeyInKnownHosts() throws Exception {
        Path known = tmp.resolve("known_hosts");
        // ssh-keyscan fetches the server's actual RSA host key, so the first connect should
        // succeed.
        Process scan = new ProcessBuilder("ssh-keyscan", "-p", String.valueOf(SSH_PORT), "-t", "rsa", SSH_HOST).start();
        Files.write(known, scan.getInputStream().readAllBytes());
        assertEquals(0, connectThroughSsh(known).getIntValue("errNo"));

        // Generates an unrelated RSA key pair, with no passphrase, in the temporary directory.
        new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", tmp.resolve("other").toString()).start().waitFor();
        // The new public key is written under the [host]:port form that known_hosts uses for a
        // non-default port, replacing the real key, so the connect must then fail.
        Files.writeString(known, "[" + SSH_HOST + "]:" + SSH_PORT + " " + Files.readString(tmp.resolve("other.pub")));
        assertEquals(-1, connectThroughSsh(known).getIntValue("errNo"));
    }
}
