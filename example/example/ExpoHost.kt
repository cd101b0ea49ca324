/*
 * Runs Expo modules inside a Robolectric app. The constructor builds the app, a resumed
 * HostActivity and an AppContext, points the activity at that context and registers every module.
 * start sends a call by module and function name, with a Call as its promise. waitFor then keeps
 * ticking the Phone and the TURNS functions until a condition holds, and await and call build on
 * waitFor. run turns one text line into a phone command, a COMMANDS entry, a wait or a module
 * call, and print receives every line of output along the way.
 */
package example

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.StringReader
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The app's Activity, a ComponentActivity as React Native's is: it passes activity results on to
 * the Expo modules, as React Native does.
 */
class HostActivity : ComponentActivity() {
  /**
   * Null until an ExpoHost assigns it in its init; activity results that arrive before then reach
   * no module.
   */
  var expo: AppContext? = null

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The payload carries the request code, result code and data unchanged, so a module can match
    // the result to the request it made.
    expo?.onActivityResult(this, OnActivityResultPayload(requestCode, resultCode, data))
  }
}

/** One JS call: a promise that keeps its first outcome and prints it. */
class Call(private val label: String, private val print: (String) -> Unit) : Promise {
  /**
   * Null while the call is pending; settle sets it once, and polling code reads it from other
   * threads.
   */
  val outcome = AtomicReference<Result<Any?>?>()

  override fun resolve(value: Any?) = settle(Result.success(value)) { "$label -> ${json(value)}" }

  override fun reject(exception: CodedException) =
      settle(Result.failure(exception)) { "$label -> rejected ${exception.code}: ${exception.message}" }

  // Printed before it is kept, so that a waiting host prints nothing ahead of it.
  @Synchronized
  private fun settle(r: Result<Any?>, text: () -> String) {
    // Only the first resolve or reject counts: later ones are neither printed nor stored, and
    // @Synchronized makes this check and the set that follows one step.
    if (outcome.get() != null) return
    print(text())
    outcome.set(r)
  }
}

/**
 * One Gson instance, shared by printed values and by argument parsing in run.
 */
private val gson = Gson()

fun json(value: Any?): String = gson.toJson(value)

/**
 * What Expo and the JS side do for the modules under Robolectric: the modules get the application
 * context and a resumed Activity, calls go through the Expo AppContext by name, and the phone
 * ([phone]) plays the device's part while a call waits.
 */
class ExpoHost(modules: List<Module>, private val print: (String) -> Unit = {}) {
  val app = RuntimeEnvironment.getApplication()
  // setup() takes the activity through create, start and resume, so the ActivityProvider below
  // hands modules a resumed Activity.
  val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  val phone = Phone(app)
  val expo =
      AppContext(
          app,
          object : ActivityProvider {
            override val currentActivity: Activity?
              get() = activity
          },
      ) { module, event, body -> print("event $module.$event ${json(body)}") }

  init {
    // This link lets onActivityResult on the activity reach the modules through this context.
    activity.expo = expo
    modules.forEach { expo.register(it) }
  }

  /** Starts a call and returns its promise at once. */
  fun start(module: String, function: String, vararg args: Any?): Call =
      Call("$module.$function", print).also { expo.call(module, function, args.toList(), it) }

  /** Turns the phone until [done] holds or [ms] pass; returns whether it held. */
  fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
    // The condition is checked before the clock, so a condition that already holds returns true
    // without a single tick.
    val end = System.currentTimeMillis() + ms
    while (!done()) {
      // Example: with ms = 200, the loop ticks roughly every 5 ms plus the tick's own work, then
      // returns false once 200 ms have passed.
      if (System.currentTimeMillis() > end) return false
      phone.tick()
      // Every TURNS function runs on each pass, and each line it returns goes to print.
      TURNS.forEach { turn -> turn(this).forEach(print) }
      Thread.sleep(5)
    }
    return true
  }

  /** The call's value; its rejection is thrown. */
  fun await(c: Call, ms: Long = 10_000): Any? {
    // A timeout throws IllegalStateException with this message; a rejection comes back out of
    // getOrThrow as the CodedException.
    check(waitFor(ms) { c.outcome.get() != null }) { "still pending after $ms ms" }
    return c.outcome.get()!!.getOrThrow()
  }

  fun call(module: String, function: String, vararg args: Any?): Any? =
      await(start(module, function, *args))

  fun destroy() = expo.destroy()

  /**
   * Runs one input line: `Module.function arg...` with JS values (JSON, strings may go unquoted),
   * or a phone command: `headset connect [name]`, `headset disconnect`, `tts ok|fail`, `wait MS`.
   */
  fun run(line: String) {
    val l = line.trim()
    if (l.isEmpty() || l.startsWith("#")) return
    print("> $l")
    // With limit 3, "headset connect My Glasses" gives words[2] = "My Glasses", so a device name
    // may contain spaces.
    val words = l.split(Regex("\\s+"), limit = 3)
    // Branches are tried in order, so a COMMANDS key named "wait" would shadow wait. For tts, any
    // second word other than "fail", or none at all, makes the engine work.
    when (words[0]) {
      "headset" ->
          if (words.getOrNull(1) == "disconnect") phone.disconnectHeadset()
          else phone.connectHeadset(words.getOrNull(2) ?: "Gafas BT")
      "tts" -> phone.ttsWorks = words.getOrNull(1) != "fail"
      in COMMANDS -> COMMANDS.getValue(words[0])(l.split(Regex("\\s+")).drop(1))
      "wait" -> waitFor(words.getOrNull(1)?.toLongOrNull() ?: 1000) { false }
      else -> {
        // "Audio.play" gives module "Audio" and function "play"; a word with no dot gives an empty
        // function name.
        val (module, function) = words[0].split('.', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val rest = l.substringAfter(words[0])
        // Lenient parsing allows bare words: for `M.f hello 3 {"a":1}` the arguments are "hello",
        // 3.0 (Gson reads untyped numbers as Double) and a map.
        val reader = JsonReader(StringReader(rest)).apply { isLenient = true }
        val args = buildList {
          // A blank remainder gives no arguments and the reader is never asked; otherwise values
          // are read one after another until the input ends.
          while (rest.isNotBlank() && reader.peek() != JsonToken.END_DOCUMENT)
            add(gson.fromJson<Any?>(reader, Any::class.java))
        }
        // Time passes between two JS calls: the phone catches up first.
        phone.tick()
        val c = start(module, function, *args.toTypedArray())
        // A call still pending after the default 10 s is reported but not dropped; if it settles
        // later, settle still prints its outcome.
        if (!waitFor { c.outcome.get() != null }) print("${words[0]} still pending")
      }
    }
  }
}
