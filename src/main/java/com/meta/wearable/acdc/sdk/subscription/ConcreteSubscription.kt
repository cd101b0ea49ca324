/*
 * Runs a disposal action exactly once, whether dispose() triggers it or the shared Cleaner does
 * after the subscription becomes unreachable.
 */
package com.meta.wearable.acdc.sdk.subscription

import com.meta.wearable.acdc.sdk.api.Subscription
import java.lang.ref.Cleaner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [onDispose] once: on dispose(), or when the holder drops the subscription and it is garbage
 * collected, so a forgotten monitor or lease does not live forever.
 */
open class ConcreteSubscription(private val name: String, onDispose: () -> Unit) : Subscription {
  /** Holds no reference to the subscription itself, or the cleaner could never run it. */
  private class Release(private val onDispose: () -> Unit) : Runnable {
    val released = AtomicBoolean(false)

    override fun run() {
      // The flag turns a second run into a no-op, and it is what isDisposed reads.
      if (released.compareAndSet(false, true)) {
        onDispose()
      }
    }
  }

  private val release = Release(onDispose)
  /**
   * When garbage collection triggers the action, onDispose runs on the cleaner's own thread, not
   * the caller's.
   */
  private val cleanable = cleaner.register(this, release)

  val isDisposed: Boolean
    get() = release.released.get()

  override fun dispose() {
    cleanable.clean()
  }

  override fun toString(): String = "ConcreteSubscription($name, disposed=$isDisposed)"

  private companion object {
    /**
     * One cleaner, with one thread, serves every subscription.
     */
    val cleaner: Cleaner = Cleaner.create()
  }
}
