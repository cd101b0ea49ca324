/*
 * A SecurityException wrapping the failure of a package lookup.
 */
package com.facebook.secure.signing.exceptions

class PackageLookupException : SecurityException {
  constructor(message: String, cause: Throwable) : super(message, cause)

  constructor(cause: Throwable) : super(cause)
}
