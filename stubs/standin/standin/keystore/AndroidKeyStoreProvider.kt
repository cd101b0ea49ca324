// Stands for Android's "AndroidKeyStore" key store: a JCA provider of that name, in memory, whose
// EC keys come with a certificate chain carrying the attestation challenge (leaf, then a stand-in
// attestation root), so KeyStoreUtils runs unchanged where no hardware key store exists.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in Android key store") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  /** The key store itself: alias to private key and chain. */
  class Store : KeyStoreSpi() {
    /**
     * Any stream and password are ignored here. Android's AndroidKeyStore throws
     * IllegalArgumentException when either one is non-null, so callers still have to pass null to
     * behave the same on a device.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        entries[alias]?.second?.clone()

    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second?.first()

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first

    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)

    override fun engineSize() = entries.size

    /**
     * This stub always returns null. Android's store returns the date an existing entry was
     * created.
     */
    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String? =
        entries.entries.firstOrNull { it.value.second.first() == cert }?.key

    // Keys are only ever made inside the store, as on a device.
    override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are generated in the store")

    override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<out Certificate>?) =
        throw UnsupportedOperationException("keys are generated in the store")

    /**
     * Android accepts trusted certificate entries here. This stub refuses every one, which is why
     * engineIsCertificateEntry is always false.
     */
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("keys are generated in the store")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("the store is not exportable")
  }

  /** Makes an EC P-256 key under the spec's alias and stores it with its attested chain. */
  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec
          ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec needed")
    }

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw java.security.InvalidParameterException("KeyGenParameterSpec needed")

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      // The key is always P-256. The spec's key size, curve, purposes and digests are ignored,
      // whereas Android's generator applies them to the key it makes.
      val pair = ecPair()
      // A two-certificate chain (leaf and root) is built even when the spec sets no challenge, and
      // an empty challenge is attested. Android gives only a single self-signed certificate in
      // that case.
      val leaf =
          certificate("Android Keystore Key", pair.public, ROOT_NAME, root.private,
              keyDescription(spec.attestationChallenge ?: ByteArray(0)))
      entries[spec.keystoreAlias] = pair.private to arrayOf(leaf, rootCertificate)
      return pair
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private const val ROOT_NAME = "Stand-in attestation root"
    internal val entries = ConcurrentHashMap<String, Pair<PrivateKey, Array<Certificate>>>()
    private val root: KeyPair by lazy { ecPair() }
    private val rootCertificate: Certificate by lazy {
      certificate(ROOT_NAME, root.public, ROOT_NAME, root.private, null)
    }

    /** Puts this provider in place of any earlier one (each test sandbox has its own classes). */
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun ecPair(): KeyPair =
        KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()

    // Key attestation extension (1.3.6.1.4.1.11129.2.1.17): KeyDescription with version 3,
    // software security level, the challenge, no unique id and empty authorization lists.
    private fun keyDescription(challenge: ByteArray): ByteArray =
        der(0x30, der(0x02, byteArrayOf(3)), der(0x0a, byteArrayOf(0)), der(0x02, byteArrayOf(4)),
            der(0x0a, byteArrayOf(0)), der(0x04, challenge), der(0x04), der(0x30), der(0x30))

    /** An X.509 v3 certificate for [key], signed ECDSA-SHA256 by [issuerKey]. */
    private fun certificate(
        subject: String,
        key: PublicKey,
        issuer: String,
        issuerKey: PrivateKey,
        attestation: ByteArray?,
    ): Certificate {
      val algorithm = der(0x30, der(0x06, ECDSA_SHA256))
      val now = System.currentTimeMillis()
      val tbs =
          der(0x30,
              der(0xa0, der(0x02, byteArrayOf(2))),
              der(0x02, byteArrayOf(1) + ByteArray(8).also { SecureRandom().nextBytes(it) }),
              algorithm,
              name(issuer),
              der(0x30, time(now - 3_600_000L), time(now + 365L * 86_400_000L)),
              name(subject),
              key.encoded,
              attestation?.let { der(0xa3, der(0x30, der(0x30, der(0x06, ATTESTATION), der(0x04, it)))) }
                  ?: ByteArray(0))
      val signature =
          Signature.getInstance("SHA256withECDSA").run {
            initSign(issuerKey)
            update(tbs)
            sign()
          }
      val encoded = der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0) + signature))
      return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(encoded))
    }

    private fun name(cn: String) =
        der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(0x55, 0x04, 0x03)), der(0x0c, cn.toByteArray()))))

    private fun time(millis: Long) =
        der(0x17, SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis)).toByteArray())

    /** One DER element: tag, definite length, then the parts. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
      val body = parts.fold(ByteArray(0)) { all, part -> all + part }
      val n = body.size
      val length =
          when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
          }
      return byteArrayOf(tag.toByte()) + length + body
    }

    private val ECDSA_SHA256 = bytes(0x2a, 0x86, 0x48, 0xce, 0x3d, 0x04, 0x03, 0x02)
    private val ATTESTATION = bytes(0x2b, 0x06, 0x01, 0x04, 0x01, 0xd6, 0x79, 0x02, 0x01, 0x11)

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
  }
}
