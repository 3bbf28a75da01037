package analytics;

import android.content.Context;
import android.content.ContextWrapper;

import remote.RemoteConfig;

/** Stand-in for the analytics SDK's context: the app's context with the settings that the SDK carries. */
public class PostHogContext extends ContextWrapper {
    public final Switch nativeCrashes = new Switch();
    public RemoteConfig remoteConfig;
    public DateProvider dateProvider = System::currentTimeMillis;
    public Logger logger = System.out::println;

    public PostHogContext(Context base) {
        super(base);
    }

    public static class Switch {
        public boolean enabled;
    }

    public interface DateProvider {
        long currentTimeMillis();
    }

    public interface Logger {
        void log(String message);
    }
}
