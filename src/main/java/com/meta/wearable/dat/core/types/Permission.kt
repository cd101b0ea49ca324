/*
 * Device permissions, each tied to the phone permission it corresponds to, and the two outcomes a
 * permission can have; both PermissionStatus objects print as their plain names.
 */
package com.meta.wearable.dat.core.types

import android.Manifest

/** A device permission; [androidPermissionName] is the phone permission it corresponds to. */
enum class Permission(val androidPermissionName: String) {
  CAMERA(Manifest.permission.CAMERA),
}

sealed class PermissionStatus {
  object Granted : PermissionStatus() {
    override fun toString() = "Granted"
  }

  object Denied : PermissionStatus() {
    override fun toString() = "Denied"
  }
}
