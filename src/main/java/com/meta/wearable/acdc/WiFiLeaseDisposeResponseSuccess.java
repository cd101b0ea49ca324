/*
 * Parcelable with no fields that marks a successful WiFi lease disposal; it defines only the
 * CREATOR that Android requires.
 */
package com.meta.wearable.acdc;

import android.os.Parcelable;

import org.parcel.reflect.ReflectiveParcelable;

public class WiFiLeaseDisposeResponseSuccess extends ReflectiveParcelable {
  public static final Parcelable.Creator<WiFiLeaseDisposeResponseSuccess> CREATOR = new ReflectiveParcelable.ClassCreator<>(WiFiLeaseDisposeResponseSuccess.class);
}
