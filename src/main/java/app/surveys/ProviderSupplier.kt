/*
 * Produces one lazily computed value per call, chosen by an integer kind. Kinds 0 through 10 each
 * cast the stored source to the type that kind expects and derive a value from it. Any other kind
 * returns the source unchanged. A source of the wrong type makes the cast throw ClassCastException
 * when the function is invoked, not when it is constructed.
 */
package app.surveys

import app.camera.ActivityHolder

import app.network.ClientHolder

import app.http.ClientBuilder
import app.http.Client

import app.reply.ReplyHandler

import app.messaging.PluginChannel

import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.camera2.CameraManager

import com.posthog.surveys.PostHogSurveysDelegate

import config.PostHogOptions as AnalyticsConfig

import app.nativecrash.NativeCrashHandler

import crashdata.OptOutStore

import app.surveys.integration.SurveysIntegration

import app.analytics.state.SurveyState

import app.plugin.AnalyticsPlugin

import app.remote.ConfigBinding

// Deferred value supplier: [kind] selects which value is produced from [source].
class ProviderSupplier(@JvmField val kind: Int, @JvmField val source: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // Uses the context when it is non-null and falls back to the config, then appends the
        // fixed suffix to that package name.
        0 -> (source as NativeCrashHandler).let { (it.context ?: it.config).packageName + ".flutter.share_provider" }
        1 -> (source as ActivityHolder).activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        2 -> ConfigBinding(source as AnalyticsConfig)
        // Reading the lazy value runs its initializer on first access, so that work happens inside
        // this call.
        3 -> (source as Lazy<*>).value as PackageInfo
        4 -> (source as Context).cacheDir
        5 -> (source as NativeCrashHandler).let { OptOutStore(it.context, it.config.storeName) }
        6 -> run {
            val integration = source as SurveysIntegration
            val config = integration.config
            var delegate: PostHogSurveysDelegate? = null
            try {
                // Loads the delegate by class name so it is only found when that module is on the
                // classpath.
                val instance = Class.forName("com.posthog.android.surveys.compose.PostHogSurveysComposeDelegate").getConstructor(Context::class.java).newInstance(integration.context) as PostHogSurveysDelegate
                config.logger.log("Surveys: auto-discovered Compose UI delegate.")
                delegate = instance
            } catch (e: Throwable) {
                // Any Throwable is caught here, including missing-class errors, so the result is
                // simply null.
                config.logger.log("Surveys: Compose UI module not found, using default delegate: ${e}")
            }
            delegate
        }
        // Enabled options with no remote config give true. A remote config that has started and is
        // ready but not pending gives false.
        7 -> run { val config = (source as SurveyState).config; config.options.enabled && config.remoteConfig.let { it == null || (!it.started.get() && !it.ready) || (it.pending && it.config.options.enabled) } }
        // Sends an empty argument map and passes no result callback.
        8 -> (source as AnalyticsPlugin).channel.invokeMethod("onFeatureFlagsCallback", emptyMap<String, Any>(), null)
        9 -> (source as ReplyHandler).reply(null)
        10 -> run {
            val client = (source as ClientHolder).client
            // Builds a new client that shares the source client's dispatcher and connection pool
            // and copies its other settings one by one.
            Client(ClientBuilder().also {
                it.dispatcher = client.dispatcher
                it.connectionPool = client.connectionPool
                it.interceptors.addAll(client.interceptors)
                it.networkInterceptors.addAll(client.networkInterceptors)
                it.eventListenerFactory = client.eventListenerFactory
                // Connection-failure retries are turned off here instead of being copied from the
                // source client.
                it.retryOnConnectionFailure = false
                it.authenticator = client.authenticator
                it.followRedirects = client.followRedirects
                it.followSslRedirects = client.followSslRedirects
                it.cookieJar = client.cookieJar
                it.cache = client.cache
                it.dns = client.dns
                it.proxy = client.proxy
                it.proxySelector = client.proxySelector
                it.proxyAuthenticator = client.proxyAuthenticator
                it.socketFactory = client.socketFactory
                it.sslSocketFactoryOrNull = client.sslSocketFactoryOrNull
                it.x509TrustManagerOrNull = client.x509TrustManagerOrNull
                it.connectionSpecs = client.connectionSpecs
                it.protocols = client.protocols
                it.hostnameVerifier = client.hostnameVerifier
                it.certificatePinner = client.certificatePinner
                it.certificateChainCleaner = client.certificateChainCleaner
                it.callTimeout = client.callTimeout
                it.connectTimeout = client.connectTimeout
                it.readTimeout = client.readTimeout
                it.writeTimeout = client.writeTimeout
            })
        }
        else -> source
    }
}
