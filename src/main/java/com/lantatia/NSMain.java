package com.lantatia;

import java.util.Scanner;

/**
 * 主线程
 */
public class NSMain {
    public static void main(String[] args) {
        // 保持存活线程
        ConnectionKeepAlive keepAlive = new ConnectionKeepAlive();
        keepAlive.setDaemon(true);
        keepAlive.start();

        Scanner scanner = new Scanner(System.in, "UTF-8");
        // Loops until standard input ends; the process then exits once the requests still running
        // have answered. An exception from reading or dispatching is printed, then reading resumes
        // after a 100 ms pause.
        for (;;) {
            try {
                while (scanner.hasNextLine()) {
                    // Each line goes to its own thread, so this loop never waits for a request to
                    // finish.
                    ApiResult.dispatch(scanner.nextLine());
                }
                return;
            } catch (Throwable e) {
                System.err.println(e.toString());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                }
            }
        }
    }


}
