/*
 * Drives the app's registration. monitorState counts watchers: the first one seeds the state from
 * the stored manifest and starts a renewal loop, and the last one stops the loop and drops the
 * binding. Every companion call goes through withService, which serializes calls, binds lazily,
 * waits for the service and releases the binding when nobody watches. A successful register stores
 * the authority key and manifest together, and the registered flow feeds every monitor.
 */
package com.meta.wearable.acdc.sdk.registrar

import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.airshield.security.PublicKey
import com.meta.wearable.acdc.AppRegisterRequest
import com.meta.wearable.acdc.AppRegistrationResponseFailure
import com.meta.wearable.acdc.AppRegistrationResponseSuccess
import com.meta.wearable.acdc.AppUnregisterRequest
import com.meta.wearable.acdc.AppUnregistrationResponseFailure
import com.meta.wearable.acdc.AppUnregistrationResponseSuccess
import com.meta.wearable.acdc.IACDCService
import com.meta.wearable.acdc.sdk.ACDCServiceLookup
import com.meta.wearable.acdc.sdk.ACDCServiceLookup.Companion.BIND_TIMEOUT_MS
import com.meta.wearable.acdc.sdk.ACDCServiceLookup.Companion.SDK_VERSION
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Registers this app with the companion app over its bound service. The companion answers a
 * register with the signed device manifest and its authority key, which go to the store; the app
 * counts as registered while the stored manifest loads. While anyone monitors the state, the
 * registration is renewed every [refreshIntervalMs], which also picks up a consent given or
 * revoked in the companion app and devices added to the manifest.
 */
internal class ACDCSecureRegistrarDelegate(
    private val context: Context,
    private val store: ACDCStore,
    private val scope: CoroutineScope,
    enableBindImportant: Boolean,
    private val refreshIntervalMs: Long = 2_000L,
) : ACDCSecureRegistrar {
  companion object {
    private const val TAG = "ACDCSecureRegistrar"
  }

  /**
   * Binds the companion service; bind returns a subscription, or null when binding cannot start.
   */
  private val lookup = ACDCServiceLookup(context, enableBindImportant)
  /**
   * Guards monitors, binding, refreshJob, key creation and the key-plus-manifest store update, so
   * each of these changes as one step.
   */
  private val lock = Any()
  /**
   * Serializes companion calls, so a renewal, a register and an unregister never overlap or
   * release the binding under one another.
   */
  private val callMutex = Mutex()

  /** Null until the stored manifest or the companion has told whether the app is registered. */
  private val registered = MutableStateFlow<Boolean?>(null)
  /**
   * Filled by the lookup's callback once bound; unbind resets it to null so connectedService waits
   * for a fresh connection.
   */
  private val service = MutableStateFlow<IACDCService?>(null)
  private var binding: Subscription? = null
  /**
   * Number of live monitors; the renewal loop and the binding stay up while this is above zero.
   */
  private var monitors = 0
  private var refreshJob: Job? = null

  /**
   * Recovered from the stored private key on every read, so it always matches the key kept in the
   * store.
   */
  override val appPublicKey: PublicKey
    get() = appPrivateKey().recoverPublicKey()

  /** Made once and kept in the store, so the companion sees the same app key every time. */
  private fun appPrivateKey(): PrivateKey =
      synchronized(lock) {
        // The lock keeps two first callers from each generating and storing a different key.
        store.getAppPrivateKey()
            ?: PrivateKey.generate().also {
              ACDCLog.i(TAG, "Generated a new app key pair")
              store.setAppPrivateKey(it)
            }
      }

  override fun monitorState(callback: (isRegistered: Boolean) -> Unit): Subscription {
    synchronized(lock) {
      // Only the first monitor, going from zero to one, seeds the state and starts the loop; later
      // monitors just subscribe.
      if (monitors++ == 0) {
        // compareAndSet keeps an answer that is already set, such as one from a register made
        // while unmonitored; otherwise a manifest that loads means registered.
        registered.compareAndSet(null, store.loadManifest().isSuccess)
        refreshJob =
            scope.launch {
              // Registers at once and then every refreshIntervalMs, 2 s by default, until the last
              // monitor cancels the loop; each round's outcome arrives through registered.
              while (isActive) {
                registerWithCompanion()
                delay(refreshIntervalMs)
              }
            }
      }
    }
    // The known state reaches the caller before this returns, so it cannot arrive after a later
    // register and overwrite it.
    val job =
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
          // filterNotNull hides the unknown state, and distinctUntilChanged means a renewal that
          // returns the same answer does not call back again.
          registered.filterNotNull().distinctUntilChanged().collect { callback(it) }
        }
    return ConcreteSubscription("$TAG.monitor") {
      job.cancel()
      synchronized(lock) {
        // Only the last dispose stops the renewals and releases the binding.
        if (--monitors == 0) {
          refreshJob?.cancel()
          refreshJob = null
          // Unwatched, the state goes stale: the next monitor reads the store again.
          registered.value = null
          unbind()
        }
      }
    }
  }

  override fun register(callback: (Boolean) -> Unit) {
    // Runs on scope; the callback gets true only once a manifest was read and stored.
    scope.launch { callback(registerWithCompanion()) }
  }

  override fun unregister(callback: (Boolean) -> Unit) {
    // The callback gets true only when the companion confirmed, after the local manifest was
    // cleared.
    scope.launch { callback(unregisterWithCompanion()) }
  }

  private fun unbind() {
    synchronized(lock) {
      // Disposing the binding and nulling service together means the next call binds and waits
      // afresh.
      binding?.dispose()
      binding = null
      service.value = null
    }
  }

  /** The bound companion service, binding it first when needed; null when it cannot be bound. */
  private suspend fun connectedService(): IACDCService? {
    synchronized(lock) {
      if (binding == null) {
        // return null leaves connectedService when the bind cannot start, with binding still null
        // so the next call tries again.
        binding = lookup.bind { service.value = it } ?: return null
      }
    }
    // Waits up to BIND_TIMEOUT_MS for the bind callback; a service that is already set returns at
    // once.
    return withTimeoutOrNull(BIND_TIMEOUT_MS) { service.filterNotNull().first() }
        ?: null.also {
          ACDCLog.w(TAG, "Companion service not available")
          // Drops the pending bind, so the next call starts a new one instead of waiting on it.
          unbind()
        }
  }

  /** Keeps the binding only while someone monitors; a lone register or unregister lets it go. */
  private fun releaseIfUnmonitored() {
    // A monitor's binding is kept for the next renewal; without monitors, each call binds and then
    // releases.
    synchronized(lock) { if (monitors == 0) unbind() }
  }

  private suspend fun <T> withService(block: (IACDCService) -> T): T? =
      callMutex.withLock {
        // Returns null both when no service could be bound and when the call throws.
        try {
          connectedService()?.let(block)
        } catch (e: Exception) {
          // RemoteException, a refused caller (SecurityException) or a bad answer all end the call.
          ACDCLog.e(TAG, "Call to the companion service failed", e)
          // A failed call drops the binding, so the next call rebinds.
          unbind()
          null
        } finally {
          // Runs after both outcomes, still inside callMutex.
          releaseIfUnmonitored()
        }
      }

  private suspend fun registerWithCompanion(): Boolean {
    // Carries the app's public key bytes and the SDK version; the key comes from the store, so
    // every renewal sends the same key.
    val request = AppRegisterRequest(appPublicKey.toByteArray(), SDK_VERSION)
    // Null when no service was reached or the call threw; both cases fall to the else branch.
    val response: Parcelable? = withService { it.registerApp(request) }
    return when (response) {
      is AppRegistrationResponseSuccess -> storeRegistration(response)
      is AppRegistrationResponseFailure -> {
        // Only a not-approved answer turns the state to false; other refusals leave it as it was.
        if (response.error == IACDCService.ERROR_NOT_APPROVED) {
          // Expected on every renewal until the user consents, so not a warning.
          ACDCLog.d(TAG, "Not approved by the companion: ${response.message}")
          // The companion no longer knows this app, so its manifest is stale. Cleared once, so
          // manifest monitors are not told again on every renewal.
          if (store.getManifestFile() != null) store.clearManifestFile()
          registered.value = false
        } else {
          ACDCLog.w(TAG, "Registration refused (${response.error}): ${response.message}")
        }
        false
      }
      else -> {
        // Covers a null answer and any unexpected type; the state stays as it was.
        ACDCLog.d(TAG, "No registration answer: $response")
        false
      }
    }
  }

  /** Stores the authority key and the manifest; the old key comes back if the manifest fails. */
  private fun storeRegistration(response: AppRegistrationResponseSuccess): Boolean {
    // The manifest is read before anything is stored, so a bad answer leaves both the store and
    // the state untouched.
    val manifest =
        try {
          readManifest(response.manifestPfd)
        } catch (e: IOException) {
          ACDCLog.e(TAG, "Could not read the manifest", e)
          return false
        }
    val authorityKey =
        try {
          // A malformed key is rejected the same way, before any store change.
          PublicKey.fromBytes(response.authorityPublicKey)
        } catch (e: IllegalArgumentException) {
          ACDCLog.e(TAG, "Bad authority key", e)
          return false
        }
    val stored =
        synchronized(lock) {
          val previousKey = store.getAuthorityPublicKey()
          store.setAuthorityPublicKey(authorityKey)
          store.storeManifestFile(manifest).isSuccess.also {
            if (!it && previousKey != null) store.setAuthorityPublicKey(previousKey)
          }
        }
    if (stored) {
      // Set only after the store accepted the manifest, so monitors never see true for a manifest
      // that failed.
      registered.value = true
    } else {
      ACDCLog.e(TAG, "The companion's manifest did not verify")
    }
    return stored
  }

  private fun readManifest(pfd: ParcelFileDescriptor?): ByteArray {
    // A null descriptor becomes an IOException, which storeRegistration treats like a failed read.
    pfd ?: throw IOException("No manifest in the answer")
    // use closes the stream, and the auto-close stream closes the descriptor with it.
    return ParcelFileDescriptor.AutoCloseInputStream(pfd).use { it.readBytes() }
  }

  private suspend fun unregisterWithCompanion(): Boolean {
    val response = withService { it.unregisterApp(AppUnregisterRequest(SDK_VERSION)) }
    return when (response) {
      is AppUnregistrationResponseSuccess -> {
        // The manifest is cleared and the state set to false; the app key and the authority key
        // stay in the store.
        store.clearManifestFile()
        registered.value = false
        true
      }
      is AppUnregistrationResponseFailure -> {
        ACDCLog.w(TAG, "Unregistration refused (${response.error}): ${response.message}")
        // A refused unregister changes nothing locally.
        false
      }
      else -> false
    }
  }
}
