/*
 * Ties the release of a link lease to ConcreteSubscription's once-only disposal.
 */
package com.meta.wearable.acdc.sdk.subscription

import com.meta.wearable.acdc.sdk.api.LeaseState
import java.util.UUID

/**
 * A lease on a link level: [onRelease] runs once, on dispose() or when the holder drops it, and
 * the holder's callback hears TERMINATED.
 */
class LinkLease(
    val id: UUID,
    val targetState: Int,
    val attribution: Int,
    leaseStateCallback: (LeaseState) -> Unit,
    onRelease: () -> Unit,
) :
    ConcreteSubscription(
        "LinkLease($id, $targetState)",
        {
          /**
           * onRelease returns before the holder hears TERMINATED. The lambda captures only the
           * parameters, not the lease, so collection can still run it.
           */
          onRelease()
          leaseStateCallback(LeaseState.TERMINATED)
        },
    )
