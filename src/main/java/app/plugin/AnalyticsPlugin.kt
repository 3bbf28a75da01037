/*
 * Carries the plugin channel on which ProviderSupplier kind 8 sends a callback.
 */
package app.plugin

import app.messaging.PluginChannel

class AnalyticsPlugin(val channel: PluginChannel)
