// Stands for the companion app being installed on the phone with its screens, and for Android
// running them: installs CompanionStandIn's package and service, adds the screens of
// CompanionScreens.kt to Robolectric's package manager, runs the screens the app under test
// starts, and hands their results back to the starting activity as Android would.
package standin.companion

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object CompanionApp {
  private const val PACKAGE = CompanionStandIn.PACKAGE

  fun install(app: Application) {
    CompanionStandIn.install(app)
    CompanionScreens.reset()
    val pm = shadowOf(app.packageManager)
    fun screen(cls: Class<*>, filter: IntentFilter) {
      val component = ComponentName(PACKAGE, cls.name)
      pm.addActivityIfNotPresent(component)
      pm.addIntentFilterForActivity(component, filter)
    }
    screen(
        DatLinkActivity::class.java,
        link("stella", "/dat"))
    screen(
        PermissionRequestActivity::class.java,
        link("device", "/permissions/request"))
    screen(
        HomeActivity::class.java,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  /** The user uninstalls the companion app: nothing answers its links any more. */
  fun uninstall(app: Application) {
    val pm = shadowOf(app.packageManager)
    for (screen in listOf(DatLinkActivity::class.java, PermissionRequestActivity::class.java, HomeActivity::class.java)) {
      val component = ComponentName(PACKAGE, screen.name)
      pm.clearIntentFilterForActivity(component)
      pm.removeActivity(component)
    }
    pm.removePackage(PACKAGE)
  }

  private fun link(authority: String, path: String) =
      IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme("fb-viewapp")
        addDataAuthority(authority, null)
        addDataPath(path, android.os.PatternMatcher.PATTERN_LITERAL)
      }

  /**
   * Runs the main looper until the app has started a companion screen (or [timeoutMs] passes),
   * runs every started screen, and delivers each result to [caller] when it asked for one.
   * Returns the screens that ran.
   */
  fun answer(caller: Activity?, timeoutMs: Long = 5_000): List<Activity> {
    val app = (caller?.application ?: org.robolectric.RuntimeEnvironment.getApplication())
    val instrumentation = shadowOf(app)
    val deadline = System.currentTimeMillis() + timeoutMs
    while (instrumentation.peekNextStartedActivityForResult() == null &&
        System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    val ran = mutableListOf<Activity>()
    // Robolectric hands the newest start first; the screens open in the order they were started.
    val starts = generateSequence { instrumentation.nextStartedActivityForResult }.toList().asReversed()
    for (started in starts) {
      val intent = started.intent
      val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: continue
      // Starts that resolve to another package are consumed and dropped here, where Android would
      // launch them.
      if (info.packageName != PACKAGE) continue
      // The caller is never paused while the screen runs, and the finished screen is never
      // destroyed, unlike Android's activity lifecycle.
      val screen =
          Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), Intent(intent))
              .setup()
              .get()
      ran += screen
      // A screen that finishes only later never reports back, unlike Android, which delivers the
      // result whenever the started activity finishes.
      if (caller != null && started.requestCode >= 0 && screen.isFinishing) {
        val result = shadowOf(screen)
        shadowOf(caller).receiveResult(intent, result.resultCode, result.resultIntent)
      }
    }
    shadowOf(Looper.getMainLooper()).idle()
    return ran
  }
}
