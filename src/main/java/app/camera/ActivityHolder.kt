/*
 * Carries an Activity; ProviderSupplier kind 1 reads a CameraManager from it.
 */
package app.camera

import android.app.Activity

class ActivityHolder(val activity: Activity)
