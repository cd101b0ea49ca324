// Stands for the maker's internal executors library: shared Android handlers.
package com.facebook.wearable.platform.executors

import android.os.Handler
import android.os.HandlerThread

object Handlers {
  private val background: Handler by lazy {
    // One daemon-like looper thread shared by every background caller, started on first use.
    val thread = HandlerThread("wearable-background")
    thread.start()
    Handler(thread.looper)
  }

  @JvmStatic fun background(): Handler = background
}
