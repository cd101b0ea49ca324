// Stands in for the org.parcel.reflect library: the annotation that numbers a Parcelable's fields.
package org.parcel.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class ParcelFields {
  private ParcelFields() {}

  /** The field's number on the wire; fields are written in this order, not declaration order. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface Field {
    int index();
  }
}
