package com.lantatia;

import java.util.Scanner;

/**
 * 主线程
 */
public class NSMain {
    public static void main(String[] args) {
        // 保持存活线程
        ConnectionKeepAlive t = new ConnectionKeepAlive();
        t.start();

        Scanner sr = new Scanner(System.in, "UTF-8");
        // Loops forever. An exception from reading or dispatching is printed, then reading resumes
        // after a 100 ms pause.
        for (;;) {
            try {
                while (sr.hasNextLine()) {
                    // Each line goes to its own thread, so this loop never waits for a request to
                    // finish.
                    ApiResult.dispatch(sr.nextLine());
                }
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
