// Stands in for the glasses transport library's I/O scheduler: the threads a pipeline reads and
// writes its links on.
package com.facebook.wearable.datax.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class IOScheduler private constructor(private val name: String) {
  /** All writes go through one thread, so frames from several callers never interleave. */
  val output: ExecutorService =
      Executors.newSingleThreadExecutor { r -> Thread(r, "$name-out").apply { isDaemon = true } }

  /** Each link blocks on its own reader thread, so one quiet link never stalls another. */
  fun startReader(link: String, block: () -> Unit): Thread =
      Thread(block, "$name-in-$link").apply {
        isDaemon = true
        start()
      }

  companion object {
    /** Reading and writing run on separate threads. */
    @JvmStatic fun duplex(): IOScheduler = IOScheduler("datax")
  }
}
