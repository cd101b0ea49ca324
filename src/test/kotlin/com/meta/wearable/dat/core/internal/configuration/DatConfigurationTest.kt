/*
 * Checks how DatConfiguration.fromContext turns the application's manifest metadata into a
 * DatConfiguration, once with every key present and once with only the application id.
 * manifestMetaData swaps the metadata bundle in Robolectric's package info. fromContext is called
 * afterwards, so it sees the new bundle. The first test also shows the conversions: the int id
 * becomes the string "123456", and the text "TRUE" for usesTools becomes true.
 */
package com.meta.wearable.dat.core.internal.configuration

import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatConfigurationTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  /**
   * A null bundle is accepted and stands for a manifest with no metadata at all.
   */
  private fun manifestMetaData(bundle: Bundle?) {
    shadowOf(context.packageManager)
        .getInternalMutablePackageInfo(context.packageName)
        .applicationInfo!!
        .metaData = bundle
  }

  @Test
  fun readsEverySetting() {
    manifestMetaData(
        Bundle().apply {
          // The manifest parser hands numeric-looking values over as numbers.
          putInt(DatConfiguration.KEY_APPLICATION_ID, 123456)
          putString(DatConfiguration.KEY_APP_ID, "glasses-app")
          putString(DatConfiguration.KEY_APP_NAME, "Demo")
          putString(DatConfiguration.KEY_CLIENT_TOKEN, "token")
          putString(DatConfiguration.KEY_ATTESTATION_ENDPOINT, "http://127.0.0.1:8080/attest")
          putBoolean(DatConfiguration.KEY_CRASH_REPORTING, false)
          putString(DatConfiguration.KEY_USES_TOOLS, "TRUE")
        })
    // One assertEquals covers all seven fields at once through DatConfiguration's equality.
    assertEquals(
        DatConfiguration(
            thirdPartyWdcApplicationId = "123456",
            thirdPartyAppId = "glasses-app",
            thirdPartyAppName = "Demo",
            thirdPartyWdcClientToken = "token",
            attestationEndpointUrl = "http://127.0.0.1:8080/attest",
            crashReportingEnabled = false,
            usesTools = true),
        DatConfiguration.fromContext(context))
  }

  @Test
  fun missingSettingsTakeTheirDefaults() {
    // The id is given as a padded string here, and the assertion below expects the spaces trimmed
    // to "42".
    manifestMetaData(Bundle().apply { putString(DatConfiguration.KEY_APPLICATION_ID, " 42 ") })
    val config = DatConfiguration.fromContext(context)
    assertEquals("42", config.thirdPartyWdcApplicationId)
    // The glasses know the app by its companion-app id when it has no id of its own.
    assertEquals("42", config.thirdPartyAppId)
    // With no app name set, the name falls back to the application's label from the package
    // manager.
    assertEquals(context.applicationInfo.loadLabel(context.packageManager).toString(), config.thirdPartyAppName)
    // A missing token and a missing endpoint both read as empty strings, not null.
    assertEquals("", config.thirdPartyWdcClientToken)
    assertEquals("", config.attestationEndpointUrl)
    // Crash reporting defaults to on, and usesTools defaults to off.
    assertTrue(config.crashReportingEnabled)
    assertFalse(config.usesTools)
  }
}
