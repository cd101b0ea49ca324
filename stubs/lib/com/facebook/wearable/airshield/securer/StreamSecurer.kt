// Stands in for the AirShield library's stream securer: authenticated encryption of a byte stream
// between an app and a device, keyed by their manifest keys (JCA ECDH P-256 + AES-GCM).
package com.facebook.wearable.airshield.securer

import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.airshield.security.PublicKey
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Secures one stream at a time. [handshake] swaps public keys and fresh nonces; each direction's
 * AES key is derived from the static ECDH secret and both nonces, so only the holders of the two
 * keys can read or forge frames. With [peerKey] set, any other peer key is refused.
 */
class StreamSecurer(private val localKey: PrivateKey, private val peerKey: PublicKey? = null) {
  private var txKey: SecretKeySpec? = null
  private var rxKey: SecretKeySpec? = null
  private var txCounter = 0L
  private var rxCounter = 0L
  private val txLock = Any()

  /** Blocks until the peer answered; throws IOException on a refused or broken exchange. */
  fun handshake(input: InputStream, output: OutputStream) {
    val ownKey = localKey.recoverPublicKey().toByteArray()
    val nonce = ByteArray(NONCE_SIZE).also { random.nextBytes(it) }
    DataOutputStream(output).apply {
      writeInt(ownKey.size)
      write(ownKey)
      write(nonce)
      flush()
    }
    val din = DataInputStream(input)
    val size = din.readInt()
    if (size !in 1..MAX_KEY_SIZE) throw IOException("Bad handshake")
    val theirKeyBytes = ByteArray(size).also { din.readFully(it) }
    val theirNonce = ByteArray(NONCE_SIZE).also { din.readFully(it) }
    val theirKey =
        try {
          PublicKey.fromBytes(theirKeyBytes)
        } catch (e: IllegalArgumentException) {
          throw IOException("Bad peer key", e)
        }
    if (peerKey != null && peerKey != theirKey) throw IOException("Unexpected peer key")
    val secret =
        KeyAgreement.getInstance("ECDH").run {
          init(localKey.keyPair.private)
          doPhase(theirKey.jcaKey, true)
          generateSecret()
        }
    synchronized(txLock) {
      txKey = derive(secret, ownKey, nonce, theirNonce)
      txCounter = 0
    }
    rxKey = derive(secret, theirKeyBytes, theirNonce, nonce)
    rxCounter = 0
  }

  /** Writes [frame]'s remaining bytes as one sealed frame. */
  fun writeFrame(output: OutputStream, frame: ByteBuffer) {
    val plain = ByteArray(frame.remaining()).also { frame.duplicate().get(it) }
    synchronized(txLock) {
      val sealed = cipher(Cipher.ENCRYPT_MODE, txKey, txCounter++).doFinal(plain)
      DataOutputStream(output).apply {
        writeInt(sealed.size)
        write(sealed)
        flush()
      }
    }
  }

  /** Reads one frame; null when the peer closed the stream between frames. */
  fun readFrame(input: InputStream): ByteBuffer? {
    val din = DataInputStream(input)
    val size =
        try {
          din.readInt()
        } catch (e: EOFException) {
          return null
        }
    if (size !in TAG_SIZE..MAX_FRAME_SIZE) throw IOException("Bad frame size $size")
    val sealed = ByteArray(size).also { din.readFully(it) }
    return try {
      ByteBuffer.wrap(cipher(Cipher.DECRYPT_MODE, rxKey, rxCounter++).doFinal(sealed))
    } catch (e: java.security.GeneralSecurityException) {
      throw IOException("Frame failed authentication", e)
    }
  }

  private fun cipher(mode: Int, key: SecretKeySpec?, counter: Long): Cipher {
    checkNotNull(key) { "handshake first" }
    val iv = ByteBuffer.allocate(12).putInt(0).putLong(counter).array()
    return Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(mode, key, GCMParameterSpec(TAG_SIZE * 8, iv))
    }
  }

  private fun derive(secret: ByteArray, senderKey: ByteArray, a: ByteArray, b: ByteArray) =
      MessageDigest.getInstance("SHA-256").run {
        update(secret)
        update(senderKey)
        update(a)
        update(b)
        SecretKeySpec(digest(), 0, 16, "AES")
      }

  private companion object {
    const val NONCE_SIZE = 16
    const val TAG_SIZE = 16
    const val MAX_KEY_SIZE = 1024
    const val MAX_FRAME_SIZE = 16 shl 20
    val random = SecureRandom()
  }
}
