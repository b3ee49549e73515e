package com.mirarix.kisi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part, run by hand (see README); the credentials come from kisi.* system properties. */
@RunWith(RobolectricTestRunner::class)
class UnlockExample {
  @Test
  fun run() {
    val host = ReactHost(RuntimeEnvironment.getApplication())
    val reader = NfcReader(host.app)
    val args = listOf("loginId", "userId", "systemId", "secret", "certificate", "phoneKey")
      .map { System.getProperty("kisi.$it") }
    if (args.any { it != null }) {
      host.call { host.module.initialize(args[0]!!.toInt(), args[1]!!.toInt(), args[2]!!.toInt(), args[3]!!, args[4]!!, args[5]!!, it) }
    }
    val openLock = host.call(host.module::openLock)
    reader.bind()
    for (apdu in listOf(NfcReader.SELECT, NfcReader.unlock(1, "0123456789ABCDEF"))) {
      println("command  ${apdu.toHex()}\nresponse ${reader.transceive(apdu).toHex()}")
    }
    println("openLock $openLock\ncleanUp  ${host.call(host.module::cleanUp)}")
  }
}
