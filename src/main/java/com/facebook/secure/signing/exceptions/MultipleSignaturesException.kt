/*
 * Thrown as a SecurityException when a package has more than one signer.
 */
package com.facebook.secure.signing.exceptions

class MultipleSignaturesException(packageName: String) : SecurityException("More than one signer for $packageName")
