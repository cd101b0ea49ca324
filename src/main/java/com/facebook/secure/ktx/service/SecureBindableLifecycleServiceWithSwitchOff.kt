/*
 * Makes every binder call to the service pass a caller check. onBind is final and wraps the
 * subclass's binder from onSecureBind in a Binder that runs assertTrustedBinderIdentity and then
 * forwards the transaction; a null binder means nothing is bound. The default check does nothing,
 * so subclasses override it and throw to refuse.
 */
package com.facebook.secure.ktx.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/**
 * A bound service whose every binder call first checks the caller. The check runs per call because
 * only then is Binder.getCallingUid the client's uid.
 */
abstract class SecureBindableLifecycleServiceWithSwitchOff : Service() {
    /** Throws SecurityException when the current binder caller may not call. */
    protected open fun assertTrustedBinderIdentity() {}

    /** The service's own binder, reached only through the checked one. */
    abstract fun onSecureBind(intent: Intent): IBinder?

    final override fun onBind(intent: Intent): IBinder? {
        val inner = onSecureBind(intent) ?: return null
        return object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // If this throws, the transaction ends before the inner binder sees it.
                assertTrustedBinderIdentity()
                return inner.transact(code, data, reply, flags)
            }
        }
    }
}
