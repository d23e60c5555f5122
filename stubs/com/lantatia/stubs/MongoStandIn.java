/*
 * Stand-in for a MongoDB server, for running the program by hand and in tests. It serves the
 * MongoDB wire protocol from memory through mongo-java-server's memory backend, so all data is
 * lost when it exits.
 */
package com.lantatia.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStandIn {

    /**
     * Listen on 127.0.0.1 at the port given as first argument (default 27017; 0 picks a free
     * one) until killed.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on " + server.getConnectionString());
        Thread.currentThread().join();
    }
}
