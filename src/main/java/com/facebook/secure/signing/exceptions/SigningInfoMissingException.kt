/*
 * A SecurityException naming a package that has no signing info.
 */
package com.facebook.secure.signing.exceptions

class SigningInfoMissingException(packageName: String) : SecurityException("Signing info missing for $packageName")
