/*
 * Persists SDK records as one file each under the app's files directory, with a separate directory
 * per store. FileRecords does the raw byte reads, writes and deletes. The subclasses turn those
 * bytes into keys, the manifest or a map of device UUIDs, and the factory functions at the end
 * pick each directory. The manifest store calls its monitors after every change. The device store
 * keeps its map in memory and rewrites the whole file on each edit.
 */
package com.meta.wearable.acdc.sdk.store

import android.content.Context
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.airshield.security.PublicKey
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.log.ACDCLog
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import java.io.File
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

private const val TAG = "ACDCRecordStore"

/**
 * One file per record in the app's private storage. Writes go to a temporary file that is renamed
 * over the record, so a crash leaves either the old or the new record, never half of one.
 */
internal open class FileRecords(private val dir: File) {
  /**
   * Returns null when the record is missing or the path is not a regular file.
   */
  fun read(name: String): ByteArray? = File(dir, name).takeIf { it.isFile }?.readBytes()

  fun write(name: String, bytes: ByteArray) {
    // Made on each write, not once, so a store kept across a cleared app directory still works.
    dir.mkdirs()
    // The temporary file is the record name plus ".tmp", so no record may itself be named like
    // that.
    val tmp = File(dir, "$name.tmp")
    tmp.writeBytes(bytes)
    // When the rename fails, the temporary file is removed and any old record stays as it was.
    if (!tmp.renameTo(File(dir, name))) {
      tmp.delete()
      throw java.io.IOException("Could not write record $name in $dir")
    }
  }

  fun delete(name: String) {
    File(dir, name).delete()
  }
}

internal class AppRecordStore(dir: File) : FileRecords(dir) {
  /** A record that no longer decodes is treated as missing, so a new key pair gets made. */
  fun getAppPrivateKey(): PrivateKey? =
      read(APP_KEY)?.let {
        try {
          PrivateKey.fromBytes(it)
        } catch (e: IllegalArgumentException) {
          ACDCLog.w(TAG, "Stored app key is unreadable", e)
          null
        }
      }

  fun setAppPrivateKey(key: PrivateKey) = write(APP_KEY, key.toByteArray())

  fun clearAppPrivateKey() = delete(APP_KEY)

  private companion object {
    const val APP_KEY = "app_private_key"
  }
}

internal class ManifestRecordStore(dir: File) : FileRecords(dir) {
  private val monitors = CopyOnWriteArrayList<(ByteArray) -> Unit>()

  fun getAuthorityPublicKey(): PublicKey? =
      read(AUTHORITY_KEY)?.let {
        try {
          PublicKey.fromBytes(it)
        } catch (e: IllegalArgumentException) {
          ACDCLog.w(TAG, "Stored authority key is unreadable", e)
          null
        }
      }

  fun setAuthorityPublicKey(key: PublicKey) = write(AUTHORITY_KEY, key.toByteArray())

  fun getManifestFile(): ByteArray? = read(MANIFEST)

  fun storeManifestFile(bytes: ByteArray) {
    write(MANIFEST, bytes)
    // Monitors run on the caller's thread once the write succeeds, and each receives the same
    // array the caller passed. If write throws, none of them are told.
    monitors.forEach { it(bytes) }
  }

  /** Monitors hear an empty manifest, so they drop the devices it listed. */
  fun clearManifestFile() {
    delete(MANIFEST)
    monitors.forEach { it(ByteArray(0)) }
  }

  fun monitorManifest(onManifestChanged: (ByteArray) -> Unit): Subscription {
    // Adding the same lambda twice registers it twice, and each subscription removes one copy. The
    // list is copy-on-write, so a monitor may dispose itself during notification. Dropping the
    // subscription unreferenced also removes the monitor once it is collected.
    monitors.add(onManifestChanged)
    return ConcreteSubscription("manifestMonitors") { monitors.remove(onManifestChanged) }
  }

  private companion object {
    const val AUTHORITY_KEY = "authority_public_key"
    const val MANIFEST = "manifest"
  }
}

/** The UUID the app keeps for each device, by the device's public key, kept across restarts. */
internal class DeviceRecordStore(dir: File) : FileRecords(dir) {
  /**
   * Loaded once when the store is made, so later changes to the file from elsewhere are not seen.
   */
  private val uuids = Properties().apply { read(DEVICES)?.let { load(it.inputStream()) } }

  /**
   * The key is the unpadded Base64 of the public key bytes, so equal keys always map to the same
   * entry.
   */
  private fun PublicKey.id() =
      java.util.Base64.getEncoder().withoutPadding().encodeToString(toByteArray())

  fun getOrGenerateDeviceUUID(devicePublicKey: PublicKey): UUID {
    uuids.getProperty(devicePublicKey.id())?.let {
      return UUID.fromString(it)
    }
    // A new UUID is saved before it is returned, so the next launch finds the same one.
    return UUID.randomUUID().also {
      uuids.setProperty(devicePublicKey.id(), it.toString())
      save()
    }
  }

  fun clearDeviceUUID(devicePublicKey: PublicKey) {
    if (uuids.remove(devicePublicKey.id()) != null) save()
  }

  private fun save() {
    val out = java.io.ByteArrayOutputStream()
    uuids.store(out, null)
    write(DEVICES, out.toByteArray())
  }

  private companion object {
    const val DEVICES = "device_uuids"
  }
}

private fun storeDir(context: Context, name: String) = File(context.filesDir, "acdc/$name")

internal fun createAppRecordStore(context: Context) = AppRecordStore(storeDir(context, "app"))

internal fun createManifestRecordStore(context: Context) =
    ManifestRecordStore(storeDir(context, "manifest"))

/** The legacy stores are the records of the earlier layout, kept written for a downgrade. */
internal fun createLegacyAppRecordStore(context: Context) =
    AppRecordStore(storeDir(context, "legacy"))

/**
 * The legacy app and manifest stores share one directory. Their record names differ, which keeps
 * them from overwriting each other.
 */
internal fun createLegacyManifestRecordStore(context: Context) =
    ManifestRecordStore(storeDir(context, "legacy"))

internal fun createDeviceRecordStore(context: Context) =
    DeviceRecordStore(storeDir(context, "devices"))
