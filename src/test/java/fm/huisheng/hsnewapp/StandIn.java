package fm.huisheng.hsnewapp;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/src/standin) for the tests when nothing listens on
 * 127.0.0.1:80: a separate JVM on the build's class output, stopped when the test JVM exits.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Synchronized so concurrent callers cannot start two servers. Later calls return once the
     * port answers.
     */
    public static synchronized void ensureRunning() throws Exception {
        if (answers()) {
            return;
        }
        // the directory the server's classes were compiled into (target/classes or -DbuildDir)
        File classes = new File(ClassLoader.getSystemResource("standin/StandInServer.class").toURI())
                .getParentFile().getParentFile();
        File log = new File(System.getProperty("java.io.tmpdir"), "standin-server/server.log");
        log.getParentFile().mkdirs();
        // Uses the same Java installation as the tests. Output and errors go to one log file.
        final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classes.getPath(), "standin.StandInServer")
                .directory(new File(System.getProperty("basedir", System.getProperty("user.dir"))))
                .redirectErrorStream(true).redirectOutput(log).start();
        // The shutdown hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits up to 60 seconds, and fails early if the process exits.
        long end = System.currentTimeMillis() + 60000;
        while (!answers()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in server did not start, see " + log);
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            // Only a TCP connect with a one-second timeout is tried, so any listener on the port
            // counts as answering.
            s.connect(new InetSocketAddress("127.0.0.1", 80), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
