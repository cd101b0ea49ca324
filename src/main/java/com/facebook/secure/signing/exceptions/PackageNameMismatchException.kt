/*
 * A SecurityException for package info returned under an unexpected name.
 */
package com.facebook.secure.signing.exceptions

class PackageNameMismatchException(expected: String, actual: String) :
    SecurityException("Asked for package $expected, got $actual")
