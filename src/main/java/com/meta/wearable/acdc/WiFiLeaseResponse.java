/*
 * Parcelable WiFi lease reply that gives the peer's IP address bytes, an integer address type and
 * a port.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class WiFiLeaseResponse extends ReflectiveParcelable {
  public static final Parcelable.Creator<WiFiLeaseResponse> CREATOR = new ReflectiveParcelable.ClassCreator<>(WiFiLeaseResponse.class);

  @ParcelFields.Field(index = 1)
  public byte[] peerIPAddress;

  @ParcelFields.Field(index = 2)
  public int peerIPAddressType;

  @ParcelFields.Field(index = 3)
  public int peerPort;

  /**
   * All fields stay null or 0 until they are assigned.
   */
  public WiFiLeaseResponse() {
  }

  /**
   * peerIPAddress is stored by reference, not copied.
   */
  public WiFiLeaseResponse(byte[] peerIPAddress, int peerIPAddressType, int peerPort) {
    this.peerIPAddress = peerIPAddress;
    this.peerIPAddressType = peerIPAddressType;
    this.peerPort = peerPort;
  }
}
