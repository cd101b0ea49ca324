/*
 * Tests CapabilityBootstrapRetry on runTest's virtual-time scope. onChannelError returns true when
 * it takes charge of a failure during bootstrap and schedules the reattempt lambda. It returns
 * false when it hands the error back. advanceUntilIdle runs the scheduled retries without real
 * delays, and reset drops any still pending.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.ProtocolException
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric for android.util.Log behind BLog.
@RunWith(RobolectricTestRunner::class)
class CapabilityBootstrapRetryTest {
  private val lost = ProtocolException(Error.ServiceLost, "lost")

  @Test
  fun aReattemptThatFailsAtOnceIsRetriedUntilTheBudgetIsSpent() = runTest {
    val retry = CapabilityBootstrapRetry(this)
    var attempts = 0
    var handedBack = false
    // lateinit so the lambda can pass itself back into onChannelError.
    lateinit var reattempt: () -> Unit
    // Each reattempt fails synchronously, as DwaCapabilityChannel reports a failed send.
    reattempt = {
      attempts++
      if (!retry.onChannelError(lost, bootstrapInProgress = true, reattempt)) handedBack = true
    }
    // The first error and the errors from attempts 1 to 3 are each accepted and schedule one more
    // attempt. The error from attempt 4 is refused, so attempts ends at 4 with handedBack set.
    assertTrue(retry.onChannelError(lost, bootstrapInProgress = true, reattempt))
    advanceUntilIdle()
    assertEquals(4, attempts)
    assertTrue(handedBack)
  }

  @Test
  fun restoredServiceReattemptsAtOnceAndResetDropsPendingRetries() = runTest {
    val retry = CapabilityBootstrapRetry(this)
    var attempts = 0
    assertTrue(
        retry.onChannelError(ProtocolException(Error.ServiceRestored, "back"), true) { attempts++ })
    advanceUntilIdle()
    assertEquals(1, attempts)
    assertTrue(retry.onChannelError(lost, true) { attempts++ })
    retry.reset()
    advanceUntilIdle()
    assertEquals(1, attempts)
    // With bootstrapInProgress false, the error is handed back at once.
    assertFalse(retry.onChannelError(lost, bootstrapInProgress = false) { attempts++ })
  }
}
