// Stand-in for the game server's type HytaleServer (not the real server): the shared scheduler, and
// the host's main, which boots the server in the working directory and plays typed lines (HostConsole).
package com.hypixel.hytale.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Server-Scheduler");
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() {}

    public static void main(String[] args) throws Exception {
        HostConsole console = HostConsole.boot();
        console.run(new java.io.BufferedReader(new java.io.InputStreamReader(System.in)));
        System.exit(0);
    }
}
