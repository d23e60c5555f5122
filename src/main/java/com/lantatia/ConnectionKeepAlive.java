package com.lantatia;

import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 线程保持连接
 */
final class ConnectionKeepAlive extends Thread {

    @Override
    public final void run() {
        for (; ; ) {
            try {
                // The whole process exits with -1 once the parent process is gone. A failure of
                // the check itself is ignored.
                Optional<ProcessHandle> opt = ProcessHandle.current().parent();
                if (opt.isEmpty()) {
                    System.exit(-1);
                }
            } catch (Throwable e) {

            }

            // 保持连接
            Set<Map.Entry<String, DbSession>> entrySet = DbSession.sessions.entrySet();
            // An error on one session is swallowed, so the remaining sessions are still pinged.
            for (Map.Entry<String, DbSession> e : entrySet) {
                try {
                    DbSession session = e.getValue();
                    if (session.connection == null || session.connection.isClosed()) {
                        continue;
                    }
                    // A session in use is alive and is not pinged; the ping holds the session as a
                    // request does, so a request on a session used exclusively waits for it.
                    synchronized (session) {
                        if (session.activeCount() > 0) {
                            continue;
                        }
                        session.acquire(this);
                    }

                    try (Statement st = session.createStatement()) {
                        // The 3-second timeout keeps one hung connection from stalling the whole
                        // loop; the MongoDB driver has no query timeout and throws on setting one.
                        if (session.dbType != 107) {
                            st.setQueryTimeout(3);
                        }
                        String sql;
                        // The ping text depends on dbType; any other type uses plain "select
                        // 1".
                        switch (session.dbType) {
                            case 103:
                                sql = "select 1 from dual";
                                break;
                            case 107:
                                sql = "db.jk_dual.find().limit(1)";
                                break;
                            default:
                                sql = "select 1";
                                break;
                        }
                        // reading the row makes MongoDB's lazy find reach the server
                        st.executeQuery(sql).next();
                    } finally {
                        session.release(this);
                    }
                } catch (Throwable exp) {
                }
            }
            try {
                // Pings every 15 seconds (1000 * 15 ms).
                Thread.sleep(1000 * 15);
            } catch (Exception e) {
            }
        }
    }
}
