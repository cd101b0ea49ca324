/*
 * Wraps PackageManager lookups: package info comes back as PackageInfoCompat with signing flags
 * adjusted, and uid lookups pass straight through.
 */
package com.facebook.secure.packagemanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PackageManagerCompat {
  /** Asks for the signing certificates too on P and later, where GET_SIGNATURES alone is legacy. */
  @JvmStatic
  @Throws(PackageManager.NameNotFoundException::class)
  fun getPackageInfo(context: Context, packageName: String, flags: Int): PackageInfoCompat? {
    // Example: GET_SIGNATURES on API 28 asks for both flags; on API 27, or without GET_SIGNATURES,
    // the flags pass through unchanged.
    val allFlags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            flags and PackageManager.GET_SIGNATURES != 0)
            flags or PackageManager.GET_SIGNING_CERTIFICATES
        else flags
    // A null result from PackageManager gives null rather than a wrapper.
    return context.packageManager.getPackageInfo(packageName, allFlags)?.let { PackageInfoCompat(it) }
  }

  @JvmStatic
  @Throws(PackageManager.NameNotFoundException::class)
  fun getPackagesForUid(context: Context, uid: Int): Array<String>? =
      context.packageManager.getPackagesForUid(uid)
}
