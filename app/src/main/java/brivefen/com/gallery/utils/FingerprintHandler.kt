package brivefen.com.gallery.utils

import android.annotation.TargetApi
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal

import brivefen.com.gallery.lock.PasswordActivityNew

/**
 * Listens for the fingerprint; a recognised one unlocks the lock screen as a right password does.
 */
@TargetApi(23)
class FingerprintHandler(private val context: Context) : FingerprintManager.AuthenticationCallback() {

    fun startAuth(manager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject) {
        manager.authenticate(cryptoObject, CancellationSignal(), 0, this, null)
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        (context as? PasswordActivityNew)?.openApp()
    }
}
