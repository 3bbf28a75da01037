package config;

import analytics.PostHogContext;

import android.content.Context;

/** Stand-in for the analytics SDK's configuration. */
public class PostHogOptions extends PostHogContext {
    public boolean optOut;
    public String storeName = "default";

    public PostHogOptions(Context base) {
        super(base);
    }
}
