/*
 * Keeps the SDK's persisted keys, signed manifest and per-device identifiers in one process-wide
 * store built from five record stores. Key and manifest writes go to both the current and legacy
 * stores, but reads come only from the current ones. Every method takes the same companion lock.
 * Manifest loading checks the authority key, the manifest data, the app private key and the device
 * entries in that order, and returns a typed error from the first stage that fails.
 */
package com.meta.wearable.acdc.sdk.store

import android.content.Context
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.airshield.security.PublicKey
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.facebook.wearable.manifest.Error
import com.facebook.wearable.manifest.Manifest
import com.facebook.wearable.manifest.PeerType
import com.meta.common.monad.railway.Result
import com.meta.wearable.acdc.sdk.api.Subscription
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal class ACDCStore(
    private val appRecordStore: AppRecordStore,
    private val manifestRecordStore: ManifestRecordStore,
    private val legacyAppRecordStore: AppRecordStore,
    private val legacyManifestRecordStore: ManifestRecordStore,
    private val deviceRecordStore: DeviceRecordStore,
) {

  internal companion object {
    /**
     * One monitor is shared by getInstance and every instance method. JVM monitors are reentrant,
     * so getSelfStableId and loadManifest can call other locked methods while already holding it.
     */
    private val lock = Object()

    /**
     * Set once by getInstance and never reset here, so later calls return the same store whatever
     * Context they pass.
     */
    private var instance: ACDCStore? = null

    /** Returns the shared store, creating it once by loading all record stores concurrently. */
    @Throws(InterruptedException::class)
    fun getInstance(context: Context): ACDCStore =
        synchronized(lock) {
          // The lock is held through creation, so a concurrent caller waits for the first one
          // instead of building a second store; the calling thread blocks until all five loads
          // finish.
          instance
              ?: runBlocking(WearableDispatchers.io()) {
                    val appRecordStoreDeferred = async { createAppRecordStore(context) }
                    val manifestRecordStoreDeferred = async { createManifestRecordStore(context) }
                    val legacyAppRecordStoreDeferred = async { createLegacyAppRecordStore(context) }
                    val legacyManifestRecordStoreDeferred =
                        async { createLegacyManifestRecordStore(context) }
                    val deviceRecordStoreDeferred = async { createDeviceRecordStore(context) }
                        // The awaits come only after all five loads were started, so the loads
                        // overlap instead of running one after another.
                        ACDCStore(
                            appRecordStoreDeferred.await(),
                            manifestRecordStoreDeferred.await(),
                            legacyAppRecordStoreDeferred.await(),
                            legacyManifestRecordStoreDeferred.await(),
                            deviceRecordStoreDeferred.await(),
                        )
                      }
                      .also { instance = it }
        }
  }

  fun clearAppPrivateKey() =
      synchronized(lock) {
        appRecordStore.clearAppPrivateKey()
        legacyAppRecordStore.clearAppPrivateKey()
      }

  fun clearDeviceUUID(devicePublicKey: PublicKey) =
      synchronized(lock) { deviceRecordStore.clearDeviceUUID(devicePublicKey) }

  fun clearManifestFile() =
      synchronized(lock) {
        manifestRecordStore.clearManifestFile()
        legacyManifestRecordStore.clearManifestFile()
      }

  fun getAppPrivateKey(): PrivateKey? =
      synchronized(lock) { appRecordStore.getAppPrivateKey() }

  fun getAuthorityPublicKey(): PublicKey? =
      synchronized(lock) { manifestRecordStore.getAuthorityPublicKey() }

  fun getManifestFile(): ByteArray? = synchronized(lock) { manifestRecordStore.getManifestFile() }

  fun getOrGenerateDeviceUUID(devicePublicKey: PublicKey): UUID =
      synchronized(lock) { deviceRecordStore.getOrGenerateDeviceUUID(devicePublicKey) }

  /**
   * Returns null when no app key is stored or the stored manifest fails any loading stage; the
   * specific failure reason is dropped.
   */
  fun getSelfStableId(): ByteArray? =
      synchronized(lock) {
        val selfPrivateKey = getAppPrivateKey() ?: return null
        val manifest = loadManifest().getOrNull() ?: return null
        // The id is derived from the public key recovered from the app's own private key.
        return manifest.generateStableId(selfPrivateKey.recoverPublicKey())
      }

  /**
   * Validates the currently stored bytes, so a previously stored manifest can fail here if the
   * authority or app key was cleared or changed later.
   */
  fun loadManifest(): Result<Manifest, ManifestLoadError> =
      synchronized(lock) { loadManifest(getManifestFile()) }

  fun monitorManifest(onManifestChanged: (ByteArray) -> Unit): Subscription =
      synchronized(lock) { manifestRecordStore.monitorManifest(onManifestChanged) }

  /**
   * Written to both stores, but getAppPrivateKey reads only the current one, so the legacy copy is
   * never read in this class.
   */
  fun setAppPrivateKey(key: PrivateKey) =
      synchronized(lock) {
        appRecordStore.setAppPrivateKey(key)
        legacyAppRecordStore.setAppPrivateKey(key)
      }

  fun setAuthorityPublicKey(key: PublicKey) =
      synchronized(lock) {
        manifestRecordStore.setAuthorityPublicKey(key)
        legacyManifestRecordStore.setAuthorityPublicKey(key)
      }

  /**
   * The bytes pass both loading stages before anything is persisted; on any failure that error is
   * returned and neither manifest store is written.
   */
  fun storeManifestFile(manifestBytes: ByteArray): Result<Unit, ManifestLoadError> =
      synchronized(lock) {
        loadManifest(manifestBytes).then {
          manifestRecordStore.storeManifestFile(manifestBytes)
          legacyManifestRecordStore.storeManifestFile(manifestBytes)
          Result.success(Unit)
        }
      }

  /**
   * Stage order decides the error reported. For example, if loadData rejects the bytes and no app
   * key is stored, the load-data error is returned rather than PRIVATE_APP_KEY_NOT_FOUND, because
   * the app key is looked up only after the data stage.
   */
  private fun loadManifest(manifestBytes: ByteArray?): Result<Manifest, ManifestLoadError> =
      synchronized(lock) {
        val authorityPublicKey: PublicKey =
            getAuthorityPublicKey()
                ?: return Result.failure(ManifestLoadError.PUBLIC_AUTHORITY_KEY_NOT_FOUND)

        val manifest: Manifest = Manifest.make(authorityPublicKey)

        // Error.None maps to null, so the let below returns early only for a real failure; every
        // other library error becomes its data-stage variant.
        when (manifest.loadData(manifestBytes)) {
          Error.None -> null
          Error.InvalidFormat -> ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_INVALID_FORMAT
          Error.InvalidSignature -> ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_INVALID_SIGNATURE
          Error.KeyMissing -> ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_KEY_MISSING
          Error.InvalidKey -> ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_INVALID_KEY
          Error.InsufficientAccess -> ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_INSUFFICIENT_ACCESS
          Error.UnknownError -> ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_UNKNOWN_ERROR
        }?.let {
          return Result.failure(it)
        }

        val appPrivateKey: PrivateKey =
            getAppPrivateKey() ?: return Result.failure(ManifestLoadError.PRIVATE_APP_KEY_NOT_FOUND)

        // Device entries are read with the app's private key as a first-party peer, and failures
        // use the LOAD_DEVICES variants, so callers can tell which stage failed.
        when (manifest.loadDevices(appPrivateKey, PeerType.AppFirstParty)) {
          Error.None -> null
          Error.InvalidFormat -> ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_INVALID_FORMAT
          Error.InvalidSignature -> ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_INVALID_SIGNATURE
          Error.KeyMissing -> ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_KEY_MISSING
          Error.InvalidKey -> ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_INVALID_KEY
          Error.InsufficientAccess ->
              ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_INSUFFICIENT_ACCESS
          Error.UnknownError -> ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_UNKNOWN_ERROR
        }?.let {
          return Result.failure(it)
        }
        Result.success(manifest)
      }
}
