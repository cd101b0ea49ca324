/*
 * Decides, for each channel error or close during capability bootstrap, whether the caller should
 * treat it as absorbed, and launches a delayed reattempt on the given scope when it is. The
 * retryJob, retryCount and generation state is shared by onChannelError, onChannelClosed, reset
 * and the launched jobs under one lock. Retry delays grow linearly with the count until reset
 * starts it afresh.
 */
package com.meta.wearable.dat.core.internal.session

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.ProtocolException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Schedules capability bootstrap reattempts on recoverable channel errors; reset() bumps the
// generation so retries scheduled before it no longer run.
internal class CapabilityBootstrapRetry(
    scope: CoroutineScope,
    private val maxRetries: Int = DEFAULT_MAX_RETRIES,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
) {
  private companion object {
    private const val TAG = "DAT:CapabilityBootstrapRetry"
    /**
     * Used for ServiceRestored, which runs the reattempt without waiting and without spending a
     * retry.
     */
    private const val IMMEDIATE_REATTEMPT_MS = 0L
    private const val DEFAULT_MAX_RETRIES = 4
    private const val DEFAULT_RETRY_DELAY_MS = 500L
  }

  private val lock = Any()
  private val launchRetry: (suspend CoroutineScope.() -> Unit) -> Job = { block ->
    scope.launch(block = block)
  }
  private var retryJob: Job? = null
  private var retryCount = 0
  private var generation = 0L

  private fun isRecoverable(error: Throwable): Boolean {
    val protocolError = (error as? ProtocolException)?.error
    // Any non-ProtocolException yields null here, so it is never recoverable.
    return protocolError == Error.ServiceNotFound || protocolError == Error.ServiceLost
  }

  private fun isServiceRestored(error: Throwable): Boolean {
    return (error as? ProtocolException)?.error == Error.ServiceRestored
  }

  private fun scheduleReattempt(
      scheduledGeneration: Long,
      delayMs: Long,
      reattempt: () -> Unit,
  ): Job {
    return launchRetry {
      delay(delayMs)
      // Synchronized is reentrant, so a reattempt may call back into onChannelError on this
      // thread.
      synchronized(lock) {
        // A job whose delay finished before reset's cancel landed still skips the callback here.
        if (generation == scheduledGeneration) {
          // This retry is no longer pending, so a failure the reattempt reports at once is
          // scheduled anew rather than absorbed by this still-running job.
          retryJob = null
          try {
            reattempt()
          } catch (error: Throwable) {
            BLog.e(TAG, "Bootstrap retry callback failed", error)
          }
        }
      }
    }
  }

  /**
   * True means the error is absorbed by a pending or newly scheduled retry, and false means the
   * caller must treat it as failure.
   */
  fun onChannelError(
      error: Throwable,
      bootstrapInProgress: Boolean,
      reattempt: () -> Unit,
  ): Boolean {
    synchronized(lock) {
      if (isServiceRestored(error)) {
        if (bootstrapInProgress && retryJob?.isActive != true) {
          retryJob =
              scheduleReattempt(
                  scheduledGeneration = generation,
                  delayMs = IMMEDIATE_REATTEMPT_MS,
                  reattempt = reattempt,
              )
        }
        return true
      }
      if (!bootstrapInProgress || !isRecoverable(error)) {
        return false
      }
      // Errors arriving while a retry is pending are absorbed without counting.
      if (retryJob?.isActive == true) return true
      if (retryCount >= maxRetries) return false
      // With the defaults, the delays are 500, 1000, 1500 and 2000 ms, and the fifth recoverable
      // error returns false.
      val delayMs = (retryCount + 1) * retryDelayMs
      retryCount += 1
      BLog.w(TAG, "Retrying capability bootstrap in ${delayMs}ms (retry $retryCount/$maxRetries)")
      retryJob =
          scheduleReattempt(
              scheduledGeneration = generation,
              delayMs = delayMs,
              reattempt = reattempt,
          )
      return true
    }
  }

  fun onChannelClosed(bootstrapInProgress: Boolean): Boolean {
    // A close is absorbed only while a reattempt is still pending.
    return synchronized(lock) { bootstrapInProgress && retryJob?.isActive == true }
  }

  fun reset() {
    synchronized(lock) {
      retryCount = 0
      generation++
      retryJob?.cancel()
      retryJob = null
    }
  }
}
