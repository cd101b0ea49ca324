/*
 * Base class for services that supply a TrustedCallerChecker over a TrustedCaller built from the
 * subclass's permission and optional domain.
 */
package com.facebook.secure.ktx.service

import com.facebook.secure.signing.TrustedCaller
import com.facebook.secure.policy.Check
import com.facebook.secure.signing.policy.TrustedCallerChecker

abstract class FbPermissionsLifecycleService : SecureLifecycleServiceWithSwitchOff() {

    abstract val fbPermission: String

    open val domain: String?
        get() = null

    private val trustedCaller: TrustedCaller
        get() = TrustedCaller.newBuilder().setPermission(fbPermission).let {
                domain?.let { domain -> it.setDomain(domain) } ?: it
            }.build()

    /**
     * This is a getter, so each read builds a new checker and caller from the current values.
     */
    final override val permissionChecker: Check
        get() = TrustedCallerChecker(trustedCaller)
}
