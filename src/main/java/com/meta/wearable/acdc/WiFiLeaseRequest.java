/*
 * Parcelable request for a WiFi lease, carrying a device identifier, an attribution code, a lease
 * id and an SDK version, tagged 1 to 4 in that order.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class WiFiLeaseRequest extends ReflectiveParcelable {
  public static final Parcelable.Creator<WiFiLeaseRequest> CREATOR = new ReflectiveParcelable.ClassCreator<>(WiFiLeaseRequest.class);

  @ParcelFields.Field(index = 4)
  public String sdkVersion;

  @ParcelFields.Field(index = 1)
  public String deviceIdentifier;

  @ParcelFields.Field(index = 2)
  public int attribution;

  @ParcelFields.Field(index = 3)
  public String leaseId;

  /**
   * Only sdkVersion is set here, so deviceIdentifier and leaseId stay null.
   */
  public WiFiLeaseRequest() {
    this.sdkVersion = "";
  }

  /**
   * The three-argument form sets sdkVersion to an empty string.
   */
  public WiFiLeaseRequest(String deviceIdentifier, int attribution, String leaseId) {
    this.sdkVersion = "";
    this.deviceIdentifier = deviceIdentifier;
    this.attribution = attribution;
    this.leaseId = leaseId;
  }

  /**
   * Takes sdkVersion first, while the Btc requests take it last; swapping two String arguments
   * still compiles.
   */
  public WiFiLeaseRequest(String sdkVersion, String deviceIdentifier, int attribution, String leaseId) {
    this.sdkVersion = sdkVersion;
    this.deviceIdentifier = deviceIdentifier;
    this.attribution = attribution;
    this.leaseId = leaseId;
  }
}
