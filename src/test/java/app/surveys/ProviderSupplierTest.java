/*
 * Checks ProviderSupplier, which picks its result by an integer kind and reads it from the one
 * source object passed with it. The first test walks kinds 0 to 10 except 7, each with a source of
 * the matching type. The second covers kind 7, the surveys-enabled rule, across local options and
 * remote config states.
 */
package app.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraManager;
import app.analytics.state.SurveyState;
import app.camera.ActivityHolder;
import app.http.Client;
import app.http.ClientBuilder;
import app.messaging.PluginChannel;
import app.nativecrash.NativeCrashHandler;
import app.network.ClientHolder;
import app.plugin.AnalyticsPlugin;
import app.remote.ConfigBinding;
import app.surveys.integration.SurveysIntegration;
import config.PostHogOptions;
import crashdata.OptOutStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.LazyKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderSupplierTest {
    @Test
    public void eachKindProducesItsValueFromItsSource() {
        Application app = RuntimeEnvironment.getApplication();
        PostHogOptions config = new PostHogOptions(app);
        List<String> logs = new ArrayList<>();
        config.logger = logs::add;
        // Kind 5 must carry this store name into the OptOutStore it returns.
        config.storeName = "shop";
        NativeCrashHandler handler = new NativeCrashHandler(app, config);

        // Kind 0 yields the app's package name followed by ".flutter.share_provider".
        assertEquals("org.robolectric.default.flutter.share_provider", new ProviderSupplier(0, handler).invoke());
        // Kind 1 needs an activity that has been set up to return a CameraManager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new ProviderSupplier(1, new ActivityHolder(activity)).invoke() instanceof CameraManager);
        assertSame(config, ((ConfigBinding) new ProviderSupplier(2, config).invoke()).getConfig());
        PackageInfo info = new PackageInfo();
        // Kind -1 returns its source unchanged, so the lazy yields info itself and kind 3 returns
        // that same object.
        assertSame(info, new ProviderSupplier(3, LazyKt.lazy(new ProviderSupplier(-1, info))).invoke());
        // Kind 4 gives the application's cache directory.
        assertEquals(app.getCacheDir(), new ProviderSupplier(4, app).invoke());
        assertEquals("shop", ((OptOutStore) new ProviderSupplier(5, handler).invoke()).storeName);

        // Kind 6 returns null when the Compose UI class is missing from the classpath, and logs
        // the ClassNotFoundException.
        assertNull(new ProviderSupplier(6, new SurveysIntegration(app, config)).invoke());
        assertTrue(logs.get(0).startsWith("Surveys: Compose UI module not found, using default delegate: java.lang.ClassNotFoundException"));

        PluginChannel channel = new PluginChannel();
        new ProviderSupplier(8, new AnalyticsPlugin(channel)).invoke();
        // Kind 8 records onFeatureFlagsCallback with an empty map and a null argument.
        assertEquals(Arrays.asList("onFeatureFlagsCallback", Collections.emptyMap(), null), channel.getCalls().get(0));
        AtomicReference<Object> reply = new AtomicReference<>("none");
        // Kind 9 replies with null, which replaces "none".
        new ProviderSupplier(9, (app.reply.ReplyHandler) reply::set).invoke();
        assertNull(reply.get());

        ClientBuilder builder = new ClientBuilder();
        builder.getInterceptors().add("auth");
        builder.setReadTimeout(1234);
        builder.setWriteTimeout(4321);
        Client original = new Client(builder);
        // Kind 10 copies the client, switching off retry on connection failure. The copy shares
        // the dispatcher and connection pool and keeps the interceptors and both timeouts.
        Client copy = (Client) new ProviderSupplier(10, new ClientHolder(original)).invoke();
        assertFalse(copy.getRetryOnConnectionFailure());
        assertSame(original.getDispatcher(), copy.getDispatcher());
        assertSame(original.getConnectionPool(), copy.getConnectionPool());
        assertEquals(original.getInterceptors(), copy.getInterceptors());
        assertEquals(1234, copy.getReadTimeout());
        assertEquals(4321, copy.getWriteTimeout());
    }

    @Test
    public void surveysAreEnabledOnlyWhenOptionsAllowAndRemoteConfigIsAbsentUnstartedOrPendingEnabled() {
        SurveyState.Config enabled = new SurveyState.Config(new SurveyState.Options(true), null);
        SurveyState.Config disabled = new SurveyState.Config(new SurveyState.Options(false), null);
        assertEquals(false, surveysEnabled(false, null));
        assertEquals(true, surveysEnabled(true, null));
        // The remote config has not started, so local options alone decide, even though the remote
        // config disables surveys.
        assertEquals(true, surveysEnabled(true, new SurveyState.RemoteConfig(new AtomicBoolean(false), false, false, disabled)));
        // Started but not ready yields false, whatever the remote options say.
        assertEquals(false, surveysEnabled(true, new SurveyState.RemoteConfig(new AtomicBoolean(true), false, false, enabled)));
        // Started, ready and pending: the remote config's own options decide, true here and false
        // next.
        assertEquals(true, surveysEnabled(true, new SurveyState.RemoteConfig(new AtomicBoolean(true), true, true, enabled)));
        assertEquals(false, surveysEnabled(true, new SurveyState.RemoteConfig(new AtomicBoolean(true), true, true, disabled)));
    }

    /**
     * The nested Config passed to RemoteConfig carries no remote config of its own.
     */
    private static Object surveysEnabled(boolean enabled, SurveyState.RemoteConfig remoteConfig) {
        return new ProviderSupplier(7, new SurveyState(new SurveyState.Config(new SurveyState.Options(enabled), remoteConfig))).invoke();
    }
}
