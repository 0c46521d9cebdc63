/*
 * Robolectric tests of the lock screen. Each test sets the relevant preferences first and then
 * starts the screen with the lock action, a package name and the other-app flag. Patterns are
 * drawn as touch events across a three-by-three grid of dots, and PINs are typed on the number
 * keyboard by button text. The tests check that the first entry becomes the password, that a
 * stored password unlocks, the refusal toasts, the ten-digit limit, vibration, and unlocking by
 * fingerprint. Unlocking is observed as the activity finishing.
 */
package brivefen.com.gallery

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import brivefen.com.gallery.lock.PasswordActivityNew
import brivefen.com.gallery.numberkeyboard.NumberKeyboard
import brivefen.com.gallery.paternlock.MaterialLockView
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.FingerprintHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {

    /** Started by another app, or a launcher, as the manifest allows. */
    private fun lock(fromOtherApp: Boolean = false): PasswordActivityNew =
        Robolectric.buildActivity(PasswordActivityNew::class.java, Intent("brivefen.com.gallery.LOCK")
            .putExtra("packageName", "brivefen.com.gallery").putExtra("isfromotherapp", fromOtherApp)).setup().get()

    /** A finger drawn through the dots, numbered 1 to 9 row by row. */
    private fun draw(lock: PasswordActivityNew, dots: String) {
        // The touch points are spread over the view's measured width and height, so layout must
        // already have run.
        val view = lock.findViewById<MaterialLockView>(R.id.pattern)
        val time = SystemClock.uptimeMillis()
        dots.forEachIndexed { index, dot ->
            val cell = dot - '1'
            // Each dot is centred in its third of the grid. For example, dot '5' is cell 4, column
            // 1 and row 1, giving x = width/6 × 3 and y = height/6 × 3, the middle of the view.
            val x = view.width / 6f * (cell % 3 * 2 + 1)
            val y = view.height / 6f * (cell / 3 * 2 + 1)
            // The first dot starts the stroke and later dots extend it. Only the last dot also
            // sends UP, which ends the pattern.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, if (index == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            if (index == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        }
    }

    /**
     * This takes the first button inside the keyboard whose label matches, whether a digit, "OK"
     * or "Delete".
     */
    private fun key(lock: PasswordActivityNew, text: String) =
        Host.find(lock.findViewById<NumberKeyboard>(R.id.pad), Button::class.java).first { it.text == text }.performClick()

    private fun typed(lock: PasswordActivityNew) = lock.findViewById<TextView>(R.id.mPwdEditText).text.toString()

    @Test
    fun withNoPasswordTheFirstPatternBecomesThePassword() {
        val lock = lock()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.select_password).visibility)
        assertEquals("Gallery", lock.findViewById<TextView>(R.id.mTxtAppName).text)
        // With no stored password, the pattern is saved as the digits of its dots, in the order
        // drawn.
        draw(lock, "1235")
        assertEquals("1235", AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""))
        assertTrue(lock.isFinishing)
    }

    @Test
    fun withNoPasswordAndThePasswordLockTypeThePinIsSetWithTheKeypad() {
        // The "password" lock type shows the keypad instead of the pattern.
        AppSharedPreference.saveStringPreference("KEY_LOCK_TYPE", "password")
        val lock = lock()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.pad).visibility)
        for (digit in "2468") key(lock, digit.toString())
        // When setting a PIN, nothing is saved until OK is pressed.
        key(lock, "OK")
        assertEquals("2468", AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""))
        assertTrue(lock.isFinishing)
    }

    @Test
    fun theRightPatternUnlocksAndAWrongOrShortOneIsRefused() {
        AppSharedPreference.saveStringPreference("KEY_PASSWORD_LOCK", "1235")
        val lock = lock()
        draw(lock, "147")
        // A wrong pattern raises a toast ending in a count. A pattern of only two dots raises a
        // different toast and does not finish the screen.
        assertEquals(lock.getString(R.string.entered_wrong_password) + "1 item(s) ", ShadowToast.getTextOfLatestToast())
        draw(lock, "12")
        assertEquals(lock.getString(R.string.join_atlest), ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isFinishing)
        draw(lock, "1235")
        assertTrue(lock.isFinishing)

        // A screen started for another app is unlocked by the same stored pattern.
        val fromOtherApp = lock(fromOtherApp = true)
        draw(fromOtherApp, "1235")
        assertTrue(fromOtherApp.isFinishing)
    }

    @Test
    fun theKeypadDeletesRefusesOverTenDigitsVibratesAndUnlocks() {
        AppSharedPreference.saveStringPreference("KEY_LOCK_TYPE", "password")
        AppSharedPreference.saveStringPreference("KEY_PASSWORD_LOCK", "2468")
        AppSharedPreference.saveBooleanPreference("KEY_SWITCH_VIBRATE", true)
        val lock = lock()
        key(lock, "1")
        // With the vibrate switch on, each key press vibrates for 100 ms.
        assertEquals(100L, (shadowOf(lock.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator) as ShadowVibrator).milliseconds)
        key(lock, "3")
        key(lock, "Delete")
        assertEquals("1", typed(lock))
        // After "1" only nine more digits fit, so twelve presses leave ten digits and raise the
        // limit toast.
        repeat(12) { key(lock, "9") }
        assertEquals("1999999999", typed(lock))
        assertEquals(lock.getString(R.string.max_password), ShadowToast.getTextOfLatestToast())
        // Ten deletions empty the field.
        repeat(10) { key(lock, "Delete") }
        assertEquals("", typed(lock))
        for (digit in "2468") key(lock, digit.toString())
        // No OK press is needed here: typing the stored PIN unlocks as soon as the last digit
        // matches.
        assertTrue(lock.isFinishing)
    }

    @Test
    fun withFingerprintOnTheImageShowsAndARecognisedFingerUnlocks() {
        AppSharedPreference.saveStringPreference("KEY_PASSWORD_LOCK", "1235")
        AppSharedPreference.saveBooleanPreference("KEY_SWITCH_FINGER_PRINT", true)
        val lock = lock()
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.mImgFingerPrint).visibility)
        // The host has no Android key store, so init() stops at FingerPrintUtils.generateKey; the
        // rest of its path runs here with a cipher from the host's own provider.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey())
        val manager = lock.getSystemService(FingerprintManager::class.java)
        // `startAuth` registers the handler with the fingerprint manager.
        FingerprintHandler(lock).startAuth(manager, FingerprintManager.CryptoObject(cipher))
        assertFalse(lock.isFinishing)
        // The shadow reports a successful authentication to that handler, which unlocks and
        // finishes the screen.
        Shadow.extract<ShadowFingerprintManager>(manager).authenticationSucceeds()
        assertTrue(lock.isFinishing)
    }
}
