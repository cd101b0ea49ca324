/*
 * Base class for services reached through a binder. Its identity check builds a TrustedCaller from
 * the subclass's permission and optional domain, then verifies the caller with this service as the
 * Context.
 */
package com.facebook.secure.ktx.service

import android.content.Context
import com.facebook.secure.signing.SignatureSource
import com.facebook.secure.signing.TrustedCaller

abstract class FbPermissionsBindableLifecycleService :
    SecureBindableLifecycleServiceWithSwitchOff() {

    abstract val fbPermission: String

    open val domain: String?
        get() = null

    /**
     * Rebuilt on every access, and setDomain runs only when domain is non-null.
     */
    private val trustedCaller: TrustedCaller
        get() =
            TrustedCaller.newBuilder().setPermission(fbPermission).let {
                domain?.let { domain -> it.setDomain(domain) } ?: it
            }.build()

    final override fun assertTrustedBinderIdentity() {
        val signatureSource = SignatureSource.get()
        trustedCaller.verify(this as Context, signatureSource, null)
    }
}
