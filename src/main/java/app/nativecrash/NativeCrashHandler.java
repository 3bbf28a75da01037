/*
 * Finds this package's native crash exits from earlier runs in the Android exit-reason history and
 * sends each one as an exception event through a PostHogClient. start records an opt-in through
 * submitSafely. When the API level, process, user state, local options and loaded remote config
 * all allow it, start hands a ScanTask to a fresh executor and registers a time-change receiver.
 * stop records an opt-out when configured, then releases that executor and receiver.
 * captureNativeCrashes keeps its progress in the lastCapturedTimestamp preference and drops
 * crashes whose time falls inside a stored or still-open opt-out interval.
 */
package app.nativecrash;

import analytics.EventName;
import analytics.Integration;
import analytics.PostHogClient;
import analytics.PostHogContext;

import callbacks.ConsentTask;
import callbacks.ElementFormatter;

import receivers.TimeChangeReceiver;

import support.PrefsUtils;
import support.ResourceUtils;
import support.ResultUtils;
import support.TombstoneParser;

import tasks.TimedTask;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.UserManager;

import app.surveys.ExecutorProvider;
import app.surveys.ProviderSupplier;

import compat.ReceiverCompat;

import sorting.TimestampComparator;
import platform.ActivityManagerCompat;

import scanning.ScanTask;

import core.FailureExtractor;
import core.PidEntry;

import collections.ArrayUtils;
import collections.CollectionUtils;
import collections.EmptyLists;
import collections.ListAppender;
import collections.ListBounds;
import collections.ListOps;

import config.PostHogOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import crashdata.NativeCrashReader;
import crashdata.OptOutStore;

import logging.ErrorLogger;

import remote.RemoteConfig;

import intervals.OptOutInterval;

public final class NativeCrashHandler implements Integration {
    /**
     * Static, so it is shared by every instance in the process; start claims it with
     * compareAndSet, and stop or a scheduling failure clears it.
     */
    public static final AtomicBoolean scanRunning = new AtomicBoolean(false);
    public final Context context;
    public final PostHogOptions config;
    /**
     * Builds a new executor on each scheduled start, because stop ends the previous one with
     * shutdownNow.
     */
    public final ExecutorProvider executorProvider;
    /**
     * Supplies the submission times of consent tasks, the clock offsets and the end of still-open
     * opt-out intervals.
     */
    public final Function0 clock;
    public PostHogClient postHog;
    /**
     * Volatile because stop reads it to decide whether there is scan state to release; start sets
     * it only after claiming scanRunning.
     */
    public volatile boolean scanScheduled;
    public ExecutorService executor;
    public TimeChangeReceiver timeChangeReceiver;
    /**
     * Created on first use by submitSafely and reused for every later consent task; stop shuts
     * down only the scan executor, never this one.
     */
    public final Lazy lazyExecutor;
    public final Lazy optOutStore;

    public NativeCrashHandler(Context context, PostHogOptions config) {
        this.optOutStore = LazyKt.lazy(new ProviderSupplier(5, this));
        this.context = context;
        this.config = config;
        this.executorProvider = new ExecutorProvider(4);
        this.clock = SystemClock.INSTANCE;
        this.lazyExecutor = LazyKt.lazy(new ExecutorProvider(5));
    }

    /**
     * Only an enable is acted on: if the remote config is loaded and turns native crashes on,
     * start runs with the client stored by an earlier start, or nothing happens when none is
     * stored yet; any other enable calls stop, and a disable does nothing.
     */
    @Override
    public final void onEnabledChanged(boolean enabled) {
        if (enabled) {
            RemoteConfig remoteConfig = this.config.remoteConfig;
            if (remoteConfig != null && remoteConfig.loaded && remoteConfig.options.nativeCrashes.enabled) {
                PostHogClient postHog = this.postHog;
                if (postHog != null) {
                    start(postHog);
                    return;
                }
                return;
            }
            stop();
        }
    }

    @Override
    public final void stop() {
        // The opt-out is submitted before the scheduled check, so it is recorded even when no scan
        // was ever started.
        if (this.config.optOut) {
            submitSafely("opt-out", new ConsentTask(7));
        }
        // Without a scheduled scan there is no receiver or scan executor to release.
        if (!this.scanScheduled) {
            return;
        }
        TimeChangeReceiver timeChangeReceiver = this.timeChangeReceiver;
        if (timeChangeReceiver != null) {
            try {
                this.context.unregisterReceiver(timeChangeReceiver);
            } catch (Throwable error) {
                ErrorLogger.logFailure("Unregistering the time change receiver failed: ", error, '.', this.config.logger);
            }
        }
        this.timeChangeReceiver = null;
        ExecutorService executorService = this.executor;
        if (executorService != null) {
            // shutdownNow interrupts the running scan, which captureNativeCrashes checks before
            // each crash.
            executorService.shutdownNow();
        }
        try {
            ExecutorService runningExecutor = this.executor;
            if (runningExecutor != null) {
                // Waits at most one second; the flags below are cleared even if the scan has not
                // finished by then.
                runningExecutor.awaitTermination(1L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }
        this.scanScheduled = false;
        // Clearing the static flag lets a later start in this process schedule a new scan.
        scanRunning.set(false);
    }

    /**
     * True only on S (API 31) or newer, in the main process, and when the user is unlocked or no
     * UserManager is available.
     */
    public final boolean canScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        Context context = this.context;
        // The main process name is the manifest process name, or the package name when none is
        // set; a secondary process such as "pkg:remote" differs from "pkg" and gets false.
        String processName = context.getApplicationInfo().processName;
        if (processName == null) {
            processName = context.getPackageName();
        }
        if (!Objects.equals(Application.getProcessName(), processName)) {
            return false;
        }
        Object systemService = context.getSystemService(Context.USER_SERVICE);
        UserManager userManager = systemService instanceof UserManager ? (UserManager) systemService : null;
        return userManager == null || userManager.isUserUnlocked();
    }

    @Override
    public final void start(PostHogClient postHog) {
        this.postHog = postHog;
        // The opt-in is submitted on every start, before the eligibility checks, and its Future is
        // handed to the ScanTask; when canScan is false nothing is submitted.
        Future consentFuture = submitSafely("opt-in", new ConsentTask(8));
        if (canScan()) {
            PostHogContext postHogContext = this.config;
            if (postHogContext.nativeCrashes.enabled) {
                RemoteConfig remoteConfig = postHogContext.remoteConfig;
                if (remoteConfig != null && remoteConfig.loaded && remoteConfig.options.nativeCrashes.enabled) {
                    // Only one caller in the process can move the flag from false to true; a
                    // second start while a scan is scheduled returns here.
                    if (!scanRunning.compareAndSet(false, true)) {
                        return;
                    }
                    this.scanScheduled = true;
                    try {
                        ExecutorService executorService = (ExecutorService) this.executorProvider.invoke();
                        this.executor = executorService;
                        executorService.submit(new ScanTask(this, consentFuture, postHog, 9));
                        Context context = this.context;
                        TimeChangeReceiver timeChangeReceiver = new TimeChangeReceiver(executorService, this);
                        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
                        try {
                            // On TIRAMISU (API 33) and newer, registration goes through
                            // ReceiverCompat; older releases use the plain registerReceiver.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ReceiverCompat.register(context, timeChangeReceiver, intentFilter);
                            } else {
                                context.registerReceiver(timeChangeReceiver, intentFilter);
                            }
                            // Stored only after registration succeeds, so stop never unregisters a
                            // receiver that was not registered.
                            this.timeChangeReceiver = timeChangeReceiver;
                            return;
                        } catch (Throwable error) {
                            // A registration failure leaves the scan scheduled with no receiver;
                            // stop then skips unregistering.
                            ErrorLogger.logFailure("Registering the time change receiver failed: ", error, '.', this.config.logger);
                            return;
                        }
                    } catch (Throwable error) {
                        // If the executor cannot be created or the task cannot be submitted, both
                        // flags are reset so a later start can try again.
                        ErrorLogger.logFailure("Native crash scan could not be scheduled: ", error, '.', this.config.logger);
                        this.scanScheduled = false;
                        scanRunning.set(false);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs task on lazyExecutor, wrapped in a TimedTask carrying the submission time from clock
     * and a ScanState labelled with taskName, and returns its Future. A throw while creating the
     * executor or submitting becomes a failure result, which is passed to scanState.onFailure, and
     * null is returned.
     */
    public final Future submitSafely(String taskName, Function2 task) {
        ScanState scanState = new ScanState(0, this, taskName);
        Object submit;
        try {
            if (!canScan()) {
                submit = null;
            } else {
                long submittedAt = ((Number) this.clock.invoke()).longValue();
                submit = ((ExecutorService) this.lazyExecutor.getValue()).submit(new TimedTask(task, this, submittedAt, scanState));
            }
        } catch (Throwable error) {
            submit = ResultUtils.failure(error);
        }
        Throwable failure = FailureExtractor.exceptionOf(submit);
        if (failure == null) {
            return (Future) submit;
        }
        scanState.onFailure(failure);
        return null;
    }

    /**
     * Records the date provider time minus clock under the current pid; a date provider at
     * 1_000_500 and a clock at 500 give an offset of 1_000_000. captureNativeCrashes adds an
     * offset recorded for a crashed pid to that crash's exit timestamp. Failures are only logged.
     */
    public final void recordClockOffset() {
        PostHogContext postHogContext = this.config;
        try {
            NativeCrashReader nativeCrashReader = new NativeCrashReader(this.context);
            int myPid = android.os.Process.myPid();
            nativeCrashReader.recordOffset(postHogContext.dateProvider.currentTimeMillis() - ((Number) this.clock.invoke()).longValue(), myPid);
        } catch (Throwable error) {
            ErrorLogger.logFailure("Recording the clock offset failed: ", error, '.', postHogContext.logger);
        }
    }

    /**
     * defaultOffset is added to a crash's exit timestamp when no offset was recorded for its pid.
     * Without an ActivityManager the method returns at once and nothing is sent.
     */
    public final void captureNativeCrashes(PostHogClient postHogClient, NativeCrashReader nativeCrashReader, long defaultOffset) {
        ActivityManager activityManager;
        Context context = this.context;
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        } else {
            activityManager = null;
        }
        if (activityManager == null) {
            return;
        }
        SharedPreferences preferences = PrefsUtils.getPreferences(this.context);
        // 0 on the first run, so every native crash in the history is a candidate.
        long lastCaptured = preferences.getLong("lastCapturedTimestamp", 0L);
        Iterable exitReasons = ActivityManagerCompat.exitReasons(activityManager, this.context.getPackageName());
        ArrayList nativeCrashes = new ArrayList();
        for (Object next : exitReasons) {
            ApplicationExitInfo exitInfo = (ApplicationExitInfo) next;
            // Reason 5 is a native crash; only crashes newer than the last captured one are kept.
            if (exitInfo.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && exitInfo.getTimestamp() > lastCaptured) {
                nativeCrashes.add(next);
            }
        }
        List sortedCrashes = ListOps.sortedWith(nativeCrashes, new TimestampComparator(3));
        // With no new native crashes, the opt-out intervals are neither pruned nor read.
        if (sortedCrashes.isEmpty()) {
            return;
        }

        // Drop stored opt-out intervals that ended before the last captured crash.
        OptOutStore optOutStore = (OptOutStore) this.optOutStore.getValue();
        // An interval ending at or before lastCaptured cannot contain any crash still to be
        // handled; with lastCaptured 500, stored intervals [100,400] and [450,600] are reduced to
        // [450,600]. A key is rewritten only when something was dropped, and apply runs once for
        // all keys.
        synchronized (OptOutStore.LOCK) {
            Map all = optOutStore.prefs.getAll();
            SharedPreferences.Editor editor = optOutStore.prefs.edit();
            boolean changed = false;
            for (Object keyObject : OptOutStore.keysWithPrefix("optOutIntervals:", all)) {
                String key = (String) keyObject;
                Object value = all.get(key);
                List intervals = OptOutStore.parseIntervals(value instanceof String ? (String) value : null);
                ArrayList keptIntervals = new ArrayList();
                for (Object interval : intervals) {
                    if (((OptOutInterval) interval).end > lastCaptured) {
                        keptIntervals.add(interval);
                    }
                }
                if (keptIntervals.size() != intervals.size()) {
                    editor.putString(key, ListOps.joinToString(keptIntervals, ";", new ElementFormatter(5)));
                    changed = true;
                }
            }
            if (changed) {
                editor.apply();
            }
        }

        long now = ((Number) this.clock.invoke()).longValue();
        ArrayList optOutIntervals;
        // Under the same lock, builds the full list: every stored interval plus one open interval
        // per optOutSince value.
        synchronized (OptOutStore.LOCK) {
            Map all = optOutStore.prefs.getAll();
            ArrayList intervalKeys = OptOutStore.keysWithPrefix("optOutIntervals:", all);
            ArrayList storedIntervals = new ArrayList();
            for (Object keyObject : intervalKeys) {
                Object value = all.get((String) keyObject);
                ListAppender.addAll(OptOutStore.parseIntervals(value instanceof String ? (String) value : null), storedIntervals);
            }
            ArrayList sinceKeys = OptOutStore.keysWithPrefix("optOutSince:", all);
            ArrayList optOutStarts = new ArrayList();
            for (Object keyObject : sinceKeys) {
                Object value = all.get((String) keyObject);
                Long sinceValue;
                // Values not stored as Long are ignored.
                if (value instanceof Long) {
                    sinceValue = (Long) value;
                } else {
                    sinceValue = null;
                }
                if (sinceValue != null) {
                    optOutStarts.add(sinceValue);
                }
            }
            // An opt-out that is still active spans from its start until now.
            ArrayList openIntervals = new ArrayList(CollectionUtils.sizeOrDefault(optOutStarts));
            for (Object start : optOutStarts) {
                long since = ((Number) start).longValue();
                // min and max keep start at or below end even when since is after now: since 900
                // and now 700 give [700,900].
                openIntervals.add(new OptOutInterval(Math.min(since, now), Math.max(since, now)));
            }
            optOutIntervals = ListOps.plus(storedIntervals, openIntervals);
        }

        ApplicationInfo applicationInfo = this.context.getApplicationInfo();
        // Together with any split APK paths, these directories back the reader whose
        // buildProperties turns a parsed tombstone into event properties.
        ArrayList appDirs = ArrayUtils.arrayListOf(new String[]{applicationInfo.nativeLibraryDir, applicationInfo.sourceDir, applicationInfo.dataDir});
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        ArrayList searchDirs = ListOps.plus(appDirs, splitSourceDirs != null ? ArrayUtils.toList(splitSourceDirs) : EmptyLists.EMPTY);
        NativeCrashReader appDirsReader = new NativeCrashReader(searchDirs);

        Iterator crashIterator = sortedCrashes.iterator();
        int captured = 0;
        int optedOut = 0;
        // Tracks each crash's position in sortedCrashes so the marker step can compare it with the
        // following entry.
        int index = 0;
        while (crashIterator.hasNext()) {
            int nextIndex = index + 1;
            ApplicationExitInfo exitInfo = (ApplicationExitInfo) crashIterator.next();
            // Returning here leaves the marker after the last finished timestamp group, so the
            // remaining crashes are read again on the next launch.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            boolean recordedWhileOptedOut = false;
            for (Object intervalObject : optOutIntervals) {
                OptOutInterval interval = (OptOutInterval) intervalObject;
                long timestamp = exitInfo.getTimestamp();
                // Both bounds are inclusive, so a crash exactly at an interval's start or end
                // counts as opted out.
                if (interval.start <= timestamp && timestamp <= interval.end) {
                    recordedWhileOptedOut = true;
                    break;
                }
            }
            LinkedHashMap properties = null;
            if (recordedWhileOptedOut) {
                this.config.logger.log("Skipping a native crash recorded while opted out.");
                // An opted-out crash sends nothing but still moves the marker past it, so it is
                // dropped for good.
                optedOut++;
            } else {
                InputStream traceInputStream;
                try {
                    // A failure to open the trace returns without moving the marker, so this crash
                    // and all later ones are read again on the next launch.
                    traceInputStream = exitInfo.getTraceInputStream();
                } catch (Throwable error) {
                    ErrorLogger.logFailure("Reading a tombstone failed, retrying on the next launch: ", error, '.', this.config.logger);
                    return;
                }
                byte[] tombstone = null;
                if (traceInputStream != null) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Reads in 16 KiB chunks and stops once more than 16777216 bytes have been
                        // read; tombstone then stays null and nothing is sent, but the marker
                        // still advances, so an oversized tombstone is skipped for good.
                        byte[] buffer = new byte[16384];
                        int totalRead = 0;
                        while (true) {
                            int read = traceInputStream.read(buffer);
                            if (read == -1) {
                                tombstone = byteArrayOutputStream.toByteArray();
                                break;
                            }
                            totalRead += read;
                            if (totalRead > 16777216) {
                                this.config.logger.log("Skipping a tombstone larger than 16777216 bytes.");
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable error) {
                        // On a read error the stream goes to ResourceUtils.closeFinally with that
                        // error, and any throwable raised there replaces the one that is logged.
                        Throwable failure = error;
                        try {
                            ResourceUtils.closeFinally(traceInputStream, error);
                        } catch (Throwable closeError) {
                            failure = closeError;
                        }
                        ErrorLogger.logFailure("Reading a tombstone failed, retrying on the next launch: ", failure, '.', this.config.logger);
                        return;
                    }
                    try {
                        // Also reached after the size-limit break, so the stream is closed in that
                        // case too.
                        traceInputStream.close();
                    } catch (Throwable error) {
                        ErrorLogger.logFailure("Reading a tombstone failed, retrying on the next launch: ", error, '.', this.config.logger);
                        return;
                    }
                }
                // A null trace stream also leaves tombstone null, so that crash is counted as
                // skipped.
                if (tombstone != null) {
                    try {
                        properties = appDirsReader.buildProperties(TombstoneParser.parse(tombstone));
                    } catch (Throwable error) {
                        // A parse failure is logged and counted as skipped; unlike a read failure,
                        // the marker still moves past this crash.
                        ErrorLogger.logFailure("Skipping a tombstone that could not be parsed: ", error, '.', this.config.logger);
                    }
                }
            }
            if (properties != null) {
                String eventName = EventName.EXCEPTION.getValue();
                long timestamp = exitInfo.getTimestamp();
                int pid = exitInfo.getPid();
                List offsets = nativeCrashReader.offsets();
                // The most recently recorded clock offset of the crashed process wins.
                ListIterator offsetIterator = offsets.listIterator(offsets.size());
                PidEntry pidEntry = null;
                while (offsetIterator.hasPrevious()) {
                    PidEntry candidate = (PidEntry) offsetIterator.previous();
                    if (candidate.pid == pid) {
                        pidEntry = candidate;
                        break;
                    }
                }
                // An exit timestamp of 10_000 with an offset of 250 dates the event at 10_250;
                // with no entry for the pid, defaultOffset is added instead.
                long clockOffset = pidEntry != null ? pidEntry.offset : defaultOffset;
                postHogClient.capture(eventName, null, properties, null, null, new Date(timestamp + clockOffset));
                captured++;
            }
            // Advance the marker only after the last crash sharing this timestamp.
            if (index == ListBounds.lastIndex(sortedCrashes)
                    || ((ApplicationExitInfo) sortedCrashes.get(nextIndex)).getTimestamp() != exitInfo.getTimestamp()) {
                // The filter above keeps only timestamps strictly greater than the marker. For
                // timestamps 100, 100, 200 the marker becomes 100 after the second crash and 200
                // after the third, so a return after the first crash leaves both 100s to be read
                // again. commit writes synchronously before the next crash is handled.
                long timestamp = exitInfo.getTimestamp();
                preferences.edit().putLong("lastCapturedTimestamp", timestamp).commit();
            }
            index = nextIndex;
        }
        // Counts as skipped every crash neither captured nor opted out: no trace stream, an
        // oversized tombstone, or one that failed to parse. The early returns above never reach
        // this log.
        this.config.logger.log("Captured " + captured + " native crash record(s) from previous runs (" + optedOut
                + " record(s) dropped as recorded while opted out, " + (sortedCrashes.size() - captured - optedOut)
                + " record(s) skipped without a readable tombstone).");
    }
}
