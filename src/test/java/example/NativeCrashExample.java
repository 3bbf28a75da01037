/*
 * Sets up two native crash exits and reports them through a fresh handler. It prints the captured
 * events, the share provider authority and a copied HTTP client's settings. Its static helpers
 * also serve NativeCrashHandlerTest: config enables native crashes locally and in a loaded remote
 * config, addExit stores an exit record on the ActivityManager shadow, and tombstone encodes a
 * minimal protobuf tombstone. The field numbers written match the tags TombstoneParser.parse
 * reads, so each tombstone parses into one thread with one frame.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import analytics.PostHogClient;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import app.http.Client;
import app.http.ClientBuilder;
import app.nativecrash.NativeCrashHandler;
import app.network.ClientHolder;
import app.surveys.ProviderSupplier;
import com.google.protobuf.CodedOutputStream;
import config.PostHogOptions;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/**
 * Plays the host app: the device holds two native crashes of earlier runs, and the handler reports
 * them once it starts. Run it with {@code mvn -B test -Dtest=NativeCrashExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PostHogOptions config = config(app);
        long now = System.currentTimeMillis();
        // The file lies under dataDir, so this frame is reported as in_app.
        addExit(app, 5, now - 60_000, 4101, tombstone(4101, "SIGSEGV", "", app.getApplicationInfo().dataDir + "/lib/libgame.so"));
        // A non-empty abort message becomes the exception message in place of the fault
        // description.
        addExit(app, 5, now - 30_000, 4102, tombstone(4102, "SIGABRT", "assertion failed", "/system/lib64/libc.so"));

        NativeCrashHandler handler = new NativeCrashHandler(app, config);
        PostHogClient client = new PostHogClient();
        handler.start(client);
        handler.executor.submit(() -> { }).get(); // the scan runs first on this single thread
        client.events.forEach(System.out::println);

        System.out.println("Share provider authority: " + new ProviderSupplier(0, handler).invoke());
        Client original = new Client(new ClientBuilder());
        // The printout shows the copy switching retry off while sharing the dispatcher and
        // connection pool.
        Client copy = (Client) new ProviderSupplier(10, new ClientHolder(original)).invoke();
        System.out.println("Client copy: retryOnConnectionFailure " + original.getRetryOnConnectionFailure() + " -> "
                + copy.getRetryOnConnectionFailure() + ", same dispatcher " + (copy.getDispatcher() == original.getDispatcher())
                + ", same connection pool " + (copy.getConnectionPool() == original.getConnectionPool())
                + ", connect timeout " + copy.getConnectTimeout() + " ms");
    }

    /** Native crashes on in the config and in a loaded remote config. */
    public static PostHogOptions config(Context context) {
        PostHogOptions config = new PostHogOptions(context);
        config.nativeCrashes.enabled = true;
        // Scans need the remote config loaded and its native crash option on, besides the local
        // option.
        config.remoteConfig = new remote.RemoteConfig();
        config.remoteConfig.loaded = true;
        config.remoteConfig.options.nativeCrashes.enabled = true;
        return config;
    }

    /** Adds an exit record as the system keeps it; reason 5 is a native crash. */
    public static void addExit(Context context, int reason, long timestamp, int pid, InputStream trace) {
        // The handler reads the reason, timestamp, pid and trace stream back from this record; the
        // stream carries the tombstone bytes.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setTimestamp(timestamp).setPid(pid).setTraceInputStream(trace).build());
    }

    /** A small tombstone in the protobuf form the device writes: a fault in one frame of file. */
    public static InputStream tombstone(int tid, String signal, String abortMessage, String file) throws IOException {
        // Fields 1, 2 and 5 are varints: rel_pc 0x1c0 (448), pc 0x7a000001c0 (523986010560) and
        // function offset 12. Fields 4, 6 and 8 are strings.
        byte[] frame = message(out -> {
            out.writeUInt64(1, 0x1c0);
            out.writeUInt64(2, 0x7a000001c0L);
            out.writeString(4, "crash_here");
            out.writeUInt64(5, 12);
            out.writeString(6, file);
            out.writeString(8, "b1d");
        });
        // parseThread skips field 1, the tid. It reads field 2 as the name and each field 4 as a
        // frame.
        byte[] thread = message(out -> {
            out.writeInt32(1, tid);
            out.writeString(2, "main");
            out.writeByteArray(4, frame);
        });
        // With fault flag 8 true and address 9 set, the parser builds "SEGV_MAPERR at 0xdead".
        byte[] signalInfo = message(out -> {
            out.writeString(2, signal);
            out.writeString(4, "SEGV_MAPERR");
            out.writeBool(8, true);
            out.writeUInt64(9, 0xdead);
        });
        // The parser skips field 2. Field 14 is written even when empty and parses to "", so the
        // fault message is used. Field 16 maps the tid to the thread, so the crashing-thread
        // lookup succeeds.
        return new ByteArrayInputStream(message(out -> {
            out.writeString(2, "example/fingerprint");
            out.writeUInt32(6, tid);
            out.writeByteArray(10, signalInfo);
            out.writeString(14, abortMessage);
            out.writeByteArray(16, message(entry -> {
                entry.writeUInt32(1, tid);
                entry.writeByteArray(2, thread);
            }));
        }));
    }

    /**
     * Lets lambdas throw the IOException that CodedOutputStream writes declare.
     */
    interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        // CodedOutputStream buffers its writes, so without flush the array could miss bytes.
        out.flush();
        return bytes.toByteArray();
    }
}
