/*
 * Parcelable failure reply to unregistration, with an integer error code and a message.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class AppUnregistrationResponseFailure extends ReflectiveParcelable {
  public static final Parcelable.Creator<AppUnregistrationResponseFailure> CREATOR = new ReflectiveParcelable.ClassCreator<>(AppUnregistrationResponseFailure.class);

  /**
   * Declared before error but tagged index 2, which gives the same index layout as the
   * registration failure: error is 1 and message is 2.
   */
  @ParcelFields.Field(index = 2)
  public String message;

  @ParcelFields.Field(index = 1)
  public int error;

  /**
   * error keeps Java's default of 0, and message starts empty.
   */
  public AppUnregistrationResponseFailure() {
    this.message = "";
  }

  public AppUnregistrationResponseFailure(int error, String message) {
    this.error = error;
    this.message = message;
  }
}
