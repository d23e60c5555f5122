/*
 * JSON reply object whose errNo defaults to -9999 until a handler sets it; dispatch runs each
 * request body on a new RequestHandler thread.
 */
package com.lantatia;

import com.alibaba.fastjson.JSONObject;

/**
 * api返回结果
 * 内部集成执行调用
 */
public final class ApiResult extends JSONObject {
    public ApiResult() {
        this.setErrNo(-9999);   // 默认错
    }

    public final void setErrNo(int errno) {
        this.put("errNo", errno);
    }

    public final void setErrInfo(String errInfo) {
        this.put("errInfo", errInfo);
    }

    public static void dispatch(String body) {
        new RequestHandler(body).start();
    }
}
