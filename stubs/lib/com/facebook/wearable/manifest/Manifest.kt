// Stands in for the manifest library: a device manifest signed by the companion app's authority
// key (ECDSA P-256), whose device list is sealed for one app's key (ECDH + AES-GCM), so only that
// app can read which devices it may link with and their public keys.
package com.facebook.wearable.manifest

import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.airshield.security.PublicKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Wire form: "MFS1", the signed body (length-prefixed) and its signature (length-prefixed). Body:
 * peer type, the reader's public key, an ephemeral public key, the GCM nonce and the sealed
 * device list. Each device: public key, type, name and BLE address.
 */
class Manifest private constructor(private val authorityKey: PublicKey) {
  class Device(
      val publicKey: PublicKey,
      val deviceType: Int,
      val name: String,
      val bleAddress: String,
  )

  private var body: ByteArray? = null

  /** Filled by [loadDevices]. */
  var devices: List<Device> = emptyList()
    private set

  /** Checks the format and the authority's signature; the device list stays sealed. */
  fun loadData(data: ByteArray?): Error {
    body = null
    devices = emptyList()
    if (data == null) return Error.InvalidFormat
    return try {
      val input = DataInputStream(ByteArrayInputStream(data))
      if (input.readInt() != MAGIC) return Error.InvalidFormat
      val signed = input.readBlock()
      val signature = input.readBlock()
      if (input.available() != 0) return Error.InvalidFormat
      val verifier = Signature.getInstance(SIGNATURE).apply { initVerify(authorityKey.jcaKey) }
      verifier.update(signed)
      if (!verifier.verify(signature)) return Error.InvalidSignature
      body = signed
      Error.None
    } catch (e: IOException) {
      Error.InvalidFormat
    } catch (e: java.security.SignatureException) {
      Error.InvalidSignature
    } catch (e: GeneralSecurityException) {
      Error.UnknownError
    }
  }

  /** Opens the device list with the reader's private key. */
  fun loadDevices(key: PrivateKey, peerType: PeerType): Error {
    val signed = body ?: return Error.KeyMissing
    return try {
      val input = DataInputStream(ByteArrayInputStream(signed))
      val sealedFor = PeerType.values().getOrNull(input.readInt()) ?: return Error.InvalidFormat
      val reader = PublicKey.fromBytes(input.readBlock())
      if (sealedFor != peerType || reader != key.recoverPublicKey()) {
        return Error.InsufficientAccess
      }
      val ephemeral = PublicKey.fromBytes(input.readBlock())
      val nonce = input.readBlock()
      val plain =
          try {
            cipher(Cipher.DECRYPT_MODE, key.keyPair.private, ephemeral, nonce).doFinal(input.readBlock())
          } catch (e: GeneralSecurityException) {
            return Error.InvalidKey
          }
      val list = DataInputStream(ByteArrayInputStream(plain))
      devices =
          List(list.readInt()) {
            Device(PublicKey.fromBytes(list.readBlock()), list.readInt(), list.readUTF(), list.readUTF())
          }
      Error.None
    } catch (e: IOException) {
      Error.InvalidFormat
    } catch (e: IllegalArgumentException) {
      Error.InvalidFormat
    }
  }

  /**
   * An id for [peer] that stays the same for this authority, so a device or app keeps its id
   * across manifests. Null before the data is loaded.
   */
  fun generateStableId(peer: PublicKey): ByteArray? {
    body ?: return null
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(authorityKey.toByteArray())
    digest.update(peer.toByteArray())
    return digest.digest().copyOf(16)
  }

  companion object {
    private const val MAGIC = 0x4d465331 // "MFS1"
    private const val SIGNATURE = "SHA256withECDSA"

    @JvmStatic fun make(authorityKey: PublicKey): Manifest = Manifest(authorityKey)

    /** Writes a manifest listing [devices] for [reader], signed with [authority]. */
    @JvmStatic
    fun build(
        authority: PrivateKey,
        reader: PublicKey,
        peerType: PeerType,
        devices: List<Device>,
    ): ByteArray {
      val list = ByteArrayOutputStream()
      DataOutputStream(list).apply {
        writeInt(devices.size)
        devices.forEach {
          writeBlock(it.publicKey.toByteArray())
          writeInt(it.deviceType)
          writeUTF(it.name)
          writeUTF(it.bleAddress)
        }
      }
      val ephemeral =
          KeyPairGenerator.getInstance(PublicKey.ALGORITHM)
              .apply { initialize(ECGenParameterSpec("secp256r1")) }
              .generateKeyPair()
      val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
      val sealed =
          cipher(Cipher.ENCRYPT_MODE, ephemeral.private, reader, nonce).doFinal(list.toByteArray())
      val body = ByteArrayOutputStream()
      DataOutputStream(body).apply {
        writeInt(peerType.ordinal)
        writeBlock(reader.toByteArray())
        writeBlock(ephemeral.public.encoded)
        writeBlock(nonce)
        writeBlock(sealed)
      }
      val signed = body.toByteArray()
      val signature =
          Signature.getInstance(SIGNATURE)
              .apply {
                initSign(authority.keyPair.private)
                update(signed)
              }
              .sign()
      val out = ByteArrayOutputStream()
      DataOutputStream(out).apply {
        writeInt(MAGIC)
        writeBlock(signed)
        writeBlock(signature)
      }
      return out.toByteArray()
    }

    private fun cipher(
        mode: Int,
        own: java.security.PrivateKey,
        peer: PublicKey,
        nonce: ByteArray,
    ): Cipher {
      val secret =
          KeyAgreement.getInstance("ECDH")
              .apply {
                init(own)
                doPhase(peer.jcaKey, true)
              }
              .generateSecret()
      val aesKey = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES")
      return Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, aesKey, GCMParameterSpec(128, nonce))
      }
    }

    private fun DataOutputStream.writeBlock(bytes: ByteArray) {
      writeInt(bytes.size)
      write(bytes)
    }

    private fun DataInputStream.readBlock(): ByteArray {
      val size = readInt()
      if (size < 0 || size > available()) throw IOException("Bad block size $size")
      return ByteArray(size).also { readFully(it) }
    }
  }
}
