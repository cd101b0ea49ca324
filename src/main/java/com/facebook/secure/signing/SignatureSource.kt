/*
 * Abstracts where package and certificate lookups come from: methods are open so another source
 * can be passed to TrustedCaller, and get returns one shared instance backed by
 * SigningCertificateNode.
 */
package com.facebook.secure.signing

import android.content.Context
import com.facebook.secure.signing.hash.CertificateHash

/** Where the packages of a uid and their signing certificates are read from. */
open class SignatureSource {
  open fun getPackagesForUid(context: Context, uid: Int): Array<String>? =
      SigningCertificateNode.getPackagesForUid(context, uid)

  /** Null when the package is missing or unsigned. */
  open fun getCertificateHash(context: Context, packageName: String): CertificateHash? =
      try {
        // A SecurityException raised by the lookup becomes null, so the caller's identity is
        // simply unmatched.
        SigningCertificateNode.getPackageFingerprint(context, packageName)
      } catch (e: SecurityException) {
        null
      }

  companion object {
    private val packageManagerSource = SignatureSource()

    @JvmStatic fun get(): SignatureSource = packageManagerSource
  }
}
