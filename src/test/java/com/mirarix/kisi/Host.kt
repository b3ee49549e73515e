package com.mirarix.kisi

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager.GET_META_DATA
import android.nfc.cardemulation.HostApduService
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun ByteArray?.toHex() = this?.joinToString("") { "%02X".format(it) }

fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** React Native's part: the app's context, the package's module, and what JS gets from a promise. */
class ReactHost(val app: Application) {
  val module = MirarixKisiPackage().createNativeModules(BridgeReactContext(app)).single() as MirarixKisiModule

  class JsPromise {
    var value: Any? = null
    var error: ReadableMap? = null
    val promise = PromiseImpl({ value = it[0] }, { error = it[0] as ReadableMap })

    override fun toString() = error?.run { "rejected ${getString("code")}: ${getString("message")}" }
      ?: (value as? ReadableMap)?.run { "resolved ${getString("status")}: ${getString("message")}" }
      ?: value?.let { "resolved $it" } ?: "pending"
  }

  fun call(method: (PromiseImpl) -> Unit) = JsPromise().also { method(it.promise); idle() }
}

/** Android's NFC stack and the lock's reader. The SDK's background work runs when settle() lets it. */
class NfcReader(private val app: Application) {
  private val scheduler = TestScheduler().also { s -> RxJavaPlugins.setComputationSchedulerHandler { s } }
  val responses = mutableListOf<ByteArray?>()
  lateinit var service: HostApduService
  private lateinit var messenger: Messenger

  // The service forwards the very Message it handles, so a plain Binder, not a Handler, reads it.
  private val replyTo = Messenger(object : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
      data.enforceInterface("android.os.IMessenger")
      val message = data.readTypedObject(Message.CREATOR)!!
      if (message.what == 1) responses.add(message.data.getByteArray("data"))
      return true
    }
  })

  fun find() = app.packageManager.queryIntentServices(Intent(HostApduService.SERVICE_INTERFACE), GET_META_DATA)
    .singleOrNull { it.serviceInfo.packageName == app.packageName }

  fun bind() {
    val intent = Intent(HostApduService.SERVICE_INTERFACE)
    val type = Class.forName(find()!!.serviceInfo.name).asSubclass(Service::class.java)
    service = Robolectric.buildService(type, intent).create().get() as HostApduService
    messenger = Messenger(service.onBind(intent))
    idle()
  }

  fun send(apdu: ByteArray) {
    val message = Message.obtain(null, 0)
    message.data = Bundle().apply { putByteArray("data", apdu) }
    message.replyTo = replyTo
    messenger.send(message)
    idle()
  }

  fun settle() {
    scheduler.triggerActions()
    idle()
  }

  fun transceive(apdu: ByteArray): ByteArray? {
    send(apdu)
    settle()
    return responses.removeLastOrNull()
  }

  companion object {
    val SELECT = hex("00A4040008F04D495241524958")

    fun unlock(requestId: Int, challenge: String) = hex("80100000") +
      (4 + challenge.length / 2).toByte() + ByteBuffer.allocate(4).putInt(requestId).array() + hex(challenge)
  }
}
