// Stands for the maker's internal GATT client library (gattreader2): why a GATT operation failed.
package com.facebook.wearable.connectivity.bluetooth.gattreader2

sealed class GattError {
  object CharacteristicNotFound : GattError()

  /** An answer came for another characteristic than the one asked for. */
  object CharacteristicNotMatching : GattError()

  object GattDisconnected : GattError()

  /** The device or the stack answered with a GATT status other than success. */
  class GattOperationError(val status: Int) : GattError() {
    override fun toString(): String = "GattOperationError(status=$status)"
  }

  /** connectGatt gave no gatt. */
  object NullGatt : GattError()

  /** A read was answered without a value. */
  object NullResponse : GattError()

  object ServiceNotFound : GattError()

  /** The stack refused to start the operation. */
  object UnableToExecuteOperation : GattError()

  /** The characteristic does not allow the operation (e.g. it is not readable). */
  object UnsupportedOperation : GattError()

  object PSMParseError : GattError()

  object ConnectTimeout : GattError()

  object ServiceDiscoveryTimeout : GattError()

  object MtuTimeout : GattError()

  object ReadCharacteristicTimeout : GattError()

  object PhyUpdateTimeout : GattError()

  object ReadRemoteRssiTimeout : GattError()

  override fun toString(): String = javaClass.simpleName
}
