package com.meldelix;

import com.meldelix.sdk.net.request.ResponseListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the back-end stand-in (stubs/server) as a child process of this test JVM,
 * unless one is already listening, and reads the record of the calls it received.
 */
public final class StandIn {

    /**
     * This path is relative to the working directory, like the server paths passed below, so tests
     * must run from the module root.
     */
    public static final Path RECORD = Paths.get("target/standin/calls.log");

    private static Process sServer;

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        // A server already on port 443 is reused and is never stopped by this JVM. Its record may
        // then not be RECORD.
        if (sServer != null || listening()) {
            return;
        }
        // Output and errors share one file, so a failed start can be read there. The arguments are
        // the data file, the keystore, its password and the record path.
        sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/standin", "StandInServer",
                "stubs/server/data.json", "target/tls/server.p12", "changeit", RECORD.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/standin/server.out")).start();
        final Process server = sServer;
        // The hook stops the child at JVM exit and waits for it, so no server outlives the test
        // run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        // Waits about 10 s at most. start returns even if nothing ever listens, and later calls
        // then fail.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // The 200 ms timeout keeps each probe short when nothing answers.
            s.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lines "method args sn=.. u=.." of the calls the stand-in received. */
    public static List<String> calls() throws Exception {
        return Files.readAllLines(RECORD);
    }

    /** The arguments of a recorded call. */
    public static JSONObject args(String call) throws Exception {
        // Takes the text from the first '{' to the last '}', so a line must hold one JSON object.
        // A line without braces throws.
        return new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
    }

    /** How many recorded calls hold the given text. */
    public static int count(String text) throws Exception {
        // This is a substring match: calls whose arguments merely contain the text are counted
        // too.
        return (int) calls().stream().filter(c -> c.contains(text)).count();
    }

    /** Waits for the n-th (from 1) recorded call that holds the given text, and returns it. */
    public static String awaitCall(String text, int n) throws Exception {
        // Polls for about 20 s (200 × 100 ms), rereading the whole record on each pass.
        for (int i = 0; i < 200; i++) {
            List<String> found = calls().stream().filter(c -> c.contains(text)).collect(Collectors.toList());
            if (found.size() >= n) {
                // n counts from 1, so n = 2 returns index 1.
                return found.get(n - 1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no call " + text + " (#" + n + ") in " + calls());
    }

    /** Waits until the app's start-up sign-in has ended: MSCApp sets mTracking last. */
    public static void awaitAppSignIn() throws Exception {
        // Gives up silently after about 20 s. The caller then proceeds with mTracking still null.
        for (int i = 0; i < 200 && ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mTracking") == null; i++) {
            Thread.sleep(100);
        }
    }

    /** A listener whose answer (content, or the error message) a test waits for. */
    public static class Answer<T> extends CompletableFuture<T> implements ResponseListener<T> {
        public int code;

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, T content) {
            // The code is set before completing, so a thread returning from await sees it.
            code = responseCode;
            complete(content);
        }

        @Override
        public void onError(int errorCode, String errorMessage, T content) {
            code = errorCode;
            completeExceptionally(new Exception(errorCode + " " + errorMessage));
        }

        public T await() throws Exception {
            // A listener that is never called ends here in a TimeoutException.
            return get(20, TimeUnit.SECONDS);
        }
    }
}
