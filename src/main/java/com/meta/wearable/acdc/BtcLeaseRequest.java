/*
 * Parcelable request for a Btc lease, with the same four indexed fields and the same defaults as
 * BtcDisposeLeaseRequest.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class BtcLeaseRequest extends ReflectiveParcelable {
  public static final Parcelable.Creator<BtcLeaseRequest> CREATOR = new ReflectiveParcelable.ClassCreator<>(BtcLeaseRequest.class);

  @ParcelFields.Field(index = 1)
  public String deviceIdentifier;

  @ParcelFields.Field(index = 3)
  public String leaseId;

  @ParcelFields.Field(index = 4)
  public String sdkVersion;

  /**
   * Tagged index 2 but declared last; the four-argument constructor follows index order.
   */
  @ParcelFields.Field(index = 2)
  public int attribution;

  /**
   * All three strings start empty and attribution starts at 0, so a bare instance has no null
   * fields.
   */
  public BtcLeaseRequest() {
    this.deviceIdentifier = "";
    this.leaseId = "";
    this.sdkVersion = "";
  }

  public BtcLeaseRequest(String deviceIdentifier, int attribution, String leaseId, String sdkVersion) {
    this.deviceIdentifier = deviceIdentifier;
    this.attribution = attribution;
    this.leaseId = leaseId;
    this.sdkVersion = sdkVersion;
  }
}
