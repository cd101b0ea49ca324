package com.meta.wearable.dat.camera.types

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** A captured photo, either decoded pixels or the encoded bytes the glasses sent. */
sealed class PhotoData {
  class Bitmap(val bitmap: android.graphics.Bitmap) : PhotoData()

  class HEIC(val data: ByteBuffer) : PhotoData()

  /** The photo as JPEG (quality 85), or null when its bytes cannot be decoded on this phone. */
  fun imageInJpeg(): ByteArray? {
    val bitmap =
        when (this) {
          is Bitmap -> bitmap
          is HEIC -> {
            // Read from a duplicate so the photo's own buffer keeps its position.
            val bytes = data.duplicate().let { b -> ByteArray(b.remaining()).also { b.get(it) } }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
          }
        }
    val out = ByteArrayOutputStream()
    if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)) return null
    return out.toByteArray()
  }
}
