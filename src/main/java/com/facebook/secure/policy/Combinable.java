/*
 * and joins this check with another, returning the combined Check.
 */
package com.facebook.secure.policy;

/** A check that can be joined with another one. */
public interface Combinable extends Check {
  Check and(Check other);
}
