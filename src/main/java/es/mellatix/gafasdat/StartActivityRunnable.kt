/*
 * Wraps ctx.startActivity(intent) as a Runnable, so the launch happens only when run.
 */
package es.mellatix.gafasdat

import android.content.Context
import android.content.Intent

class StartActivityRunnable(private val ctx: Context, private val intent: Intent) : Runnable {
  override fun run() = ctx.startActivity(intent)
}
