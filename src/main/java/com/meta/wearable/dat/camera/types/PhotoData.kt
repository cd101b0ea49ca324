/*
 * Callers tell a photo's form by its subclass: Bitmap wraps an Android bitmap, and HEIC wraps a
 * ByteBuffer.
 */
package com.meta.wearable.dat.camera.types

import java.nio.ByteBuffer

/** A captured photo, either decoded pixels or the encoded bytes the glasses sent. */
sealed class PhotoData {
  class Bitmap(val bitmap: android.graphics.Bitmap) : PhotoData()

  class HEIC(val data: ByteBuffer) : PhotoData()
}
