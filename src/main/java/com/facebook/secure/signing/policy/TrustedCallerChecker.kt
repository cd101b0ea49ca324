/*
 * Adapts TrustedCaller to the policy API: the decision depends only on the current binder caller.
 */
package com.facebook.secure.signing.policy

import android.content.Context
import android.content.Intent
import com.facebook.secure.logger.Reporter
import com.facebook.secure.policy.BasePolicy
import com.facebook.secure.signing.SignatureSource
import com.facebook.secure.signing.TrustedCaller

/** Passes when the current binder caller is trusted by [trustedCaller]. */
class TrustedCallerChecker(private val trustedCaller: TrustedCaller) : BasePolicy() {
  override fun check(context: Context, sender: Any?, extras: Intent?, reporter: Reporter?): Boolean =
      try {
        trustedCaller.verify(context, SignatureSource.get(), reporter)
        true
      } catch (e: SecurityException) {
        // The SecurityException from verify becomes a plain false.
        false
      }
}
