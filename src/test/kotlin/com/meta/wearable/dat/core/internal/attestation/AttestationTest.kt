/*
 * Tests AttestationManager against a local AttestationServer that accepts only the token "token".
 * manager() installs a keystore provider and writes the client token and the server's url into the
 * manifest metadata. It then builds a manager that reads them. generateAttestation returns a
 * DatResult holding either a base64 certificate chain and a session id, or an AttestationError.
 */
package com.meta.wearable.dat.core.internal.attestation

import android.os.Bundle
import android.util.Base64
import com.meta.wearable.dat.core.internal.configuration.DatConfiguration
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.attestation.AttestationServer
import standin.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class AttestationTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = AttestationServer("token")

  @After fun tearDown() = server.close()

  /**
   * The metadata bundle is replaced whole, so after each call only these two keys are present.
   */
  private fun manager(token: String): AttestationManager {
    AndroidKeyStoreProvider.install()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        .metaData = Bundle().apply {
          putString(DatConfiguration.KEY_CLIENT_TOKEN, token)
          putString(DatConfiguration.KEY_ATTESTATION_ENDPOINT, server.url)
        }
    return AttestationManager(app)
  }

  @Test
  fun attestsAKeyForTheServersChallengeAndKeepsTheSession() = runBlocking {
    val manager = manager("token")
    val first = manager.generateAttestation().getOrThrow()
    val chain =
        first.certChain.lines().map {
          CertificateFactory.getInstance("X.509")
              .generateCertificate(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP)))
              as X509Certificate
        }
    // verify throws if the first certificate was not signed by the second one's key, failing the
    // test.
    chain[0].verify(chain[1].publicKey)
    // ISO-8859-1 maps each byte to one char, so the extension's raw bytes can be searched for the
    // challenge text.
    val extension = String(chain[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), Charsets.ISO_8859_1)
    // server.challenges is keyed by session id, and getValue throws if the server issued no
    // challenge for this one.
    assertTrue(extension.contains(server.challenges.getValue(first.sessionId)))
    // The stored session id goes back to the server, which keeps it.
    assertEquals(first.sessionId, manager.generateAttestation().getOrThrow().sessionId)
  }

  @Test
  fun refusedTokenAndServerDownFailWithoutAKey() = runBlocking {
    assertEquals(
        AttestationError.HTTP_REQUEST_FAILED, manager("other").generateAttestation().errorOrNull())
    // With the server closed the request cannot connect, which the manager reports as
    // NETWORK_ERROR rather than as an HTTP failure.
    server.close()
    assertEquals(AttestationError.NETWORK_ERROR, manager("token").generateAttestation().errorOrNull())
  }
}
