/*
 * Looks up the installed companion app's version code through PackageManager by checking a fixed
 * list of package names in order.
 */
package com.meta.wearable.acdc.sdk.version

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Reads which version of the companion app is installed, so features can wait for one. */
class CompanionAppVersionGating(private val context: Context) {
  companion object {
    val COMPANION_PACKAGES = listOf("com.facebook.stella", "com.facebook.stella_debug")
  }

  /** The version code of the first companion package installed, or null when none is. */
  fun installedVersionCode(): Long? =
      COMPANION_PACKAGES.firstNotNullOfOrNull {
        try {
          val info = context.packageManager.getPackageInfo(it, 0)
          // From API 28 the long version code is read; earlier releases only offer the int
          // versionCode.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
          else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
          null
        }
      }
}
