/*
 * Checks that services built on the permission-checking lifecycle base classes turn away a caller
 * lacking PERMISSION and let it through once the package manager reports the permission granted,
 * and that the TRUSTED_APP_AND_CALLER policy turns on the app's signature. Two small services
 * count how often their secure hooks run; each test runs a service before and after
 * grantPermission and compares the counter. setUp makes this app the caller, so granting the
 * permission to this app grants it to the caller.
 */
package com.facebook.secure.ktx.service

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import com.facebook.secure.policy.BasePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionStandIn

private const val PERMISSION = "com.example.permission.LINK"

class PermissionBoundService : FbPermissionsBindableLifecycleService() {
  override val fbPermission = PERMISSION
  /**
   * Incremented by every transaction that reaches the binder, so it stays 0 while the caller is
   * refused.
   */
  var calls = 0

  override fun onSecureBind(intent: Intent): IBinder =
      object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
          calls++
          return true
        }
      }
}

class PermissionStartedService : FbPermissionsLifecycleService() {
  override val fbPermission = PERMISSION
  /**
   * Counts commands that reached onSecureStartCommand; a refused start leaves it unchanged.
   */
  var commands = 0

  override fun onSecureStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    commands++
    return Service.START_NOT_STICKY
  }

  override fun onBind(intent: Intent): IBinder? = null
}

@RunWith(RobolectricTestRunner::class)
class FbPermissionsServiceTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  @Before
  fun setUp() {
    // The binder reports this app's uid as the caller.
    shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
  }

  /**
   * Marks PERMISSION as both requested and granted in this app's package info, which setUp made
   * the caller's package.
   */
  private fun grantPermission() {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
      requestedPermissions = arrayOf(PERMISSION)
      requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
    }
  }

  @Test
  fun boundServiceRefusesACallerWithoutThePermission() {
    val service = Robolectric.setupService(PermissionBoundService::class.java)
    val binder = service.onBind(Intent())!!
    // As across processes, a refusal comes back in the reply and is thrown by readException.
    fun call() = Parcel.obtain().let { reply ->
      binder.transact(1, Parcel.obtain(), reply, 0)
      // readException reads from the current position, so the reply is rewound to its start first.
      reply.setDataPosition(0)
      reply.readException()
    }
    try {
      call()
      fail("A caller without $PERMISSION got through")
    } catch (e: SecurityException) {
      // The refusal came before onTransact ran, so the counter is still 0.
      assertEquals(0, service.calls)
    }

    grantPermission()
    call()
    assertEquals(1, service.calls)
  }

  @Test
  fun startedServiceDropsCommandsOfACallerWithoutThePermission() {
    val controller = Robolectric.buildService(PermissionStartedService::class.java).create()
    controller.startCommand(0, 1)
    assertEquals(0, controller.get().commands)
    // A refused start also stops the service itself, as its shadow records.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)

    grantPermission()
    controller.startCommand(0, 2)
    assertEquals(1, controller.get().commands)
  }

  @Test
  fun trustedAppAndCallerCheckNeedsATrustedSignature() {
    // The binder caller is this app, so one signature decides for both.
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    // A certificate that matches no trusted one, so the policy must answer false.
    info.signatures = arrayOf(Signature("some other certificate".toByteArray()))
    assertFalse(BasePolicy.TRUSTED_APP_AND_CALLER.check(app, Any(), null, null))
    info.signatures = arrayOf(CompanionStandIn.SIGNATURE)
    assertTrue(BasePolicy.TRUSTED_APP_AND_CALLER.check(app, Any(), null, null))
  }
}
