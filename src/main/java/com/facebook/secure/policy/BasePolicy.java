package com.facebook.secure.policy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;

import com.facebook.secure.logger.Reporter;
import com.facebook.secure.signing.CallerInfo;
import com.facebook.secure.signing.CallerResolver;
import com.facebook.secure.signing.SigningCertificateNode;
import com.facebook.secure.signing.TrustChecker;
import com.facebook.secure.signing.hash.CertificateHash;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Base class for checks that can be combined with other checks.
 */
public abstract class BasePolicy implements Combinable {

  /**
   * Returns a combination of two checks, only succeeding if both succeed.
   */
  @Override
  public final Check and(Check other) {
    // This check runs first, and the other check runs only if this one succeeds.
    return new AndPolicy(this, other);
  }

  /**
   * A Check which always succeeds.
   */
  public static final Check ALWAYS_TRUE = new BasePolicy() {
    @Override
    public final boolean check(
        Context context,
        Object sender,
        @Nullable Intent extras,
        @Nullable Reporter reporter) {
      return true;
    }
  };

  /**
   * A Check which always fails.
   */
  public static final Check ALWAYS_FALSE = new BasePolicy() {
    @Override
    public final boolean check(
        Context context,
        Object sender,
        @Nullable Intent extras,
        @Nullable Reporter reporter) {
      return false;
    }
  };

  /**
   * A check that ensures both this app and the caller are signed by a trusted certificate.
   */
  public static final Check TRUSTED_APP_AND_CALLER =
    new BasePolicy() {
      @Override
      public final boolean check(
          Context context,
          Object sender,
          @Nullable Intent extras,
          @Nullable Reporter reporter) {
        CallerInfo ci = CallerResolver.resolveCaller(context, extras);
        // A caller that cannot be resolved fails the check rather than throwing.
        if (ci == null) {
          return false;
        }
        // -1 means the uid could not be determined
        if (Binder.getCallingPid() != Process.myPid() &&
            ci.getUid() != -1 &&
            Binder.getCallingUid() != ci.getUid()) {
          // A uid mismatch throws instead of returning false. It is not checked for same-process
          // calls or when the resolved uid is -1.
          throw new SecurityException(
              String.format(Locale.US, "Uid " + ci.getUid() +
                  " from PI not equal to uid " + Binder.getCallingUid() + " from binder data"));
        }

        CertificateHash realHash = SigningCertificateNode.getPackageFingerprint(context, ci.getPackageName());
        Signature realSignature = SigningCertificateNode.getSignature(context, ci.getPackageName());
        // Replaces the resolved hash and signature with the ones looked up by the caller's package
        // name.
        ci = new CallerInfo(ci.getUid(), ci.getPid(), realHash, ci.getVersionName(), ci.getInstallerPackageName(), realSignature, ci.getPackageName());
        // This app's own certificate and the caller's must both be trusted. A null caller package
        // name fails before its hash is looked up.
        return TrustChecker.isTrusted(SigningCertificateNode.getPackageFingerprint(context, context.getPackageName())) &&
            ci.getPackageName() != null && TrustChecker.isTrusted(SigningCertificateNode.getPackageFingerprint(context, ci.getPackageName()));
      }
    };

}
