/*
 * Static request handlers that each build an ApiResult, set errNo 0 and put the output under "res"
 * on success, or set errNo -1 with the throwable's text (logged to standard error) on failure.
 * Most read "sql" and map "type" to a Druid DbType for parsing, formatting or splitting. minify
 * scans the text itself without a parser. explain runs against the live session picked by the
 * request and chooses its plan query from the session's dbType code.
 */
package com.sqltool.engine.sql;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantatia.ApiResult;
import com.lantatia.DbRequestHandler;
import com.lantatia.DbSession;
import com.lantatia.test.TestMain;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL text jobs: the SQL comes in "sql", the dialect name in "type", the result goes out in "res".
 */
public final class SqlFormatter {
    /**
     * Skips leading whitespace and opening parentheses and captures the first word, so "  (select
     * 1)" yields "select".
     */
    private static final Pattern LEADING_WORD = Pattern.compile("[\\s(]*(\\w+)");

    public static ApiResult format(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            String result = SQLUtils.format(req.getString("sql"), DbType.of(req.getString("type")));
            res.setErrNo(0);
            res.put("res", result);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * Each run of whitespace and comments becomes one space; quoted text is copied as it is.
     */
    public static ApiResult minify(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            String sql = req.getString("sql");
            // MySQL text also treats '#' as a line comment and backslash as an escape inside
            // quotes.
            boolean mysql = DbType.of(req.getString("type")) == DbType.mysql;
            StringBuilder out = new StringBuilder();
            boolean blank = false;
            int i = 0;
            while (i < sql.length()) {
                char c = sql.charAt(i);
                int end = i + 1;
                // A line comment ends at the newline, which is left for the whitespace branch;
                // with no newline, end is -1 and the scan stops.
                if (sql.startsWith("--", i) || mysql && c == '#') {
                    end = sql.indexOf('\n', i);
                } else if (sql.startsWith("/*", i)) {
                    end = sql.indexOf("*/", i + 2);
                    if (end >= 0) {
                        end += 2;
                    }
                } else if (!Character.isWhitespace(c)) {
                    // The single space is written only before a following token, so the output
                    // never starts or ends with one: "SELECT  a -- x\n FROM t" becomes "SELECT a
                    // FROM t".
                    if (blank && out.length() > 0) {
                        out.append(' ');
                    }
                    blank = false;
                    // A quote copies through its matching quote; under MySQL a backslash inside
                    // '…' or "…" skips the next character, so 'a\'b' stays one literal.
                    if (c == '\'' || c == '"' || c == '`') {
                        while (end < sql.length() && sql.charAt(end) != c) {
                            if (mysql && c != '`' && sql.charAt(end) == '\\') {
                                end++;
                            }
                            end++;
                        }
                        // An unterminated quote copies to the end of the text instead of past it.
                        end = Math.min(end + 1, sql.length());
                    }
                    out.append(sql, i, end);
                    i = end;
                    continue;
                }
                blank = true;
                // Both comments and whitespace only set the blank flag, so a comment between two
                // words still leaves one space.
                i = end < 0 ? sql.length() : end;
            }
            res.setErrNo(0);
            res.put("res", out.toString());
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult split(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            JSONArray list = new JSONArray();
            // Druid returns each statement's text; they are copied into a JSON array in order.
            list.addAll(SQLParserUtils.split(req.getString("sql"), DbType.of(req.getString("type"))));
            res.setErrNo(0);
            res.put("res", list);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * For each statement its text and its lower-case leading keyword (sqlType).
     */
    public static ApiResult parse(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            DbType dbType = DbType.of(req.getString("type"));
            JSONArray list = new JSONArray();
            for (String sql : SQLParserUtils.split(req.getString("sql"), dbType)) {
                // Leading comments are removed first so that the keyword is the statement's first
                // real word; text with no word gets an empty sqlType.
                Matcher m = LEADING_WORD.matcher(SQLParserUtils.removeLeftComment(sql, dbType));
                JSONObject item = new JSONObject();
                item.put("sql", sql);
                // Locale.ROOT keeps the lower-cased keyword the same under every default locale,
                // as it is compared with the session's lower-case keyword sets.
                item.put("sqlType", m.lookingAt() ? m.group(1).toLowerCase(Locale.ROOT) : "");
                list.add(item);
            }
            res.setErrNo(0);
            res.put("res", list);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult explain(JSONObject req) {
        ApiResult res = new ApiResult();
        DbSession session = DbRequestHandler.getConnection(req);
        // A closed or missing session is reported with -1003 before any SQL is built.
        if (!DbRequestHandler.isConnected(session)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            String sql = req.getString("sql");
            String planSql;
            // Codes 101 and 104 prefix EXPLAIN and 105 prefixes EXPLAIN QUERY PLAN; 103 stores the
            // plan with EXPLAIN PLAN FOR and then reads it through DBMS_XPLAN.DISPLAY; any other
            // code, 102 included, gets an error.
            switch (session.dbType) {
                case 101:
                case 104:
                    planSql = "EXPLAIN " + sql;
                    break;
                case 105:
                    planSql = "EXPLAIN QUERY PLAN " + sql;
                    break;
                case 103:
                    planSql = "select * from table(DBMS_XPLAN.DISPLAY)";
                    break;
                default:
                    res.setErrNo(-1);
                    res.setErrInfo("Explain is not supported for this database type.");
                    return res;
            }
            // Holding the connection lock keeps the database switch and the statements together
            // against other code locking the same connection.
            synchronized (session.connection) {
                // Does nothing when dbName is blank or already current.
                session.selectDatabase(req.getString("dbName"));
                try (Statement stmt = session.createStatement()) {
                    if (session.dbType == 103) {
                        // Must run on the same connection before the plan is read, since
                        // DBMS_XPLAN.DISPLAY shows the plan stored last.
                        stmt.execute("EXPLAIN PLAN FOR " + sql);
                    }
                    try (ResultSet rs = stmt.executeQuery(planSql)) {
                        // Reads every row (no limit), with the column names and types.
                        session.fillResult(res, rs);
                    }
                }
            }
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult validate(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            // The parsed statements are discarded; only whether parsing succeeds matters.
            SQLUtils.parseStatements(req.getString("sql"), DbType.of(req.getString("type")));
            res.setErrNo(0);
        } catch (ParserException e) {
            res.setErrNo(-1);
            res.setErrInfo(e.getMessage());
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }
}
