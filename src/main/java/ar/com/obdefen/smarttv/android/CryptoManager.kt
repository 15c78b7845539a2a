/*
 * Keeps one RSA signing identity, a private key with a self-signed X.509 certificate, in the
 * Android Keystore under a fixed alias. getOrGenerateIdentity() opens the keystore, creates the
 * entry through generateIdentity() on first use, then reads it back. Every failure is logged and
 * becomes null results instead of being thrown. getKeyStore() hands callers the loaded keystore
 * itself.
 */
package ar.com.obdefen.smarttv.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Calendar

import javax.security.auth.x500.X500Principal

class CryptoManager(private val context: Context) {

    private val KEYSTORE_ALIAS = "CollieAppIdentity"
    private val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val TAG = "CryptoManager"

    /**
     * Returns the Private Key and Certificate for the app.
     * If it doesn't exist, it generates a new RSA 2048 bit keypair with a Self-Signed X.509 Certificate.
     */
    fun getOrGenerateIdentity(): Pair<PrivateKey?, X509Certificate?> {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            // The Android Keystore takes no stream or password, but must be loaded before use.
            keyStore.load(null)

            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                // generateIdentity logs its own errors, so after a failed generation the lookup
                // below finds no entry and (null, null) is returned.
                generateIdentity()
            }

            // as? turns an entry that is not a private-key entry into null instead of throwing.
            val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.PrivateKeyEntry
            if (entry != null) {
                return Pair(entry.privateKey, entry.certificate as X509Certificate)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error retrieving identity", e)
        }
        // Both halves are null together: callers get either a full identity or none.
        return Pair(null, null)
    }

    private fun generateIdentity() {
        Logger.i(TAG, "Generating new Self-Signed X.509 Identity...")
        try {
            val startDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            endDate.add(Calendar.YEAR, 10) // Valid for 10 years

            // The key may only sign and verify; the certificate fields below are what the keystore
            // uses when self-signing, and the serial is 1 for every generated identity.
            val builder = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).apply {
                setCertificateSubject(X500Principal("CN=CollieApp"))
                setCertificateSerialNumber(BigInteger.ONE)
                setCertificateNotBefore(startDate.time)
                setCertificateNotAfter(endDate.time)
                setKeySize(2048)
                // Only SHA-256 with PKCS#1 v1.5 padding is permitted, so signing with this key
                // under another digest or PSS padding fails.
                setDigests(KeyProperties.DIGEST_SHA256)
                setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            }

            val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
            keyPairGenerator.initialize(builder.build())
            keyPairGenerator.generateKeyPair()
            Logger.i(TAG, "Identity generated successfully in AndroidKeyStore")
        } catch (e: Exception) {
            Logger.e(TAG, "Error generating identity", e)
        }
    }

    /**
     * Loads a fresh keystore on each call, returning null on any error.
     */
    fun getKeyStore(): KeyStore? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            keyStore
        } catch (e: Exception) {
            null
        }
    }
}
