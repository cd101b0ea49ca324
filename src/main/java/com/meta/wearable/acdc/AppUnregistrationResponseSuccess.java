/*
 * Parcelable with no fields that signals a successful unregistration; it defines only the CREATOR
 * that Android requires.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ReflectiveParcelable;

public class AppUnregistrationResponseSuccess extends ReflectiveParcelable {
  public static final Parcelable.Creator<AppUnregistrationResponseSuccess> CREATOR = new ReflectiveParcelable.ClassCreator<>(AppUnregistrationResponseSuccess.class);
}
