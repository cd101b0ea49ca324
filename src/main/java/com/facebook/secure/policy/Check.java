/*
 * A single go-or-no-go decision: context, sender and an optional intent describe the call, and a
 * refusing implementation may explain itself through the reporter.
 */
package com.facebook.secure.policy;

import android.content.Context;
import android.content.Intent;

import com.facebook.secure.logger.Reporter;

import javax.annotation.Nullable;

/** Decides whether a caller may go on; a failed check may tell the reporter why. */
public interface Check {
  boolean check(Context context, Object sender, @Nullable Intent extras, @Nullable Reporter reporter);
}
