/*
 * Single-method contract for answering a permission check locally, with a status or a permission
 * error.
 */
package com.meta.wearable.dat.core.internal.permissions

import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus

/** Answers a permission request in process, instead of through the companion app. */
internal fun interface PermissionRequestHandler {
  /**
   * As a fun interface, it can be implemented by a lambda.
   */
  fun handlePermissionRequest(permission: Permission): DatResult<PermissionStatus, PermissionError>
}
