/*
 * Parcelable success reply to registration that pairs a manifest file descriptor with an authority
 * public key.
 */
package com.meta.wearable.acdc;

import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import org.parcel.reflect.ParcelFields;
import org.parcel.reflect.ReflectiveParcelable;

public class AppRegistrationResponseSuccess extends ReflectiveParcelable {
  public static final Parcelable.Creator<AppRegistrationResponseSuccess> CREATOR = new ReflectiveParcelable.ClassCreator<>(AppRegistrationResponseSuccess.class);

  /**
   * The key is tagged index 2 although it is declared first; the annotation index, not the field
   * order, identifies each field.
   */
  @ParcelFields.Field(index = 2)
  public byte[] authorityPublicKey;

  @ParcelFields.Field(index = 1)
  public ParcelFileDescriptor manifestPfd;

  public AppRegistrationResponseSuccess() {
  }

  /**
   * The key array is copied, so later edits by the caller do not reach this object, and a null key
   * throws NullPointerException; the descriptor is kept by reference.
   */
  public AppRegistrationResponseSuccess(ParcelFileDescriptor manifestPfd, byte[] authorityPublicKey) {
    this.manifestPfd = manifestPfd;
    this.authorityPublicKey = authorityPublicKey.clone();
  }
}
