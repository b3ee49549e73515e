/*
 * An NFC host card emulation service that passes each command APDU from a reader to the
 * SecureUnlock library and sends the library's response back asynchronously. onCreate builds
 * SecureUnlock with the companion systemId, a login provider that reads an AsyncSubject, and an
 * unlock callback that broadcasts success or failure to MirarixKisiModule. It then registers its
 * receiver and broadcasts a credentials request. The module's reply fills the subject, and until
 * then the provider returns an empty Maybe.
 */
package com.mirarix.kisi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.cardemulation.HostApduService
import android.os.Bundle

import androidx.core.content.ContextCompat

import de.kisi.android.st2u.Login
import de.kisi.android.st2u.SecureUnlock
import de.kisi.android.st2u.UnlockError

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.observers.DisposableSingleObserver
import io.reactivex.rxjava3.subjects.AsyncSubject

class SecureUnlockService : HostApduService() {

  /**
   * Subscription for the latest APDU. processCommandApdu replaces it each time, and onDeactivated
   * disposes it.
   */
  private var disposable: Disposable? = null;
  private lateinit var secureUnlock: SecureUnlock
  /**
   * An AsyncSubject exposes its value only after onComplete, so the value stays null until
   * credentials arrive. Because the subject completes, only the first valid credentials broadcast
   * takes effect.
   */
  private val asOrgLogin: AsyncSubject<OrganizationLogin> = AsyncSubject.create()

  override fun onCreate() {
    super.onCreate()

    // The request id is not used; the login depends only on the subject's state.
    secureUnlock = SecureUnlock.with(systemId, false, applicationContext, { requestId ->
      val orgLogin = asOrgLogin.value
      if (orgLogin != null) Maybe.just(orgLogin.login) else Maybe.empty()
    }) { unlockError ->
      val bcIntent = Intent(MirarixKisiModule::class.java.canonicalName)
      // Any result other than UnlockError.NONE is reported as a failure event.
      if (unlockError == UnlockError.NONE) bcIntent.putExtra(
        "event", SCRAM_OPEN_LOCK_SUCCESS_EVENT
      ) else bcIntent.putExtra("event", SCRAM_OPEN_LOCK_FAILURE_EVENT)
      bcIntent.setPackage(packageName)
      sendBroadcast(bcIntent)
    }
    // Registered before the request broadcast below, so the module's reply is not missed.
    ContextCompat.registerReceiver(
      this,
      bcReceiver,
      IntentFilter(javaClass.canonicalName),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )

    // Ask the module to send the login credentials
    val bcIntent = Intent(MirarixKisiModule::class.java.canonicalName)
    bcIntent.putExtra("event", SCRAM_SERVICE_REQUEST_CREDENTIALS_EVENT)
    bcIntent.setPackage(packageName)
    sendBroadcast(bcIntent)
  }

  override fun onDestroy() {
    super.onDestroy()
    unregisterReceiver(bcReceiver)
  }

  override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {
    // The APDU is asserted non-null.
    disposable = secureUnlock.handle(commandApdu!!)
      .subscribeWith(object : DisposableSingleObserver<ByteArray>() {
        override fun onSuccess(byteArray: ByteArray) {
          sendResponseApdu(byteArray)
        }

        override fun onError(e: Throwable) {
          // On error the reader is still answered, with null.
          sendResponseApdu(null)
        }
      })

    // The response is sent asynchronously through sendResponseApdu
    return null
  }

  /**
   * Disposing stops a pending response from being sent after the reader link ends. The reason code
   * is not used.
   */
  override fun onDeactivated(reason: Int) {
    if (disposable != null) {
      disposable!!.dispose()
      disposable = null
    }
  }

  private val bcReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent != null && intent.action == this@SecureUnlockService.javaClass.canonicalName) {
        val event = intent.getIntExtra("event", -1)
        if (event == MirarixKisiModule.RECEIVE_CREDENTIALS_EVENT) {
          // A value of -1 marks a missing loginId. If any of the four values is missing, the
          // broadcast is ignored and the subject stays empty.
          val loginId = intent.getIntExtra("loginId", -1)
          val secret = intent.getStringExtra("secret")
          val phoneKey = intent.getStringExtra("phoneKey")
          val certificate = intent.getStringExtra("certificate")
          if (loginId != -1 && secret != null && phoneKey != null && certificate != null) {
            val login = Login(
              loginId,
              secret,
              phoneKey,
              certificate
            )
            // systemId comes from the companion object, not from the intent.
            val orgLogin = OrganizationLogin(systemId, login)
            // Calling onNext and then onComplete makes the value visible to the login provider.
            // For example, a reader request that arrives before this gets Maybe.empty(), and one
            // that arrives after gets this login.
            asOrgLogin.onNext(orgLogin)
            asOrgLogin.onComplete()
          }
        }
      }
    }
  }

  companion object {
    /**
     * Written by MirarixKisiModule.initialize and read in onCreate and bcReceiver. It is shared by
     * every instance of the service.
     */
    var systemId = 0

    const val SCRAM_OPEN_LOCK_FAILURE_EVENT = 1
    /**
     * Value 0 is also MirarixKisiModule.RECEIVE_CREDENTIALS_EVENT, the credentials broadcast's
     * event. The two uses differ only by action.
     */
    const val SCRAM_OPEN_LOCK_SUCCESS_EVENT = 0
    /**
     * Broadcast by onCreate to ask the module for credentials.
     */
    const val SCRAM_SERVICE_REQUEST_CREDENTIALS_EVENT = 2
  }

}
