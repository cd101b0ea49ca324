/*
 * Builds a TrustedCaller that accepts a fixed set of packages under the companion-app signing
 * identity.
 */
package com.meta.wearable.acdc.sdk.service

import android.content.Context
import com.facebook.secure.signing.TrustedCaller
import com.facebook.secure.trust.AppSigningIdentity

internal object ACDCTrustedCallerBuilder {
  private const val STELLA_DEBUG_PACKAGE = "com.facebook.stella_debug"

  private const val TESTAPP_3P_DEBUG_PACKAGE = "com.facebook.testapp_3p_debug"

  private const val ASPIRE_PACKAGE = "com.meta.wearable.internal.aspire"

  fun buildTrustedCaller(context: Context): TrustedCaller {
    // The debug companion package is trusted only when this app is the third-party debug test app
    // or the internal package; every other app trusts the release package alone.
    val stellaPackages =
        if (
            context.packageName == TESTAPP_3P_DEBUG_PACKAGE ||
                context.packageName == ASPIRE_PACKAGE
        ) {
          setOf("com.facebook.stella", STELLA_DEBUG_PACKAGE)
        } else {
          setOf("com.facebook.stella")
        }

    val trustedCaller = TrustedCaller.newBuilder().addTrustedPackages(AppSigningIdentity.COMPANION_APP, stellaPackages).build()

    return trustedCaller
  }
}
