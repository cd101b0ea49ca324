/*
 * Parcelable success reply to a Btc lease disposal that carries a lease id.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class BtcDisposeLeaseResponseSuccess extends ReflectiveParcelable {
  public static final Parcelable.Creator<BtcDisposeLeaseResponseSuccess> CREATOR = new ReflectiveParcelable.ClassCreator<>(BtcDisposeLeaseResponseSuccess.class);

  @ParcelFields.Field(index = 1)
  public String leaseId;

  /**
   * The no-arg form leaves leaseId null.
   */
  public BtcDisposeLeaseResponseSuccess() {
  }

  public BtcDisposeLeaseResponseSuccess(String leaseId) {
    this.leaseId = leaseId;
  }
}
