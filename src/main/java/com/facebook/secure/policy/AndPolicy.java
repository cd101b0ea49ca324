package com.facebook.secure.policy;

import android.content.Context;
import android.content.Intent;

import com.facebook.secure.logger.Reporter;

import javax.annotation.Nullable;

/**
 * The logical AND of two {@link Check} objects. Executes first, say "CHECK1" and
 * then second say "CHECK2" and logically ands their result i.e checks for
 * "CHECK1" AND "CHECK2"
 */
public final class AndPolicy extends BasePolicy {

  private final Check first;
  private final Check second;

  AndPolicy(Check first, Check second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final boolean check(
      Context context,
      Object sender,
      @Nullable Intent extras,
      @Nullable Reporter reporter) {
    // Short-circuits: when the first check fails, the second is never run, so it neither sees the
    // reporter nor can throw.
    return first.check(context, sender, extras, reporter) && second.check(context, sender, extras, reporter);
  }
}
