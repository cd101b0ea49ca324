/*
 * Drives ACDCSecureRegistrarImpl against CompanionStandIn and checks what ends up in ACDCStore. A
 * registered app gets a manifest listing the companion's known glasses, and the companion records
 * its public key; unregistering or a revoked consent removes the manifest. A companion with a
 * foreign signature is never bound, and the store rejects a manifest whose signature is broken or
 * that was issued to another app key, keeping the stored one. setUp and tearDown wipe the shared
 * store and reset the companion, so no test inherits a registration.
 */
package com.meta.wearable.acdc.sdk

import android.app.Application
import android.content.pm.Signature
import com.facebook.wearable.airshield.security.PrivateKey
import com.facebook.wearable.manifest.Manifest
import com.facebook.wearable.manifest.PeerType
import com.meta.wearable.acdc.sdk.registrar.ACDCSecureRegistrarImpl
import com.meta.wearable.acdc.sdk.store.ACDCStore
import com.meta.wearable.acdc.sdk.store.ManifestLoadError
import com.meta.wearable.dat.core.internal.waitOnMainLooper
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.companion.CompanionStandIn

@RunWith(RobolectricTestRunner::class)
class ACDCRegistrationTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val store = ACDCStore.getInstance(app)
  /**
   * A fresh key per test instance; only its public half goes into the companion's device list and
   * is expected back in the manifest.
   */
  private val glassesKey = PrivateKey.generate().recoverPublicKey()

  @Before
  fun setUp() {
    // The store is a process singleton; each test starts unregistered with a fresh app key.
    store.clearManifestFile()
    store.clearAppPrivateKey()
    CompanionStandIn.reset()
    CompanionStandIn.knownGlasses.add(Manifest.Device(glassesKey, 0x0102, "Gafas", "loopback"))
  }

  @After
  fun tearDown() {
    // Later test classes share the store singleton; none of them may start registered.
    store.clearManifestFile()
    store.clearAppPrivateKey()
    CompanionStandIn.reset()
  }

  private fun awaitUntil(what: String, condition: () -> Boolean) = waitOnMainLooper(what, condition = condition)

  @Test
  fun registerAndUnregisterThroughTheCompanion() {
    CompanionStandIn.install(app)
    CompanionStandIn.approve(app.packageName)
    val registrar = ACDCSecureRegistrarImpl(app)
    val states = CopyOnWriteArrayList<Boolean>()
    // monitorState reports registration as a Boolean; appending each report lets the waits look at
    // the latest one.
    val monitor = registrar.monitorState { states += it }

    awaitUntil("registered") { states.lastOrNull() == true }
    assertEquals(registrar.appPublicKey, CompanionStandIn.registeredApps[app.packageName])
    val manifest = store.loadManifest().getOrNull()!!
    assertEquals(listOf("Gafas"), manifest.devices.map { it.name })
    assertEquals(glassesKey, manifest.devices[0].publicKey)
    // Registration also leaves a non-empty stable id for this app in the store.
    assertTrue(store.getSelfStableId()!!.isNotEmpty())

    var unregistered: Boolean? = null
    registrar.unregister { unregistered = it }
    // Both the unregister answer and the monitor's false must arrive, and either may come first.
    awaitUntil("unregistered") { unregistered != null && states.last() == false }
    assertTrue(unregistered!!)
    assertFalse(store.loadManifest().isSuccess)
    assertFalse(CompanionStandIn.registeredApps.containsKey(app.packageName))
    monitor.dispose()
  }

  @Test
  fun consentRevokedInTheCompanionEndsTheRegistration() {
    CompanionStandIn.install(app)
    CompanionStandIn.approve(app.packageName)
    val registrar = ACDCSecureRegistrarImpl(app)
    val states = CopyOnWriteArrayList<Boolean>()
    val monitor = registrar.monitorState { states += it }
    awaitUntil("registered") { states.lastOrNull() == true }

    CompanionStandIn.revoke(app.packageName)
    // Nothing calls the registrar here: the registration ends when its renewal is refused, which
    // the monitor reports as false.
    awaitUntil("renewal refused") { states.last() == false }
    assertFalse(store.loadManifest().isSuccess)
    monitor.dispose()
  }

  @Test
  fun companionWithAnUntrustedSignatureIsNotBound() {
    CompanionStandIn.install(app, Signature("impostor".toByteArray()))
    CompanionStandIn.approve(app.packageName)
    var result: Boolean? = null
    ACDCSecureRegistrarImpl(app).register { result = it }
    awaitUntil("register answer") { result != null }

    assertFalse(result!!)
    // No service connection was ever made, so the signature was checked before binding.
    assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    assertTrue(CompanionStandIn.registeredApps.isEmpty())
  }

  @Test
  fun tamperedOrForeignManifestIsRejectedAndTheStoredOneKept() {
    CompanionStandIn.install(app)
    CompanionStandIn.approve(app.packageName)
    var result: Boolean? = null
    val registrar = ACDCSecureRegistrarImpl(app)
    registrar.register { result = it }
    awaitUntil("registered") { result != null }
    val good = store.getManifestFile()!!

    // Adds 1 to the middle byte, so the content no longer matches its signature; in a 200-byte
    // file that is byte 100.
    val tampered = good.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
    assertEquals(
        ManifestLoadError.LOAD_DATA_FAILED_DUE_TO_INVALID_SIGNATURE,
        store.storeManifestFile(tampered).fold({ null }, { it }))
    // Signed by the same authority over the same glasses but issued to a newly generated app key,
    // so only the peer key differs from a valid manifest.
    val forOtherApp =
        Manifest.build(
            CompanionStandIn.authorityKey,
            PrivateKey.generate().recoverPublicKey(),
            PeerType.AppFirstParty,
            CompanionStandIn.knownGlasses)
    assertEquals(
        ManifestLoadError.LOAD_DEVICES_FAILED_DUE_TO_INSUFFICIENT_ACCESS,
        store.storeManifestFile(forOtherApp).fold({ null }, { it }))

    // Both rejections leave the stored bytes unchanged and still loadable.
    assertTrue(good.contentEquals(store.getManifestFile()))
    assertTrue(store.loadManifest().isSuccess)
  }
}
