/*
 * A SecurityException naming a package whose package info is missing.
 */
package com.facebook.secure.signing.exceptions

class PackageInfoMissingException(packageName: String) : SecurityException("Package info missing for $packageName")
