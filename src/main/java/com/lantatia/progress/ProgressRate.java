/*
 * Tracks how far a long-running request has got, keeping one ProgressRate per request in the
 * session's attributes under "progressRate:" plus its reqNum. register creates an entry, the
 * synchronized setters update total, done and finished, and queryRate (funcId 1035) finds the
 * entry by startReqNum or reqNum and reports computePercent. Field updates lock the instance,
 * lookup and creation lock the class, and removeFinished locks the session.
 */
package com.lantatia.progress;

import com.alibaba.fastjson.JSONObject;
import com.lantatia.ApiResult;
import com.lantatia.DbRequestHandler;
import com.lantatia.DbSession;
import com.lantatia.test.TestMain;

import java.util.Iterator;
import java.util.Map;

public final class ProgressRate extends JSONObject {
    private long total = 0;
    private long done = 0;
    private boolean finished = false;
    private Marker task = null;


    /**
     * Scales done/total to at most 99 so only markFinished reaches 100; done 50 of total 200 gives
     * 0.25 × 99 = 24.75, and total 0 gives 0 instead of dividing by zero.
     */
    private synchronized double computePercent() {

        if (this.finished) {
            return 100;
        }

        double rate = 0;
        if (this.total > 0) {
            rate = this.done / (this.total * 1.0) * 99;
        }
        return rate;
    }


    /**
     * Always puts a new instance, replacing any entry under the same reqNum; a missing reqNum
     * reads as 0, and a null session from getConnection makes the put throw.
     */
    public static synchronized ProgressRate register(JSONObject obj) {
        DbSession session = DbRequestHandler.getConnection(obj);

        int reqNum = obj.getIntValue("reqNum");
        ProgressRate rate = new ProgressRate();
        session.attributes.put("progressRate:" + reqNum, rate);
        return rate;
    }

    /**
     * startReqNum lets a poll sent with its own reqNum find the task started under another; a poll
     * arriving first creates a placeholder that a later register under that number replaces.
     */
    private static synchronized ProgressRate getOrCreate(JSONObject obj) {
        ProgressRate rate;

        DbSession session = DbRequestHandler.getConnection(obj);
        if (obj.containsKey("startReqNum")) {

            int startReqNum = obj.getIntValue("startReqNum");

            rate = (ProgressRate) session.attributes.get("progressRate:" + startReqNum);
            if (rate == null) {
                rate = new ProgressRate();
                session.attributes.put("progressRate:" + startReqNum, rate);
            }
        } else {
            int reqNum = obj.getIntValue("reqNum");

            rate = (ProgressRate) session.attributes.get("progressRate:" + reqNum);
            if (rate == null) {
                rate = register(obj);
            }
        }
        return rate;
    }


    /**
     * 清除已完成的进度
     */
    public static void removeFinished(DbSession session) {

        // Values under the prefix that are not ProgressRate throw ClassCastException, which the
        // catch skips so the sweep continues.
        synchronized (session) {
            Iterator<Map.Entry<String, Object>> it = session.attributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                try {
                    String key = e.getKey();
                    if (key != null && key.startsWith("progressRate:")) {
                        if (((ProgressRate) e.getValue()).finished) {
                            it.remove();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }


    @Override
    public final synchronized Object put(String key, Object value) {
        return super.put(key, value);
    }


    /**
     * A missing session gives errNo -1003 before any lookup, so no entry is created for it.
     */
    public static ApiResult queryRate(JSONObject reqData) {

        ApiResult response = new ApiResult();
        DbSession session = DbRequestHandler.getConnection(reqData);
        if (session == null) {
            response.setErrNo(-1003);
            response.setErrInfo("Connection closed.");
            return response;
        }
        try {
            ProgressRate r = getOrCreate(reqData);
            response.put("rate", r.computePercent());
            response.setErrNo(0);
        } catch (Throwable e) {
            TestMain.log(e);
            response.setErrNo(-1);
            response.setErrInfo(e.toString());
        }

        return response;
    }


    public final synchronized void setTotal(long total) {
        this.total = total;
    }

    public final long getDone() {
        return this.done;
    }

    public final synchronized void setDone(long done) {
        this.done = done;
    }

    public final synchronized void markFinished(boolean value) {
        this.finished = value;
    }
}
