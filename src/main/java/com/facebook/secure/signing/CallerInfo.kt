/*
 * Holds what CallerResolver finds about a caller; uid and pid are -1 when unknown, and the
 * remaining fields are null when unknown.
 */
package com.facebook.secure.signing

import android.content.pm.Signature
import com.facebook.secure.signing.hash.CertificateHash

/** Who called: uid, pid, package and how it is signed. */
class CallerInfo(
    private val uid: Int,
    private val pid: Int,
    val certificateHash: CertificateHash?,
    private val versionName: String?,
    private val installerPackageName: String?,
    val signature: Signature?,
    private val packageName: String? = null,
) {
  fun getUid(): Int = uid

  fun getPid(): Int = pid

  fun getPackageName(): String? = packageName

  fun getVersionName(): String? = versionName

  fun getInstallerPackageName(): String? = installerPackageName
}
