/*
 * Shows a lock screen for an app, either a numeric keypad or a pattern grid chosen by the stored
 * lock type, and closes itself once the entry matches the saved "KEY_PASSWORD_LOCK" preference.
 * When no lock is saved yet, the first submitted keypad entry or pattern is stored as the new
 * lock. init wires everything up: optional fingerprint authentication through FingerprintHandler,
 * the label and icon of the app named in the "packageName" extra, and a text watcher. Keypad
 * digits go to onNumberClicked, backspace to clearPasswd and submit to onRightAuxButtonClicked,
 * while patterns are checked in loadPattern's listener.
 */
package brivefen.com.gallery.lock

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.brivefen.commons.extentions.vibrate

import brivefen.Utils.FingerPrintUtils
import brivefen.com.gallery.R
import brivefen.com.gallery.numberkeyboard.NumberKeyboard
import brivefen.com.gallery.paternlock.MaterialLockView
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.FingerprintHandler
import brivefen.numberkeyboard.NumberKeyboardListener

class PasswordActivityNew : AppCompatActivity(), NumberKeyboardListener {
    /**
     * Counts failed attempts and wraps back to 0 when it reaches 5.
     */
    internal var count = 0

    /**
     * Set true in onCreate and cleared by setup mode, a correct entry, a fifth wrong pattern or a
     * tap on forgot password.
     */
    var isFinish: Boolean = false

    /**
     * Replaced in init by the "packageName" extra or by this app's own package before it is used.
     */
    private var appPackageName: String = "ss"
    /**
     * True only when the package lookup in init succeeded, and it selects which comparison
     * onRightAuxButtonClicked runs.
     */
    private var isSlectPassword: Boolean = false
    var openTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_new)
        isFinish = true
        init()
        // Entry comes from the custom NumberKeyboard, so any system keyboard that opened with the
        // window is dismissed.
        hideSoftKeyboard()
    }

    private fun init() {
        // Fingerprint auth needs the user switch on and API 23 or higher, because
        // FingerprintManager does not exist below that.
        if (AppSharedPreference.fetchBooleanPreference("KEY_SWITCH_FINGER_PRINT", false)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val mImgFingerPrint = findViewById<ImageView>(R.id.mImgFingerPrint)
                    mImgFingerPrint.visibility = View.VISIBLE
                    val fingerPrintUtils = FingerPrintUtils()
                    fingerPrintUtils.generateKey()
                    val cipher = fingerPrintUtils.cipherInit()
                    // If the cipher cannot be built, the icon is still shown but no scan starts.
                    // Any exception is only printed, so keypad or pattern entry stays available.
                    if (cipher != null) {
                        val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                        val cryptoObject = FingerprintManager.CryptoObject(cipher)
                        val fingerprintHandler = FingerprintHandler(this)
                        fingerprintHandler.startAuth(fingerprintManager, cryptoObject)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            val mImgFingerPrint = findViewById<ImageView>(R.id.mImgFingerPrint)
            mImgFingerPrint.visibility = View.GONE
        }
        // An empty stored lock means setup mode: the prompt is shown, the forgot link is hidden,
        // and the next entry becomes the lock.
        if ("".equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""), ignoreCase = true)) {
            val selectPassword = findViewById<TextView>(R.id.select_password)
            selectPassword.text = getString(R.string.select_password)
            selectPassword.visibility = View.VISIBLE
            intent.getBooleanExtra("changePassword", false)
            isFinish = false
            val mTxtForgotPassword = findViewById<TextView>(R.id.mTxtForgotPassword)
            mTxtForgotPassword.visibility = View.INVISIBLE
        } else {
            val selectPassword = findViewById<TextView>(R.id.select_password)
            selectPassword.visibility = View.GONE
            val mTxtForgotPassword = findViewById<TextView>(R.id.mTxtForgotPassword)
            mTxtForgotPassword.visibility = View.VISIBLE
        }
            // The keypad is used only when the stored type equals the password string. A missing
            // type falls back to pattern.
            if (getString(R.string.password).equals(AppSharedPreference.fetchStringPreference("KEY_LOCK_TYPE", getString(R.string.pattern)), ignoreCase = true)) {
                val pad = findViewById<NumberKeyboard>(R.id.pad)
                pad.visibility = View.VISIBLE
                val mPwdEditText = findViewById<TextView>(R.id.mPwdEditText)
                mPwdEditText.visibility = View.VISIBLE
                val mLockView = findViewById<MaterialLockView>(R.id.pattern)
                mLockView.visibility = View.GONE

                findViewById<NumberKeyboard>(R.id.pad).setListener(this)
            } else {
                loadPattern()
            }

        findViewById<TextView>(R.id.mTxtForgotPassword).setOnClickListener(forgotPasswordClickListener)
        // Without the extra, the screen shows this app's own label and icon.
        if (intent.getStringExtra("packageName") != null) {
            appPackageName = intent.getStringExtra("packageName")!!
        } else {
            appPackageName = packageName // itself
        }
        val pm = packageManager
        var applicationInfo: ApplicationInfo? = null
        // If the package is not found, the name and icon views keep their layout values and
        // isSlectPassword stays false.
        try {
            applicationInfo = pm.getApplicationInfo(appPackageName, 0)
            findViewById<TextView>(R.id.mTxtAppName).text = if (applicationInfo != null) pm.getApplicationLabel(applicationInfo) else "Unknown"
            findViewById<ImageView>(R.id.mImgApp).setImageDrawable(pm.getApplicationIcon(applicationInfo))
            isSlectPassword = true
        } catch (nameNotFound: PackageManager.NameNotFoundException) {
        }


        findViewById<TextView>(R.id.mPwdEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

                // Every non-empty change is checked at once, so the screen closes as soon as the
                // typed text equals the stored lock, without pressing submit. For a stored "1234",
                // typing 1,2,3,4 checks "1", "12", "123" and then "1234", which matches and
                // finishes. Clearing to "" skips the check.
                if (findViewById<TextView>(R.id.mPwdEditText).text.toString().length > 0) {

                    correctPasswordNext(findViewById<TextView>(R.id.mPwdEditText).text.toString())
                    isFinish = false
                }
            }
        })
    }

    private fun loadPattern() {

        val pad = findViewById<NumberKeyboard>(R.id.pad)
        pad.visibility = View.INVISIBLE
        val mPwdEditText = findViewById<TextView>(R.id.mPwdEditText)
        mPwdEditText.visibility = View.GONE
        val mLockView = findViewById<MaterialLockView>(R.id.pattern)
        mLockView.visibility = View.VISIBLE

        mLockView.setOnPatternListener(object : MaterialLockView.OnPatternListener() {


            override fun onPatternDetected(pattern: List<MaterialLockView.Cell>, simplePattern: String) {
                // Patterns shorter than 3 characters in simplePattern are rejected, both when
                // setting the lock and when unlocking.
                if (simplePattern.length > 2) {
                    if ("".equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""), ignoreCase = true)) {
                        submitPasswordFistTime(simplePattern)
                    } else {
                        // The fallback here is the pattern itself, so a missing preference counts
                        // as a match. The empty-value case was already handled above.
                        if (simplePattern != AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", simplePattern)) {
                            findViewById<MaterialLockView>(R.id.pattern).setDisplayMode(MaterialLockView.DisplayMode.Wrong)
                            wrongPassword()
                        } else {
                            findViewById<MaterialLockView>(R.id.pattern).setDisplayMode(MaterialLockView.DisplayMode.Correct)
                            correctPasswordNext(simplePattern)
                            isFinish = false
                        }
                    }
                } else {
                    findViewById<MaterialLockView>(R.id.pattern).clearPattern()
                    Toast.makeText(this@PasswordActivityNew, getString(R.string.join_atlest), Toast.LENGTH_SHORT).show()
                }

                super.onPatternDetected(pattern, simplePattern)
            }
        })
    }

    private fun correctPasswordNext(password: String) {

        // Both branches compare case-insensitively and both end in finish(). The first handles
        // entries not flagged "isfromotherapp", and the second catches a match that carries the
        // flag.
        if (password.equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", "app"), ignoreCase = true) && !intent.getBooleanExtra("isfromotherapp", false)) {
            openApp()
        } else if (password.equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""), ignoreCase = true)) {
            finish()
        }
    }

    private fun wrongPassword() {
        // On the fifth miss, count is reset to 0 before the toast, so that toast reports 0 rather
        // than 5.
        count++

        if (count == 5) {
            count = 0
            isFinish = false
        }
        findViewById<MaterialLockView>(R.id.pattern).clearPattern()
        Toast.makeText(applicationContext, getString(R.string.entered_wrong_password) + count + " item(s) ", Toast.LENGTH_SHORT).show()

    }


    @SuppressLint("SetTextI18n")
    private fun clearPasswd() {

        // Dropping the last character with setText fires the text watcher again, so the shortened
        // entry is rechecked.
        if (findViewById<TextView>(R.id.mPwdEditText).text.toString().length > 0) {
            findViewById<TextView>(R.id.mPwdEditText).setText(
                    findViewById<TextView>(R.id.mPwdEditText).text.toString()
                            .substring(0, findViewById<TextView>(R.id.mPwdEditText).text.toString().length - 1))
        }

        findViewById<TextView>(R.id.mPwdEditText).requestFocus()
    }

    @SuppressLint("SetTextI18n")
    override fun onNumberClicked(number: Int) {
        if (AppSharedPreference.fetchBooleanPreference("KEY_SWITCH_VIBRATE", false)) vibrate(100)
        // Entry is capped at 10 digits, and further presses only show a toast.
        if (findViewById<TextView>(R.id.mPwdEditText).text.toString().length >= 10) {
            Toast.makeText(applicationContext, getString(R.string.max_password), Toast.LENGTH_SHORT).show()
            return
        }
        findViewById<TextView>(R.id.mPwdEditText).setText(findViewById<TextView>(R.id.mPwdEditText).text.toString() + number)
    }

    override fun onLeftAuxButtonClicked() {
        clearPasswd()
    }

    override fun onRightAuxButtonClicked() {
        // In setup mode, a non-empty entry is saved as the lock and the activity closes. An empty
        // submit falls through to the normal check.
        if ("".equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""), ignoreCase = true) || AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", "") == null) {

            if (!findViewById<TextView>(R.id.mPwdEditText).text.toString().equals("", ignoreCase = true)) {

                submitPasswordFistTime(findViewById<TextView>(R.id.mPwdEditText).text.toString())
                return
            }
        }
        // Incremented on every submit that reaches this point, whether it matches or not.
        count++

        if (isSlectPassword) {
            // The comparison uses "1234" as the fallback for a missing stored lock. A mismatch
            // clears the field, which the watcher then ignores because it is empty.
            if (findViewById<TextView>(R.id.mPwdEditText).text.toString().equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", "1234"), ignoreCase = true)) {
                finish()
            } else {
                Toast.makeText(applicationContext, getString(R.string.entered_wrong_password), Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.mPwdEditText).setText("")
            }
        } else {
            // Reached only when the package lookup failed. On a match, the same text is written
            // back to the preference before closing.
            if (findViewById<TextView>(R.id.mPwdEditText).text.toString().equals(AppSharedPreference.fetchStringPreference("KEY_PASSWORD_LOCK", ""), ignoreCase = true) && !intent.getBooleanExtra("isfromotherapp", false)) {

                AppSharedPreference.saveStringPreference("KEY_PASSWORD_LOCK", findViewById<TextView>(R.id.mPwdEditText).text.toString())
                finish()
            } else {

                Toast.makeText(applicationContext, getString(R.string.entered_wrong_password) + count + " item(s) ", Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.mPwdEditText).setText("")
            }
        }

        // Keeps count between 0 and 4 across submits.
        if (count == 5) {
            count = 0
        }
    }

    /**
     * Tapping forgot password only clears isFinish.
     */
    private val forgotPasswordClickListener = View.OnClickListener {
        isFinish = false
    }

    /**
     * Stores the entry verbatim as the lock. Keypad and pattern share this key, so whichever mode
     * is active defines it.
     */
    private fun submitPasswordFistTime(password: String) {

        AppSharedPreference.saveStringPreference("KEY_PASSWORD_LOCK", password)
        finish()
    }

    /**
     * Refocusing the window can bring the soft keyboard back, so it is hidden again here.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSoftKeyboard()
    }


    fun hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is done.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }


    /**
     * Ends the activity whatever the "isfromotherapp" extra holds.
     */
    fun openApp() {
        if (!intent.getBooleanExtra("isfromotherapp", false)) {
            finish()
        } else {
            finish()
        }
    }
}
