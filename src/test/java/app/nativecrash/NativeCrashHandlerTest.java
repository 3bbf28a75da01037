/*
 * Drives NativeCrashHandler against exit records held by Robolectric's ActivityManager shadow. It
 * checks what reaches the client, the log list and the handler's preferences. Each test builds a
 * fresh handler over options that enable native crashes both locally and remotely. A scan means
 * start followed by a wait on the handler's executor. The preferences hold the capture watermark
 * under lastCapturedTimestamp, per-process clock offsets, and opt-out keys ending in ":default".
 */
package app.nativecrash;

import static example.NativeCrashExample.addExit;
import static example.NativeCrashExample.tombstone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.PostHogClient;
import analytics.PostHogClient.Event;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import core.PidEntry;
import config.PostHogOptions;
import crashdata.NativeCrashReader;
import crashdata.OptOutStore;
import example.NativeCrashExample;
import intervals.OptOutInterval;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import support.PrefsUtils;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashHandlerTest {
    private final List<String> logs = new ArrayList<>();
    private final PostHogClient client = new PostHogClient();
    private Application app;
    private PostHogOptions config;
    private NativeCrashHandler handler;

    @Before
    public void setUp() {
        // The flag is static, so without this reset a value set by an earlier test would carry
        // into this one.
        NativeCrashHandler.scanRunning.set(false);
        app = RuntimeEnvironment.getApplication();
        config = NativeCrashExample.config(app);
        // Collecting lines lets tests assert exact messages and their order.
        config.logger = logs::add;
        handler = new NativeCrashHandler(app, config);
    }

    /**
     * start queues the scan. An empty task submitted after it finishes only once the scan has,
     * because the executor runs one task at a time.
     */
    private void scan() throws Exception {
        handler.start(client);
        handler.executor.submit(() -> { }).get();
    }

    private SharedPreferences prefs() {
        return PrefsUtils.getPreferences(app);
    }

    @Test
    public void capturesEachNewNativeCrashOnceOldestFirstAtItsProcessClock() throws Exception {
        long now = System.currentTimeMillis();
        // Exits at or before this watermark count as captured, so pid 104's crash at now-60000 is
        // skipped.
        prefs().edit().putLong("lastCapturedTimestamp", now - 50_000).commit();
        // Pid 101 ran 5000 ms ahead, so its exit at now-20000 is reported at now-15000.
        new NativeCrashReader(app).recordOffset(5_000, 101);
        // The scanning process's own offset becomes about 1000 ms, which is used for pids with no
        // recorded offset.
        config.dateProvider = () -> System.currentTimeMillis() + 1_000;
        addExit(app, 5, now - 10_000, 102, tombstone(102, "SIGABRT", "abort!", "/system/lib64/libc.so"));
        // Reason 4 is not a native crash, so this newer exit is ignored.
        addExit(app, 4, now - 15_000, 103, tombstone(103, "SIGSEGV", "", "/system/lib64/libc.so"));
        addExit(app, 5, now - 20_000, 101, tombstone(101, "SIGSEGV", "", app.getApplicationInfo().dataDir + "/lib/libgame.so"));
        addExit(app, 5, now - 60_000, 104, tombstone(104, "SIGSEGV", "", "/system/lib64/libc.so"));

        scan();

        // Only pids 101 and 102 qualify.
        assertEquals(2, client.events.size());
        Event first = client.events.get(0);
        assertEquals("$exception", first.name);
        // Events come oldest first by shifted time: now-20000 plus 5000.
        assertEquals(now - 15_000, first.timestamp.getTime());
        // The abort message is empty, so the signal code and fault address form the message. pc
        // 0x7a000001c0 prints as 523986010560 and rel_pc 0x1c0 as 448. in_app is true because the
        // file lies under dataDir.
        assertEquals("{$exception_level=fatal, $exception_type=SIGSEGV, $exception_message=SEGV_MAPERR at 0xdead, $exception_thread=main, "
                + "$exception_frames=[{function=crash_here, function_offset=12, file=" + app.getApplicationInfo().dataDir + "/lib/libgame.so, "
                + "build_id=b1d, pc=523986010560, rel_pc=448, in_app=true}]}", first.properties.toString());
        Event second = client.events.get(1);
        // No offset is stored for pid 102, so now-10000 plus the current 1000 gives now-9000,
        // within 50 ms for the gap between clock reads.
        assertEquals(now - 9_000, second.timestamp.getTime(), 50);
        // A non-empty abort message replaces the fault message.
        assertEquals("abort!", second.properties.get("$exception_message"));
        assertEquals(false, ((List<Map>) second.properties.get("$exception_frames")).get(0).get("in_app"));
        // The watermark takes the raw exit timestamp of the newest capture, not its shifted event
        // time.
        assertEquals(now - 10_000, prefs().getLong("lastCapturedTimestamp", 0));

        // A restart scans again but finds nothing after the watermark.
        handler.stop();
        scan();
        assertEquals(2, client.events.size());
    }

    @Test
    public void unreadableTombstonesAreSkippedUntilAStreamFailsThenTheScanStops() throws Exception {
        // Not protobuf, so parsing fails and the record is skipped with a log line.
        addExit(app, 5, 1_000, 201, new ByteArrayInputStream("not a tombstone".getBytes()));
        addExit(app, 5, 1_500, 202, new InputStream() {
            // One byte more than 16 * 1024 * 1024 = 16777216, the size limit named in the expected
            // log.
            private int left = 16 * 1024 * 1024 + 1;

            @Override
            public int read() {
                return left-- > 0 ? 0 : -1;
            }

            @Override
            public int read(byte[] buffer) {
                int read = Math.min(left, buffer.length);
                left -= read;
                return read > 0 ? read : -1;
            }
        });
        // A stream that throws on read counts as a read failure, which ends the scan.
        addExit(app, 5, 2_000, 203, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        });
        // A valid crash after the failing record, never reached, so no event is sent.
        addExit(app, 5, 3_000, 204, tombstone(204, "SIGSEGV", "", "/system/lib64/libc.so"));

        scan();

        assertTrue(client.events.isEmpty());
        // The watermark stops at 1500, the last skipped record, so 203 and 204 are read again on
        // the next launch.
        assertEquals(1_500, prefs().getLong("lastCapturedTimestamp", 0));
        assertTrue(logs.get(0).startsWith("Skipping a tombstone that could not be parsed: "));
        assertEquals("Skipping a tombstone larger than 16777216 bytes.", logs.get(1));
        assertEquals("Reading a tombstone failed, retrying on the next launch: java.io.IOException: gone.", logs.get(2));
    }

    @Test
    public void scansNothingOutsideTheMainProcess() {
        // A process name with a ":remote" suffix marks a secondary process.
        ShadowApplication.setProcessName("org.robolectric.default:remote");
        assertFalse(handler.canScan());
        handler.start(client);
        assertNull(handler.executor);
    }

    @Test
    public void dropsCrashesRecordedWhileOptedOutAndPrunesOldIntervals() throws Exception {
        // Interval 10-20 ends before the watermark 100; the test expects it gone after the scan.
        prefs().edit().putString("optOutIntervals:default", "10-20").putLong("lastCapturedTimestamp", 100).commit();
        // Stopping while opted out queues the opt-out start on the lazily made executor. Waiting
        // on it writes optOutSince before optedOut is read, so the interval starts at or before
        // it.
        config.optOut = true;
        handler.stop();
        ((ExecutorService) handler.lazyExecutor.getValue()).submit(() -> { }).get();
        long optedOut = System.currentTimeMillis();
        addExit(app, 5, optedOut, 301, tombstone(301, "SIGSEGV", "", "/system/lib64/libc.so"));
        // The first exit falls inside the interval. This one lies 60 s past it, because the
        // interval closes at opt-in when the scan starts.
        addExit(app, 5, optedOut + 60_000, 302, tombstone(302, "SIGSEGV", "", "/system/lib64/libc.so"));
        config.optOut = false;

        scan();

        assertEquals(1, client.events.size());
        assertEquals(optedOut + 60_000, client.events.get(0).timestamp.getTime(), 50);
        // The summary line counts captured, dropped and skipped records.
        assertTrue(logs.contains("Captured 1 native crash record(s) from previous runs (1 record(s) dropped as recorded while opted out, "
                + "0 record(s) skipped without a readable tombstone)."));
        List<OptOutInterval> intervals = OptOutStore.parseIntervals(prefs().getString("optOutIntervals:default", null));
        assertEquals(1, intervals.size());
        // Only the new interval remains, and its inclusive bounds contain the dropped exit.
        assertTrue(intervals.get(0).start <= optedOut && optedOut <= intervals.get(0).end);
        // Closing the interval removes the open start key.
        assertFalse(prefs().contains("optOutSince:default"));
    }

    @Test
    public void aFailingTaskIsLoggedNotThrown() throws Exception {
        // The future completes normally, because the failure is caught and logged instead of
        // thrown.
        handler.submitSafely("probe", (h, time) -> {
            throw new IllegalStateException("boom");
        }).get();
        // The task name, the error's string form and a closing period.
        assertEquals("The native crash probe task failed: java.lang.IllegalStateException: boom.", logs.get(0));
    }

    @Test
    public void clockChangesAreRecordedWhileScheduledAndToggleStopsAndRestarts() throws Exception {
        // After a scan the receiver is registered. Idling the main looper delivers the broadcast,
        // and the receiver queues the offset recording on the executor, which the empty task waits
        // for.
        scan();
        config.dateProvider = () -> System.currentTimeMillis() + 2_000_000;
        app.sendBroadcast(new Intent("android.intent.action.TIME_SET"));
        shadowOf(Looper.getMainLooper()).idle();
        handler.executor.submit(() -> { }).get();
        List<PidEntry> offsets = new NativeCrashReader(app).offsets();
        // One entry comes from the scan and one from the broadcast, and the newest is last.
        assertEquals(2, offsets.size());
        assertEquals(Process.myPid(), offsets.get(1).pid);
        // The offset is about 2,000,000, because dateProvider now runs that far ahead of the wall
        // clock.
        assertEquals(2_000_000, offsets.get(1).offset, 50);

        // stop clears the flag and unregisters the receiver, so a later TIME_SET adds no entry.
        handler.stop();
        assertFalse(NativeCrashHandler.scanRunning.get());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        app.sendBroadcast(new Intent("android.intent.action.TIME_SET"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, new NativeCrashReader(app).offsets().size());

        // Enabling schedules a scan while both configs allow it. Once the remote config turns
        // native crashes off, the same call leaves none running.
        handler.onEnabledChanged(true);
        assertTrue(handler.scanScheduled);
        config.remoteConfig.options.nativeCrashes.enabled = false;
        handler.onEnabledChanged(true);
        assertFalse(NativeCrashHandler.scanRunning.get());
    }
}
