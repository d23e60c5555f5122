package com.lantatia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库会话：一个 connId 对应一个连接
 */
public final class DbSession {
    /**
     * Sessions by Integer connId.
     */
    public static final Map sessions = new ConcurrentHashMap();

    /**
     * Lower-case leading words of statements, compared with the request's sqlType.
     */
    public static final Set DML_TYPES = new DmlKeywords();
    // statements that commit by themselves need no commit
    public static final Set COMMIT_SKIP_TYPES = new DdlKeywords();
    // SQL Server's DDL is transactional, so only the control words skip the commit
    public static final Set MSSQL_COMMIT_SKIP_TYPES = new ControlKeywords();

    public int id;
    public String type;
    public int dbType;
    public int realTypeId;
    public String connName;
    public String host;
    public int port;
    public String userName;
    public String password;
    public String dbName;
    public String schema;
    public String connStr;
    public boolean autoCommit;
    public String libPath;
    public boolean strictMode;
    public String serverTimezone;
    public String encoding;
    public String connectBy;
    public String connUrl;
    public String driverFile;
    public String driverClass;
    public String driverPath;
    public String url;
    public String urlHost;
    public int urlPort;
    // the driver and properties of the connection, kept to open another database with them
    public Driver driver;
    public Properties properties;

    public Connection connection;
    public Map<String, Object> attributes = new ConcurrentHashMap<>();
    public Map<String, Object> options = new ConcurrentHashMap<>();
    public Map resultSets = new ConcurrentHashMap();
    public List rows;

    private final Set<Thread> activeThreads = ConcurrentHashMap.newKeySet();

    public JSONObject getDriverInfo() {
        JSONObject info = StringUtils.isBlank(connStr) ? null : JSON.parseObject(connStr);
        return info == null ? new JSONObject() : info;
    }

    public Properties buildProperties(JSONObject config) {
        Properties p = new Properties();
        if (StringUtils.isNotEmpty(userName)) {
            p.put("user", userName);
        }
        if (StringUtils.isNotEmpty(password)) {
            p.put("password", password);
        }
        JSONArray driverProp = config.getJSONArray("driverProp");
        if (driverProp != null) {
            for (int i = 0; i < driverProp.size(); i++) {
                JSONObject one = driverProp.getJSONObject(i);
                if (one != null && one.getString("name") != null && one.getString("value") != null) {
                    p.put(one.getString("name"), one.getString("value"));
                }
            }
        }
        return p;
    }

    public boolean isBuiltinDriver() {
        return StringUtils.isBlank(driverFile);
    }

    /**
     * Switches unless the name is blank, or already current and force is not set.
     */
    public void switchDatabase(String name, boolean force) throws SQLException {
        if (StringUtils.isBlank(name) || !force && name.equals(dbName)) {
            return;
        }
        switch (dbType) {
            case 101:
            case 102:
                connection.setCatalog(name);
                break;
            case 107:
                // the driver ignores setCatalog; the shell switches with "use"
                try (Statement st = connection.createStatement()) {
                    st.execute("use " + name);
                }
                break;
            case 103:
                connection.setSchema(DbUtil.normalizeIdentifier(dbType, name));
                break;
            case 104: {
                // a PostgreSQL connection is bound to one database: open one to the other
                if (!name.equals(connection.getCatalog())) {
                    String newUrl = url.replaceFirst("^(jdbc:postgresql://[^/?]*)(/[^?]*)?",
                            "$1/" + Matcher.quoteReplacement(DbUtil.normalizeIdentifier(dbType, name)));
                    Connection c = driver.connect(newUrl, properties);
                    c.setAutoCommit(connection.getAutoCommit());
                    DbUtil.closeConnection(connection);
                    connection = c;
                    url = newUrl;
                }
                break;
            }
        }
        dbName = name;
        schema = dbType == 104 ? "public" : name;
    }

    public void selectDatabase(String name) throws SQLException {
        switchDatabase(name, false);
    }

    public void setSchema(String name) throws SQLException {
        connection.setSchema(name);
    }

    private boolean updatable() throws SQLException {
        return connection.getMetaData().supportsResultSetConcurrency(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    }

    /**
     * Statements whose result sets can move to a row and update it, where the driver supports that.
     */
    public Statement createStatement() throws SQLException {
        if (updatable()) {
            return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        }
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (updatable()) {
            return connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        }
        return connection.prepareStatement(sql);
    }

    /**
     * Keeps the result set under the request number, for fillResult and fetchResultSet to page.
     */
    public void openResultSet(int reqNum, ResultSet rs, Statement stmt, int pageSize) {
        DataExporter holder = new DataExporter(dbType, rs, stmt);
        if (pageSize > 0) {
            holder.pageSize = pageSize;
        }
        closeResultSet(reqNum);
        resultSets.put(reqNum, holder);
    }

    /**
     * One page of the kept result set; the result set stays open after its last row.
     */
    public void fillResult(int reqNum, JSONObject res, boolean first) throws Exception {
        DataExporter holder = (DataExporter) resultSets.get(reqNum);
        if (holder == null || holder.resultSet == null || holder.resultSet.isClosed()) {
            throw new Exception("ResultSet Closed.");
        }
        synchronized (holder) {
            holder.startTime = System.currentTimeMillis();
            fillResult(res, holder.resultSet, holder.pageSize, first);
        }
    }

    public void closeResultSet(int reqNum) {
        DataExporter holder = (DataExporter) resultSets.remove(reqNum);
        if (holder != null) {
            holder.close();
        }
    }

    public void fillResult(JSONObject res, ResultSet rs) throws SQLException {
        fillResult(res, rs, -1, true);
    }

    /**
     * Puts the column names and types (when withColumns) and up to maxRows rows (all when maxRows
     * is 0 or below) into res; hasMore says whether more rows follow. A null rs gives no rows.
     */
    public void fillResult(JSONObject res, ResultSet rs, int maxRows, boolean withColumns) throws SQLException {
        List rowList = new ArrayList();
        boolean hasMore = false;
        if (rs != null) {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            Set geometryColumns = new HashSet();
            List names = new ArrayList();
            List types = new ArrayList();
            for (int i = 1; i <= count; i++) {
                names.add(md.getColumnLabel(i));
                types.add(md.getColumnTypeName(i));
                if (DbUtil.GEOMETRY_TYPES.contains(DbUtil.extractTypeName(md.getColumnTypeName(i)))) {
                    geometryColumns.add(i);
                }
            }
            if (withColumns) {
                res.put("columns", names);
                res.put("columnTypes", types);
            }
            while (maxRows <= 0 || rowList.size() < maxRows) {
                DbUtil.checkNotInterrupted();
                if (!rs.next()) {
                    break;
                }
                List row = new ArrayList();
                for (int i = 1; i <= count; i++) {
                    row.add(DbUtil.getColumnValue(dbType, rs, i, geometryColumns));
                }
                rowList.add(row);
            }
            hasMore = rowList.size() == maxRows;
        }
        res.put("rows", rowList);
        res.put("hasMore", hasMore);
    }

    public void acquire(Thread t) {
        activeThreads.add(t);
    }

    public void release(Thread t) {
        activeThreads.remove(t);
    }

    public int activeCount() {
        return activeThreads.size();
    }

    /**
     * Closes the kept result sets, the connection and the SSH tunnel, and forgets the session.
     */
    public void close() {
        for (Object key : resultSets.keySet()) {
            closeResultSet((Integer) key);
        }
        DbUtil.closeConnection(connection);
        Object proxy = attributes.remove("proxy_session");
        if (proxy instanceof ch.ethz.ssh2.Connection) {
            ((ch.ethz.ssh2.Connection) proxy).close();
        }
        sessions.remove(id);
    }
}
