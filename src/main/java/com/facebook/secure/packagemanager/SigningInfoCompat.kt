package com.facebook.secure.packagemanager

import android.content.pm.Signature

/** The signing certificates of a package, from SigningInfo or the legacy signatures. */
class SigningInfoCompat(
    val signatures: List<Signature?>,
    val hasMultipleSigners: Boolean,
    val hasPastSigningCertificates: Boolean,
)
