/*
 * Launches the stub server as a child JVM for the Robolectric tests and waits until its status
 * page answers, so every test can reach BASE.
 */
package com.talvano.mp3couveryamaulanaoffline;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** Starts stubs/StubServer.java once per test JVM on the port the track lists name, and stops it at exit. */
final class StubServerProcess {
    static final String BASE = "http://127.0.0.1:8765";
    private static Process process;

    private StubServerProcess() {
    }

    static synchronized void ensureStarted() throws Exception {
        // Nothing is launched when a server already answers on the port, so one started by hand is
        // reused and no second bind fails; process then stays null and no shutdown hook is added.
        if (process != null || reachable())
            return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/StubServer.java", "8765").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls for about ten seconds at most; if the server never answers, this returns anyway
        // and the tests fail on their own requests.
        for (int i = 0; i < 100 && !reachable(); i++)
            Thread.sleep(100);
    }

    private static boolean reachable() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/7.html").openConnection();
            c.setConnectTimeout(200);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
