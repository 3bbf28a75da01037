package analytics;

/** Stand-in for the analytics SDK's integration interface: the calls that the SDK makes on a plug-in. */
public interface Integration {
    void start(PostHogClient client);

    void stop();

    void onEnabledChanged(boolean enabled);
}
