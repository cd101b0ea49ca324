// Stands for the companion app's screens (package com.facebook.stella): the registration screen
// reached by the fb-viewapp://stella/dat link (register, unregister, update_firmware,
// update_dat_app) and the permission screen of fb-viewapp://device/permissions/request. What the
// user would answer comes from the settings in CompanionScreens.
package standin.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object CompanionScreens {
  /** Answer of the permission screen: ALLOW_ONCE, ALLOW_ALWAYS or anything else for a refusal. */
  @Volatile var permissionAnswer = "ALLOW_ONCE"
  /** Whether the registration screen reports a developer-mode registration. */
  @Volatile var devMode = false
  /** What the user does on the registration screen. */
  @Volatile var registrationAnswer = Answer.ACCEPT
  /** Every intent a screen was opened with, oldest first. */
  val opened: MutableList<Intent> = java.util.Collections.synchronizedList(mutableListOf())

  enum class Answer {
    ACCEPT,
    /** Backs out: the app gets RESULT_CANCELED. */
    CANCEL,
    /** Leaves the screen open without answering. */
    IGNORE,
  }

  /** Back to a user who accepts everything. */
  fun reset() {
    permissionAnswer = "ALLOW_ONCE"
    devMode = false
    registrationAnswer = Answer.ACCEPT
    opened.clear()
  }
}

/** fb-viewapp://stella/dat: registers or unregisters the calling app, or shows an update screen. */
class DatLinkActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val link = intent.data ?: Uri.EMPTY
    CompanionScreens.opened += intent
    when (link.getQueryParameter("action")) {
      "register",
      "unregister" -> {
        if (CompanionScreens.registrationAnswer == CompanionScreens.Answer.IGNORE) return
        if (CompanionScreens.registrationAnswer == CompanionScreens.Answer.CANCEL) {
          setResult(RESULT_CANCELED)
        } else {
          // The user's consent: the app's next registration with the linked-app service is
          // accepted; withdrawing it ends the registration.
          val app = intent.getStringExtra("appPackageName").orEmpty()
          if (link.getQueryParameter("action") == "register") CompanionStandIn.approve(app)
          else CompanionStandIn.revoke(app)
          setResult(RESULT_OK, Intent().putExtra("is_dev_mode", CompanionScreens.devMode))
        }
        finish()
      }
    // The update screens stay open, as the user would read them.
    }
  }
}

/** fb-viewapp://device/permissions/request: answers with the permission setting. */
class PermissionRequestActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CompanionScreens.opened += intent
    setResult(RESULT_OK, Intent().putExtra("permission_granted", CompanionScreens.permissionAnswer))
    finish()
  }
}

/** The companion app's home screen, what its launcher icon opens. */
class HomeActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CompanionScreens.opened += intent
  }
}
