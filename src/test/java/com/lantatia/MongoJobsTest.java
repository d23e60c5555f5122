/*
 * Runs the connect, query, export, import, dump and keep-alive functions for type 107 against an
 * in-memory mongo-java-server, started once for the class on a free local port. A MongoClient on
 * the same server seeds collections and reads back what the functions wrote, so results are
 * checked outside the code under test. Each test opens sessions through connect(), which records
 * their ids so that disconnect() can send 1001 for each one afterwards. The server's command
 * handler is wrapped to record every find target in FINDS, which the keep-alive test polls.
 */
package com.lantatia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.netty.channel.Channel;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MongoDB jobs (typeId 107, through the MongoDB JDBC driver) against mongo-java-server
 * running in this JVM.
 */
class MongoJobsTest {
    /**
     * "database.collection" of each find command the server has received.
     */
    private static final Set<String> FINDS = ConcurrentHashMap.newKeySet();
    /**
     * Shared by all tests. It is started in startServer and shut down in stopServer.
     */
    private static MongoServer server;
    private static MongoClient client;
    /**
     * The port the system picked when the server bound to port 0. Both the direct client and every
     * connect request use it.
     */
    private static int port;
    /**
     * This field is per instance, and JUnit makes a new instance for each test method by default,
     * so it holds only the current test's sessions.
     */
    private final List<Integer> opened = new ArrayList<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() {
        // Subclassing MemoryBackend lets the test see each command before normal handling. It
        // still returns super's answer, so queries behave as usual.
        server = new MongoServer(new MemoryBackend() {
            @Override
            public de.bwaldvogel.mongo.bson.Document handleCommand(Channel channel, String database,
                    String command, de.bwaldvogel.mongo.bson.Document query) {
                if ("find".equals(command)) {
                    // query.get("find") is the collection name, which gives keys such as
                    // mj_ping.jk_dual.
                    FINDS.add(database + "." + query.get("find"));
                }
                return super.handleCommand(channel, database, command, query);
            }
        });
        // Binding to port 0 lets the system pick a free port, so no fixed port has to be
        // available.
        server.bind("127.0.0.1", 0);
        port = server.getLocalAddress().getPort();
        client = MongoClients.create("mongodb://127.0.0.1:" + port);
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    @AfterEach
    void disconnect() throws Exception {
        // Sends 1001 for each session this test opened. The replies are not checked.
        for (int connId : opened) {
            Backend.call(Backend.request(1001, connId));
        }
    }

    /**
     * Opens a session of type 107 on the test server and fails the test unless errNo is 0. connStr
     * is sent as an empty JSON object.
     */
    private int connect(String dbName) throws Exception {
        int connId = Backend.newConnId();
        JSONObject req = Backend.request(1000, connId);
        req.put("typeId", 107);
        req.put("realTypeId", 107);
        req.put("host", "127.0.0.1");
        req.put("port", port);
        req.put("dbName", dbName);
        req.put("autoCommit", true);
        req.put("connStr", "{}");
        JSONObject res = Backend.call(req);
        assertEquals(0, res.getIntValue("errNo"), res.toJSONString());
        // The id is recorded only after the assertion passes, so disconnect never sends 1001 for a
        // failed connect.
        opened.add(connId);
        return connId;
    }

    /**
     * Sends the request and returns the reply, failing with the whole reply as the message when
     * errNo is not 0.
     */
    private static JSONObject ok(JSONObject req) throws Exception {
        JSONObject res = Backend.call(req);
        assertEquals(0, res.getIntValue("errNo"), res.toJSONString());
        return res;
    }

    /**
     * Runs a shell-style statement through 1004. A null dbName leaves the database given at
     * connect in use, as the next test shows.
     */
    private static JSONObject run(int connId, String dbName, String sql) throws Exception {
        JSONObject req = Backend.request(1004, connId);
        req.put("sql", sql);
        req.put("sqlType", "select");
        req.put("dbName", dbName);
        return ok(req);
    }

    /**
     * Reads every document of a collection straight from the server, without going through the
     * code under test.
     */
    private static List<Document> docs(String db, String collection) {
        return client.getDatabase(db).getCollection(collection).find().into(new ArrayList<>());
    }

    @Test
    void connectAndListDatabasesAndCollections() throws Exception {
        // Seeding a document makes the database and collection exist, so the listings include
        // them.
        client.getDatabase("mj_list").getCollection("things").insertOne(new Document("a", 1));
        int connId = connect("mj_list");

        // The name is searched for anywhere in the rows, because the server also holds other
        // tests' databases.
        JSONObject schemas = ok(Backend.request(1008, connId));
        assertTrue(schemas.getJSONArray("rows").stream()
                .anyMatch(r -> "mj_list".equals(((JSONArray) r).getString(0))), schemas.toJSONString());

        JSONObject req = Backend.request(1009, connId);
        req.put("dbName", "mj_list");
        JSONObject tables = ok(req);
        // The column index is looked up by name, so the test doesn't depend on column order.
        int name = tables.getJSONArray("columns").indexOf("TABLE_NAME");
        assertEquals(1, tables.getJSONArray("rows").size(), tables.toJSONString());
        assertEquals("things", tables.getJSONArray("rows").getJSONArray(0).getString(name));
    }

    @Test
    void executeSqlRunsInTheConnectedThenInTheRequestedDatabase() throws Exception {
        int connId = connect("mj_exec");
        // no dbName in the request: the database given at connect
        run(connId, null, "db.c.insertOne({name: 'ann', age: 30})");
        assertEquals(1, docs("mj_exec", "c").size());
        JSONObject found = run(connId, null, "db.c.find()");
        assertEquals(1, found.getJSONArray("rows").size(), found.toJSONString());
        // Each find row carries the whole document as one JSON string in column 0.
        String doc = found.getJSONArray("rows").getJSONArray(0).getString(0);
        assertTrue(doc.contains("\"name\":\"ann\"") && doc.contains("\"age\":30"), doc);

        // another dbName in the request switches the session to it
        run(connId, "mj_exec2", "db.c.insertOne({name: 'bob'})");
        assertEquals("bob", docs("mj_exec2", "c").get(0).getString("name"));
        // mj_exec still has a single document, so the second insert went only to mj_exec2.
        assertEquals(1, docs("mj_exec", "c").size());
        // Naming mj_exec again moves the session back to it.
        assertEquals(1, run(connId, "mj_exec", "db.c.find()").getJSONArray("rows").size());
    }

    @Test
    void nestedNullsIdsAndDatesStayInTheirJson() throws Exception {
        int connId = connect("mj_nested");
        run(connId, null, "db.c.insertOne({_id: 1, a: [1, null, ObjectId('5f1d7f3e2c9a4b3d2e1f0a9b'), ISODate('2024-01-02T03:04:05Z')]})");
        JSONObject doc = JSON.parseObject(run(connId, null, "db.c.find()").getJSONArray("rows").getJSONArray(0).getString(0));
        // A null inside an array stays null, an ObjectId becomes its hex string, and a date
        // becomes a UTC string with milliseconds and a trailing Z.
        assertEquals("[1,null,\"5f1d7f3e2c9a4b3d2e1f0a9b\",\"2024-01-02 03:04:05.000Z\"]", doc.getJSONArray("a").toJSONString());
    }

    /**
     * Builds, without sending, a 1121 request that exports db.people.find() with a header. Callers
     * add any type-specific fields before sending it.
     */
    private JSONObject export(int connId, String type, Path file) {
        JSONObject req = Backend.request(1121, connId);
        req.put("sql", "db.people.find()");
        req.put("type", type);
        req.put("file", file.toString());
        req.put("includeHead", true);
        return req;
    }

    @Test
    void exportFindToCsvJsonAndSql() throws Exception {
        // The two documents share name but differ in their other keys, so the csv columns have to
        // be merged across documents.
        client.getDatabase("mj_export").getCollection("people").insertMany(List.of(
                new Document("name", "ann").append("age", 30),
                new Document("name", "bob").append("city", "Oslo")));
        int connId = connect("mj_export");

        // csv: one column a key, in first-seen order; a key a document lacks is empty
        Path csv = dir.resolve("p.csv");
        ok(export(connId, "csv", csv));
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        // The columns follow first-seen order: _id, name and age come from ann, then bob adds
        // city.
        assertEquals("_id,name,age,city", lines.get(0));
        // endsWith skips the generated _id. ann has no city, so her line ends with an empty field.
        assertTrue(lines.get(1).endsWith(",ann,30,"), lines.get(1));
        assertTrue(lines.get(2).endsWith(",bob,,Oslo"), lines.get(2));

        Path json = dir.resolve("p.json");
        ok(export(connId, "json", json));
        lines = Files.readAllLines(json, StandardCharsets.UTF_8);
        // The json export writes one document per line, and no header line appears even though
        // includeHead is set.
        assertEquals(2, lines.size());
        assertEquals("ann", JSON.parseObject(lines.get(0)).getString("name"));
        assertEquals("Oslo", JSON.parseObject(lines.get(1)).getString("city"));

        // sql: rows limits the find to its first documents
        Path sql = dir.resolve("p.sql");
        JSONObject req = export(connId, "sql", sql);
        // tableName names the target table of the INSERT statements.
        req.put("tableName", "people");
        req.put("rows", 1);
        ok(req);
        lines = Files.readAllLines(sql, StandardCharsets.UTF_8);
        assertEquals(1, lines.size(), lines.toString());
        // With rows set to 1 only ann is read, so city never enters the column list.
        assertTrue(lines.get(0).startsWith("INSERT INTO people (_id,name,age) VALUES ("), lines.get(0));
        // Strings are single-quoted and numbers are left bare.
        assertTrue(lines.get(0).endsWith(",'ann',30);"), lines.get(0));
    }

    /**
     * Builds a 1122 request that writes into mj_import whatever database the session is on, in
     * batches of 100. Callers add fmap and the format options.
     */
    private static JSONObject importRequest(int connId, String type, Path file, String table) {
        JSONObject req = Backend.request(1122, connId);
        req.put("dbName", "mj_import");
        req.put("type", type);
        req.put("file", file.toString());
        req.put("tarTable", table);
        req.put("batchSize", 100);
        return req;
    }

    @Test
    void importCsvAndJsonIntoCollections() throws Exception {
        // The session is on mj_other, so documents landing in mj_import show that the dbName in
        // the request is used.
        int connId = connect("mj_other");
        Path csv = dir.resolve("in.csv");
        Files.writeString(csv, "name,age\ncat,5\ndan,7\n");
        JSONObject req = importRequest(connId, "csv", csv, "fromcsv");
        req.put("hasHead", true);
        req.put("fieldSep", ",");
        // fmap renames age to years, and the csv value arrives as the string "5", not as a number.
        req.put("fmap", JSON.parseArray("[{\"sf\":\"name\",\"tf\":\"name\"},{\"sf\":\"age\",\"tf\":\"years\"}]"));
        assertEquals(2, ok(req).getIntValue("udRows"));
        List<Document> docs = docs("mj_import", "fromcsv");
        assertEquals(2, docs.size());
        assertEquals("cat", docs.get(0).getString("name"));
        assertEquals("5", docs.get(0).getString("years"));

        // allFields takes each JSON document whole, nested values kept
        Path json = dir.resolve("in.json");
        Files.writeString(json, "{\"name\":\"eve\",\"age\":9,\"x\":{\"y\":1}}\n{\"name\":\"fay\"}\n");
        req = importRequest(connId, "json", json, "fromjson");
        req.put("fmap", new JSONArray());
        req.put("allFields", true);
        assertEquals(2, ok(req).getIntValue("udRows"));
        docs = docs("mj_import", "fromjson");
        assertEquals(2, docs.size());
        // age stays a number here, unlike in the csv import, and the nested x document survives.
        assertEquals(9, docs.get(0).getInteger("age"));
        assertEquals(1, docs.get(0).get("x", Document.class).getInteger("y"));
        assertEquals("fay", docs.get(1).getString("name"));
    }

    @Test
    void dumpDatabaseWritesInsertsAndIndexes() throws Exception {
        // The gone key holds null, to show that a null-valued key is still written. bob carries an
        // array and a nested document.
        client.getDatabase("mj_dump").getCollection("things").insertMany(List.of(
                new Document("name", "ann").append("n", 1).append("gone", null), new Document("name", "bob").append("n", 2)
                        .append("tags", List.of("x")).append("addr", new Document("city", "Oslo"))));
        // A named unique index, expected in the dump as a createIndexes command.
        client.getDatabase("mj_dump").getCollection("things")
                .createIndex(Indexes.ascending("name"), new IndexOptions().name("by_name").unique(true));
        // The session is on another database, and the dbName in the request selects mj_dump.
        int connId = connect("mj_other");
        Path file = dir.resolve("dump.js");
        JSONObject req = Backend.request(1123, connId);
        req.put("file", file.toString());
        req.put("dbName", "mj_dump");
        req.put("tables", List.of("things"));
        // An empty tableColumns object puts no key limit on any collection.
        req.put("tableColumns", new JSONObject());
        // With dropIfExists the dump writes a drop() line for the collection.
        req.put("dropIfExists", true);
        req.put("expData", true);
        ok(req);
        String dump = Files.readString(file, StandardCharsets.UTF_8);
        assertTrue(dump.contains("\ndb.things.drop();\n"), dump);
        List<JSONObject> inserts = new ArrayList<>();
        for (String line : dump.split("\n")) {
            if (line.startsWith("db.things.insertOne(")) {
                // substring(20, length - 2) removes the 20-character prefix db.things.insertOne(
                // and the closing ");", which leaves the document JSON.
                inserts.add(JSON.parseObject(line.substring(20, line.length() - 2)));
            }
        }
        assertEquals(2, inserts.size(), dump);
        assertEquals("ann", inserts.get(0).getString("name"));
        assertTrue(inserts.get(0).containsKey("gone"), dump);
        assertEquals(2, inserts.get(1).getIntValue("n"));
        // nested strings are written once quoted
        assertEquals("x", inserts.get(1).getJSONArray("tags").getString(0));
        assertEquals("Oslo", inserts.get(1).getJSONObject("addr").getString("city"));
        assertTrue(dump.contains("db.runCommand({createIndexes: 'things',indexes: [{\"key\":{\"name\":1},"
                + "\"name\":\"by_name\",\"unique\":true"), dump);
        // The automatic _id_ index is not written.
        assertFalse(dump.contains("_id_"), dump);

        // tableColumns limits each document to the listed keys
        req.put("tableColumns", JSON.parseObject("{\"things\":[\"n\"]}"));
        ok(req);
        // The same request is sent again with only tableColumns changed. ann's line is then
        // exactly {"n":1}.
        assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("\ndb.things.insertOne({\"n\":1});\n"));
    }

    @Test
    void keepAlivePingsAnOpenSession() throws Exception {
        connect("mj_ping");
        // Keep-alive runs on its own schedule, so the test polls FINDS every 200 ms for up to 20
        // seconds rather than expecting the ping at once.
        long deadline = System.currentTimeMillis() + 20_000;
        // The ping shows up as a find on jk_dual in the session's database.
        while (!FINDS.contains("mj_ping.jk_dual") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // If it times out, the message lists every find the server received.
        assertTrue(FINDS.contains("mj_ping.jk_dual"), FINDS.toString());
    }
}
