/*
 * Refusal reasons arrive tagged by their source, for example "TrustedCaller".
 */
package com.facebook.secure.logger;

/** Receives the reason a caller was refused. */
public interface Reporter {
  void report(String tag, String message);
}
