package com.lantatia.test;

/**
 * 日志输出
 * Standard output carries the answers, so the log goes to standard error.
 */
public final class TestMain {

    public static void log(Throwable t) {
        synchronized (System.err) {
            t.printStackTrace(System.err);
        }
    }

    public static void log(String msg) {
        System.err.println(msg);
    }

    public static void logError(Throwable t) {
        log(t);
    }

    public static void handleError(NoClassDefFoundError e) {
        log(e);
    }
}
