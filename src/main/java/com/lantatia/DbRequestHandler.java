/*
 * Serves the JSON requests of a database client process: each public handler finds or creates the
 * DbSession for the request's connId, works on that session's JDBC connection and returns an
 * ApiResult whose errNo is 0 on success, -1 on a caught error and -1003 when the connection is
 * closed. openConnection copies settings into the session, and connectDriver builds a
 * driver-specific URL and properties, optionally through an SSH port forward, and connects. Later
 * handlers need that open connection. executeSql can park a paged result set in the session under
 * reqNum, which fetchResultSet, updateResultRow and closeResultSet then address as rsReqNum.
 */
package com.lantatia;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dbschema.MongoJdbcDriver;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.lantatia.db.MapRowListener;
import com.lantatia.test.TestMain;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import dm.jdbc.driver.DmDriver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDatabaseException;
import oracle.jdbc.driver.OracleDriver;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.postgresql.util.PSQLException;
import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public final class DbRequestHandler {
    /**
     * Shared writer over System.out that writeResponse locks on, so responses from concurrent
     * handlers never interleave within one output line.
     */
    private static BufferedWriter stdoutWriter;

    static {
        try {
            // UTF-8 is named explicitly so response bytes do not depend on the platform default
            // charset; the fallback writer using the default charset is reached only if the JVM
            // rejects that charset name.
            stdoutWriter = new BufferedWriter(new OutputStreamWriter(System.out, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            stdoutWriter = new BufferedWriter(new OutputStreamWriter(System.out));
        }
    }

    /**
     * Fills the session for connId from the request, checks external driver settings, then
     * delegates to connectDriver. connectDriver's ApiResult replaces res entirely, so a validation
     * error and a connect result never mix; a Throwable escaping connectDriver is logged and
     * answered as -1 with its toString.
     */
    public static ApiResult openConnection(JSONObject req) {
        ApiResult res = new ApiResult();

        // getConnection registers a new empty session when none exists for connId, so opening an
        // id that is already known reuses that session object and overwrites its settings field by
        // field.
        DbSession conn = getConnection(req);

        // dbType comes from typeId and realTypeId from its own field; connectDriver picks its
        // branch by realTypeId, while the listing and error-position code later switches on
        // dbType.
        conn.type = req.getString("type");
        conn.dbType = req.getIntValue("typeId");
        conn.realTypeId = req.getIntValue("realTypeId");
        conn.connName = req.getString("connName");
        conn.host = req.getString("host");
        conn.port = req.getIntValue("port");
        conn.userName = req.getString("userName");
        conn.password = req.getString("password");
        // dbName is trimmed to an empty string rather than null, so later code can test its
        // length, while libPath becomes null when blank and is only used for external drivers.
        conn.dbName = StringUtils.trimToEmpty(req.getString("dbName"));
        conn.connStr = req.getString("connStr");
        conn.autoCommit = req.getBooleanValue("autoCommit");
        conn.libPath = StringUtils.trimToNull(req.getString("libPath"));
        Boolean strictMode;
        // strictMode is only overwritten when the request carries it, so otherwise the session
        // keeps its earlier or default value; without strict mode the MySQL-style branches clear
        // sql_mode after connecting.
        if ((strictMode = req.getBoolean("strictMode")) != null) {
            conn.strictMode = strictMode;
        }
        conn.serverTimezone = req.getString("serverTimezone");
        // The zone is trimmed and a "UTC" prefix followed by an offset is rewritten to "GMT":
        // "UTC+08:00" becomes "GMT+08:00", while plain "UTC" (length 3) stays as it is.
        if (conn.serverTimezone != null) {
            conn.serverTimezone = conn.serverTimezone.trim();
            if (conn.serverTimezone.length() > 3 && conn.serverTimezone.toUpperCase().startsWith("UTC")) {
                conn.serverTimezone = "GMT" + conn.serverTimezone.substring(3);
            }
        }
        // "LocalTimezone" in any letter case is replaced by this JVM's default zone id, so the
        // server session uses the same zone as the client process.
        if ("LocalTimezone".equalsIgnoreCase(conn.serverTimezone)) {
            conn.serverTimezone = TimeZone.getDefault().getID();
        }
        String encoding;
        // A blank or missing encoding leaves any encoding already on the session untouched instead
        // of clearing it.
        if ((encoding = req.getString("encoding")) != null && !encoding.isBlank()) {
            conn.encoding = encoding.trim();
        }

        // All four driver fields are trimmed to empty strings, so the endsWith and isEmpty checks
        // below and the "url" comparison in connectDriver never meet null.
        JSONObject driverInfo = conn.getDriverInfo();
        conn.connectBy = StringUtils.trimToEmpty(driverInfo.getString("connect_by"));
        conn.connUrl = StringUtils.trimToEmpty(driverInfo.getString("conn_url"));
        conn.driverFile = StringUtils.trimToEmpty(driverInfo.getString("driverFile"));
        conn.driverClass = StringUtils.trimToEmpty(driverInfo.getString("driverClass"));
        // An external driver must name a .jar file and a driver class, otherwise -1 is returned
        // before anything is loaded. The jar path is libPath joined with driverFile; with no
        // libPath, defaultString supplies an empty first segment, so "x.jar" stays a path relative
        // to the working directory.
        if (!conn.isBuiltinDriver()) {
            if (!conn.driverFile.endsWith(".jar")) {
                res.setErrNo(-1);
                res.setErrInfo("Invalid Jar file");
                return res;
            }
            if (StringUtils.isEmpty(conn.driverClass)) {
                res.setErrNo(-1);
                res.setErrInfo("Invalid driver class");
                return res;
            }
            conn.driverPath = Paths.get(StringUtils.defaultString(conn.libPath), conn.driverFile).toString();
        }

        // Exceptions from connectDriver are mostly caught inside it; this catch is for anything
        // thrown outside its own try, and reports it the same way as -1.
        try {
            res = connectDriver(conn);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * Builds the JDBC URL and property set for the session's realTypeId and connects. With
     * driverPropOnly it only asks the driver for its supported properties and returns them as
     * driverProp without connecting. A NoClassDefFoundError while creating or using a driver
     * answers -1007 with the expected driver class and download locations; any other failure
     * becomes -1 via the outer catch. After a successful connect it applies autoCommit and reports
     * the database version and product name.
     */
    private static ApiResult connectDriver(DbSession conn) {
        ApiResult res = new ApiResult();
        try {
            String connStr = null;
            // prop receives each branch's defaults first; userProps from buildProperties are
            // merged afterwards with putAll, so a user value overrides a default of the same name.
            Properties prop = new Properties();
            JSONObject config = conn.getDriverInfo();
            boolean driverPropOnly = config.getBooleanValue("driverPropOnly");
            Properties userProps = conn.buildProperties(config);
            Driver d = null;
            // An external driver class is loaded from the jar and created through its no-argument
            // constructor; every branch below creates its own built-in driver only while d is
            // still null.
            if (!conn.isBuiltinDriver()) {
                Class<?> driverClass = DbUtil.loadClassFromPath(conn.driverPath, conn.driverClass);
                d = (Driver) driverClass.getDeclaredConstructor().newInstance();
            }
            // When connecting by URL, each branch still assembles a URL from host and port but
            // then replaces it with the user's connUrl.
            boolean byConnUrl = "url".equalsIgnoreCase(conn.connectBy);

            conn.urlHost = conn.host;
            conn.urlPort = StringUtils.isBlank(conn.host) ? -1
                    : (conn.host.indexOf(':') >= 0 || conn.host.indexOf(',') >= 0
                    || conn.host.indexOf(';') >= 0 || "url".equalsIgnoreCase(conn.connectBy))
                    ? -1 : conn.port;

            // The SSH tunnel is only opened when a single host and real port are known, the
            // connection is not by URL and no property query is being made, because the forwarder
            // needs exactly one remote endpoint.
            if (!byConnUrl && conn.urlPort > 0 && !driverPropOnly) {
                String proxyType = config.getString("proxy_type");
                if ("ssh".equals(proxyType)) {
                    String host = config.getString("p_host");
                    int port = config.getIntValue("p_port");
                    String username = config.getString("p_username");
                    String password = config.getString("p_passwd");
                    String p_auth_type = config.getString("p_auth_type");
                    String p_key_file = config.getString("p_key_file");
                    String p_passphrase = config.getString("p_passphrase");
                    String p_known_hosts = config.getString("p_known_hosts");
                    // The remote database endpoint is captured before urlHost and urlPort are
                    // redirected to the local end of the tunnel.
                    String remoteHost = conn.urlHost;
                    int remotePort = conn.urlPort;

                    Connection proxySession = new Connection(host, port);
                    // With a known hosts file, only a server whose host key it holds is accepted.
                    KnownHosts knownHosts = StringUtils.isBlank(p_known_hosts) ? null : new KnownHosts(new File(p_known_hosts));
                    // Hosts on a port other than 22 are looked up in the "[host]:port" form used
                    // in known_hosts files; the verifier accepts only HOSTKEY_IS_OK, so an unknown
                    // or changed key makes connect fail.
                    proxySession.connect(knownHosts == null ? null : (hostname, sshPort, algorithm, hostKey) -> knownHosts.verifyHostkey(
                            sshPort == 22 ? hostname : "[" + hostname + "]:" + sshPort, algorithm, hostKey) == KnownHosts.HOSTKEY_IS_OK);
                    boolean isAuthenticated = false;
                    // An auth type containing "KeyPair" in any letter case uses the key file and
                    // passphrase; anything else, null included, uses password authentication.
                    if (StringUtils.containsIgnoreCase(p_auth_type, "KeyPair")) {
                        isAuthenticated = proxySession.authenticateWithPublicKey(username, new File(p_key_file), p_passphrase);
                    } else {
                        isAuthenticated = proxySession.authenticateWithPassword(username, password);
                    }
                    // A failed login closes the SSH connection before throwing, so it is not left
                    // open; the outer catch turns the IOException into -1.
                    if (!isAuthenticated) {
                        proxySession.close();
                        throw new IOException("SSH Authentication failed.");
                    }
                    conn.urlHost = "127.0.0.1";
                    try (ServerSocket s = new ServerSocket(0)) {
                        conn.urlPort = s.getLocalPort();
                    }
                    proxySession.createLocalPortForwarder(conn.urlPort, remoteHost, remotePort);
                    // The SSH connection is stored in the session attributes under "proxy_session"
                    // so the tunnel outlives this method; getSessionValue reads such attributes by
                    // key.
                    conn.attributes.put("proxy_session", proxySession);
                }
            }

            // Each branch sets conn.url, applies its defaults, then either returns early (property
            // query, missing driver classes) or leaves conn.connection open for the common steps
            // after the switch.
            switch (conn.realTypeId) {
                case 101:
                case 110: {
                    conn.url = String.format("jdbc:mysql://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        conn.url += ":" + conn.urlPort;
                    }
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                    }
                    prop.put("rewriteBatchedStatements", "true");
                    prop.put("allowMultiQueries", "true");
                    prop.put("useCompression", "true");
                    prop.put("allowPublicKeyRetrieval", "true");
                    prop.put("useSSL", "false");
                    prop.put("socketTimeout", "0");
                    prop.put("useUnicode", "true");
                    if (StringUtils.isNotBlank(conn.encoding)) {
                        prop.put("characterEncoding", conn.encoding);
                    }
                    try {
                        // A time zone is only sent when one was given, together with
                        // useLegacyDatetimeCode=false.
                        if (StringUtils.isNotBlank(conn.serverTimezone)) {
                            prop.put("useLegacyDatetimeCode", false);
                            prop.put("serverTimezone", conn.serverTimezone);
                        }
                        if (d == null) {
                            d = new com.mysql.cj.jdbc.Driver();
                        }
                        prop.putAll(userProps);
                        // The property query stops here: getPropertyInfo reports the driver's
                        // properties for this URL and property set, and no connection is opened.
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "com.mysql.cj.jdbc.Driver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://downloads.example/download/driver/mysql-connector-j-8.0.33.jar");
                        return res;
                    }
                    // switchDatabase is called after connecting because this URL carries no
                    // database name.
                    conn.switchDatabase(conn.dbName, true);
                    Statement stmt = conn.createStatement();
                    // utf8mb4 is tried first and utf8 only if that fails; both failures are
                    // swallowed so the connect still succeeds on a server that rejects either
                    // statement.
                    try {
                        stmt.execute("SET NAMES utf8mb4");
                    } catch (Exception e) {
                        try {
                            stmt.execute("SET NAMES utf8");
                        } catch (Exception ex) {
                        }
                    }
                    // Without strict mode the session sql_mode is emptied; a server that refuses
                    // the statement does not fail the connect.
                    if (!conn.strictMode) {
                        try {
                            stmt.execute("SET SESSION sql_mode=''");
                        } catch (Exception e) {
                        }
                    }
                    stmt.close();
                    res.setErrNo(0);
                    break;
                }
                case 102: {
                    Security.setProperty("jdk.tls.disabledAlgorithms", "");
                    connStr = String.format("jdbc:sqlserver://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        connStr += ":" + conn.urlPort;
                    }
                    conn.url = connStr;
                    // Connecting by URL also clears authType, so integratedSecurity is never added
                    // on top of a user-supplied URL.
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                        config.put("authType", null);
                    }
                    prop.put("socketTimeout", "0");
                    prop.put("useBulkCopyForBatchInsert", "true");
                    try {
                        if (d == null) {
                            d = new SQLServerDriver();
                        }
                        String authType = config.getString("authType");
                        // An authType containing "Windows" in any letter case turns on
                        // integratedSecurity.
                        if (StringUtils.containsIgnoreCase(authType, "Windows")) {
                            prop.put("integratedSecurity", true);
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                    } catch (SQLException e) {
                        throw e;
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://repo1.maven.org/maven2/com/microsoft/sqlserver/mssql-jdbc/8.2.2.jre11/mssql-jdbc-8.2.2.jre11.jar");
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    res.setErrNo(0);
                    break;
                }
                case 103: {
                    conn.url = null;
                    String serviceType = config.getString("serviceType");
                    String serviceName = config.getString("serviceName");
                    // A serviceType of "SID" yields jdbc:oracle:thin:@host[:port][:sid]; any other
                    // value, null included, yields the //host[:port][/service] form. E.g. host db,
                    // port 1521, SID ORCL gives jdbc:oracle:thin:@db:1521:ORCL; a blank
                    // serviceName adds nothing.
                    if ("SID".equals(serviceType)) {
                        conn.url = "jdbc:oracle:thin:@" + conn.urlHost;
                        if (conn.urlPort > 0) {
                            conn.url += ":" + conn.urlPort;
                        }
                        // jdbc:oracle:thin:@[HOST][:PORT]:SID
                        if (serviceName != null && serviceName.trim().length() > 0) {
                            conn.url += ":" + serviceName;
                        }
                    } else {
                        // jdbc:oracle:thin:@//[HOST][:PORT]/SERVICE
                        conn.url = "jdbc:oracle:thin:@//" + conn.urlHost;
                        if (conn.urlPort > 0) {
                            conn.url += ":" + conn.urlPort;
                        }
                        if (serviceName != null && serviceName.trim().length() > 0) {
                            conn.url += "/" + serviceName;
                        }
                    }
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                        // Connecting by URL clears connAs, so no internal_logon value is added to
                        // a user-supplied URL.
                        config.put("connAs", null);
                    }
                    prop.put("oracle.jdbc.ReadTimeout", "0");
                    prop.put("oracle.net.networkCompression", "on");
                    // A non-blank jdbc.newPassword is passed on trimmed as
                    // oracle.jdbc.newPassword.
                    if (StringUtils.isNotBlank(config.getString("jdbc.newPassword"))) {
                        prop.put("oracle.jdbc.newPassword", config.getString("jdbc.newPassword").trim());
                    }
                    String internal_logon;
                    // A non-blank connAs becomes internal_logon, trimmed.
                    if (StringUtils.isNotBlank(internal_logon = config.getString("connAs"))) {
                        prop.put("internal_logon", internal_logon.trim());
                    }
                    try {
                        if (d == null) {
                            d = new OracleDriver();
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                        // The session time zone is set through the OracleConnection interface
                        // after connecting rather than as a connect property.
                        if (StringUtils.isNotBlank(conn.serverTimezone)) {
                            OracleConnection c = (OracleConnection) conn.connection;
                            c.setSessionTimeZone(conn.serverTimezone);
                        }
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "oracle.jdbc.driver.OracleDriver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl",
                                "https://downloads.example/download/driver/oracle/ojdbc8-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/orai18n-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/rsi-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/simplefan-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/osdt_core-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/osdt_cert-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/oraclepki-19.11.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/ons-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/xmlparserv2-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/ucp-21.10.0.0.jar"
                                        + "\nhttps://downloads.example/download/driver/oracle/xdb-21.10.0.0.jar"
                        );
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    res.setErrNo(0);
                    break;
                }
                case 104: {
                    String initDb = config.getString("init_db");
                    // The database falls back first to init_db, then to "postgres", so this URL
                    // always carries a database part after normalizeIdentifier.
                    if (StringUtils.isBlank(conn.dbName) && StringUtils.isNotBlank(initDb)) {
                        conn.dbName = initDb;
                    }
                    if (StringUtils.isBlank(conn.dbName)) {
                        conn.dbName = "postgres";
                    }
                    conn.url = String.format("jdbc:postgresql://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        conn.url += ":" + conn.urlPort;
                    }
                    if (conn.dbName.length() > 0) {
                        conn.url += "/" + DbUtil.normalizeIdentifier(conn.dbType, conn.dbName);
                    }
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                    }
                    prop.put("loginTimeout", "0");
                    prop.put("reWriteBatchedInserts", "true");
                    prop.put("stringtype", "unspecified");
                    try {
                        if (d == null) {
                            d = new org.postgresql.Driver();
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        // After connecting, the driver and properties are kept on the session,
                        // dbName is set to the catalog the server reports, and selectDatabase is
                        // then called with the name that was requested.
                        conn.connection = d.connect(conn.url, prop);
                        conn.driver = d;
                        conn.properties = prop;
                        String dbName = conn.dbName;
                        conn.dbName = conn.connection.getCatalog();
                        conn.selectDatabase(dbName);
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "org.postgresql.Driver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://repo1.maven.org/maven2/org/postgresql/postgresql/42.3.1/postgresql-42.3.1.jar");
                        return res;
                    }
                    res.setErrNo(0);
                    break;
                }
                case 105: {
                    String dbFile = config.getString("db_file");
                    // db_file is required for a real connect but not for a property query; the URL
                    // is jdbc:sqlite: followed by the file as given.
                    if (!driverPropOnly && StringUtils.isBlank(dbFile)) {
                        res.setErrNo(-1);
                        res.setErrInfo("File name cannot be empty");
                        return res;
                    }
                    conn.url = String.format("jdbc:sqlite:%s", dbFile);
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                    }
                    if (StringUtils.isNotBlank(config.getString("cipher"))) {
                        prop.put("cipher", config.getString("cipher"));
                    }
                    if (StringUtils.isNotBlank(config.getString("legacy"))) {
                        prop.put("legacy", config.getString("legacy"));
                    }
                    // The key arrives encrypted and CipherUtil.transform decrypts it; that needs
                    // its key set earlier by request 1210, otherwise an IllegalStateException ends
                    // the connect as -1.
                    if (!driverPropOnly && StringUtils.isNotBlank(config.getString("key"))) {
                        JSONObject json = new JSONObject();
                        json.put("str", config.getString("key"));
                        json = CipherUtil.transform(1001, json);
                        prop.put("key", json.getString("str"));
                    }
                    try {
                        if (d == null) {
                            d = new JDBC();
                        }
                        SQLiteConfig sqliteConfig = new SQLiteConfig();
                        if (StringUtils.isNotBlank(conn.encoding)) {
                            sqliteConfig.setEncoding(SQLiteConfig.Encoding.getEncoding(conn.encoding));
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            // Each reported property's value is replaced with what prop holds
                            // under that name, null when unset, so the caller sees the values this
                            // connect would use; null entries are skipped.
                            for (int i = 0; i < props.length; i++) {
                                DriverPropertyInfo dpi;
                                if ((dpi = props[i]) == null) {
                                    continue;
                                }
                                dpi.value = prop.getProperty(dpi.name);
                            }
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                        JSONArray attachDb;
                        // Each attachDb entry is attached after the main connect. Missing fields
                        // default to empty strings and entries without a file or name are skipped,
                        // but a non-blank key is decrypted before that check, so a key that fails
                        // to decrypt ends the connect even for an entry that is skipped.
                        if ((attachDb = config.getJSONArray("attachDb")) != null) {
                            for (int i = 0; i < attachDb.size(); i++) {
                                JSONObject oneDb;
                                if ((oneDb = attachDb.getJSONObject(i)) == null) {
                                    continue;
                                }
                                String file = (String) DbUtil.firstNonNull(oneDb.getString("file"), "");
                                String name = (String) DbUtil.firstNonNull(oneDb.getString("name"), "");
                                String key = (String) DbUtil.firstNonNull(oneDb.getString("key"), "");
                                if (StringUtils.isNotBlank(key)) {
                                    JSONObject json = new JSONObject();
                                    json.put("str", key);
                                    json = CipherUtil.transform(1001, json);
                                    key = json.getString("str");
                                }
                                if (StringUtils.isBlank(file) || StringUtils.isBlank(name)) {
                                    continue;
                                }
                                // ATTACH DATABASE '/path/to/file' AS 'db2' KEY '1234';
                                final String attachTemplate = "ATTACH DATABASE '%s' AS '%s' KEY '%s'";
                                // Single quotes in file, name and key are escaped before the
                                // values are placed inside the quoted literals of the ATTACH
                                // statement.
                                String attachSql = String.format(attachTemplate, DbUtil.escapeSingleQuotes(file),
                                        DbUtil.escapeSingleQuotes(name), DbUtil.escapeSingleQuotes(key));
                                // One statement per attachment, closed by try-with-resources; a
                                // failing ATTACH throws out to the outer catch and the whole
                                // connect answers -1.
                                try (Statement s = conn.createStatement()) {
                                    s.execute(attachSql);
                                }
                            }
                        }
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "org.sqlite.JDBC";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://downloads.example/download/driver/sqlite-jdbc-3.37.2.jar");
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    res.setErrNo(0);
                    break;
                }
                case 106: {
                    // Same URL shape, defaults and post-connect charset and sql_mode steps as the
                    // MySQL branch, plus useBulkStmts; the time-zone pair is set before the try
                    // here.
                    connStr = String.format("jdbc:mariadb://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        connStr += ":" + conn.urlPort;
                    }
                    conn.url = connStr;
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                    }
                    prop.put("rewriteBatchedStatements", "true");
                    prop.put("allowMultiQueries", "true");
                    prop.put("useCompression", "true");
                    prop.put("allowPublicKeyRetrieval", "true");
                    prop.put("useSSL", "false");
                    prop.put("socketTimeout", "0");
                    prop.put("useUnicode", "true");
                    prop.put("useBulkStmts", "true");
                    if (StringUtils.isNotBlank(conn.encoding)) {
                        prop.put("characterEncoding", conn.encoding);
                    }
                    if (StringUtils.isNotBlank(conn.serverTimezone)) {
                        prop.put("useLegacyDatetimeCode", false);
                        prop.put("serverTimezone", conn.serverTimezone);
                    }
                    try {
                        if (d == null) {
                            d = new org.mariadb.jdbc.Driver();
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "org.mariadb.jdbc.Driver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://repo1.maven.org/maven2/org/mariadb/jdbc/mariadb-java-client/2.6.2/mariadb-java-client-3.1.3.jar");
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    Statement stmt = conn.createStatement();
                    try {
                        stmt.execute("SET NAMES utf8mb4");
                    } catch (Exception e) {
                        try {
                            stmt.execute("SET NAMES utf8");
                        } catch (Exception ex) {
                        }
                    }
                    if (!conn.strictMode) {
                        try {
                            stmt.execute("SET SESSION sql_mode=''");
                        } catch (Exception e) {
                        }
                    }
                    stmt.close();
                    res.setErrNo(0);
                    break;
                }
                case 107: {
                    conn.url = String.format("jdbc:mongodb://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        conn.url += ":" + conn.urlPort;
                    }
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                    }
                    try {
                        if (d == null) {
                            d = new MongoJdbcDriver();
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "com.dbschema.MongoJdbcDriver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://downloads.example/download/driver/mongo-jdbc-standalone-1.11.jar");
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    res.setErrNo(0);
                    break;
                }
                case 108: {
                    conn.url = String.format("jdbc:dm://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        conn.url += ":" + conn.urlPort;
                    }
                    if (byConnUrl) {
                        // Connecting by URL clears connAs, as in the Oracle branch.
                        conn.url = conn.connUrl;
                        config.put("connAs", null);
                    }
                    prop.put("isCompress", "true");
                    prop.put("compress", "2");
                    if (StringUtils.isNotBlank(conn.serverTimezone)) {
                        prop.put("localTimezone", conn.serverTimezone);
                    }
                    if (StringUtils.isNotBlank(config.getString("jdbc.newPassword"))) {
                        prop.put("userNewPwd", config.getString("jdbc.newPassword").trim());
                    }
                    try {
                        if (d == null) {
                            d = new DmDriver();
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "dm.jdbc.driver.DmDriver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl",
                                "https://downloads.example/download/driver/dameng/DmJdbcDriver18-8.1.2.192.jar"
                                        + "\nhttps://downloads.example/download/driver/dameng/com-jcraft-jzlib-RELEASE180.jar"
                        );
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    res.setErrNo(0);
                    break;
                }
                case 109: {
                    // MySQL-style URL and defaults under jdbc:oceanbase, followed by the same
                    // charset and sql_mode steps.
                    connStr = String.format("jdbc:oceanbase://%s", conn.urlHost);
                    if (conn.urlPort > 0) {
                        connStr += ":" + conn.urlPort;
                    }
                    conn.url = connStr;
                    if (byConnUrl) {
                        conn.url = conn.connUrl;
                    }
                    prop.put("rewriteBatchedStatements", "true");
                    prop.put("allowMultiQueries", "true");
                    prop.put("useCompression", "true");
                    prop.put("allowPublicKeyRetrieval", "true");
                    prop.put("useSSL", "false");
                    prop.put("socketTimeout", "0");
                    prop.put("useUnicode", "true");
                    if (StringUtils.isNotBlank(conn.encoding)) {
                        prop.put("characterEncoding", conn.encoding);
                    }
                    try {
                        if (StringUtils.isNotBlank(conn.serverTimezone)) {
                            prop.put("useLegacyDatetimeCode", false);
                            prop.put("serverTimezone", conn.serverTimezone);
                        }
                        if (d == null) {
                            d = new com.oceanbase.jdbc.Driver();
                        }
                        prop.putAll(userProps);
                        if (driverPropOnly) {
                            DriverPropertyInfo[] props = d.getPropertyInfo(conn.url, prop);
                            res.setErrNo(0);
                            res.put("driverProp", props);
                            return res;
                        }
                        conn.connection = d.connect(conn.url, prop);
                    } catch (NoClassDefFoundError e) {
                        res.setErrNo(-1007);
                        String defaultDriverClass = "com.oceanbase.jdbc.Driver";
                        res.setErrInfo(e.toString());
                        res.put("driverClass", defaultDriverClass);
                        res.put("downloadUrl", "https://downloads.example/download/driver/oceanbase/oceanbase-client-2.4.3.jar");
                        return res;
                    }
                    conn.switchDatabase(conn.dbName, true);
                    Statement stmt = conn.createStatement();
                    try {
                        stmt.execute("SET NAMES utf8mb4");
                    } catch (Exception e) {
                        try {
                            stmt.execute("SET NAMES utf8");
                        } catch (Exception ex) {
                        }
                    }
                    if (!conn.strictMode) {
                        try {
                            stmt.execute("SET SESSION sql_mode=''");
                        } catch (Exception e) {
                        }
                    }
                    // Session query and transaction timeouts are raised to a large fixed value; a
                    // server rejecting either statement is ignored and the connect still succeeds.
                    try {
                        stmt.execute("SET SESSION ob_query_timeout=3600000000");
                        stmt.execute("SET SESSION ob_trx_timeout=3600000000");
                    } catch (Exception e) {
                    }
                    stmt.close();
                    res.setErrNo(0);
                    break;
                }
                default: {
                    // An unknown realTypeId answers -2 without connecting; an SSH forward opened
                    // above stays in the session attributes.
                    res.setErrNo(-2);
                    res.setErrInfo("db type error");
                    return res;
                }
            }
            // Reached only after a successful connect, since property queries and missing driver
            // classes returned earlier; autoCommit comes from the request.
            conn.connection.setAutoCommit(conn.autoCommit);
            int majorVersion = conn.connection.getMetaData().getDatabaseMajorVersion();
            int minorVersion = conn.connection.getMetaData().getDatabaseMinorVersion();
            res.put("databaseMajorVersion", majorVersion);
            res.put("databaseMinorVersion", minorVersion);
            res.put("databaseProductVersion", conn.connection.getMetaData().getDatabaseProductVersion());
            res.put("databaseProductName", conn.connection.getMetaData().getDatabaseProductName());
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * 断开连接
     */
    public static ApiResult disconnect(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            DbSession conn = getConnection(req);
            // Only the JDBC connection is closed; the session stays registered under connId,
            // unlike releaseConnection, which calls DbSession.close. A request without connId
            // fails inside the try and answers -1.
            DbUtil.closeConnection(conn.connection);
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult commit(JSONObject req) {
        // commit, rollback, the auto-commit calls and the listing handlers below share one
        // pattern: -1003 up front when the session has no open connection, -1 on error, and -1003
        // again when a SQLRecoverableException left the connection closed.
        ApiResult res = new ApiResult();
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            conn.connection.commit();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            // A recoverable SQL error is rechecked against the connection, so a dropped link is
            // reported as -1003 rather than a plain -1.
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult setAutoCommit(JSONObject req) {
        ApiResult res = new ApiResult();
        boolean autoCommit = req.getBooleanValue("autoCommit");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            conn.connection.setAutoCommit(autoCommit);
            // The session flag changes only after the driver accepted the new mode, so
            // executeSql's needCommit decisions follow the connection's real state.
            conn.autoCommit = autoCommit;
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult getAutoCommit(JSONObject req) {
        ApiResult res = new ApiResult();
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            res.put("autoCommit", conn.connection.getAutoCommit());
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult rollback(JSONObject req) {
        ApiResult res = new ApiResult();
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            conn.connection.rollback();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * Runs one SQL text under a lock on the session's connection, so concurrent requests on one
     * session do not interleave. Optionally counts rows by wrapping the query, binds params as
     * strings, then either parks a result set for paging (pageSize > 0) or returns up to 10000
     * rows at once; non-query results sum their update counts and gather warnings. queryMS is set
     * for every call that gets past the connection check.
     */
    public static ApiResult executeSql(JSONObject req) {
        ApiResult res = new ApiResult();
        String sql = req.getString("sql");
        String dbName = req.getString("dbName");
        String sqlType = req.getString("sqlType");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        Statement stmt = null;
        ResultSet resultSet = null;
        long startTs = System.currentTimeMillis();
        try {
            int reqNum = req.getIntValue("reqNum");
            boolean calcRowCout = req.getBooleanValue("calcRowCout");
            int pageSize = req.getIntValue("pageSize");
            boolean output = req.getBooleanValue("getOutPutLines");
            // -1 leaves the statement's timeout untouched; a request value of 0 is passed through
            // and means no limit.
            int queryTimeout = -1;
            //0 no time limit
            if (req.containsKey("queryTimeout")) {
                queryTimeout = req.getIntValue("queryTimeout");
            }
            // selectDatabase runs inside the same lock as the statement, so another request cannot
            // switch the database between the switch and the query.
            synchronized (conn.connection) {
                conn.selectDatabase(dbName);
                JSONArray params = req.getJSONArray("params");
                // Counting only applies to select-typed requests; rawSql, when given, is counted
                // instead of sql, and any counting failure is swallowed so the main query still
                // runs without rowCount.
                if (calcRowCout && "select".equalsIgnoreCase(sqlType)) {
                    String sqlRaw;
                    if (StringUtils.isEmpty((sqlRaw = req.getString("rawSql")))) {
                        sqlRaw = sql;
                    }
                    StringBuilder sqlBuffer = new StringBuilder(sqlRaw);
                    // blank out one trailing semicolon so the query can be wrapped
                    for (int i = sqlBuffer.length() - 1; i >= 0; i--) {
                        if (Character.isWhitespace(sqlBuffer.charAt(i))) continue;
                        if (sqlBuffer.charAt(i) == ';') {
                            sqlBuffer.setCharAt(i, ' ');
                        }
                        break;
                    }
                    sqlBuffer = new StringBuilder(sqlBuffer.toString());
                    sqlBuffer.insert(0, "select count(1) from ( ");
                    sqlBuffer.append(" ) tmp ");
                    try {
                        // A separate statement with the same timeout runs the count, so the main
                        // statement is not disturbed.
                        try (Statement countStmt = conn.createStatement()) {
                            if (queryTimeout >= 0) {
                                countStmt.setQueryTimeout(queryTimeout);
                            }
                            if (countStmt.execute(sqlBuffer.toString())) {
                                try (ResultSet countRs = countStmt.getResultSet()) {
                                    if (countRs.next()) {
                                        res.put("rowCount", countRs.getInt(1));
                                    }
                                } catch (Exception e) {
                                    //Ignore
                                }
                            }
                        }
                    } catch (Exception e) {
                        //Ignore
                    }
                }
                // Parameters are bound 1-based in array order, each as a string from getString,
                // leaving conversion to the driver; an absent or empty array uses a plain
                // Statement and execute(sql).
                if (params != null && params.size() > 0) {
                    PreparedStatement pstmt = conn.prepareStatement(sql);
                    for (int i = 0; i < params.size(); i++) {
                        pstmt.setObject(i + 1, params.getString(i));
                    }
                    stmt = pstmt;
                } else {
                    stmt = conn.createStatement();
                }
                if (queryTimeout >= 0) {
                    stmt.setQueryTimeout(queryTimeout);
                }
                // The condition picks the execute call that matches how stmt was created; true
                // means the first result is a result set.
                if (params != null && params.size() > 0 ? ((PreparedStatement) stmt).execute() : stmt.execute(sql)) {
                    resultSet = stmt.getResultSet();
                    // For DML-typed SQL that still returned a result set, the update count is
                    // reported too and needCommit is set when auto-commit is off.
                    if (DbSession.DML_TYPES.contains(sqlType)) {
                        res.put("udRows", stmt.getUpdateCount());
                        if (!conn.autoCommit) {
                            res.put("needCommit", true);
                        }
                    }
                    // Paged mode hands resultSet and stmt to the session under reqNum for later
                    // fetchResultSet calls; nulling the locals keeps the finally block from
                    // closing what the session now holds.
                    if (pageSize > 0) {
                        conn.openResultSet(reqNum, resultSet, stmt, pageSize);
                        conn.fillResult(reqNum, res, true);
                        if (output) {
                            res.put("outputLines", SqlScriptGenerator.getServerOutput(conn, stmt));
                        }
                        resultSet = null;
                        stmt = null;
                    } else {
                        // Unpaged mode copies up to 10000 rows into the response, then the result
                        // set and statement are closed here.
                        conn.fillResult(res, resultSet, 10000, true);
                        if (output) {
                            res.put("outputLines", SqlScriptGenerator.getServerOutput(conn, stmt));
                        }
                        DbUtil.closeResultSet(resultSet);
                        DbUtil.closeStatement(stmt);
                    }
                } else {
                    // Walks all results via getMoreResults, adding every non-negative update count
                    // into udRows (-1 when there were none) and parking only the first result set.
                    // E.g. updates of 3 and 2 rows give udRows 5.
                    int udRows = -1;
                    boolean resultSetAvailable = false;
                    int updateCount = stmt.getUpdateCount();
                    resultSet = stmt.getResultSet();
                    do {
                        if (updateCount >= 0) {
                            if (udRows < 0) {
                                udRows = updateCount;
                            } else {
                                udRows += updateCount;
                            }
                        }
                        if (resultSet != null && !resultSetAvailable) {
                            // The statement is passed as null here, so the session holds only the
                            // result set.
                            conn.openResultSet(reqNum, resultSet, null, pageSize);
                            conn.fillResult(reqNum, res, true);
                            resultSetAvailable = true;
                        }
                        stmt.getMoreResults();
                        updateCount = stmt.getUpdateCount();
                        // A SQLException from getResultSet is taken as "no more results", so the
                        // loop can still end.
                        try {
                            resultSet = stmt.getResultSet();
                        } catch (SQLException e) {
                            //no more results
                            resultSet = null;
                        }
                    } while (updateCount >= 0 || resultSet != null);
                    res.put("udRows", udRows);
                    SQLWarning warn = stmt.getWarnings();
                    String warningText = null;
                    // All chained warnings are joined with newlines into one "warning" string; it
                    // is only set when there was at least one.
                    while (warn != null) {
                        if (warningText == null) {
                            warningText = warn.getMessage();
                        } else {
                            warningText += "\n" + warn.getMessage();
                        }
                        warn = warn.getNextWarning();
                    }
                    if (warningText != null) {
                        res.put("warning", warningText);
                    }
                    if (output) {
                        res.put("outputLines", SqlScriptGenerator.getServerOutput(conn, stmt));
                    }
                    DbUtil.closeResultSet(resultSet);
                    DbUtil.closeStatement(stmt);

                    // With auto-commit off, needCommit is set unless sqlType is in a skip set:
                    // dbType 102 uses its own set, every other type the general one. A null or
                    // empty sqlType never sets it.
                    if (!conn.autoCommit) {
                        if (sqlType != null && sqlType.length() > 0) {
                            boolean needCommit = false;
                            switch (conn.dbType) {
                                case 102: {
                                    if (!DbSession.MSSQL_COMMIT_SKIP_TYPES.contains(sqlType)) {
                                        needCommit = true;
                                    }
                                    break;
                                }
                                default: {
                                    if (!DbSession.COMMIT_SKIP_TYPES.contains(sqlType)) {
                                        needCommit = true;
                                    }
                                }
                            }
                            if (needCommit) {
                                res.put("needCommit", true);
                            }
                        }
                    }
                }
            }
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            // Unlike the other handlers, -1003 here follows any exception that left the connection
            // closed, not only SQLRecoverableException; the message, not toString, becomes
            // errInfo.
            if (!isConnected(conn)) {
                res.setErrNo(-1003);
            }
            res.setErrInfo(t.getMessage());
            if (conn != null) {
                switch (conn.dbType) {
                    case 103: {
                        // For dbType 103 the error position comes from the cause, and only when
                        // that cause is an OracleDatabaseException.
                        if (t.getCause() != null
                                && t.getCause() instanceof OracleDatabaseException) {
                            OracleDatabaseException oe = (OracleDatabaseException) t.getCause();
                            int position = oe.getErrorPosition();
                            res.put("errorPosition", position);
                        }
                        break;
                    }
                    case 104: {
                        // For dbType 104 the position comes from the server error message of a
                        // PSQLException, when one is attached.
                        if (t instanceof PSQLException) {
                            PSQLException pe = (PSQLException) t;
                            if (pe.getServerErrorMessage() != null) {
                                int position = pe.getServerErrorMessage().getPosition();
                                res.put("errorPosition", position);
                            }
                        }
                        break;
                    }
                }
            }
        } finally {
            // Runs on every exit from the try, so failed queries still report elapsed time; locals
            // handed to the session were nulled, so only objects still owned here are closed.
            long endTs = System.currentTimeMillis();
            res.put("queryMS", endTs - startTs);
            DbUtil.closeResultSet(resultSet);
            DbUtil.closeStatement(stmt);
        }
        return res;
    }

    public static ApiResult releaseConnection(JSONObject req) {
        ApiResult res = new ApiResult();
        DbSession conn;
        // Closes the whole session and ignores any error; errNo is 0 in every case, even when the
        // request has no connId.
        if ((conn = getConnection(req)) != null) {
            try {
                conn.close();
            } catch (Throwable t) {
            }
        }
        res.setErrNo(0);
        return res;
    }

    public static ApiResult formatText(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            Set<String> types = new KeywordSet();
            String str = req.getString("req");
            String type = req.getString("type");
            int indents = req.getIntValue("indents");
            if (type != null) {
                types.contains(type);
            }
            req.getString("formatCase");
            // Line endings become \n first, so CRLF input is formatted like LF input.
            str = str.replaceAll("\r\n|\r", "\n");
            char firstChar = '\0';
            char lastChar = '\0';
            // The first and last non-whitespace characters pick the formatter; both stay '\0' for
            // blank input, which then goes to the SQL formatter.
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    firstChar = str.charAt(i);
                    break;
                }
            }
            for (int i = str.length() - 1; i >= 0; i--) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    lastChar = str.charAt(i);
                    break;
                }
            }
            // indents sets the indent width in spaces; zero or a missing value keeps two spaces.
            String indent = "  ";
            if (indents > 0) {
                indent = StringUtils.repeat(" ", indents);
            }
            String result;
            // Braces or brackets at both ends mean JSON, angle brackets mean XML, anything else
            // SQL. E.g. "[1,2}" mixes the pairs and is formatted as SQL.
            if (firstChar == '{' && lastChar == '}' || firstChar == '[' && lastChar == ']') {
                Object json = JSON.parse(str, Feature.OrderedField);
                // OrderedField keeps the input key order, nulls are written out, and each tab from
                // PrettyFormat is replaced by the chosen indent.
                result = JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", indent);
            } else if (firstChar == '<' && lastChar == '>') {
                // The XML is trimmed before parsing and pretty-printed with the same indent.
                Document sDoc = DocumentHelper.parseText(str.trim());
                OutputFormat format = OutputFormat.createPrettyPrint();
                format.setIndent(indent);
                try (final StringWriter sw = new StringWriter()) {
                    XMLWriter writer = new XMLWriter(sw, format);
                    writer.write(sDoc);
                    writer.close();
                    result = sw.toString();
                }
            } else {
                result = SqlFormatter.format(str, indent);
                // A leading or trailing newline that the input had is added back when the SQL
                // formatter dropped it, so the text keeps its surrounding newlines.
                if (DbUtil.hasLeadingNewline(str)
                        && !DbUtil.hasLeadingNewline(result)) {
                    result = "\n" + result;
                }
                if (DbUtil.hasTrailingNewline(str)
                        && !DbUtil.hasTrailingNewline(result)) {
                    result += "\n";
                }
            }
            res.setErrNo(0);
            res.put("res", result);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo("format error\n" + t.toString());
        }
        return res;
    }

    /**
     * For type "xls", lists each sheet with its header columns; for "json", the union of top-level
     * keys over at most 500 objects; any other type answers 0 with no res.
     */
    public static ApiResult readFileContent(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            String file = req.getString("file");
            String type = req.getString("type");
            String encoding = req.getString("encoding");
            if (StringUtils.isEmpty(encoding)) {
                encoding = "UTF-8";
            }
            if ("xls".equals(type)) {
                List<Map<String, Object>> sheets = new ArrayList<>();
                // A first reader only lists the sheets and is finished before each sheet is read
                // again with its own listener.
                ExcelReader excelReader = EasyExcel.read(file).build();
                List<ReadSheet> sheetInfos = excelReader.excelExecutor().sheetList();
                excelReader.finish();
                for (ReadSheet sheetInfo : sheetInfos) {
                    MapRowListener listener = new MapRowListener();
                    // rowLimit is set to 1 because only the listener's headMap is used; a sheet
                    // with no header map gets only its name.
                    listener.rowLimit = 1;
                    EasyExcel.read(file, listener).sheet(sheetInfo.getSheetName()).doRead();
                    Map<String, Object> m = new HashMap<>();
                    m.put("sheetName", sheetInfo.getSheetName());
                    if (listener.headMap != null) {
                        m.put("column", new ArrayList<>(listener.headMap.values()));
                    }
                    sheets.add(m);
                }
                res.put("res", sheets);
            } else if ("json".equals(type)) {
                Set<String> keySet = new HashSet<>();
                // Reads the file as a stream of JSON values in the given encoding, UTF-8 by
                // default. A JSONException ends the scan and keeps the keys found so far, while a
                // top-level value that is not an object fails the call as -1.
                try (JSONReader reader = new JSONReader(new FileReader(file, Charset.forName(encoding)))) {
                    int count = 0;
                    while (count < 500) {
                        Object obj = reader.readObject();
                        if (obj == null) break;
                        count++;
                        keySet.addAll(((JSONObject) obj).keySet());
                    }
                } catch (JSONException jsone) {
                }
                res.put("res", keySet);
            }
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * Downloads url into a temporary file next to the target and then moves it over the target, so
     * a download that stops midway leaves the target untouched. An existing target that is not
     * writable is refused with -901 before the file is written.
     */
    public static ApiResult downloadFile(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            String file = req.getString("file");
            String url = req.getString("url");
            URLConnection uc = new URL(url).openConnection();

            File oldFile = new File(file);
            if (oldFile.exists()) {
                if (!oldFile.canWrite()) {
                    res.setErrNo(-901);
                    res.setErrInfo("Failed, file read only.\n" + file);
                    return res;
                }
            }
            // The temporary name is the target path with "_download" appended.
            File tmpFile = new File(file + "_download");
            File resultFile = oldFile;
            try (InputStream inputStream = uc.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmpFile);) {
                int bytesread = 0;
                byte[] buffer = new byte[20 * 1024];
                // Reads 20 KB chunks until read returns -1; DbUtil.checkNotInterrupted runs before
                // every read.
                while (true) {
                    DbUtil.checkNotInterrupted();
                    if ((bytesread = inputStream.read(buffer)) < 0) break;
                    out.write(buffer, 0, bytesread);
                }
                out.flush();
                inputStream.close();
                out.close();
                // The move comes after both streams are flushed and closed, so the temporary file
                // is complete and no longer open when it replaces the target.
                Files.move(tmpFile.toPath(), resultFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo("Download error.\n" + t.toString());
        }
        return res;
    }

    public static ApiResult listSchemas(JSONObject req) {
        ApiResult res = new ApiResult();
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            ResultSet resultSet;
            // dbType 103 and 107 list schemas, all other types list catalogs; listTables and the
            // other listing calls likewise pass dbName as the schema for those two types.
            switch (conn.dbType) {
                case 103:
                case 107: {
                    resultSet = conn.connection.getMetaData().getSchemas();
                    break;
                }
                default: {
                    resultSet = conn.connection.getMetaData().getCatalogs();
                    break;
                }
            }
            conn.fillResult(res, resultSet);
            resultSet.close();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * 列出表
     *
     * @param req instructions
     * @return response holding the tables
     */
    public static ApiResult listTables(JSONObject req) {
        ApiResult res = new ApiResult();
        String dbName = req.getString("dbName");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            ResultSet resultSet;
            conn.selectDatabase(dbName);
            // How dbName reaches getTables depends on dbType: 102 and 104 use it as catalog with
            // the request's schema, 103 quotes it and uses it as schema, 107 uses it unchanged as
            // schema, and all others use it as catalog with no schema.
            switch (conn.dbType) {
                case 102:
                case 104: {
                    String schema = req.getString("schema");
                    resultSet = conn.connection.getMetaData().getTables(dbName, schema, null, new String[]{"TABLE"});
                    break;
                }
                case 103: {
                    String dname = DbUtil.quoteIdentifier(conn, dbName);
                    resultSet = conn.connection.getMetaData().getTables(null, dname, null, new String[]{"TABLE"});
                    break;
                }
                case 107: {
                    resultSet = conn.connection.getMetaData().getTables(null, dbName, null, new String[]{"TABLE"});
                    break;
                }
                default: {
                    resultSet = conn.connection.getMetaData().getTables(dbName, null, null, new String[]{"TABLE"});
                    break;
                }
            }
            conn.fillResult(res, resultSet);
            resultSet.close();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult listViews(JSONObject req) {
        ApiResult res = new ApiResult();
        String dbName = req.getString("dbName");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            ResultSet resultSet = null;
            conn.selectDatabase(dbName);
            switch (conn.dbType) {
                case 102:
                case 104: {
                    String schema = req.getString("schema");
                    resultSet = conn.connection.getMetaData().getTables(dbName, schema, null, new String[]{"VIEW"});
                    break;
                }
                case 103: {
                    String dname = DbUtil.quoteIdentifier(conn, dbName);
                    resultSet = conn.connection.getMetaData().getTables(null, dname, null, new String[]{"VIEW"});
                    break;
                }
                // 107 has no view lookup and leaves resultSet null.
                case 107: {
                    break;
                }
                default: {
                    resultSet = conn.connection.getMetaData().getTables(dbName, null, null, new String[]{"VIEW"});
                    break;
                }
            }
            conn.fillResult(res, resultSet);
            DbUtil.closeResultSet(resultSet);
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult listColumns(JSONObject req) {
        ApiResult res = new ApiResult();
        String dbName = req.getString("dbName");
        String tableName = req.getString("tableName");
        // A null dbName or tableName answers -1 with no message, before any session is looked up.
        if (dbName == null || tableName == null) {
            res.setErrNo(-1);
            return res;
        }
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            ResultSet resultSet;
            conn.selectDatabase(dbName);
            switch (conn.dbType) {
                case 102: {
                    String schema = req.getString("schema");
                    dbName = DbUtil.normalizeIdentifier(conn.dbType, dbName);
                    int p;
                    // A qualified "schema.table" name is split at the first dot and overrides the
                    // request's schema. E.g. "sales.orders" gives schema sales and table orders,
                    // and "a.b.c" gives schema a and table b.c; with no schema the default is dbo
                    // here and public for 104.
                    if ((p = tableName.indexOf('.')) >= 0) {
                        schema = tableName.substring(0, p);
                        tableName = tableName.substring(p + 1);
                    }
                    if (schema == null || schema.length() == 0) {
                        schema = "dbo";
                    }
                    schema = DbUtil.normalizeIdentifier(conn.dbType, schema);
                    tableName = DbUtil.normalizeQualifiedName(conn.dbType, tableName);
                    resultSet = conn.connection.getMetaData().getColumns(dbName, schema, tableName, null);
                    break;
                }
                case 103: {
                    dbName = DbUtil.normalizeIdentifier(conn.dbType, dbName);
                    tableName = DbUtil.normalizeQualifiedName(conn.dbType, tableName);
                    resultSet = conn.connection.getMetaData().getColumns(null, dbName, tableName, null);
                    break;
                }
                case 104: {
                    String schema = req.getString("schema");
                    dbName = DbUtil.normalizeIdentifier(conn.dbType, dbName);
                    int p;
                    if ((p = tableName.indexOf('.')) >= 0) {
                        schema = tableName.substring(0, p);
                        tableName = tableName.substring(p + 1);
                    }
                    if (schema == null || schema.length() == 0) {
                        schema = "public";
                    }
                    schema = DbUtil.normalizeIdentifier(conn.dbType, schema);
                    tableName = DbUtil.normalizeQualifiedName(conn.dbType, tableName);
                    resultSet = conn.connection.getMetaData().getColumns(dbName, schema, tableName, null);
                    break;
                }
                default: {
                    dbName = DbUtil.normalizeIdentifier(conn.dbType, dbName);
                    tableName = DbUtil.normalizeQualifiedName(conn.dbType, tableName);
                    resultSet = conn.connection.getMetaData().getColumns(dbName, null, tableName, null);
                    break;
                }
            }
            conn.fillResult(res, resultSet);
            resultSet.close();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult getCreateTableSql(JSONObject req) {
        ApiResult res = new ApiResult();
        String dbName = req.getString("dbName");
        String tableName = req.getString("tableName");
        if (dbName == null || tableName == null) {
            res.setErrNo(-1);
            return res;
        }
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }

        try {
            String def = null;
            conn.selectDatabase(dbName);
            // Only dbType 102 and 104 produce a definition; other types answer 0 with createSql
            // null. The 104 path uses the session's current schema, not one from the request.
            switch (conn.dbType) {
                case 102:
                    def = SqlScriptGenerator.getTableDefinition(conn.connection, dbName, tableName);
                    break;
                case 104:
                    def = SqlScriptGenerator.getPostgresTableDefinition(conn, conn.schema, tableName);
                    break;
            }
            res.put("createSql", def);
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult fetchResultSet(JSONObject req) {
        ApiResult res = new ApiResult();
        int rsReqNum = req.getIntValue("rsReqNum");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            // Fills the next part of the result set that executeSql parked under rsReqNum.
            conn.fillResult(rsReqNum, res, false);
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult closeResultSet(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            int rsReqNum = req.getIntValue("rsReqNum");
            DbSession conn = getConnection(req);
            // The connection is not checked here, so a parked result set can be released after the
            // link dropped; a request without connId fails as -1.
            conn.closeResultSet(rsReqNum);
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult updateResultRow(JSONObject req) {
        ApiResult res = new ApiResult();
        try {
            int rsReqNum = req.getIntValue("rsReqNum");
            DbSession conn = getConnection(req);
            if (!isConnected(conn)) {
                res.setErrNo(-1003);
                res.setErrInfo("Connection closed.");
                return res;
            }

            int row = req.getIntValue("row");
            JSONObject updateJson = req.getJSONObject("updateJson");
            // A non-positive row or missing updateJson returns before errNo is set.
            if (row <= 0 || updateJson == null) {
                return res;
            }
            // The parked object is cast to DataExporter, and its result set must still be open,
            // otherwise the call answers -1 with "ResultSet Closed.".
            DataExporter rst = (DataExporter) conn.resultSets.get(rsReqNum);
            if (rst == null || rst.resultSet == null || rst.resultSet.isClosed()) {
                throw new Exception("ResultSet Closed.");
            }
            // Locking the parked object keeps other users of the same result set out during the
            // update, and startTime is refreshed on each update.
            synchronized (rst) {
                rst.startTime = System.currentTimeMillis();
                // absolute moves to the 1-based row; each updateJson key is used as a column label
                // before updateRow writes the row back. If the row cannot be reached, errNo stays
                // unset.
                if (rst.resultSet.absolute(row)) {
                    for (String key : updateJson.keySet()) {
                        rst.resultSet.updateObject(key, updateJson.get(key));
                    }
                    rst.resultSet.updateRow();
                    res.setErrNo(0);
                }
            }
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult listProcedures(JSONObject req) {
        ApiResult res = new ApiResult();
        String dbName = req.getString("dbName");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            ResultSet resultSet;
            conn.selectDatabase(dbName);
            switch (conn.dbType) {
                case 102:
                case 104: {
                    String schema = req.getString("schema");
                    resultSet = conn.connection.getMetaData().getProcedures(dbName, schema, null);
                    break;
                }
                case 103: {
                    // For dbType 103, an unquoted name is upper-cased before use as the schema:
                    // scott becomes SCOTT, while a name starting with a double quote is left as
                    // is. A null dbName fails here and answers -1.
                    if (!dbName.startsWith("\"")) {
                        dbName = dbName.toUpperCase();
                    }
                    resultSet = conn.connection.getMetaData().getProcedures(null, dbName, null);
                    break;
                }
                default: {
                    resultSet = conn.connection.getMetaData().getProcedures(dbName, null, null);
                    break;
                }
            }
            conn.fillResult(res, resultSet);
            resultSet.close();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult listFunctions(JSONObject req) {
        ApiResult res = new ApiResult();
        String dbName = req.getString("dbName");
        DbSession conn = getConnection(req);
        if (!isConnected(conn)) {
            res.setErrNo(-1003);
            res.setErrInfo("Connection closed.");
            return res;
        }
        try {
            ResultSet resultSet;
            conn.selectDatabase(dbName);
            switch (conn.dbType) {
                case 102:
                case 104: {
                    String schema = req.getString("schema");
                    resultSet = conn.connection.getMetaData().getFunctions(dbName, schema, null);
                    break;
                }
                case 103: {
                    if (!dbName.startsWith("\"")) {
                        dbName = dbName.toUpperCase();
                    }
                    resultSet = conn.connection.getMetaData().getFunctions(null, dbName, null);
                    break;
                }
                default: {
                    resultSet = conn.connection.getMetaData().getFunctions(dbName, null, null);
                    break;
                }
            }
            conn.fillResult(res, resultSet);
            resultSet.close();
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            if (t instanceof SQLRecoverableException) {
                if (!isConnected(conn)) {
                    res.setErrNo(-1003);
                }
            }
            res.setErrInfo(t.toString());
        }
        return res;
    }

    public static ApiResult getSessionValue(JSONObject req) {
        ApiResult res = new ApiResult();
        String key = req.getString("key");
        if (key == null) {
            return res;
        }
        try {
            DbSession conn = getConnection(req);
            // conn is null only when the request has no connId, because getConnection creates
            // missing sessions; a missing key or connId answers without errNo set, and a missing
            // attribute gives a null value.
            if (conn == null) return res;
            res.put("value", conn.attributes.get(key));
            res.setErrNo(0);
        } catch (Throwable t) {
            TestMain.log(t);
            res.setErrNo(-1);
            res.setErrInfo(t.toString());
        }
        return res;
    }

    /**
     * Returns the session for connId, creating and registering an empty one on first use; null
     * only when the request has no connId.
     */
    public static DbSession getConnection(JSONObject req) {
        Integer connId;
        if ((connId = req.getInteger("connId")) != null) {
            DbSession conn;
            if ((conn = (DbSession) DbSession.sessions.get(connId)) == null) {
                conn = new DbSession();
                conn.id = connId;
                DbSession.sessions.put(connId, conn);
            }
            return conn;
        }
        return null;
    }

    /**
     * Same lookup-or-create as getConnection, taking a bare id instead of a request.
     */
    public static DbSession getOrCreateSession(Integer connId) {
        if (connId != null) {
            DbSession conn;
            if ((conn = (DbSession) DbSession.sessions.get(connId)) == null) {
                conn = new DbSession();
                conn.id = connId;
                DbSession.sessions.put(connId, conn);
            }
            return conn;
        }
        return null;
    }

    public static void writeResponse(String res) {
        // Each response goes out as "res:" plus the text and a newline, flushed at once under the
        // writer lock; write errors are ignored and the response is still logged.
        synchronized (stdoutWriter) {
            try {
                stdoutWriter.write("res:");
                stdoutWriter.write(res);
                stdoutWriter.write('\n');
                stdoutWriter.flush();
            } catch (IOException e) {
            }
            TestMain.log(res);
        }
    }

    public static boolean isConnected(DbSession conn) {
        // False for a null session, a missing or closed connection, or when isClosed itself
        // throws.
        if (conn == null) return false;
        try {
            if (conn.connection == null || conn.connection.isClosed()) {
                return false;
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }
}
