package app.analytics.state

import java.util.concurrent.atomic.AtomicBoolean

// What the surveys-enabled rule reads: the options and the state of the remote config.
class SurveyState(val config: Config) {
    class Options(val enabled: Boolean)

    class Config(val options: Options, val remoteConfig: RemoteConfig?)

    class RemoteConfig(val started: AtomicBoolean, val ready: Boolean, val pending: Boolean, val config: Config)
}
