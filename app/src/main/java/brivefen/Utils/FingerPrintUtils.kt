/*
 * Creates an AES key in the Android Keystore that needs the user to authenticate before it can be
 * used, and builds an AES/CBC/PKCS7 cipher set up for encryption with that key. generateKey
 * assigns the keyStore field that cipherInit later reads, so generateKey must run first on the
 * same instance. cipherInit reloads the store, looks up the key under the same alias and returns
 * the cipher, or null when the key has been permanently invalidated. Most other failures are
 * rethrown wrapped in RuntimeException.
 */
package brivefen.Utils

import android.annotation.TargetApi
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

class FingerPrintUtils {
    /**
     * Alias shared by generateKey and cipherInit; the lookup in cipherInit finds the generated key
     * only because both use this same value.
     */
    private val KEY_NAME = "appLocker"
    /**
     * Assigned only in generateKey; cipherInit dereferences it with !!, so it relies on
     * generateKey having run on this instance.
     */
    private var keyStore: KeyStore? = null
    /**
     * Holds the cipher from the latest cipherInit call, and that same object is what cipherInit
     * returns.
     */
    private var cipher: Cipher? = null

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     */
    @TargetApi(23)
    fun generateKey() {
        // Unlike the later steps, a failure here is only printed and execution continues.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val keyGenerator: KeyGenerator
        try {
            // Because the generator comes from the AndroidKeyStore provider, the key is kept in
            // that store under KEY_NAME rather than handed back for the app to save.
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            // Loading with a null parameter initialises the keystore, which has to happen before
            // it is used.
            keyStore!!.load(null)
            // The purposes, CBC mode and PKCS7 padding set here must match the transformation
            // requested in cipherInit, or initialising the cipher with this key fails; user
            // authentication being required limits when the key can be used.
            keyGenerator.init(
                    KeyGenParameterSpec.Builder(KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT or
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build())
            keyGenerator.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    }

    /**
     * Initializes the [Cipher] instance with the key created in [generateKey].
     *
     * @return the initialized cipher, or `null` if the key has been permanently invalidated.
     */
    @TargetApi(23)
    fun cipherInit(): Cipher? {
        try {
            // The concatenated constants give the transformation "AES/CBC/PKCS7Padding", matching
            // the key's block mode and padding.
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        try {
            keyStore!!.load(null)
            // Only a reference to the key is returned; the key material stays inside the keystore.
            val key = keyStore!!.getKey(KEY_NAME,
                    null) as SecretKey
            // No IV is passed, so in encrypt mode the cipher creates its own IV.
            cipher!!.init(Cipher.ENCRYPT_MODE, key)
            return cipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            return null
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }

    }
}
