/*
 * Parcelable failure reply to registration, holding an integer error code and a message, each
 * tagged with a field index.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class AppRegistrationResponseFailure extends ReflectiveParcelable {
  public static final Parcelable.Creator<AppRegistrationResponseFailure> CREATOR = new ReflectiveParcelable.ClassCreator<>(AppRegistrationResponseFailure.class);

  @ParcelFields.Field(index = 1)
  public int error;

  @ParcelFields.Field(index = 2)
  public String message;

  /**
   * The defaults give error 0 and an empty, non-null message.
   */
  public AppRegistrationResponseFailure() {
    this.error = 0;
    this.message = "";
  }

  /**
   * Both values are stored as passed, so a null message stays null.
   */
  public AppRegistrationResponseFailure(int error, String message) {
    this.error = error;
    this.message = message;
  }
}
