package remote;

import analytics.PostHogContext.Switch;

/** Stand-in for the analytics SDK's remote config, as loaded from its server. */
public class RemoteConfig {
    public boolean loaded;
    public final Options options = new Options();

    public static class Options {
        public final Switch nativeCrashes = new Switch();
    }
}
