/*
 * Turns a registration request into an ACTION_VIEW intent for the companion app, without launching
 * it. The URI carries only the action, register or unregister; every app detail goes in an extra
 * under the keys below. Before returning, the intent is resolved against the package manager. A
 * caller therefore gets either a launchable intent or META_AI_NOT_INSTALLED; AlreadyHandled is
 * never returned here.
 */
package com.meta.wearable.dat.core.internal.registration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.RegistrationError

/**
 * Builds the companion app's registration link, the same fb-viewapp://stella/dat link as the
 * update screens with action register or unregister. The app's details travel as extras, since
 * the certificate chain is too long for a query string.
 */
internal class IntentLauncherImpl : IntentLauncher {
  override fun buildRegistrationIntent(
      activity: Activity,
      register: Boolean,
      packageName: String,
      applicationName: String,
      metaAppId: String?,
      publicKeySha: String?,
      attestationSessionId: String?,
      attestationCertChain: String?,
      linkingFlowId: String?,
      usesTools: Boolean,
  ): DatResult<RegistrationData, RegistrationError> {
    // register true picks ACTION_REGISTER and false picks ACTION_UNREGISTER, the constants that
    // the registration manager defines.
    val action =
        if (register) RegistrationManagerImpl.ACTION_REGISTER
        else RegistrationManagerImpl.ACTION_UNREGISTER
    val uri =
        Uri.Builder()
            .scheme("fb-viewapp")
            .authority("stella")
            .appendPath("dat")
            .appendQueryParameter("action", action)
            .build()
    // Nullable details are passed through as they are; the receiver reads them by the keys below.
    val intent =
        Intent(Intent.ACTION_VIEW, uri)
            .putExtra(EXTRA_APP_PACKAGE_NAME, packageName)
            .putExtra(EXTRA_APP_NAME, applicationName)
            .putExtra(EXTRA_META_APP_ID, metaAppId)
            .putExtra(EXTRA_PUBLIC_KEY_SHA, publicKeySha)
            .putExtra(EXTRA_ATTESTATION_SESSION_ID, attestationSessionId)
            .putExtra(EXTRA_ATTESTATION_CERT_CHAIN, attestationCertChain)
            .putExtra(EXTRA_LINKING_FLOW_ID, linkingFlowId)
            .putExtra(EXTRA_USES_TOOLS, usesTools)
    // Nothing answering the link means the companion app is missing; launching would throw.
    if (intent.resolveActivity(activity.packageManager) == null) {
      BLog.e(TAG, "No companion app installed to handle $action")
      return DatResult.failure(RegistrationError.META_AI_NOT_INSTALLED)
    }
    // The caller starts the returned intent itself.
    return DatResult.success(RegistrationData.LaunchIntent(intent))
  }

  /**
   * The keys are public so that code reading these extras uses the same names.
   */
  companion object {
    private const val TAG = "DAT:CORE:IntentLauncher"
    const val EXTRA_APP_PACKAGE_NAME = "appPackageName"
    const val EXTRA_APP_NAME = "appName"
    const val EXTRA_META_APP_ID = "metaAppId"
    const val EXTRA_PUBLIC_KEY_SHA = "publicKeySha"
    const val EXTRA_ATTESTATION_SESSION_ID = "attestationSessionId"
    const val EXTRA_ATTESTATION_CERT_CHAIN = "attestationCertChain"
    const val EXTRA_LINKING_FLOW_ID = "linkingFlowId"
    const val EXTRA_USES_TOOLS = "usesTools"
  }
}
