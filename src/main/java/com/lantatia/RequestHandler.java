/*
 * Runs one API request on its own thread from parse to reply. The JSON body is parsed,
 * DbRequestHandler.getConnection finds its session, and the thread acquires that session before
 * dispatching on funcId to a handler that builds the ApiResult. Any Throwable becomes an errNo -1
 * reply with the exception text, and DbRequestHandler.writeResponse sends the reply. Only after
 * that is the session released, pairing acquire(this) with release(this).
 */
package com.lantatia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sqltool.engine.sql.SqlFormatter;
import com.lantatia.progress.ProgressRate;

/**
 * 异步线程调用
 */
final class RequestHandler extends Thread {

    /**
     * One raw line of standard input, as NSMain passes it through ApiResult.dispatch; parsed once
     * in run.
     */
    private String requestBody;

    RequestHandler(String body) {
        this.requestBody = body;
    }

    @Override
    public final void run() {
        ApiResult result;
        // Stays null until the body is parsed, so a failure before that yields a reply whose
        // reqNum is null.
        String reqNum = null;
        // Declared outside the try so the release at the end runs whether the handler returned or
        // threw.
        DbSession session = null;       // 请求对应的session
        String response = null;

        try {
            result = new ApiResult();       // api 返回结果
            JSONObject request = null;      // api 请求参数
            int funcId;                     // api 请求方法

            // The lookup happens before the null check on request, so a null parse result reaches
            // getConnection too; when it gives null, acquire and release are both skipped.
            session = DbRequestHandler.getConnection(request = JSON.parseObject(requestBody));
            if (session != null) {
                switch (session.dbType) {
                    // For dbType 104 and 107 (whose driver's shell takes one thread at a
                    // time) the session is used exclusively. Holding the session's monitor, the
                    // thread waits until no other request is active, then acquires.
                    // Other dbTypes acquire without waiting, so their requests may overlap.
                    case 104:
                    case 107: {
                        // 等待该会话上的其他请求结束后再占用
                        synchronized (session) {
                            // Sleeping keeps the monitor, so another exclusive request or the
                            // keep-alive ping blocks at synchronized rather than slipping in
                            // between the count check and acquire.
                            while (session.activeCount() > 0) {
                                Thread.sleep(10);
                            }
                            session.acquire(this);
                        }
                        break;
                    }
                    default:
                        // Still counted, so the keep-alive skips pinging this session while the
                        // request runs.
                        session.acquire(this);
                        break;
                }
            }

            // A body that parses to null gets errNo -1 and no funcId dispatch.
            if (request == null) {
                result.put("errNo", -1);
                result.put("errInfo", "null body");
            } else {
                // fastjson's getIntValue yields 0 for a missing funcId, which no case matches, so
                // it ends in the -100 reply.
                funcId = request.getIntValue("funcId");
                // Kept as text and echoed unchanged; ProgressRate reads the same field as an int.
                reqNum = request.getString("reqNum");
                // Each case replaces result with the handler's own ApiResult; numbers without a
                // case, such as 1005 or 1016, land in the default branch.
                switch (funcId) {
                    case 1000:
                        result = DbRequestHandler.openConnection(request);
                        break;
                    case 1001:
                        result = DbRequestHandler.disconnect(request);
                        break;
                    case 1002:
                        result = DbRequestHandler.commit(request);
                        break;
                    case 1003:
                        result = DbRequestHandler.rollback(request);
                        break;
                    case 1004:
                        result = DbRequestHandler.executeSql(request);
                        break;
                    case 1006:
                        result = DbRequestHandler.setAutoCommit(request);
                        break;
                    case 1007:
                        result = DbRequestHandler.getAutoCommit(request);
                        break;
                    case 1008:
                        result = DbRequestHandler.listSchemas(request);
                        break;
                    case 1009:
                        result = DbRequestHandler.listTables(request);
                        break;
                    case 1010:
                        result = DbRequestHandler.listProcedures(request);
                        break;
                    case 1011:
                        result = DbRequestHandler.listFunctions(request);
                        break;
                    case 1012:
                        result = DbRequestHandler.listViews(request);
                        break;

                    case 1013:
                        result = DbRequestHandler.fetchResultSet(request);
                        break;
                    case 1014:
                        result = DbRequestHandler.closeResultSet(request);
                        break;
                    case 1015:
                        result = DbRequestHandler.readFileContent(request);
                        break;
                    case 1017:
                        result = DbRequestHandler.downloadFile(request);
                        break;
                    case 1018:
                        result = DbRequestHandler.listColumns(request);
                        break;
                    case 1019:
                        result = DbRequestHandler.getCreateTableSql(request);
                        break;

                    case 1025:
                        result = SqlFormatter.format(request);
                        break;
                    case 1026:
                        result = SqlFormatter.minify(request);
                        break;
                    case 1030:
                        result = DbRequestHandler.updateResultRow(request);
                        break;
                    case 1035:
                        // Progress polling is an ordinary request: on dbType 104 or 107 it waits
                        // for the exclusive session like any other.
                        result = ProgressRate.queryRate(request);
                        break;


                    case 1101:
                        result = DbRequestHandler.releaseConnection(request);
                        break;
                    case 1111:
                        result = DbRequestHandler.formatText(request);
                        break;
                    case 1121:
                        result = DataExporter.export(request);
                        break;
                    case 1122:
                        result = DataImporter.importData(request);
                        break;
                    case 1123:
                        result = DataExporter.dumpDatabase(request);
                        break;
                    case 1126:
                        result = DataExporter.exportSchema(request);
                        break;
                    case 1131:
                        result = DataImporter.importFromFile(request);
                        break;

                    case 1201:
                        result = DbRequestHandler.getSessionValue(request);
                        break;

                    case 1205:
                        result = SqlFormatter.parse(request);
                        break;
                    case 1210:
                        // init's outcome is not used here, so the reply is a fresh ApiResult whose
                        // errNo stays at the -9999 default.
                        CipherUtil.init(request);
                        result = new ApiResult();
                        break;

                    case 1215:
                        result = SqlFormatter.split(request);
                        break;
                    case 1216:
                        result = SqlFormatter.explain(request);
                        break;
                    case 1220:
                        result = SqlFormatter.validate(request);
                        break;
                    default:
                        result.put("errNo", -100);
                        result.put("errInfo", "func no find");
                        break;
                }
            }
            // Added after the switch so the reply of every handler carries the caller's reqNum.
            result.put("reqNum", reqNum);
            response = result.toJSONString();
        } catch (Throwable e) {

            // A new ApiResult replaces any partial one; reqNum is still added so the caller can
            // match the failure to its request.
            result = new ApiResult();
            result.setErrNo(-1);
            result.setErrInfo(e.toString());
            result.put("reqNum", reqNum);
            response = result.toJSONString();
        }

        // Written after the try so success and failure share one output path; the session stays
        // held until the reply is out, so a queued exclusive request starts only afterwards.
        DbRequestHandler.writeResponse(response);

        //释放
        if (session != null) {
            // Uses this thread as the holder identity, matching the acquire above.
            session.release(this);
        }
    }
}
