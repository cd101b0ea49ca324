/*
 * Wraps a PackageInfo, turns null strings into empty ones, and reads the version code and signers
 * according to the SDK level. From Android P, SigningInfo is read when present; before P, or when
 * it is null, the legacy signatures array is used.
 */
package com.facebook.secure.packagemanager

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import kotlin.collections.asList
import kotlin.collections.filterNotNull

class PackageInfoCompat(val raw: PackageInfo) {

  @JvmField val packageName: String = raw.packageName ?: ""
  @JvmField val versionName: String = raw.versionName ?: ""
  @JvmField val versionCode: Int = raw.versionCode
  @JvmField val sharedUserId: String = raw.sharedUserId ?: ""
  @JvmField val sharedUserLabel: Int = raw.sharedUserLabel
  @JvmField val applicationInfo: ApplicationInfo? = raw.applicationInfo

  /**
   * longVersionCode exists only from Android P.
   */
  fun getVersionCode(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) raw.longVersionCode
    else raw.versionCode.toLong()
  }

  // NOTE: SigningInfo is only non-null for Android P+
  fun getSigningInfoCompat(): SigningInfoCompat? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = raw.signingInfo
      if (signingInfo != null) {
        val hasMultipleSigners = signingInfo.hasMultipleSigners()
        val hasPastSigningCertificates = signingInfo.hasPastSigningCertificates()
        // Multiple signers use the current signers, while a single signer uses its certificate
        // history; null entries are dropped.
        var signatures =
            (if (hasMultipleSigners) signingInfo.apkContentsSigners
                    else signingInfo.signingCertificateHistory)
                ?.asList()
                ?.filterNotNull()
        // An empty result returns null here without falling back to the legacy array.
        return if (signatures.isNullOrEmpty()) null
        else SigningInfoCompat(signatures, hasMultipleSigners, hasPastSigningCertificates)
      }
    }

    // NOTE: Falls back to the legacy `Signature` APIs when SigningInfo is not available.
    var signatures = raw.signatures?.asList()?.filterNotNull()
    // A null or empty array gives null; more than one legacy signature counts as multiple signers,
    // with no past certificates.
    return if (signatures.isNullOrEmpty()) null
    else SigningInfoCompat(signatures, signatures.size > 1, false)
  }
}
