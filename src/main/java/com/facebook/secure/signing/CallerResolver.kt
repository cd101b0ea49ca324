/*
 * Works out who made a call. The caller is the creator of the first PendingIntent found in the
 * intent's extras, or else the current binder caller. The package, verified package info,
 * installer and signature come from SigningCertificateNode and PackageManager, and each lookup
 * that fails either ends the resolution with null or leaves its one field null.
 */
package com.facebook.secure.signing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder

object CallerResolver {
  /**
   * The caller is the creator of a PendingIntent carried in [extras] when there is one, else the
   * current binder caller. Null when no package can be found for it.
   */
  @JvmStatic
  fun resolveCaller(context: Context, extras: Intent?): CallerInfo? {
    // The first value that is a PendingIntent, in the key set's order, is used.
    val pendingIntent =
        extras?.extras?.keySet()?.firstNotNullOfOrNull { extras.extras?.get(it) as? PendingIntent }
    // A PendingIntent's creator wins over the binder caller.
    val uid = pendingIntent?.creatorUid ?: Binder.getCallingUid()
    val packageName =
        pendingIntent?.creatorPackage
            ?: SigningCertificateNode.getPackagesForUid(context, uid)?.firstOrNull()
            ?: return null
    val info =
        try {
          // A SecurityException from this lookup means no caller info at all.
          SigningCertificateNode.getVerifiedPackageInfo(context, packageName)
        } catch (e: SecurityException) {
          return null
        }
    val installer =
        try {
          // An IllegalArgumentException here only leaves the installer null.
          context.packageManager.getInstallerPackageName(packageName)
        } catch (e: IllegalArgumentException) {
          null
        }
    val signature = SigningCertificateNode.getSignature(context, packageName)
    // For a PendingIntent, the uid comes from the package's application info (-1 if absent) and
    // the pid is -1, because the creator is not the binder caller.
    return CallerInfo(
        if (pendingIntent == null) uid else info.applicationInfo?.uid ?: -1,
        if (pendingIntent == null) Binder.getCallingPid() else -1,
        signature?.let { com.facebook.secure.signing.hash.CertificateHash.fromBytes(it.toByteArray()) },
        info.versionName,
        installer,
        signature,
        packageName)
  }
}
