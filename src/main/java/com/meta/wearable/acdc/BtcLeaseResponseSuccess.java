/*
 * Parcelable success reply to a Btc lease request, holding a btcMacAddress byte array and a lease
 * id.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class BtcLeaseResponseSuccess extends ReflectiveParcelable {
  public static final Parcelable.Creator<BtcLeaseResponseSuccess> CREATOR = new ReflectiveParcelable.ClassCreator<>(BtcLeaseResponseSuccess.class);

  @ParcelFields.Field(index = 1)
  public byte[] btcMacAddress;

  @ParcelFields.Field(index = 2)
  public String leaseId;

  public BtcLeaseResponseSuccess() {
  }

  /**
   * Keeps the caller's array itself, so any later changes to that array show up in this object.
   */
  public BtcLeaseResponseSuccess(byte[] btcMacAddress, String leaseId) {
    this.btcMacAddress = btcMacAddress;
    this.leaseId = leaseId;
  }
}
