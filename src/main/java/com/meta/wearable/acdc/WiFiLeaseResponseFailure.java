/*
 * Parcelable failure reply to a WiFi lease request, holding an error code and a message.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class WiFiLeaseResponseFailure extends ReflectiveParcelable {
  public static final Parcelable.Creator<WiFiLeaseResponseFailure> CREATOR = new ReflectiveParcelable.ClassCreator<>(WiFiLeaseResponseFailure.class);

  @ParcelFields.Field(index = 2)
  public String message;

  @ParcelFields.Field(index = 1)
  public int error;

  /**
   * message starts as an empty string, and error stays 0.
   */
  public WiFiLeaseResponseFailure() {
    this.message = "";
  }

  public WiFiLeaseResponseFailure(int error, String message) {
    this.error = error;
    this.message = message;
  }
}
