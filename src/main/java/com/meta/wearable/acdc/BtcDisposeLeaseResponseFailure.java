/*
 * Parcelable failure reply to a Btc lease disposal, with an error code and a message.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class BtcDisposeLeaseResponseFailure extends ReflectiveParcelable {
  public static final Parcelable.Creator<BtcDisposeLeaseResponseFailure> CREATOR = new ReflectiveParcelable.ClassCreator<>(BtcDisposeLeaseResponseFailure.class);

  @ParcelFields.Field(index = 1)
  public int error;

  @ParcelFields.Field(index = 2)
  public String message;

  /**
   * Unlike several other failure replies, this form leaves message null, not empty.
   */
  public BtcDisposeLeaseResponseFailure() {
  }

  public BtcDisposeLeaseResponseFailure(int error, String message) {
    this.error = error;
    this.message = message;
  }
}
