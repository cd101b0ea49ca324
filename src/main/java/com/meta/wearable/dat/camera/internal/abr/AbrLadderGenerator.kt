/*
 * Builds two adaptive bitrate ladders from one requested size. There are three steps at 100, 75
 * and 50 percent, each with an even width and height and a bitrate scaled to its pixel rate.
 */
package com.meta.wearable.dat.camera.internal.abr

import com.meta.media.stream.proto.AbrLadder
import com.meta.media.stream.proto.AbrLadderStep

/**
 * Adaptive bitrate ladders for the glasses' encoder: the requested size and the smaller sizes it
 * may fall to when the link degrades, each with a bitrate for its pixel rate.
 */
internal object AbrLadderGenerator {
  // Size factors of the steps, the requested size first.
  private val SCALES = listOf(1.0, 0.75, 0.5)
  // Bits per pixel per frame that keep H.264 video of the glasses' content legible.
  private const val BITS_PER_PIXEL = 0.1

  /** Returns (step-up ladder, smallest first; step-down ladder, requested size first). */
  fun generateLaddersForWarp(width: Int, height: Int, frameRate: Int): Pair<AbrLadder, AbrLadder> {
    val steps =
        SCALES.map { scale ->
          // Encoders want even dimensions.
          val w = (width * scale).toInt() and 1.inv()
          // Together with the line above, clearing the lowest bit rounds down to even: 722 × 0.75
          // = 541.5 becomes 541, then 540.
          val h = (height * scale).toInt() and 1.inv()
          // For 720×1280 at 30 fps the steps get 2,764,800, 1,555,200 and 691,200 bits per second.
          // The product is taken in Long before the Double factor is applied.
          AbrLadderStep.newBuilder()
              .setWidth(w)
              .setHeight(h)
              .setFrameRate(frameRate)
              .setBitrate((w.toLong() * h * frameRate * BITS_PER_PIXEL).toInt())
              .build()
        }
    val stepDown = AbrLadder.newBuilder().addAllSteps(steps).build()
    val stepUp = AbrLadder.newBuilder().addAllSteps(steps.reversed()).build()
    return stepUp to stepDown
  }
}
