/*
 * Shared helpers for the file-job tests. They resolve file paths in a per-test temporary folder,
 * build requests from alternating key and value arguments, and check errNo. They also create
 * throw-away PostgreSQL and MariaDB databases, whose names are queued and dropped after each test
 * class.
 */
package com.lantatia;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Shared setup of the file job tests: new databases with unique names, requests built from
 * key/value pairs, and files under a temporary folder. Abstract, so it holds no tests itself.
 */
abstract class FileJobsBaseTest {

    /**
     * These queues are static, so they are shared by every subclass. The newPg and newMaria
     * helpers add to them, and dropDatabases drains them.
     */
    private static final Queue<String> PG_DATABASES = new ConcurrentLinkedQueue<>();
    private static final Queue<String> MARIA_DATABASES = new ConcurrentLinkedQueue<>();

    @TempDir
    Path tmp;

    String file(String name) {
        return tmp.resolve(name).toString();
    }

    static String uniqueName(String prefix) {
        // The name is the prefix plus 10 lowercase hex characters, for example "fjdm_" followed by
        // ten of them, which is usable as an unquoted identifier.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    static JSONObject call(int funcId, int connId, Object... keyValues) throws Exception {
        JSONObject req = Backend.request(funcId, connId);
        // keyValues alternates key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            req.put((String) keyValues[i], keyValues[i + 1]);
        }
        return Backend.call(req);
    }

    static JSONObject ok(JSONObject res) {
        assertEquals(0, res.getIntValue("errNo"), res.toString());
        return res;
    }

    static JSONArray rows(int connId, String sql) throws Exception {
        return Backend.sql(connId, sql).getJSONArray("rows");
    }

    static int newPgDatabase(String db) throws Exception {
        // The admin session on the postgres database creates the new database and is then sent
        // funcId 1101. The name is queued before the session on the new database is returned.
        int admin = Backend.connect(104, 104, "postgres");
        Backend.sql(admin, "create database " + db);
        call(1101, admin);
        PG_DATABASES.add(db);
        return Backend.connect(104, 104, db);
    }

    static int newMariaDatabase(int realTypeId, String db) throws Exception {
        // The MariaDB admin connects with an empty dbName. Only the returned session uses
        // realTypeId, so a test can choose the driver.
        int admin = Backend.connect(101, 101, "");
        Backend.sql(admin, "create database " + db);
        call(1101, admin);
        MARIA_DATABASES.add(db);
        return Backend.connect(101, realTypeId, db);
    }

    /**
     * This runs after each subclass's tests. Because the queues are static, it drops whatever any
     * class has queued so far. On PostgreSQL, "with (force)" ends sessions still attached to a
     * database so that the drop can go ahead.
     */
    @AfterAll
    static void dropDatabases() throws Exception {
        if (!PG_DATABASES.isEmpty()) {
            int admin = Backend.connect(104, 104, "postgres");
            for (String db; (db = PG_DATABASES.poll()) != null; ) {
                Backend.sql(admin, "drop database if exists " + db + " with (force)");
            }
            call(1101, admin);
        }
        if (!MARIA_DATABASES.isEmpty()) {
            int admin = Backend.connect(101, 101, "");
            for (String db; (db = MARIA_DATABASES.poll()) != null; ) {
                Backend.sql(admin, "drop database if exists " + db);
            }
            call(1101, admin);
        }
    }
}
