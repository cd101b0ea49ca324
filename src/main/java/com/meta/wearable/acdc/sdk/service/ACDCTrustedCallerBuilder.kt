package com.meta.wearable.acdc.sdk.service

import android.content.Context
import com.facebook.secure.a.e.a_2
import com.facebook.secure.signing.r

/**
 * Accepts only the release package, plus the debug package when this app is the 3P test app or
 * aspire.
 */
internal object ACDCTrustedCallerBuilder {
  private const val STELLA_DEBUG_PACKAGE = "com.facebook.stella_debug"

  private const val TESTAPP_3P_DEBUG_PACKAGE = "com.facebook.testapp_3p_debug"

  private const val ASPIRE_PACKAGE = "com.meta.wearable.internal.aspire"

  fun buildTrustedCaller(context: Context): r {
    val stellaPackages =
        if (
            context.packageName == TESTAPP_3P_DEBUG_PACKAGE ||
                context.packageName == ASPIRE_PACKAGE
        ) {
          setOf("com.facebook.stella", STELLA_DEBUG_PACKAGE)
        } else {
          setOf("com.facebook.stella")
        }

    val trustedCaller = r.a().a(a_2.D, stellaPackages).b()

    return trustedCaller
  }
}
