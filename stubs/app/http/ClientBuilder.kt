/*
 * Holds client settings as mutable fields with fixed defaults: 10,000 for the connect, read and
 * write timeouts, and 0 for the call timeout.
 */
package app.http

/** Stand-in for an HTTP client's builder: the client's settings as plain fields, holding their defaults. */
class ClientBuilder {
    var dispatcher: Any? = Any()
    var connectionPool: Any? = Any()
    val interceptors = ArrayList<Any>()
    val networkInterceptors = ArrayList<Any>()
    var eventListenerFactory: Any? = null
    var retryOnConnectionFailure = true
    var authenticator: Any? = null
    var followRedirects = true
    var followSslRedirects = true
    var cookieJar: Any? = null
    var cache: Any? = null
    var dns: Any? = null
    var proxy: Any? = null
    var proxySelector: Any? = null
    var proxyAuthenticator: Any? = null
    var socketFactory: Any? = null
    var sslSocketFactoryOrNull: Any? = null
    var x509TrustManagerOrNull: Any? = null
    var connectionSpecs: List<Any> = emptyList()
    var protocols: List<String> = listOf("http/1.1")
    var hostnameVerifier: Any? = null
    var certificatePinner: Any? = null
    var certificateChainCleaner: Any? = null
    var callTimeout = 0
    var connectTimeout = 10_000
    var readTimeout = 10_000
    var writeTimeout = 10_000
}
