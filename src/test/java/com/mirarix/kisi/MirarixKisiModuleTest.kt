package com.mirarix.kisi

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class MirarixKisiModuleTest {
  private val host = ReactHost(RuntimeEnvironment.getApplication())
  private val module = host.module
  private val reader = NfcReader(host.app)

  private fun initialize() =
    host.call { module.initialize(4711, 42, 1234, "s3cret", "certificate", "phone-key", it) }

  private fun broadcast(event: Int?) {
    val intent = Intent(MirarixKisiModule.BROADCAST_ACTION).setPackage(host.app.packageName)
    if (event != null) intent.putExtra("event", event)
    host.app.sendBroadcast(intent)
    idle()
  }

  private fun ReadableMap?.pair() = this?.run { getString("status") to getString("message") }

  @Test
  fun packageHandsReactNativeTheModule() {
    assertEquals("MirarixKisi", module.name)
    assertTrue(MirarixKisiPackage().createViewManagers(host.context).isEmpty())
  }

  @Test
  fun initializeResolvesTrueAndSetsSystemId() {
    assertEquals(true, initialize().value)
    assertEquals(1234, SecureUnlockService.systemId)
  }

  @Test
  fun openLockAnswersTheReaderAndResolvesSuccess() {
    initialize()
    assertNull(reader.find())
    val openLock = host.call(module::openLock)
    reader.bind()
    assertArrayEquals(NfcReader.hex("9000"), reader.transceive(NfcReader.SELECT))

    val response = reader.transceive(NfcReader.unlock(7, "0011223344556677"))!!
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
    mac.update(ByteBuffer.allocate(4).putInt(1234).array())
    val proof = mac.doFinal(NfcReader.hex("0011223344556677"))
    assertEquals("00001267" + proof.toHex() + "9000", response.toHex())
    assertEquals("success" to "Door opened successfully", (openLock.value as ReadableMap).pair())
    assertNull(reader.find())
  }

  @Test
  fun openLockWithoutCredentialsRejectsAndDisablesTheService() {
    val openLock = host.call(module::openLock)
    reader.bind()
    assertNull(reader.transceive(NfcReader.unlock(7, "00112233")))
    assertEquals("1", openLock.error!!.getString("code"))
    assertEquals("Unlock failed", openLock.error!!.getString("message"))
    assertNull(reader.find())
  }

  @Test
  fun broadcastWithoutEventResolvesFailure() {
    val openLock = host.call(module::openLock)
    broadcast(null)
    assertEquals("failure" to "Unknown error", (openLock.value as ReadableMap).pair())
    assertNull(reader.find())
  }

  @Test
  fun cleanUpInterruptsPendingOpenLock() {
    val openLock = host.call(module::openLock)
    assertNotNull(reader.find())
    assertEquals(true, host.call(module::cleanUp).value)
    assertEquals("2", openLock.error!!.getString("code"))
    assertNull(reader.find())
  }

  @Test
  fun deactivationCancelsTheResponseInFlight() {
    initialize()
    host.call(module::openLock)
    reader.bind()
    reader.send(NfcReader.unlock(7, "00112233"))
    reader.service.onDeactivated(android.nfc.cardemulation.HostApduService.DEACTIVATION_LINK_LOSS)
    reader.settle()
    assertTrue(reader.responses.isEmpty())
  }

  @Test
  fun teardownUnregistersReceivers() {
    val openLock = host.call(module::openLock)
    reader.bind()
    module.onCatalystInstanceDestroy()
    reader.service.onDestroy()
    assertTrue(shadowOf(host.app).registeredReceivers.isEmpty())
    broadcast(SecureUnlockService.SCRAM_OPEN_LOCK_SUCCESS_EVENT)
    assertNull(openLock.value)
  }
}
