/*
 * Reads every builder setting once at construction and copies both interceptor lists, so later
 * builder assignments or list edits leave this client unchanged.
 */
package app.http

/** Stand-in for an HTTP client: it takes its settings from a builder. */
class Client(builder: ClientBuilder) {
    val dispatcher = builder.dispatcher
    val connectionPool = builder.connectionPool
    val interceptors = builder.interceptors.toList()
    val networkInterceptors = builder.networkInterceptors.toList()
    val eventListenerFactory = builder.eventListenerFactory
    val retryOnConnectionFailure = builder.retryOnConnectionFailure
    val authenticator = builder.authenticator
    val followRedirects = builder.followRedirects
    val followSslRedirects = builder.followSslRedirects
    val cookieJar = builder.cookieJar
    val cache = builder.cache
    val dns = builder.dns
    val proxy = builder.proxy
    val proxySelector = builder.proxySelector
    val proxyAuthenticator = builder.proxyAuthenticator
    val socketFactory = builder.socketFactory
    val sslSocketFactoryOrNull = builder.sslSocketFactoryOrNull
    val x509TrustManagerOrNull = builder.x509TrustManagerOrNull
    val connectionSpecs = builder.connectionSpecs
    val protocols = builder.protocols
    val hostnameVerifier = builder.hostnameVerifier
    val certificatePinner = builder.certificatePinner
    val certificateChainCleaner = builder.certificateChainCleaner
    val callTimeout = builder.callTimeout
    val connectTimeout = builder.connectTimeout
    val readTimeout = builder.readTimeout
    val writeTimeout = builder.writeTimeout
}
