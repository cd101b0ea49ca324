package com.meta.wearable.dat.core.internal.registration

import android.os.Looper
import androidx.activity.ComponentActivity
import com.meta.wearable.dat.core.types.RegistrationState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionApp

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun waitFor(ms: Long = 8_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return done()
  }

  @Test
  fun theCompanionsConsentRegistersTheApp() {
    CompanionApp.install(app)
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val manager = RegistrationManagerImpl(app)
    // The registrar's first report (not registered) comes before the user asks.
    waitFor(300) { false }
    manager.askRegistration(activity, true)
    assertEquals(RegistrationState.REGISTERING, manager.registrationState.value)
    assertEquals(1, CompanionApp.answer(activity).size)
    waitFor { manager.registrationState.value == RegistrationState.REGISTERED }
    assertEquals(RegistrationState.REGISTERED, manager.registrationState.value)
  }
}
