/*
 * Decides trust by package. The Builder collects an optional permission, an optional domain and
 * sets of packages per signing identity, and build freezes them. isTrusted applies the rules that
 * were set to one package name and reports the first refusal. verify applies isTrusted to every
 * package of the current binder uid and throws SecurityException unless at least one passes.
 */
package com.facebook.secure.signing

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import com.facebook.secure.logger.Reporter
import com.facebook.secure.trust.AppSigningIdentity

/**
 * Who may call: packages signed by a listed identity, and/or packages holding a permission. With a
 * domain, the package must also be in that package namespace.
 */
class TrustedCaller
/**
 * Private: instances are built only through newBuilder().
 */
private constructor(
    private val permission: String?,
    private val domain: String?,
    private val trustedPackages: Map<AppSigningIdentity, Set<String>>,
) {
  class Builder internal constructor() {
    private var permission: String? = null
    private var domain: String? = null
    private val trustedPackages = mutableMapOf<AppSigningIdentity, Set<String>>()

    fun setPermission(permission: String): Builder = apply { this.permission = permission }

    fun setDomain(domain: String): Builder = apply { this.domain = domain }

    /** Trusts [packages] when signed by [identity]. */
    fun addTrustedPackages(identity: AppSigningIdentity, packages: Set<String>): Builder = apply {
      // Adding the same identity again unites the sets rather than replacing them.
      trustedPackages[identity] = trustedPackages[identity].orEmpty() + packages
    }

    /**
     * toMap takes a copy, so later changes to the builder do not affect the built instance.
     */
    fun build(): TrustedCaller = TrustedCaller(permission, domain, trustedPackages.toMap())
  }

  /** Whether [packageName] passes every rule set on this caller. */
  fun isTrusted(
      context: Context,
      packageName: String,
      source: SignatureSource = SignatureSource.get(),
      reporter: Reporter? = null,
  ): Boolean {
    // Rules run in order (domain, then permission, then signature), and only the first failure
    // becomes the reason; with no rules set, every package passes.
    val refusal =
        when {
          // Domain "com.example" admits "com.example" and "com.example.app" but not
          // "com.examplefoo".
          domain != null && packageName != domain && !packageName.startsWith("$domain.") ->
              "$packageName is outside domain $domain"
          // The permission is checked for the package name, not for a uid.
          permission != null &&
              context.packageManager.checkPermission(permission, packageName) !=
                  PackageManager.PERMISSION_GRANTED -> "$packageName lacks $permission"
          // An empty trust map skips this rule; otherwise the package must be listed under an
          // identity whose hash matches, and a hash is looked up only for identities that list it.
          trustedPackages.isNotEmpty() &&
              trustedPackages.none { (identity, packages) ->
                packageName in packages && identity.matches(source.getCertificateHash(context, packageName))
              } -> "$packageName is not signed by a trusted identity"
          else -> null
        }
    // The reporter hears only refusals, under the tag "TrustedCaller".
    refusal?.let { reporter?.report(TAG, it) }
    return refusal == null
  }

  /** Throws SecurityException unless a package of the current binder caller is trusted. */
  fun verify(context: Context, source: SignatureSource, reporter: Reporter?) {
    val uid = Binder.getCallingUid()
    // A null package list counts as empty, so an unknown uid is refused.
    val packages = source.getPackagesForUid(context, uid).orEmpty()
    // One trusted package is enough; each package refused before it reports its reason.
    if (packages.none { isTrusted(context, it, source, reporter) }) {
      throw SecurityException("Caller uid $uid (${packages.joinToString()}) is not trusted")
    }
  }

  companion object {
    private const val TAG = "TrustedCaller"

    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
