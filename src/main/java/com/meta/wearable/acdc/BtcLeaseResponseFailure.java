/*
 * Parcelable failure reply to a Btc lease request that keeps the lease id alongside the error code
 * and the message.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class BtcLeaseResponseFailure extends ReflectiveParcelable {
  public static final Parcelable.Creator<BtcLeaseResponseFailure> CREATOR = new ReflectiveParcelable.ClassCreator<>(BtcLeaseResponseFailure.class);

  @ParcelFields.Field(index = 1)
  public String leaseId;

  @ParcelFields.Field(index = 2)
  public int error;

  @ParcelFields.Field(index = 3)
  public String message;

  /**
   * leaseId and message stay null, and error stays 0, until they are assigned.
   */
  public BtcLeaseResponseFailure() {
  }

  public BtcLeaseResponseFailure(String leaseId, int error, String message) {
    this.leaseId = leaseId;
    this.error = error;
    this.message = message;
  }
}
