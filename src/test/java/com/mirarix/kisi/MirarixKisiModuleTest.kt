package com.mirarix.kisi

import android.content.Intent
import android.nfc.cardemulation.HostApduService.DEACTIVATION_LINK_LOSS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MirarixKisiModuleTest {
  private val host = ReactHost(RuntimeEnvironment.getApplication())
  private val module = host.module
  private val reader = NfcReader(host.app)

  private fun initialize() = host.call { module.initialize(4711, 42, 1234, "s3cret", "cert", "key", it) }

  private fun broadcast(intent: Intent) {
    host.app.sendBroadcast(intent.setAction(MirarixKisiModule.BROADCAST_ACTION).setPackage(host.app.packageName))
    idle()
  }

  @Test
  fun packageHandsReactNativeTheModule() {
    assertEquals("MirarixKisi", module.name)
  }

  @Test
  fun initializeResolvesTrueAndSetsSystemId() {
    assertEquals("resolved true", initialize().toString())
    assertEquals(1234, SecureUnlockService.systemId)
  }

  @Test
  fun openLockAnswersTheReaderAndResolvesSuccess() {
    initialize()
    assertNull(reader.find())
    val openLock = host.call(module::openLock)
    reader.bind()
    assertEquals("9000", reader.transceive(NfcReader.SELECT).toHex())
    // login id 4711, a 32-byte proof, 90 00
    assertTrue(reader.transceive(NfcReader.unlock(7, "00112233")).toHex()!!.matches(Regex("00001267\\w{64}9000")))
    assertEquals("resolved success: Door opened successfully", openLock.toString())
    assertNull(reader.find())
  }

  @Test
  fun openLockWithoutCredentialsRejects() {
    val openLock = host.call(module::openLock)
    reader.bind()
    assertNull(reader.transceive(NfcReader.unlock(7, "00112233")))
    assertEquals("rejected 1: Unlock failed", openLock.toString())
    assertNull(reader.find())
  }

  @Test
  fun broadcastWithoutEventResolvesFailure() {
    val openLock = host.call(module::openLock)
    broadcast(Intent())
    assertEquals("resolved failure: Unknown error", openLock.toString())
    assertNull(reader.find())
  }

  @Test
  fun cleanUpInterruptsPendingOpenLock() {
    val openLock = host.call(module::openLock)
    assertNotNull(reader.find())
    assertEquals("resolved true", host.call(module::cleanUp).toString())
    assertEquals("rejected 2: Unlock interrupted", openLock.toString())
    assertNull(reader.find())
  }

  @Test
  fun deactivationCancelsTheResponseInFlight() {
    initialize()
    host.call(module::openLock)
    reader.bind()
    reader.send(NfcReader.unlock(7, "00112233"))
    reader.service.onDeactivated(DEACTIVATION_LINK_LOSS)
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
    broadcast(Intent().putExtra("event", SecureUnlockService.SCRAM_OPEN_LOCK_SUCCESS_EVENT))
    assertEquals("pending", openLock.toString())
  }
}
