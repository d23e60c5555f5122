/*
 * Sends JSON requests for the SQL tool functions and the text formatter through Backend.request
 * and Backend.call, then checks the "res", "errNo" and "errInfo" fields of each reply. Most tests
 * use the tool helper on session 0. The explain test first opens a PostgreSQL session and a SQLite
 * file session, and the explain request carries no dialect.
 */
package com.lantatia;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL tools (1025, 1026, 1205, 1215, 1216, 1220) and formatText (1111).
 */
class SqlToolsTest {

    /**
     * The two statements are split by a line comment, and the update's literal contains "--", so
     * tests can check that text inside quotes is never treated as a comment.
     */
    static final String SCRIPT = "select a, b from t where id = 1;\n-- note\nupdate t set a = 'x -- y' where id = 2";

    @TempDir
    Path tmp;

    /**
     * Uses session 0 and puts the SQL text and dialect name into the request, then returns the
     * reply as received.
     */
    static JSONObject tool(int funcId, String sql, String type) throws Exception {
        JSONObject req = Backend.request(funcId, 0);
        req.put("sql", sql);
        req.put("type", type);
        return Backend.call(req);
    }

    @Test
    void formatsStatements() throws Exception {
        JSONObject res = tool(1025, SCRIPT, "mysql");
        assertEquals(0, res.getIntValue("errNo"));
        // The select is expected upper-cased, with one clause per line and its semicolon kept.
        assertTrue(res.getString("res").startsWith("SELECT a, b\nFROM t\nWHERE id = 1;"), res.getString("res"));
        assertTrue(res.getString("res").contains("UPDATE t\nSET a = 'x -- y'"), res.getString("res"));
    }

    @Test
    void minifiesToOneLineKeepingLiterals() throws Exception {
        JSONObject res = tool(1026, SCRIPT + " /* end */", "postgresql");
        // The "-- note" line comment and the trailing block comment are expected to vanish and
        // newlines to become single spaces, while 'x -- y' survives untouched.
        assertEquals("select a, b from t where id = 1; update t set a = 'x -- y' where id = 2", res.getString("res"));
    }

    @Test
    void splitsAndParsesStatements() throws Exception {
        JSONArray parts = tool(1215, SCRIPT, "postgresql").getJSONArray("res");
        assertEquals(2, parts.size());
        // The part is trimmed, so only the statement text between separators is compared.
        assertEquals("select a, b from t where id = 1", parts.getString(0).trim());

        JSONArray parsed = tool(1205, SCRIPT, "mysql").getJSONArray("res");
        assertEquals("select", parsed.getJSONObject(0).getString("sqlType"));
        assertEquals("update", parsed.getJSONObject(1).getString("sqlType"));
    }

    @Test
    void blockCommentsStayComments() throws Exception {
        String sql = "select 1; /* keep me */ select 2";
        // The block comment between statements must not become a third part, yet formatting at
        // function 1025 keeps it.
        assertEquals("[\"select 1\",\"select 2\"]", tool(1215, sql, "postgresql").getJSONArray("res").toJSONString());
        assertEquals("select", tool(1205, sql, "postgresql").getJSONArray("res").getJSONObject(1).getString("sqlType"));
        assertTrue(tool(1025, sql, "postgresql").getString("res").contains("/* keep me */"));
    }

    @Test
    void validatesInTheDialect() throws Exception {
        assertEquals(0, tool(1220, SCRIPT, "postgresql").getIntValue("errNo"));
        JSONObject bad = tool(1220, "select * from t where", "mysql");
        // Invalid SQL yields errNo -1 with a non-empty errInfo rather than an exception.
        assertEquals(-1, bad.getIntValue("errNo"));
        assertTrue(bad.getString("errInfo").length() > 0);
    }

    @Test
    void explainsOnTheSessionDialect() throws Exception {
        int pg = Backend.connect(104, 104, "postgres");
        JSONObject req = Backend.request(1216, pg);
        req.put("sql", "select * from pg_class where oid = 1");
        JSONObject plan = Backend.call(req);
        assertEquals("QUERY PLAN", plan.getJSONArray("columns").getString(0));
        // The plan's rows are expected to name pg_class, so the request ran as PostgreSQL EXPLAIN
        // on this session.
        assertTrue(plan.getJSONArray("rows").toJSONString().contains("pg_class"));

        int lite = Backend.connect(105, 105, tmp.resolve("e.db").toString());
        Backend.sql(lite, "create table s1 (id integer primary key, v text)");
        req = Backend.request(1216, lite);
        req.put("sql", "select * from s1 where id = 1");
        assertTrue(Backend.call(req).getJSONArray("rows").toJSONString().contains("SEARCH s1"));

        // After request 1101 on the SQLite session, the same explain request is expected to fail
        // with -1003.
        Backend.call(Backend.request(1101, lite));
        assertEquals(-1003, Backend.call(req).getIntValue("errNo"));
    }

    @Test
    void formatTextIndentsJsonXmlAndSql() throws Exception {
        JSONObject req = Backend.request(1111, 0);
        req.put("indents", 4);
        req.put("req", "{\"a\":[1]}");
        // With indents 4, each nesting level adds four spaces: the array sits at 4 and its element
        // at 8.
        assertEquals("{\n    \"a\":[\n        1\n    ]\n}", Backend.call(req).getString("res"));
        req.put("req", "<a><b>x</b></a>");
        assertTrue(Backend.call(req).getString("res").contains("\n    <b>x</b>\n"));
        req.put("req", "select a from t where id = 1\n");
        // Each SQL keyword goes on its own line with its operand indented by four spaces, and the
        // final newline is kept.
        assertEquals("select\n    a\nfrom\n    t\nwhere\n    id = 1\n", Backend.call(req).getString("res"));
        req.put("req", "<a>");
        assertEquals(-1, Backend.call(req).getIntValue("errNo"));
    }

    @Test
    void formatTextKeepsJsonNullsAndKeyOrder() throws Exception {
        JSONObject req = Backend.request(1111, 0);
        req.put("req", "{\"z\":1,\"b\":{\"y\":null,\"x\":[]},\"a\":null}");
        // Without indents the output steps two spaces per level, and keys keep input order z, b, a
        // with their nulls.
        assertEquals("{\n  \"z\":1,\n  \"b\":{\n    \"y\":null,\n    \"x\":[]\n  },\n  \"a\":null\n}", Backend.call(req).getString("res"));
    }
}
