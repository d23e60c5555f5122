package com.lantatia;

import com.alibaba.fastjson.JSON;
import com.lantatia.test.TestMain;
import com.microsoft.sqlserver.jdbc.Geography;
import com.microsoft.sqlserver.jdbc.Geometry;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bson.BsonTimestamp;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.locationtech.jts.io.WKBReader;

public final class DbUtil {
    public static final Set GEOMETRY_TYPES = new GeometryTypes();

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
                System.gc();
            } catch (SQLException e) {
            }
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
            }
        }
    }

    public static void cancelStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.cancel();
            } catch (SQLException e) {
            }
        }
    }

    public static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
            }
        }
    }


    private static org.locationtech.jts.geom.Geometry parseGeometryWithSrid(byte[] b) throws Exception {
        if (b == null)
            return null;

        if (b.length < 5)
        {
            throw new Exception("Invalid geometry inputStream - less than five bytes");
        }

        boolean bigEndian;
        byte[] sridInPostGISFormat = new byte[4];
        System.arraycopy(b, 0, sridInPostGISFormat, 0, 4);
        //read the byte order marker of the WKB part to determine endian
        if (b[4] == 0)
            bigEndian = true;
        else
            bigEndian = false;
        int srid;
        if (bigEndian)
        {
            srid = 0;
            for (int i = 0; i < 4; i++)
                srid = (srid << 8) + (sridInPostGISFormat[i] & 0xff);
        }
        else
        {
            srid = 0;
            for (int i = 0; i < 4; i++)
                srid += (sridInPostGISFormat[i] & 0xff) << (8 * i);
        }
        WKBReader reader = new WKBReader();

        byte[] data = new byte[b.length - 4];
        System.arraycopy(b, 4, data, 0, data.length);
        org.locationtech.jts.geom.Geometry geoTemp = reader.read(data);
        geoTemp.setSRID(srid);
        return geoTemp;
    }

    public static String extractTypeName(String typeExpr) {
        if (typeExpr == null) {
            return typeExpr;
        }
        int p = typeExpr.indexOf("(");
        if (p >= 0) {
            typeExpr = typeExpr.substring(0, p);
        }
        typeExpr = typeExpr.trim().toLowerCase();
        String[] arr = typeExpr.split(" ");
        if (arr.length > 0) {
            return arr[0];
        }
        return typeExpr;
    }

    public static String getColumnString(int dbType, ResultSet rs, int column,Set geometryColumns) {
        Object value = readColumnValue(dbType, rs, column,geometryColumns);
        if (value == null) return null;
        if (value instanceof List) {
            return listToJson((List)value);
        } else if (value instanceof Map) {
            return mapToJson((Map)value);
        }
        return value.toString();
    }

    public static Object getColumnValue(int dbType, ResultSet rs, int column,Set geometryColumns) {
        Object value = readColumnValue(dbType, rs, column,geometryColumns);
        if (value == null) return null;
        if (value instanceof List) {
            return listToJson((List)value);
        } else if (value instanceof Map) {
            return mapToJson((Map)value);
        }
        return value;
    }

    public static Object readColumnValue(int dbType, ResultSet rs, int column, Set geometryColumns) {
        try {
            Object obj = rs.getObject(column);
            switch (dbType) {
                case 107:
                    return convertValue(obj,false);
            }


            if (obj == null) return null;
            try {
                if (obj instanceof String) {
                    return obj;
                } else if (isNumber(obj)) {
                    return obj;
                }else if (obj instanceof Boolean) {
                    switch (dbType) {
                        case 101:
                        case 102:
                        case 103:
                            return rs.getString(column);
                        default:
                            return obj.toString();
                    }
                } else if (obj instanceof Date ) {
                    if (obj instanceof Time) {
                        try {
                            Timestamp time = rs.getObject(column, Timestamp.class);
                            String str = timeFormat.format(time);
                            if (time.getNanos() > 0) {
                                str = str + "." + String.format("%09d", time.getNanos());
                                str = StringUtils.stripEnd(str, "0");
                            }
                            return str;
                        } catch (SQLException e) {

                            Time time = rs.getObject(column, Time.class);
                            return timeFormat.format(time);

                        }
                    }else if (obj instanceof Timestamp) {
                        Timestamp ts = (Timestamp) obj;
                        String str = dateTimeFormat.format(ts);
                        if (ts.getNanos() > 0) {
                            str = str + "." + String.format("%09d", ts.getNanos());
                            str = StringUtils.stripEnd(str, "0");
                        }
                        return str;
                    }else if (obj instanceof java.sql.Date) {
                        java.sql.Date time = rs.getObject(column, java.sql.Date.class);

                        if ("YEAR".equalsIgnoreCase(rs.getMetaData().getColumnTypeName(column))) {
                            return yearFormat.format(time);
                        } else {
                            return dateFormat.format(time);
                        }
                    }
                }else if(obj instanceof LocalDateTime){
                    LocalDateTime lt = (LocalDateTime) obj;
                    String str = lt.format(dateTimeFormatter);
                    if (lt.getNano() > 0) {
                        str = str + "." + String.format("%09d", lt.getNano());
                        str = StringUtils.stripEnd(str, "0");
                    }
                    return str;
                } else if (obj instanceof byte[]) {
                    byte[] bytes = (byte[])obj;
                    try{
                        switch (dbType) {
                            case 101:
                                if(geometryColumns.contains(column)) {
                                    org.locationtech.jts.geom.Geometry geoTemp = parseGeometryWithSrid(bytes);
                                    return geoTemp.toText();
                                }
                                break;
                            case 102:
                                if(geometryColumns.contains(column)) {
                                    String typeName = rs.getMetaData().getColumnTypeName(column);
                                    if("geography".equals(extractTypeName(typeName))){
                                        Geography geometry = Geography.STGeomFromWKB(bytes);
                                        return geometry.toString();
                                    }
                                    Geometry geometry = Geometry.STGeomFromWKB(bytes);
                                    return geometry.toString();
                                }
                                break;
                            case 103:
                                return Hex.encodeHexString(bytes);
                        }
                    }
                    catch(Exception xe){

                    }
                    return Hex.encodeHexString(bytes);
                }
                else if (obj instanceof Struct) {
                    String str = "";
                    try {
                        str = JSON.toJSONString(SqlScriptGenerator.structToList((Struct) obj));
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                    return str;
                }

                switch (dbType) {
                    case 102: {
                        if (obj instanceof microsoft.sql.DateTimeOffset) {
                            return obj.toString();
                        }
                        break;
                    }
                    case 103: {
                        if (obj instanceof oracle.sql.TIMESTAMP) {
                            String value = rs.getString(column);
                            if (value != null && value.endsWith(".0")) {
                                value = value.substring(0, value.length() - 2);
                            }
                            return value;
                        }else if (obj instanceof oracle.sql.TIMESTAMPTZ
                                || obj instanceof oracle.sql.TIMESTAMPLTZ) {
                            String value = rs.getString(column);
                            if (value != null && value.endsWith(".0")) {
                                value = value.substring(0, value.length() - 2);
                            }
                            return value;
                        }else if (obj instanceof Blob) {
                            byte[] bytes = rs.getBytes(column);
                            return Hex.encodeHexString(bytes);
                        }else if (obj instanceof Clob) {
                            return rs.getString(column);
                        }else if(obj instanceof oracle.sql.ROWID){
                            return rs.getString(column);
                        }else if(obj instanceof oracle.jdbc.OracleBfile){
                            oracle.jdbc.OracleBfile value = (oracle.jdbc.OracleBfile)obj;
                            return "BFILENAME('" + quoteString(dbType, value.getDirAlias()) + "', '" + quoteString(dbType, value.getName()) + "')";
                        }else if(obj instanceof oracle.sql.INTERVALDS){
                            return obj.toString();
                        }else if(obj instanceof oracle.sql.INTERVALYM){
                            return obj.toString();
                        }
                        break;
                    }
                    case 104: {
                        if (obj instanceof Array) {
                            return obj.toString();
                        }
                    }
                }

            } catch (NoClassDefFoundError  e) {
                TestMain.handleError(e);
            }
            return obj.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String valueToString(Object obj)
    {
        obj = convertValue(obj,false);

        if (obj == null) return null;
        if (obj instanceof List) {
            return listToJson((List)obj);
        } else if (obj instanceof Map) {
            return mapToJson((Map)obj);
        }
        return obj.toString();
    }

    public static Object normalizeValue(Object obj)
    {
        // nested values are normalized the same way, unquoted: the result is written as JSON
        if (obj instanceof List) {
            List target = new ArrayList();
            for (Object item : (List) obj) target.add(normalizeValue(item));
            return target;
        } else if (obj instanceof Map) {
            Map target = new HashMap();
            for (Object e : ((Map) obj).entrySet()) target.put(((Map.Entry) e).getKey(), normalizeValue(((Map.Entry) e).getValue()));
            return target;
        }
        return convertValue(obj,false);
    }

    private static Object convertValue(Object value,boolean quote)
    {
        if (value == null) return null;
        try {
            if (value instanceof String ) {
                if(quote) return "\""+ escapeJson((String) value, false,false)+"\"";
                return value;
            }else if (isNumber(value)) {
                return value;
            }else if (value instanceof Boolean) {
                return value.toString();
            }else if (value instanceof ObjectId) {
                ObjectId oid = (ObjectId)value;
                if(quote) return "\"" + oid + "\"";
                return oid.toString();
            }else if (value instanceof BsonTimestamp) {
                BsonTimestamp ts = (BsonTimestamp)value;
                return "Timestamp("+ts.getTime()+", "+ts.getInc()+")";
            }else if (value instanceof Date ) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");//这个是你要转成后的时间的格式
                format.setTimeZone(TimeZone.getTimeZone("UTC"));// 时区定义并进行时间获取
                String time = format.format((Date)value);
                if(quote) return "\"" + time + "\"";
                return time;
            }else if (value instanceof Binary) {
                Binary bin = (Binary)value;
                return "BinData("+bin.getType()+", \""+ Base64.getEncoder().encodeToString(bin.getData())+"\")";
            }
            else if (value instanceof List) {
                List list = (List) value;
                List target = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Object item = list.get(i);
                    target.add(convertValue(item,true));
                }
                return target;
            } else if (value instanceof Map) {
                Map map = (Map) value;
                Map target = new HashMap();
                for (Object e : map.entrySet()) {
                    Map.Entry me = (Map.Entry)e;
                    target.put((String)me.getKey(), convertValue(me.getValue(),true));
                }
                return target;
            }
        } catch (NoClassDefFoundError e) {
            TestMain.handleError(e);
        }

        return value.toString();
    }


    public static String getColumnSqlLiteral(int dbType, ResultSet rs, int column, Set geometryColumns) {
        try {
            Object obj = rs.getObject(column);
            if (obj == null) return "null";
            try {
                if (obj instanceof String) {
                    return "'" + quoteString(dbType, (String) obj) + "'";
                }
                else if (obj instanceof Boolean) {
                    String value = rs.getString(column);
                   if(!StringUtils.isNumeric(value)){
                       value = "'" + value + "'";
                   }
                   return value;
                }
                else if (obj instanceof Date ) {
                    if (obj instanceof Time) {
                        String str;
                        try {
                            Timestamp time = rs.getObject(column, Timestamp.class);
                            str = timeFormat.format(time);
                            if (time.getNanos() > 0) {
                                str = str + "." + String.format("%09d", time.getNanos());
                                str = StringUtils.stripEnd(str, "0");
                            }
                        } catch (SQLException e) {

                            Time time = rs.getObject(column, Time.class);
                            str = timeFormat.format(time);

                        }
                        return "'" + str + "'";
                    }
                    else if (obj instanceof Timestamp) {
                        Timestamp ts = (Timestamp) obj;
                        String str = dateTimeFormat.format(ts);
                        if (ts.getNanos() > 0) {
                            str = str + "." + String.format("%09d", ts.getNanos());
                            str = StringUtils.stripEnd(str, "0");
                        }
                        switch (dbType) {
                            case 103:
                                if (ts.getNanos() > 0) {
                                    return "TO_TIMESTAMP('" + str + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
                                } else {
                                    return "TO_DATE('" + str + "', 'YYYY-MM-DD HH24:MI:SS')";
                                }
                        }
                        return "'" + str + "'";
                    }
                    else if (obj instanceof java.sql.Date) {
                        java.sql.Date time = rs.getObject(column, java.sql.Date.class);
                        String str;
                        if ("YEAR".equalsIgnoreCase(rs.getMetaData().getColumnTypeName(column))) {
                            str = yearFormat.format(time);
                        } else {
                            str = dateFormat.format(time);
                        }
                        return "'" + str + "'";
                    }
                }
                else if(obj instanceof LocalDateTime) {
                    LocalDateTime lt = (LocalDateTime) obj;
                    String str = lt.format(dateTimeFormatter);
                    if (lt.getNano() > 0) {
                        str = str + "." + String.format("%09d", lt.getNano());
                        str = StringUtils.stripEnd(str, "0");
                    }
                    return  "'" + str + "'";
                }
                else if (obj instanceof byte[]) {
                    byte[] bytes = (byte[])obj;
                    String str;
                    try {
                        switch (dbType) {
                            case 101:
                                if(geometryColumns.contains(column)) {
                                    org.locationtech.jts.geom.Geometry geoTemp = parseGeometryWithSrid(bytes);
                                    str = geoTemp.toText();
                                    return  "ST_GeomFromText('" + str + "')";
                                }
                                break;
                            case 102:
                                if(geometryColumns.contains(column))
                                {
                                    String typeName = rs.getMetaData().getColumnTypeName(column);
                                    if("geography".equals(extractTypeName(typeName))){
                                        Geography geometry = Geography.STGeomFromWKB(bytes);
                                        str = geometry.toString();
                                        return "geography::STGeomFromText('" + str + "',4326)";
                                    }
                                    Geometry geometry = Geometry.STGeomFromWKB(bytes);
                                    str = geometry.toString();
                                    return  "geometry::STGeomFromText('" + str + "',0)";
                                }
                                break;
                            case 103:
                                str = Hex.encodeHexString(bytes);

                                return "HEXTORAW('" + str + "')";
                            case 104:
                                return "'\\x" + Hex.encodeHexString(bytes) + "'";
                            case 105:
                                return "X'" + Hex.encodeHexString(bytes) + "'";
                        }
                    } catch (Exception xe) {

                    }
                    str = Hex.encodeHexString(bytes);

                    if(str.length() > 0) {
                        return "0x" + str;
                    } else {
                        return "''";
                    }
                }
                else if (obj instanceof Struct) {
                    String str = "";
                    try {
                        str = JSON.toJSONString(SqlScriptGenerator.structToList((Struct) obj));
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                    return "'" + quoteString(dbType, str) + "'";
                }

                switch (dbType) {
                    case 102: {
                        if (obj instanceof microsoft.sql.DateTimeOffset) {
                            return "'" + obj.toString() + "'";
                        }
                        break;
                    }
                    case 103: {
                        if (obj instanceof oracle.sql.TIMESTAMP) {
                            String str = rs.getString(column);
                            if (str != null && str.endsWith(".0")) {
                                str = str.substring(0, str.length() - 2);
                            }
                            return "TO_TIMESTAMP('" + str + "', 'YYYY-MM-DD HH24:MI:SS.FF')";
                        }else if (obj instanceof oracle.sql.TIMESTAMPTZ
                                || obj instanceof oracle.sql.TIMESTAMPLTZ) {
                            String str = rs.getString(column);
                            if (str != null && str.endsWith(".0")) {
                                str = str.substring(0, str.length() - 2);
                            }
                            return "TO_TIMESTAMP_TZ('" + str + "', 'YYYY-MM-DD HH24:MI:SS.FF TZR')";
                        }else if (obj instanceof Blob) {
                            byte[] bytes = rs.getBytes(column);
                            String str = Hex.encodeHexString(bytes);
                            return "HEXTORAW('" + str + "')";
                        }else if (obj instanceof Clob) {
                            String str = rs.getString(column);
                            str = quoteString(dbType,str);
                            return "'" + str + "'";
                        }else if(obj instanceof oracle.sql.ROWID){
                            String s = rs.getString(column);
                            return "'" + s + "'";
                        }else if(obj instanceof oracle.jdbc.OracleBfile){
                            oracle.jdbc.OracleBfile value = (oracle.jdbc.OracleBfile)obj;
                            return "BFILENAME('" + quoteString(dbType,value.getDirAlias()) + "', '" + quoteString(dbType,value.getName()) + "')";
                        }else if(obj instanceof oracle.sql.INTERVALDS){
                            return "'" + obj.toString() + "'";
                        }else if(obj instanceof oracle.sql.INTERVALYM){
                            return "'" + obj.toString() + "'";
                        }
                        break;
                    }
                    case 104: {
                        if (obj instanceof Array) {
                            return "'" + quoteString(dbType, obj.toString()) + "'";
                        }
                    }
                }
            } catch (NoClassDefFoundError e) {
                TestMain.handleError(e);
            }
            return isNumber(obj) ? obj.toString() : "'" + quoteString(dbType, obj.toString()) + "'";
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String quoteString(int dbType,String s) {
        switch (dbType) {
            case 101:
                return escapeJson(s, true,true);
            default:
                return escapeSingleQuotes(s);
        }

    }
    public static String escapeSingleQuotes(String s) {
        if (s == null) return null;
        return s.replace("'", "''");
    }

    private static String escapeJson(String s, boolean escapeSingleQuotes,boolean escapeForwardSlash) {
        if(s == null) return null;
        try {
            StringWriter writer = new StringWriter(s.length() << 1);
            writeEscaped(writer, s, escapeSingleQuotes,escapeForwardSlash);
            return writer.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    private static void writeEscaped(Writer out, String s, boolean escapeSingleQuotes,boolean escapeForwardSlash) throws IOException {
        if(s == null) return;
        int len = s.length();
        for(int i = 0 ; i < len ; i++){
            char ch = s.charAt(i);
            if (escapeSingleQuotes && ch < 32 && "\b\n\r\t".indexOf(ch) < 0) {
                // a MySQL literal (escapeSingleQuotes) has no JSON escape for form feed and the other control characters: NUL as \0, the rest as they are
                out.write(ch == 0 ? "\\0" : String.valueOf(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b':
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\f':
                        out.write('\\');
                        out.write('f');
                        break;
                    case '\n':
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\r':
                        out.write('\\');
                        out.write('r');
                        break;
                    case '\t':
                        out.write('\\');
                        out.write('t');
                        break;
                    default:
                        if (ch > 0xF) {
                            out.write("\\u00" + toHex(ch));
                        } else {
                            out.write("\\u000" + toHex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '"':
                        out.write('\\');
                        out.write('"');
                        break;
                    case '\'':
                        if (escapeSingleQuotes) {
                            out.write('\\');
                        }
                        out.write('\'');
                        break;
                    case '\\':
                        out.write('\\');
                        out.write('\\');
                        break;
                    case '/':
                        if (escapeForwardSlash) {
                            out.write('\\');
                        }
                        out.write('/');
                        break;
                    default:
                        out.write(ch);
                        break;
                }
            }
        }
    }

    private static String toHex(char ch) {
        return Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }



    public static boolean checkNotInterrupted() {
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new Exception("Thread Interrupted");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return true;
    }

    public static Class loadClassFromPath(String path,String className) {
        try {
            File file = new File(path);
            URL url = file.toURI().toURL();
            URL[] urls = new URL[]{url};
            ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
            URLClassLoader classLoader = new URLClassLoader(urls, parentClassLoader);
            return classLoader.loadClass(className);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String qualifyWithSchema(String obj, String schema) {
        if (obj == null)
            return null;

        if (schema != null) {
            schema = schema.trim();
            if (schema.length() > 0)
                return schema + "." + obj;
        }
        return obj;
    }

    public static String quoteIdentifier(int dbType, String obj) {
        if(obj == null) return null;
        obj = obj.trim();
        if(obj.isEmpty()) return obj;

        switch (dbType) {
            case 101: {
                if(!isQuoted(obj)) {
                    obj = "`" + obj.replace("`", "``") + "`";
                }
                break;
            }
            case 102: {
                if(!isQuoted(obj)) {
                    obj = "[" + obj.replace("]", "]]") + "]";
                }
                break;
            }
            case 103: {
                if(!isQuoted(obj)) {
                    obj = obj.toUpperCase();
                    obj = "\"" + obj.replace("\"", "\"\"") + "\"";
                }
                break;
            }
            case 104: {
                if(!isQuoted(obj)) {
                    obj = obj.toLowerCase();
                    obj = "\"" + obj.replace("\"", "\"\"") + "\"";
                }
                break;
            }
            case 105: {
                if(!isQuoted(obj)) {
                    obj = "\"" + obj.replace("\"", "\"\"") + "\"";
                }
                break;
            }
            default: {
                break;
            }
        }

        return obj;
    }

    public static String quoteIdentifier(DbSession dbSession, String obj) {
        if(dbSession == null) return null;
        return quoteIdentifier(dbSession.dbType, obj);
    }

    public static String quoteQualifiedName(int dbType, String obj) {
        if(obj == null) return null;
        obj = obj.trim();
        if(obj.isEmpty()) return obj;

        String schema = "";
        Pair<String,String> p = splitQualifiedName(dbType, obj,schema,false);
        schema = p.getLeft();
        final String nameOnly = p.getRight();

        if(schema!=null && schema.length() > 0) {
            schema = quoteIdentifier(dbType, schema);
        }
        obj = quoteIdentifier(dbType, nameOnly);
        return qualifyWithSchema(obj,schema);
    }

    public static String quoteQualifiedName(DbSession dbSession, String obj) {
        if(dbSession == null) return null;
        return quoteQualifiedName(dbSession.dbType, obj);
    }
    public static String qualifyName(DbSession dbSession, String objectName, String schema) {
        if(dbSession == null) return null;

        objectName = quoteQualifiedName(dbSession,objectName);
        schema = quoteIdentifier(dbSession,schema);

        return qualifyWithSchema(objectName,schema);
    }

    public static String quoteIfMixedCase(DbSession dbSession,String name) {
        if (name == null) return null;
        name = name.trim();
        if (dbSession == null) {
            return name;
        } else {
            switch (dbSession.dbType ) {
                case 103: {
                    if (!name.startsWith("\"") && name != name.toUpperCase()) {
                        name = "\"" + name.replace("\"", "\"\"") + "\"";
                    }
                    return name;
                }
                case 104: {
                    if (!name.startsWith("\"") && name != name.toLowerCase()) {
                        name = "\"" + name.replace("\"", "\"\"")+ "\"";
                    }
                    return name;
                }
                default:
                    return name;
            }
        }
    }

    private static boolean isQuoteChar(char c) {
        switch (c) {
            case '`':
            case '[':
            case ']':
            case '(':
            case ')':
            case '{':
            case '}':
            case '\'':
            case '"':
                return true;
        }
        return false;
    }

    private static boolean isQuoted(String obj) {
        if(obj!=null && obj.length() >= 2) {
            char b = obj.charAt(0);
            char e = obj.charAt(obj.length() - 1);
            if(isQuoteChar(b) && isQuoteChar(e)) return true;
        }
        return false;

    }
    public static String normalizeIdentifier(int dbType, String obj) {
        if(obj == null) return null;
        obj = obj.trim();
        if(obj.isEmpty()) return obj;


        switch (dbType) {
            case 103: {
                if(obj.startsWith("\"") && obj.endsWith("\"")) break;
                obj = obj.toUpperCase();
                break;
            }
            case 104: {
                if(obj.startsWith("\"") && obj.endsWith("\"")) break;
                obj = obj.toLowerCase();
                break;
            }
            default: {

            }
        }
        // drop one quote character at each end, if present
        obj = obj.trim();
        int start = 0;
        int end = obj.length();
        if (obj.length() > 0 && isQuoteChar(obj.charAt(0))) {
            start = 1;
        }
        if (obj.length() > 1 && isQuoteChar(obj.charAt(obj.length() - 1))) {
            end--;
        }
        if (end - start < obj.length()) {
            obj = obj.substring(start, end);
        }
        return obj;
    }

    public static String normalizeIdentifier(DbSession dbSession, String obj) {
        if(dbSession == null) return null;
        return normalizeIdentifier(dbSession.dbType, obj);
    }

    public static String normalizeQualifiedName(int dbType, String obj) {
        if(obj == null) return null;
        obj = obj.trim();
        if(obj.isEmpty()) return obj;

        String schema = "";
        Pair<String,String> p = splitQualifiedName(dbType, obj,schema,false);
        schema = p.getLeft();
        final String nameOnly = p.getRight();

        if(schema!=null && schema.length() > 0) {
            schema = normalizeIdentifier(dbType, schema);
        }
        obj = normalizeIdentifier(dbType, nameOnly);
        return qualifyWithSchema(obj,schema);

    }

    public static String escapeNormalizedName(int dbType, String obj) {
        return escapeSingleQuotes(normalizeQualifiedName(dbType, obj));
    }

    public static String escapeNormalizedName(DbSession dbSession, String obj) {
        if(dbSession == null) return null;
        return escapeNormalizedName(dbSession.dbType, obj);
    }


    public static Pair<String,String> splitQualifiedName(DbSession dbSession, String obj, boolean autoSchema) {
        if(dbSession == null) return null;
        return splitQualifiedName(dbSession.dbType, obj,dbSession.schema,autoSchema);
    }


    private static Pair<String,String> splitQualifiedName(int dbType, String obj, String defSchema, boolean needDefaultSchema) {
        obj = obj.trim();

        String schema = "";
        String nameOnly = obj;
        if(needDefaultSchema) {
            switch (dbType) {
                case 102:
                    schema = "dbo";
                    break;
                case 104:
                    schema = "public";
                    break;
                case 103:
                    schema = defSchema;
                    break;
            }
        }
        int p = obj.indexOf('.');
        if(p>=0) {
            schema = obj.substring(0,p);
            nameOnly = obj.substring(p+1);
        }

        return new ImmutablePair<String,String>(schema,nameOnly);
    }

    public static boolean isTrueString(String s) {
        if(s == null) return false;
        s = s.trim().toLowerCase();
        switch (s) {
            case "1":
            case "yes":
            case "y":
            case "true":
            case "t": {
                return true;
            }
        }
        return false;
    }

    public static boolean endsWithIgnoreCase(String s, String end, boolean ignoreWhitespace) {
        if (s == null || end == null) return false;
        if (s.length() >= end.length()) {
            int skip = 0;
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                if (ignoreWhitespace && Character.isWhitespace(c)) {
                    skip ++;
                }
                else {
                    break;
                }
            }
            if (s.length() - skip < end.length()) return false;
            return end.equalsIgnoreCase(s.substring(s.length() - skip - end.length(), s.length() - skip));
        }
        else {
            return false;
        }
    }

    public static String stripEnclosingQuotes(String obj) {
        if (obj == null) return null;
        obj = obj.trim();
        if (obj.length() > 0 && "`\"'([".indexOf(obj.charAt(0)) >= 0) {
            obj = obj.substring(1);
            if (obj.length() > 0 && "`\"')]".indexOf(obj.charAt(obj.length() - 1)) >= 0) {
                obj = obj.substring(0, obj.length() - 1);
            }
        }
        return obj;
    }

    public static boolean hasLeadingNewline(String text) {
        if(text == null) return false;

        for(int i=0;i<text.length();i++) {
            char c = text.charAt(i);
            if(Character.isWhitespace(c)) {
                if(c == '\n' || c =='\r') {
                    return true;
                }
            }else {
                break;
            }
        }
        return false;
    }
    public static boolean hasTrailingNewline(String text) {
        if(text == null) return false;

        for(int i=text.length()-1;i>=0;i--) {
            char c = text.charAt(i);
            if(Character.isWhitespace(c)) {
                if(c == '\n' || c =='\r') {
                    return true;
                }
            }else {
                break;
            }
        }
        return false;
    }

    public static Object firstNonNull(Object a, Object b) {
        if(a != null) return a;
        return b;
    }

    public static boolean toBoolean(Object obj) {
        if(obj == null) return false;
        if(obj instanceof Boolean) return (Boolean)obj;
        try {
            return Boolean.parseBoolean(obj.toString());
        } catch (Exception e) {
            return false;
        }
    }

    private static String mapToJson(Map m) {
        if (m == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean isFirst = true;
        for (Object k : m.keySet()) {
            if (k == null) continue;
            if (!isFirst) {
                sb.append(",");
            }
            isFirst = false;
            String key = k.toString();
            key = key.trim();
            if (!isQuoted(key)) {
                key = "\"" + escapeJson(key, false, false) + "\"";
            }
            sb.append(key);
            sb.append(":");
            Object value = m.get(k);
            if (value == null) {
                value = "null";
            } else if (value instanceof Map) {
                value = mapToJson((Map)value);
            } else if (value instanceof List) {
                value = listToJson((List)value);
            }
            sb.append(value.toString());
        }
        sb.append("}");
        return sb.toString();
    }

    private static String listToJson(List list) {
        if (list == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean isFirst = true;
        for (Object item : list) {
            if (!isFirst) {
                sb.append(",");
            }
            isFirst = false;
            Object value = item;
            if (value == null) {
                value = "null";
            } else if (value instanceof Map) {
                value = mapToJson((Map)value);
            } else if (value instanceof List) {
                value = listToJson((List)value);
            }
            sb.append(value.toString());
        }
        sb.append("]");
        return sb.toString();
    }

    private static boolean isNumber(Object obj) {
        if ( obj instanceof Number) {
            return true;
        }
        return false;
    }

    static int indexOfColumn(List cols, String name) {
        if (name == null) return -1;
        for (int i = 0; i < cols.size(); i++) {
            Object s = cols.get(i);
            if (name.equals(s)) return i;
        }
        for (int i = 0; i < cols.size(); i++) {
            String s = (String) cols.get(i);
            if (name.equalsIgnoreCase(s)) return i;
        }
        return -1;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
