/*
 * Tables of what the example host sets up: the installers that prepare the phone, the modules to
 * create, the turns to run while a call waits, and the input commands by first word.
 * ExampleHost.run applies every installer first and creates the modules only after that. It then
 * feeds each line of standard input to the host, destroys the modules and waits briefly. main runs
 * the class through JUnitCore and exits with 0 or 1.
 */
package example

import android.app.Application
import es.mellatix.audiogafas.AudioGafasModule
import es.mellatix.gafasdat.GafasDatModule
import expo.modules.kotlin.modules.Module
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.glasses.DeviceInfoServices
import standin.glasses.DwaService
import standin.glasses.GlassesStreamCapability
import standin.glasses.SessionService
import standin.glasses.installGlasses
import standin.glasses.serveMedia

// ---- Add here ----------------------------------------------------------------------------------
/** Host stand-ins (package standin.*) installed into the phone before the modules are created. */
val INSTALLERS: List<(Application) -> Unit> =
    listOf(
        // The glasses on this machine with every service stand-in, listed with the companion.
        { app ->
          installGlasses(app, name = "Gafas").also {
            // Each service is installed on the handle that installGlasses returns.
            DeviceInfoServices().install(it)
            SessionService().install(it)
            // The stream capability is installed on the value that DwaService's install returns.
            GlassesStreamCapability().install(DwaService().install(it))
            it.serveMedia()
          }
        },
        // The companion app's screens, the attestation server, the key store, the app's settings.
        GafasDatPhone::install,
    )

/** The Expo modules the app loads, created as Expo creates them. */
val MODULES: List<() -> Module> = listOf(::AudioGafasModule, ::GafasDatModule)

/** What the phone's other programs do while a call waits; each returns lines to print. */
val TURNS: List<(ExpoHost) -> List<String>> = listOf(GafasDatPhone::turn)

/** Input lines for the phone's other programs, by first word: `companion permiso DENY`. */
val COMMANDS: Map<String, (List<String>) -> Unit> = mapOf("companion" to GafasDatPhone::command)
// ------------------------------------------------------------------------------------------------

/**
 * The example host: Robolectric's runner gives it an Android phone; it reads calls from standard
 * input and prints each result, rejection and event. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // Installers must run before the modules are created, so that modules find the phone already
    // set up.
    INSTALLERS.forEach { it(RuntimeEnvironment.getApplication()) }
    val host = ExpoHost(MODULES.map { it() }, ::println)
    // Each line finishes, including its wait of up to 10 s for a call, before the next line is
    // read.
    System.`in`.bufferedReader().forEachLine(host::run)
    // The app closes: modules are destroyed; what they resolve then is printed too.
    host.destroy()
    // The condition never holds, so this keeps turning the phone for 200 ms; its false result is
    // ignored.
    host.waitFor(200) { false }
  }
}

fun main() {
  // JUnitCore honours @RunWith, so run executes inside Robolectric's Android environment.
  val result = JUnitCore().run(ExampleHost::class.java)
  // Each failure's stack trace goes to standard error, and one failure is enough for exit code 1.
  result.failures.forEach { System.err.println(it.trace) }
  // Flushed before exitProcess so that no buffered output is lost.
  System.out.flush()
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
