/*
 * Reads the SDK's settings from the host app's manifest meta-data in fromContext and keeps them as
 * an immutable value. Missing text falls back: the app id to the application id, the name to the
 * app's label, and the rest to empty strings. Crash reporting is on and tools use is off unless
 * the manifest sets them.
 */
package com.meta.wearable.dat.core.internal.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * The host app's settings for the SDK, read from the `<meta-data>` of its manifest's
 * `<application>`. The keys are the constants below; the README lists them.
 */
data class DatConfiguration(
    /** The app's id with the companion app: the metaAppId of registration and deep links. */
    val thirdPartyWdcApplicationId: String,
    /** The app's id as sessions on the glasses name it. */
    val thirdPartyAppId: String,
    val thirdPartyAppName: String?,
    /** Bearer token sent to the attestation endpoint. */
    val thirdPartyWdcClientToken: String,
    val attestationEndpointUrl: String,
    val crashReportingEnabled: Boolean,
    val usesTools: Boolean,
) {
  companion object {
    const val KEY_APPLICATION_ID = "dat.APPLICATION_ID"
    const val KEY_APP_ID = "dat.APP_ID"
    const val KEY_APP_NAME = "dat.APP_NAME"
    const val KEY_CLIENT_TOKEN = "dat.CLIENT_TOKEN"
    const val KEY_ATTESTATION_ENDPOINT = "dat.ATTESTATION_ENDPOINT"
    const val KEY_CRASH_REPORTING = "dat.CRASH_REPORTING"
    const val KEY_USES_TOOLS = "dat.USES_TOOLS"

    @JvmStatic
    fun fromContext(context: Context): DatConfiguration {
      // An unknown package and a manifest without meta-data both give an empty bundle, so every
      // key below takes its fallback.
      val metaData: Bundle =
          try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
          } catch (e: PackageManager.NameNotFoundException) {
            null
          } ?: Bundle.EMPTY
      // The manifest parser turns a value that looks like a number into an Int or Float, so
      // values are read untyped and turned back into text.
      fun text(key: String): String? = metaData.get(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
      // A flag accepts a real boolean, or any value whose text is true in any letter case. Any
      // other present value, such as 1 or yes, counts as false; only a missing key takes the
      // default.
      fun flag(key: String, default: Boolean): Boolean =
          when (val value = metaData.get(key)) {
            is Boolean -> value
            null -> default
            else -> value.toString().trim().equals("true", ignoreCase = true)
          }

      // A missing or blank application id becomes an empty string instead of failing. text also
      // trims, so " abc " is read as abc.
      val applicationId = text(KEY_APPLICATION_ID) ?: ""
      return DatConfiguration(
          thirdPartyWdcApplicationId = applicationId,
          // Without its own setting the app is known on the glasses by the same id.
          thirdPartyAppId = text(KEY_APP_ID) ?: applicationId,
          thirdPartyAppName =
              text(KEY_APP_NAME)
                  ?: context.applicationInfo?.loadLabel(context.packageManager)?.toString(),
          thirdPartyWdcClientToken = text(KEY_CLIENT_TOKEN) ?: "",
          attestationEndpointUrl = text(KEY_ATTESTATION_ENDPOINT) ?: "",
          crashReportingEnabled = flag(KEY_CRASH_REPORTING, true),
          usesTools = flag(KEY_USES_TOOLS, false),
      )
    }
  }
}
