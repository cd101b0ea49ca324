// Stands in for the org.parcel.reflect library: Parcelables whose public fields marked with
// ParcelFields.Field are written and read by reflection, field by index.
package org.parcel.reflect;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Wire form: the number of fields, then per field its index and its value. Values: int as int,
 * String and byte[] as Parcel writes them, ParcelFileDescriptor as a presence int and the
 * descriptor as it writes itself: a return value hands its descriptor over (the sender's copy is
 * closed), so no two owners ever close one fd number. A reader ignores nothing: an index it does
 * not know fails the read.
 */
public abstract class ReflectiveParcelable implements Parcelable {

  static List<Field> fieldsOf(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = type; c != null && c != ReflectiveParcelable.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.isAnnotationPresent(ParcelFields.Field.class) && !Modifier.isStatic(f.getModifiers())) {
          f.setAccessible(true);
          fields.add(f);
        }
      }
    }
    fields.sort(Comparator.comparingInt(f -> f.getAnnotation(ParcelFields.Field.class).index()));
    return fields;
  }

  @Override
  public int describeContents() {
    try {
      for (Field f : fieldsOf(getClass())) {
        if (f.getType() == ParcelFileDescriptor.class && f.get(this) != null) {
          return CONTENTS_FILE_DESCRIPTOR;
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    List<Field> fields = fieldsOf(getClass());
    dest.writeInt(fields.size());
    try {
      for (Field f : fields) {
        dest.writeInt(f.getAnnotation(ParcelFields.Field.class).index());
        Class<?> t = f.getType();
        Object value = f.get(this);
        if (t == int.class) {
          dest.writeInt(f.getInt(this));
        } else if (t == String.class) {
          dest.writeString((String) value);
        } else if (t == byte[].class) {
          dest.writeByteArray((byte[]) value);
        } else if (t == ParcelFileDescriptor.class) {
          dest.writeInt(value == null ? 0 : 1);
          if (value != null) {
            ((ParcelFileDescriptor) value).writeToParcel(dest, flags);
          }
        } else {
          throw new BadParcelableException("Unsupported field type " + t + " of " + f);
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Creates an instance with the no-argument constructor and fills the fields from the parcel. */
  public static class ClassCreator<T extends ReflectiveParcelable> implements Parcelable.Creator<T> {
    private final Class<T> type;

    public ClassCreator(Class<T> type) {
      this.type = type;
    }

    @Override
    public T createFromParcel(Parcel source) {
      T instance;
      try {
        instance = type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new BadParcelableException(e);
      }
      List<Field> fields = fieldsOf(type);
      int count = source.readInt();
      try {
        for (int i = 0; i < count; i++) {
          int index = source.readInt();
          Field f = null;
          for (Field candidate : fields) {
            if (candidate.getAnnotation(ParcelFields.Field.class).index() == index) {
              f = candidate;
            }
          }
          if (f == null) {
            throw new BadParcelableException("Unknown field index " + index + " for " + type);
          }
          Class<?> t = f.getType();
          if (t == int.class) {
            f.setInt(instance, source.readInt());
          } else if (t == String.class) {
            f.set(instance, source.readString());
          } else if (t == byte[].class) {
            f.set(instance, source.createByteArray());
          } else if (t == ParcelFileDescriptor.class) {
            f.set(
                instance,
                source.readInt() == 0 ? null : ParcelFileDescriptor.CREATOR.createFromParcel(source));
          } else {
            throw new BadParcelableException("Unsupported field type " + t + " of " + f);
          }
        }
      } catch (IllegalAccessException e) {
        throw new BadParcelableException(e);
      }
      return instance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
      return (T[]) java.lang.reflect.Array.newInstance(type, size);
    }
  }
}
