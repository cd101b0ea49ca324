/*
 * Wraps a linked device so that target states 1 and 2 first take a BTC or WiFi lease from the
 * companion service. createLinkLease returns a subscription at once and asks the companion in the
 * background. On success the device's own lease is created; on refusal the callback hears
 * TERMINATED. Disposing the subscription or the device, or dropping a transport, releases the
 * device lease and tells the companion on releaseScope. Every companion call binds the service
 * afresh and unbinds after it.
 */
package com.meta.wearable.acdc.sdk

import android.os.Parcelable
import com.meta.wearable.acdc.BtcDisposeLeaseRequest
import com.meta.wearable.acdc.BtcLeaseRequest
import com.meta.wearable.acdc.BtcLeaseResponseSuccess
import com.meta.wearable.acdc.IACDCService
import com.meta.wearable.acdc.WiFiLeaseRequest
import com.meta.wearable.acdc.WiFiLeaseResponse
import com.meta.wearable.acdc.sdk.ACDCServiceLookup.Companion.BIND_TIMEOUT_MS
import com.meta.wearable.acdc.sdk.ACDCServiceLookup.Companion.SDK_VERSION
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.LeaseState
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.device.common.InternalLinkedDevice
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The companion app owns the phone's Bluetooth Classic and WiFi links to the glasses: a MEDIUM
 * lease needs its BTC lease and a HIGH lease its WiFi lease before the device's own lease is
 * taken, and both are handed back when the lease ends. A refused lease ends as TERMINATED.
 */
internal class CompanionLeases(
    private val serviceLookup: ACDCServiceLookup,
    dispatcher: CoroutineDispatcher,
) {
  /**
   * Its SupervisorJob keeps one failed release from cancelling the others.
   */
  private val releaseScope = CoroutineScope(SupervisorJob() + dispatcher)

  private companion object {
    const val TAG = "CompanionLeases"
  }

  fun wrap(
      device: InternalLinkedDevice,
      scope: CoroutineScope,
      dispatcher: CoroutineDispatcher,
  ): InternalLinkedDevice =
      object : InternalLinkedDevice by device {
        /** Companion-granted leases by id; weak, so a lease its holder drops is still collected. */
        private val held = ConcurrentHashMap<String, Pair<Int, WeakReference<Subscription>>>()

        // filter copies the matches first, so the removals each dispose makes from held do not
        // disturb the loop.
        private fun releaseHeld(which: (Int) -> Boolean) {
          held.values.filter { which(it.first) }.forEach { it.second.get()?.dispose() }
        }

        override fun forceDropTransport(transportType: Int): Boolean =
            device.forceDropTransport(transportType).also { releaseHeld { it == transportType } }

        // The device is disposed first, then every held lease still reachable, so each of their
        // companion leases is handed back as well.
        override fun dispose(reason: ACDCReason): Boolean =
            device.dispose(reason).also { releaseHeld { true } }

        override fun createLinkLease(
            targetState: Int,
            attribution: Int,
            leaseStateCallback: (LeaseState) -> Unit,
        ): Subscription {
          // Other target states never contact the companion.
          if (targetState != 1 && targetState != 2) {
            return device.createLinkLease(targetState, attribution, leaseStateCallback)
          }
          // The same id, attribution and fresh leaseId go into both the acquire and the release of
          // this lease.
          val id = device.metadata.deviceStableId
          val leaseId = UUID.randomUUID().toString()
          // Together, inner and released make the device lease be given back exactly once,
          // whichever of grant and dispose comes first.
          val inner = AtomicReference<Subscription?>()
          val released = AtomicBoolean(false)
          fun giveBack(lease: Subscription) {
            lease.dispose()
            // Not the manager's scope: a lease ended by stop() is still handed back.
            releaseScope.launch { release(targetState, id, attribution, leaseId) }
          }
          scope.launch(dispatcher) {
            // A refusal, failure or timeout ends here with no device lease and nothing to release.
            if (!acquire(targetState, id, attribution, leaseId)) {
              leaseStateCallback(LeaseState.TERMINATED)
              return@launch
            }
            val lease = device.createLinkLease(targetState, attribution, leaseStateCallback)
            // Trace: a dispose before this set finds inner null and only marks released, so the
            // compareAndSet below claims the lease. A dispose after this set takes the lease
            // itself, and the compareAndSet then fails.
            inner.set(lease)
            // Released while the companion was asked: hand it straight back.
            if (released.get() && inner.compareAndSet(lease, null)) giveBack(lease)
          }
          return ConcreteSubscription("CompanionLease($targetState)") {
                held.remove(leaseId)
                released.set(true)
                inner.getAndSet(null)?.let { giveBack(it) }
              }
              .also { held[leaseId] = targetState to WeakReference(it) }
        }

        override fun toString() = device.toString()
      }

  private suspend fun acquire(targetState: Int, id: String, attribution: Int, leaseId: String): Boolean {
    val answer =
        withCompanion {
          // The two request types take the same values in a different order.
          if (targetState == 1) it.leaseBtc(BtcLeaseRequest(id, attribution, leaseId, SDK_VERSION))
          else it.leaseWiFi(WiFiLeaseRequest(SDK_VERSION, id, attribution, leaseId))
        }
    ACDCLog.i(TAG, "Lease $targetState for $id: ${answer?.javaClass?.simpleName}")
    // A Failure Parcelable, a null answer or any other class counts as refusal.
    return answer is BtcLeaseResponseSuccess || answer is WiFiLeaseResponse
  }

  private suspend fun release(targetState: Int, id: String, attribution: Int, leaseId: String) {
    withCompanion {
      if (targetState == 1) it.disposeBtcLease(BtcDisposeLeaseRequest(id, attribution, leaseId, SDK_VERSION))
      else it.disposeWiFiLease(WiFiLeaseRequest(SDK_VERSION, id, attribution, leaseId))
    }
  }

  /** Binds the companion for one call; null when it cannot be reached. */
  private suspend fun withCompanion(call: (IACDCService) -> Parcelable?): Parcelable? {
    val service = CompletableDeferred<IACDCService?>()
    // Null from bind means no trusted service or a failed bind. complete keeps only the first
    // value, so a later disconnect's null changes nothing.
    val binding = serviceLookup.bind { service.complete(it) } ?: return null
    return try {
      // Waits up to BIND_TIMEOUT_MS; a timeout or a null service skips the call and yields null.
      withTimeoutOrNull(BIND_TIMEOUT_MS) { service.await() }?.let(call)
    } catch (e: Exception) {
      ACDCLog.e(TAG, "Companion call failed", e)
      null
    } finally {
      // Unbinds after every call, whether it answered, threw or timed out.
      binding.dispose()
    }
  }
}
