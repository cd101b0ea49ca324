/*
 * Finds the L2CAP PSM that a BLE device advertises in a GATT characteristic of its service and
 * returns it with the still-open connection. readPsm repeats readPsmAttempt until one succeeds or
 * the retries run out. Each attempt builds a fresh GattReader2 and chains the steps as Result
 * values: connect, MTU request, service discovery, then reading and parsing the characteristic.
 * The first failure skips the later steps, so the gatt is closed, and transformGattError turns the
 * GattError into an ACDCReason. On success the caller receives the open BluetoothGatt.
 */
package com.meta.wearable.acdc.sdk.socketfactory.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.facebook.wearable.connectivity.bluetooth.gattreader2.GattError
import com.facebook.wearable.connectivity.bluetooth.gattreader2.GattInterface
import com.facebook.wearable.connectivity.bluetooth.gattreader2.GattReader2
import com.meta.common.monad.railway.Result
import com.meta.wearable.acdc.sdk.api.ACDCReason
import com.meta.wearable.acdc.sdk.api.ACDCReasonType
import com.meta.wearable.acdc.sdk.log.ACDCLog
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Handles BLE GATT operations for PSM discovery and connection setup.
 *
 * This handler is responsible for:
 * - Connecting to device GATT
 * - Reading PSM characteristic for L2CAP connection
 * - Discovering services
 * - Parsing PSM from characteristic data
 *
 * Each GATT operation has a 2-second timeout.
 *
 * @param context Android context for BLE operations
 * @param bluetoothAdapter Bluetooth adapter for device communication
 * @param deviceBleAddress BLE MAC address of the target device
 */
class GattHandler(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val deviceBleAddress: String,
    private val bleConfig: ACDCBleConfig = ACDCBleConfig(),
) {
  /**
   * Each GATT step below has its own GATT_TIMEOUT_MILLIS bound. One attempt can therefore last
   * several of these windows plus the 100 ms discovery delay. Up to four attempts can also be
   * separated by 1 s pauses.
   */
  companion object {
    private const val TAG = "GattHandler"

    // Meta service UUID - hosts the PSM characteristics
    private const val META_SERVICE_UUID = "0000FD5F-0000-1000-8000-00805F9B34FB"

    // PSM Characteristic UUID within Meta Service
    // This characteristic contains the L2CAP Protocol/Service Multiplexer (PSM) for connection
    private const val PSM_CHARACTERISTIC_UUID = "05ACBE9F-6F61-4CA9-80BF-C8BBB52991C0"

    // Relay PSM Characteristic UUID - contains the PSMs for setting up
    // relay sockets
    private const val RELAY_PSM_CHARACTERISTIC_UUID = "06EAF36D-40EE-427C-80D6-009D0F6D1E06"

    // Delay between connection retries
    private const val DELAY_BEFORE_GATT_RETRY_MILLIS = 1000L

    // Delay before discovering services right after the gatt was connected
    private const val DELAY_BEFORE_GATT_DISCOVERY_MILLIS = 100L

    // Maximum number of GATT connection retry attempts
    private const val MAX_RETRIES = 3

    // Timeout for each GATT operation (connect, service discovery, mtu nego, read characteristic)
    private const val GATT_TIMEOUT_MILLIS = 2000L

    // MTU requested from the device
    private const val BLE_MTU = 512
  }

  /**
   * Read PSM with retry logic.
   *
   * Connects to device GATT, discovers services, reads PSM characteristic, and parses the PSM value
   * for establishing L2CAP connection.
   *
   * Retries up to MAX_RETRIES times with 1-second delay between attempts.
   *
   * @param session Session id used for logging
   * @return the PSM together with the connected gatt, or an ACDCReason on failure
   */
  suspend fun readPsm(session: UUID): Result<Pair<Int, BluetoothGatt>, ACDCReason> {
    // currentTry counts only retries, not the first attempt. With MAX_RETRIES = 3 there are at
    // most 1 + 3 = 4 calls to readPsmAttempt.
    var currentTry = 0
    var result = readPsmAttempt(session)

    // The loop ends as soon as an attempt succeeds. Once the retries are used up, the last failure
    // is returned as it is.
    while (!result.isSuccess && currentTry < MAX_RETRIES) {
      currentTry++
      delay(DELAY_BEFORE_GATT_RETRY_MILLIS)
      result = readPsmAttempt(session)
    }

    return result
  }

  private suspend fun readPsmAttempt(session: UUID): Result<Pair<Int, BluetoothGatt>, ACDCReason> {
    ACDCLog.d(TAG, "LOW: [session=$session] Connecting to gatt")

    // This failure is also retried by readPsm, even though a null adapter cannot change between
    // attempts, so it still costs the retry delays.
    if (bluetoothAdapter == null) {
      ACDCLog.e(TAG, "LOW: [session=$session] BluetoothAdapter is null, cannot connect to GATT")
      return Result.failure(
          ACDCReason(
              1040,
              "BluetoothAdapter is null, likely because Bluetooth is not available on this device",
              ACDCReasonType.NORMAL,
          ))
    }

    // Holds the connected gatt so that the failure branch can close it. The later lambdas only
    // receive the gatt through the chain, and the failure branch does not.
    var gatt: BluetoothGatt? = null
    // A new reader is created for each attempt, so no reader state carries over from a failed
    // attempt.
    val gattReader = GattReader2(GattInterface(coroutineScope))

    val gattResult =
        gattReader
            .connect(
                context = context,
                device = bluetoothAdapter.getRemoteDevice(deviceBleAddress),
                automaticallyNegotiateMtu = true,
                timeoutMillis = GATT_TIMEOUT_MILLIS,
            )
            .thenSuspending { connectedGatt ->
              gatt = connectedGatt
              // The MTU request runs before service discovery. A failure here skips discovery and
              // the read, and leads straight to the onFailure branch.
              requestMtu(session, connectedGatt, gattReader)
            }
            .thenSuspending { connectedGatt ->
              // Short delay after connecting before discovering services
              delay(DELAY_BEFORE_GATT_DISCOVERY_MILLIS)
              // Discovery runs only after the MTU step succeeds and the short delay has passed.
              // Its result is the same gatt object, which passes on to the read.
              discoverServices(session, connectedGatt, gattReader)
            }
            .thenSuspending { gatt ->
              if (bleConfig.connectionPsm == ACDCConnectionPsm.RELAY) {
                // Relay mode reads the relay characteristic and may also read the secure one. Any
                // other value of connectionPsm reads only the secure PSM characteristic.
                readAndParseRelayPsm(session, gatt, gattReader)
              } else {
                readAndParseSecurePsm(session, gatt, gattReader)
              }
            }
            .foldSuspending(
                // return the discovered PSM along with the connected gatt
                onSuccess = { Result.success(it) },
                onFailure = { gattError ->
                  // If something goes wrong, we want to transform, log, destroy the gatt, and
                  // return the failure
                  val err = transformGattError(gattError)
                  ACDCLog.e(
                      TAG,
                      "LOW: [session=$session] failed GATT operation due to: ${err.resultMessage}")
                  gatt?.close()
                  Result.failure(err)
                })

    // On success the gatt is left open for the caller. On failure it has already been closed if
    // connect got far enough to set it.
    return gattResult
  }

  private suspend fun discoverServices(
      session: UUID,
      gatt: BluetoothGatt,
      gattReader: GattReader2
  ): Result<BluetoothGatt, GattError> {
    ACDCLog.d(TAG, "LOW: [session=$session] Discovering services")
    // Discovery details are discarded, and only the gatt is passed on to the next step in the
    // chain.
    return gatt.useSafely {
      gattReader.discoverServices(gatt = gatt, timeoutMillis = GATT_TIMEOUT_MILLIS).map { _ ->
        // discard unneeded data
        gatt
      }
    }
  }

  // Makes sure we always call close() on the Gatt if the provided block throws
  private suspend fun <T> BluetoothGatt.useSafely(block: suspend () -> T): T =
      try {
        // Any Throwable, cancellation included, closes the gatt before it is rethrown. A GattError
        // returned as a failed Result does not close it here; the failure branch of readPsmAttempt
        // handles that.
        block()
      } catch (t: Throwable) {
        close()
        throw t
      }

  /**
   * Requests BLE_MTU bytes and passes the gatt on unchanged, whatever MTU the device accepts. It
   * is internal rather than private, so code elsewhere in the module can call it directly.
   */
  internal suspend fun requestMtu(
      session: UUID,
      gatt: BluetoothGatt,
      gattReader: GattReader2
  ): Result<BluetoothGatt, GattError> {
    ACDCLog.d(TAG, "LOW: [session=$session] Negotiating MTU $BLE_MTU")
    return gatt.useSafely {
      gattReader.requestMtu(gatt, BLE_MTU, GATT_TIMEOUT_MILLIS).map { _ -> gatt }
    }
  }

  /**
   * Both UUIDs are parsed on every call. By default the secure PSM characteristic of the Meta
   * service is read, and the result pairs the raw bytes with the gatt.
   */
  private suspend fun readCharacteristic(
      session: UUID,
      gatt: BluetoothGatt,
      gattReader: GattReader2,
      characteristicUuid: String = PSM_CHARACTERISTIC_UUID
  ): Result<Pair<ByteArray, BluetoothGatt>, GattError> {
    ACDCLog.d(TAG, "LOW: [session=$session] Requesting to read characteristic $characteristicUuid")
    return gatt.useSafely {
      gattReader.readCharacteristic(
          gatt = gatt,
          serviceUuid = UUID.fromString(META_SERVICE_UUID),
          characteristicUuid = UUID.fromString(characteristicUuid),
          timeoutMillis = GATT_TIMEOUT_MILLIS,
      )
    }
  }

  /**
   * The first two bytes are skipped, and the PSM is taken from bytes 2 and 3. Data shorter than 4
   * bytes throws an index exception, which runCatching turns into PSMParseError.
   */
  private fun retrievePsm(
      session: UUID,
      data: ByteArray,
      gatt: BluetoothGatt
  ): Result<Pair<Int, BluetoothGatt>, GattError> {
    ACDCLog.d(TAG, "LOW: [session=$session] Read PSM")
    // For example, the value [00, 00, 81, 00] gives 0x0081 = 129.
    return runCatching { data.read16BitLe(offset = 2) }
        .fold(
            onSuccess = {
              ACDCLog.d(TAG, "LOW: [session=$session] Read PSM, success: ${it}")
              Result.success(it to gatt)
            },
            onFailure = {
              ACDCLog.d(TAG, "LOW: [session=$session] Read PSM, failure: ${it}")
              Result.failure(GattError.PSMParseError)
            })
  }

  // Reads an unsigned 16-bit little-endian value starting at the given offset
  private fun ByteArray.read16BitLe(offset: Int): Int {
    // Masking with 0xFF stops sign extension of negative bytes. For bytes 0x34, 0x12 this gives
    // 0x34 or 0x1200 = 0x1234 = 4660, and a byte 0xFF counts as 255, not -1.
    return (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
  }

  /**
   * The layout is one header byte followed by 4-byte entries. Any check failure or index error
   * becomes PSMParseError; no exception leaves this method.
   */
  private fun retrieveRelayPsm(
      session: UUID,
      data: ByteArray,
      gatt: BluetoothGatt
  ): Result<Pair<Int, BluetoothGatt>, GattError> {
    ACDCLog.d(TAG, "LOW: [session=$session] Parsing relay PSM characteristic")
    return runCatching {
          check(data.isNotEmpty()) { "Relay PSM characteristic data is empty" }

          // toInt sign-extends, but the masks below keep only the low eight bits, so a negative
          // byte still yields a valid version and count.
          val versionAndCount = data[0].toInt()
          val version = (versionAndCount and 0xF0) shr 4
          val psmCount = versionAndCount and 0x0F

          // Only version 1 is accepted, and the data must hold every entry the header announces.
          // For example, 0x12 means version 1 and 2 entries, so at least 1 + 2 * 4 = 9 bytes are
          // required.
          check(version == 1 && data.size >= 1 + psmCount * 4) {
            "Invalid relay PSM format: version=$version, count=$psmCount, size=${data.size}"
          }

          var mainRelayPsm: Int? = null

          // psmCount ranges from 0 to 15. With 0 the loop does not run and the method fails at the
          // elvis operator below.
          for (i in 0..<psmCount) {
            val baseOffset = 1 + i * 4
            // The first byte of an entry is only logged, as high nibble dot low nibble. It does
            // not affect which PSM is chosen.
            val airshieldVersion = data[baseOffset]
            val infoFlags = data[baseOffset + 1]
            // Same little-endian decoding as read16BitLe. Bytes 0x25, 0x10 at offsets 2 and 3 give
            // 0x1025 = 4133.
            val relayPsm = (data[baseOffset + 2].toInt() and 0xFF) or
                ((data[baseOffset + 3].toInt() and 0xFF) shl 8)

            ACDCLog.d(
                TAG,
                "LOW: [session=$session] Relay PSM entry $i: airshieldVersion=${(airshieldVersion.toInt() and 0xFF) shr 4}.${airshieldVersion.toInt() and 0x0F}, flags=0x${(infoFlags.toInt() and 0xFF).toString(16)}, psm=$relayPsm")

            // Low nibble of the flags gives the relay type: 0=Main Relay
            if ((infoFlags.toInt() and 0x0F) == 0) {
              // The first entry whose flags have a low nibble of 0 wins. Later entries are neither
              // checked nor logged.
              mainRelayPsm = relayPsm
              break
            }
          }

          // error() throws IllegalStateException inside runCatching, so a missing main entry is
          // reported as PSMParseError.
          mainRelayPsm ?: error("No main relay PSM found in characteristic data")
        }
        .fold(
            onSuccess = {
              ACDCLog.d(TAG, "LOW: [session=$session] Read relay PSM, success: $it")
              Result.success(it to gatt)
            },
            onFailure = {
              ACDCLog.d(TAG, "LOW: [session=$session] Read relay PSM, failure: $it")
              Result.failure(GattError.PSMParseError)
            })
  }

  /**
   * Only a successful relay parse leads to the optional secure read. A relay read or parse failure
   * ends the chain with that error.
   */
  private suspend fun readAndParseRelayPsm(
      session: UUID,
      gatt: BluetoothGatt,
      gattReader: GattReader2
  ): Result<Pair<Int, BluetoothGatt>, GattError> =
      readCharacteristic(session, gatt, gattReader, RELAY_PSM_CHARACTERISTIC_UUID)
          .thenSuspending { (data, gatt) -> retrieveRelayPsm(session, data, gatt) }
          .thenSuspending { (psm, gatt) ->
            // Optionally read the secure PSM as well, to trigger bonding; its outcome is only logged
            if (bleConfig.readSecurePsm) {
              ACDCLog.d(TAG, "LOW: [session=$session] Also reading secure PSM to trigger bonding")
              // The fold result is dropped, so a failed secure read only logs a warning and never
              // fails the attempt.
              readCharacteristic(session, gatt, gattReader, PSM_CHARACTERISTIC_UUID)
                  .fold(
                      { _ ->
                        ACDCLog.d(
                            TAG, "LOW: [session=$session] Secure PSM read complete (bonding)")
                        Unit
                      },
                      { e ->
                        ACDCLog.w(
                            TAG,
                            "LOW: [session=$session] Secure PSM read failed (bonding may not trigger): $e")
                        Unit
                      })
            }
            // The relay PSM is returned whatever the secure read did.
            Result.success(psm to gatt)
          }

  /**
   * This path relies on the default characteristic of readCharacteristic, the secure PSM UUID.
   */
  private suspend fun readAndParseSecurePsm(
      session: UUID,
      gatt: BluetoothGatt,
      gattReader: GattReader2
  ): Result<Pair<Int, BluetoothGatt>, GattError> =
      readCharacteristic(session, gatt, gattReader)
          .thenSuspending { (value, gatt) -> retrievePsm(session, value, gatt) }

  /**
   * The when has no else branch, so every GattError case must be listed here for the code to
   * compile. A new GattError case therefore needs its own code, message and reason type.
   */
  private fun transformGattError(error: GattError): ACDCReason {
    return when (error) {
      GattError.CharacteristicNotFound ->
          ACDCReason(
              1028,
              "The gatt characteristic was not found on the Meta SVC UUID, this is likely a device\n" +
                  "bug",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.CharacteristicNotMatching ->
          ACDCReason(
              1030,
              "We received a response for a different gatt characteristic to the expected one.\n" +
                  "                This is likely due to a threading bug in ACDC or CoreKit",
              ACDCReasonType.REGRETTABLE_ERROR)
      // Disconnection and connect timeout are the only cases marked UNSURE; all others are
      // REGRETTABLE_ERROR.
      GattError.GattDisconnected ->
          ACDCReason(
              1031,
              "We received a disconnection from GATT while waiting for a response",
              ACDCReasonType.UNSURE)
      is GattError.GattOperationError ->
          ACDCReason(
              1032,
              "We received an error response from the device in response to a GATT request",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.NullGatt ->
          ACDCReason(
              1057,
              "Creating a gatt socket returned null from the OS. This is likely an android OS bug.",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.NullResponse ->
          ACDCReason(
              1033,
              "We received a null response from GattInterface, this is likely a bug in ACDC",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.ServiceNotFound ->
          ACDCReason(
              1029,
              "The META GATT service is not found on device, this could signal a device bug or the\n" +
                  "                 phone's gatt cache getting into an invalid state. Unpair, repair and reboot both\n" +
                  "                 phone and device resolve",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.UnableToExecuteOperation ->
          ACDCReason(
              1034,
              "The phone rejected the gatt request, this could mean this phone is incompatible.",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.UnsupportedOperation ->
          ACDCReason(
              1035,
              "The phone is unable to execute the required gatt operation, this phone is not\n" +
                  "                compatible with ACDC.",
              ACDCReasonType.REGRETTABLE_ERROR)
      // This is the error that both retrievePsm and retrieveRelayPsm produce for any parse
      // problem.
      GattError.PSMParseError ->
          ACDCReason(
              1038,
              "Not able to resolve PSM from the characteristic value, this is likely an issue with the characteristic sent from the device",
              ACDCReasonType.REGRETTABLE_ERROR)
      // The timeout messages embed GATT_TIMEOUT_MILLIS. Changing the constant updates these texts
      // as well.
      GattError.ConnectTimeout ->
          ACDCReason(
              1036,
              "Unable to connect due to gatt operation timeout after $GATT_TIMEOUT_MILLIS milliseconds",
              ACDCReasonType.UNSURE)
      GattError.ServiceDiscoveryTimeout ->
          ACDCReason(
              1048,
              "Gatt was connected, but discovering services timed out after $GATT_TIMEOUT_MILLIS milliseconds",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.MtuTimeout ->
          ACDCReason(
              1049,
              "Gatt was connected and services were discovered,\n" +
                  "              but MTU negotation timed out after $GATT_TIMEOUT_MILLIS milliseconds",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.ReadCharacteristicTimeout ->
          ACDCReason(
              1050,
              "Gatt was connected, services were discovered and MTU was negotiated,\n" +
                  "              but reading the characteristic timed out after $GATT_TIMEOUT_MILLIS milliseconds",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.PhyUpdateTimeout ->
          ACDCReason(
              1032,
              "PHY update timed out after $GATT_TIMEOUT_MILLIS milliseconds",
              ACDCReasonType.REGRETTABLE_ERROR)
      GattError.ReadRemoteRssiTimeout ->
          ACDCReason(
              1032,
              "RSSI read timed out after $GATT_TIMEOUT_MILLIS milliseconds",
              ACDCReasonType.REGRETTABLE_ERROR)
    }
  }
}
