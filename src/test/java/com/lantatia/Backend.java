/*
 * Starts the program under test inside the test JVM and acts as its client. The program's standard
 * input and output are replaced by NIO pipes. call stamps each request with a fresh reqNum, send
 * writes it as one line and then blocks on the shared ANSWERS map until the reader thread files
 * the res: line that carries the same reqNum. connect and sql build the two requests the tests use
 * most, and turn a non-zero errNo into an AssertionError. All state is static, so every test class
 * in the JVM shares one running program and one counter sequence.
 */
package com.lantatia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs NSMain.main once in the test JVM on piped standard input and output, and talks to it as
 * the client does: one JSON request per line, one res: line per answer, matched by reqNum.
 */
final class Backend {
    /**
     * These are read once, when the class loads. A default applies when the property is unset, and
     * Integer.getInteger also falls back to the default when the value is not a number.
     */
    static final String PG_HOST = System.getProperty("pg.host", "localhost");
    static final int PG_PORT = Integer.getInteger("pg.port", 5432);
    static final String PG_USER = System.getProperty("pg.user", "tester");
    static final String PG_PASSWORD = System.getProperty("pg.password", "tester");
    static final String MARIA_HOST = System.getProperty("mariadb.host", "localhost");
    static final int MARIA_PORT = Integer.getInteger("mariadb.port", 3306);
    static final String MARIA_USER = System.getProperty("mariadb.user", "tester");
    static final String MARIA_PASSWORD = System.getProperty("mariadb.password", "tester");

    /**
     * It is incremented before use, so the first reqNum is 1001. It is never reset, so reqNums
     * stay distinct across all tests in the JVM.
     */
    private static final AtomicInteger REQ_NUM = new AtomicInteger(1000);
    /**
     * The same incrementAndGet rule applies here, so the first connId handed out is 2.
     */
    private static final AtomicInteger CONN_ID = new AtomicInteger(1);
    /**
     * Keys are strings on both sides: the reader files String.valueOf(answer.get("reqNum")), and
     * send looks up the string it stamped. The map's own monitor is the lock used by wait and
     * notifyAll.
     */
    private static final Map<String, JSONObject> ANSWERS = new ConcurrentHashMap<>();
    /**
     * Lines on standard output that are not answers.
     */
    static final List<String> STRAY = new CopyOnWriteArrayList<>();
    /**
     * It stays null until start has run, and it doubles as the started flag.
     */
    private static OutputStream toProgram;

    /**
     * The method is static synchronized, so concurrent first calls start the program only once;
     * later calls leave at the null check.
     */
    private static synchronized void start() throws Exception {
        if (toProgram != null) {
            return;
        }
        Pipe in = Pipe.open();
        Pipe out = Pipe.open();
        System.setIn(Channels.newInputStream(in.source()));
        // The real console is kept before System.out is replaced, so the reader can still report
        // stray lines where they are visible. The replacement PrintStream autoflushes, so each
        // println reaches the pipe at once.
        PrintStream console = System.out;
        System.setOut(new PrintStream(Channels.newOutputStream(out.sink()), true, "UTF-8"));
        toProgram = Channels.newOutputStream(in.sink());
        // The reader parses each res: line after its 4-character prefix and files it under its
        // reqNum. notifyAll wakes every waiting sender, and each sender rechecks its own key.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    Channels.newInputStream(out.source()), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.startsWith("res:")) {
                        console.println("not an answer on standard output: " + line);
                        STRAY.add(line);
                        continue;
                    }
                    JSONObject answer = JSON.parseObject(line.substring(4));
                    synchronized (ANSWERS) {
                        ANSWERS.put(String.valueOf(answer.get("reqNum")), answer);
                        ANSWERS.notifyAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Both threads are daemons, so neither the reader nor the program keeps the JVM alive
        // after the tests end.
        reader.setDaemon(true);
        reader.start();
        Thread main = new Thread(() -> NSMain.main(new String[0]));
        main.setDaemon(true);
        main.start();
    }

    /**
     * Sends one request line and waits for its answer.
     */
    static JSONObject call(JSONObject req) throws Exception {
        start();
        // The stamped reqNum overwrites any reqNum already in req, and it is sent as a string.
        String reqNum = String.valueOf(REQ_NUM.incrementAndGet());
        req.put("reqNum", reqNum);
        return send(req.toJSONString(), reqNum);
    }

    static JSONObject call(String json) throws Exception {
        return call(JSON.parseObject(json));
    }

    static JSONObject send(String line, String reqNum) throws Exception {
        start();
        // Writing under the Backend.class lock keeps lines from concurrent callers from
        // interleaving. The caller's line must already carry reqNum, or the wait below can only
        // end at the deadline.
        synchronized (Backend.class) {
            toProgram.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            toProgram.flush();
        }
        // The wait is bounded at 120_000 ms, which is two minutes per request.
        long deadline = System.currentTimeMillis() + 120_000;
        synchronized (ANSWERS) {
            while (!ANSWERS.containsKey(reqNum)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no answer for reqNum " + reqNum);
                }
                // The remaining time is recomputed after every wakeup, because notifyAll fires for
                // any answer, not only this one.
                ANSWERS.wait(left);
            }
            // Removing the answer keeps the map small and hands each answer to one caller only.
            return ANSWERS.remove(reqNum);
        }
    }

    static int newConnId() {
        return CONN_ID.incrementAndGet();
    }

    static JSONObject request(int funcId, int connId) {
        // new JSONObject(true) keeps insertion order, so funcId and connId lead the serialized
        // line.
        JSONObject req = new JSONObject(true);
        req.put("funcId", funcId);
        req.put("connId", connId);
        return req;
    }

    /**
     * Connects a new session; typeId 104 PostgreSQL, 101 MariaDB through the MySQL driver (or
     * the MariaDB one with realTypeId 106), 105 SQLite (dbName is then the file).
     */
    static int connect(int typeId, int realTypeId, String dbName) throws Exception {
        // The test picks the connId, and funcId 1000 opens the session under it.
        int connId = newConnId();
        JSONObject req = request(1000, connId);
        req.put("typeId", typeId);
        req.put("realTypeId", realTypeId);
        req.put("autoCommit", true);
        JSONObject driver = new JSONObject();
        // Any typeId other than 104 and 105 gets the MariaDB settings. connStr is always sent, and
        // it is "{}" unless the type is SQLite.
        switch (typeId) {
            case 104:
                req.put("host", PG_HOST);
                req.put("port", PG_PORT);
                req.put("userName", PG_USER);
                req.put("password", PG_PASSWORD);
                req.put("dbName", dbName);
                break;
            case 105:
                driver.put("db_file", dbName);
                break;
            default:
                req.put("host", MARIA_HOST);
                req.put("port", MARIA_PORT);
                req.put("userName", MARIA_USER);
                req.put("password", MARIA_PASSWORD);
                req.put("dbName", dbName);
                break;
        }
        req.put("connStr", driver.toJSONString());
        JSONObject res = call(req);
        if (res.getIntValue("errNo") != 0) {
            throw new AssertionError("connect failed: " + res);
        }
        return connId;
    }

    /**
     * Runs one statement on the session and fails on an error answer.
     */
    static JSONObject sql(int connId, String sql) throws Exception {
        JSONObject req = request(1004, connId);
        req.put("sql", sql);
        // The first word, lowercased, becomes sqlType. For example, "  Create table x" gives
        // "create".
        String first = sql.trim().split("\\s+")[0].toLowerCase();
        req.put("sqlType", first);
        JSONObject res = call(req);
        if (res.getIntValue("errNo") != 0) {
            throw new AssertionError(sql + " failed: " + res);
        }
        return res;
    }
}
