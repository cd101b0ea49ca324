// Stands for the maker's internal coroutine scopes library.
package com.facebook.wearable.common.concurrency.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object WearableCoroutineScopes {
  /**
   * A new scope on each call: callers cancel the scope they were given when they stop, which must
   * not cancel anyone else's work. A failing child does not cancel its siblings.
   */
  @JvmStatic
  fun applicationScope(dispatcher: CoroutineDispatcher): CoroutineScope =
      CoroutineScope(SupervisorJob() + dispatcher)
}
