// Stands for the maker's internal coroutine dispatchers library: the shared kotlinx dispatchers.
package com.facebook.wearable.common.concurrency.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

object WearableDispatchers {
  @JvmStatic fun main(): MainCoroutineDispatcher = Dispatchers.Main

  @JvmStatic fun io(): CoroutineDispatcher = Dispatchers.IO
}
