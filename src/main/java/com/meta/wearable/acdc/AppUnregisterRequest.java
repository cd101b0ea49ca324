/*
 * Parcelable request to unregister an app, carrying only an SDK version string.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class AppUnregisterRequest extends ReflectiveParcelable {
  public static final Parcelable.Creator<AppUnregisterRequest> CREATOR = new ReflectiveParcelable.ClassCreator<>(AppUnregisterRequest.class);

  @ParcelFields.Field(index = 1)
  public String sdkVersion;

  /**
   * Sets sdkVersion to an empty string, so it is not null after this constructor runs.
   */
  public AppUnregisterRequest() {
    this.sdkVersion = "";
  }

  public AppUnregisterRequest(String sdkVersion) {
    this.sdkVersion = sdkVersion;
  }
}
