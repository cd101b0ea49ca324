/*
 * Parcelable request that registers an app by sending its public key and an SDK version string,
 * each tagged with a field index for reflective parceling.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class AppRegisterRequest extends ReflectiveParcelable {
  /**
   * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
   */
  public static final Parcelable.Creator<AppRegisterRequest> CREATOR = new ReflectiveParcelable.ClassCreator<>(AppRegisterRequest.class);

  @ParcelFields.Field(index = 1)
  public byte[] appPublicKey;

  @ParcelFields.Field(index = 2)
  public String sdkVersion;

  /**
   * The no-arg form leaves appPublicKey null but sets sdkVersion to an empty string.
   */
  public AppRegisterRequest() {
    this.sdkVersion = "";
  }

  public AppRegisterRequest(byte[] appPublicKey) {
    this(appPublicKey, "");
  }

  public AppRegisterRequest(byte[] appPublicKey, String sdkVersion) {
    this.appPublicKey = appPublicKey;
    this.sdkVersion = sdkVersion;
  }
}
