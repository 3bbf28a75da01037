/*
 * Wraps a PostHogOptions; ProviderSupplier kind 2 builds one around its source config.
 */
package app.remote

import config.PostHogOptions

class ConfigBinding(val config: PostHogOptions)
