/*
 * Pairs a context with options as the input of ProviderSupplier kind 6.
 */
package app.surveys.integration

import android.content.Context
import config.PostHogOptions

class SurveysIntegration(val context: Context, val config: PostHogOptions)
