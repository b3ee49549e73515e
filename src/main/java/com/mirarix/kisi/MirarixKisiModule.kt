/*
 * A React Native module that turns on an NFC host card emulation service for one unlock and
 * reports the result to JavaScript. initialize stores the credentials and copies systemId into the
 * service's companion object. openLock keeps the promise and enables the service component. When
 * the service starts, it broadcasts a credentials request, and the receiver answers with
 * sendCredentialsToService. Later success or failure broadcasts settle the pending promise and
 * disable the component again, and cleanUp rejects any pending promise and disables it as well.
 */
package com.mirarix.kisi

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

class MirarixKisiModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * Value of the "event" extra that marks a credentials broadcast; the service's receiver
     * compares against it.
     */
    const val RECEIVE_CREDENTIALS_EVENT = 0
    /**
     * Action of broadcasts meant for this module. The service builds its intents from this class's
     * canonical name, and the receiver's filter matches the same string.
     */
    val BROADCAST_ACTION = MirarixKisiModule::class.java.canonicalName
  }

  private val appContext: Context = reactContext.baseContext

  /**
   * These keep their defaults (0 and null) until initialize runs. A credentials broadcast sent
   * before that carries null strings, which the service's receiver ignores.
   */
  private var loginId = 0
  private var userId = 0
  private var systemId = 0

  private var secret: String? = null
  private var certificate: String? = null
  private var phoneKey: String? = null

  /**
   * Holds at most one pending openLock call. Each branch that settles it sets it to null, so it is
   * settled only once, and a new openLock replaces it.
   */
  private var openLockPromise: Promise? = null;

  override fun getName(): String {
    return "MirarixKisi"
  }

  // Enabling the HCE service component lets it answer NFC reader requests
  private fun startService() {
    val component = ComponentName(appContext, SecureUnlockService::class.java)
    val pm = appContext.packageManager
    // DONT_KILL_APP keeps the app process running while the component's enabled state changes.
    pm.setComponentEnabledSetting(
      component,
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP
    )
  }

  private fun stopService() {
    val pm = appContext.packageManager
    // Called after every unlock outcome and on cleanUp, so the service stops answering readers
    // once an attempt ends.
    pm.setComponentEnabledSetting(
      ComponentName(appContext, SecureUnlockService::class.java),
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP
    )
  }

  private fun sendCredentialsToService() {
    // Action is the service's canonical name, so only the service receiver handles it. The service
    // reads the credential extras only when "event" equals RECEIVE_CREDENTIALS_EVENT.
    val bcIntent = Intent(SecureUnlockService::class.java.canonicalName)
    bcIntent.putExtra("event", RECEIVE_CREDENTIALS_EVENT)
    bcIntent.putExtra("loginId", this.loginId)
    bcIntent.putExtra("userId", this.userId)
    bcIntent.putExtra("systemId", this.systemId)
    bcIntent.putExtra("secret", this.secret)
    bcIntent.putExtra("certificate", this.certificate)
    bcIntent.putExtra("phoneKey", this.phoneKey)
    // setPackage limits delivery to receivers in this app.
    bcIntent.setPackage(appContext.packageName)
    appContext.sendBroadcast(bcIntent)
  }

  private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent != null && intent.action == BROADCAST_ACTION) {
        // A missing extra gives -1, which falls to the else branch. That branch resolves with
        // status "failure" instead of rejecting.
        val event = intent.getIntExtra("event", -1)
        val result: WritableMap = WritableNativeMap()
        when (event) {
          // Every outcome branch disables the service, even when no promise is pending.
          SecureUnlockService.SCRAM_OPEN_LOCK_SUCCESS_EVENT -> {
            if (openLockPromise != null) {
              result.putString("status", "success")
              result.putString("message", "Door opened successfully")
              openLockPromise?.resolve(result)
              openLockPromise = null
            }
            stopService()
          }
          SecureUnlockService.SCRAM_OPEN_LOCK_FAILURE_EVENT -> {
            if (openLockPromise != null) {
              openLockPromise?.reject("1", "Unlock failed")
              openLockPromise = null
            }
            stopService()
          }
          // The service asks for credentials on creation. The reply leaves both the promise and
          // the component untouched.
          SecureUnlockService.SCRAM_SERVICE_REQUEST_CREDENTIALS_EVENT -> sendCredentialsToService()
          else -> {
            if (openLockPromise != null) {
              result.putString("status", "failure")
              result.putString("message", "Unknown error")
              openLockPromise?.resolve(result)
              openLockPromise = null
            }
            stopService()
          }
        }
      }
    }
  }

  init {
    // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
    ContextCompat.registerReceiver(
      appContext,
      receiver,
      IntentFilter(BROADCAST_ACTION),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun onCatalystInstanceDestroy() {
    // Matches the registration in init. After this, no broadcast can settle a promise.
    appContext.unregisterReceiver(receiver)
  }

  @ReactMethod
  fun cleanUp(promise: Promise) {
    // Code "2" tells an interruption apart from the "1" used for a failed unlock.
    openLockPromise?.reject("2","Unlock interrupted");
    openLockPromise = null;
    this.stopService();
    promise.resolve(true);
  }

  @ReactMethod
  fun initialize(
    loginId: Int,
    userId: Int,
    systemId: Int,
    secret: String,
    certificate: String,
    phoneKey: String,
    promise: Promise) {
    this.loginId = loginId
    this.userId = userId
    this.systemId = systemId
    this.secret = secret
    this.certificate = certificate
    this.phoneKey = phoneKey
    // The service reads this companion value in onCreate when it builds SecureUnlock. initialize
    // must therefore run before the service is created for the value to take effect.
    SecureUnlockService.systemId = this.systemId
    promise.resolve(true);
  }

  @ReactMethod
  fun openLock(promise: Promise) {
    // Not settled here. The receiver settles it on the service's outcome broadcast, or cleanUp
    // rejects it.
    this.openLockPromise = promise
    this.startService()
  }
}
