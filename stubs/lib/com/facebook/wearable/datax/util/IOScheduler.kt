// Stands in for the glasses transport library's I/O scheduler: the threads a pipeline reads and
// writes its links on.
package com.facebook.wearable.datax.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class IOScheduler private constructor(private val name: String) {
  /**
   * Work a pipeline hands off its senders' threads (failure reports), in order. Its one thread ends
   * when idle, so a pipeline that is dropped leaves no thread behind.
   */
  val output: ExecutorService =
      ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "$name-out").apply { isDaemon = true }
      }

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
