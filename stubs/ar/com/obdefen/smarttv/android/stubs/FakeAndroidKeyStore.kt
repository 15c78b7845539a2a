// Stand-in for Android's keystore (AndroidKeyStore), which Robolectric lacks.
package ar.com.obdefen.smarttv.android.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Stand-in for Android's keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore", an in-memory KeyStore,
 * KeyGenerator AES and KeyPairGenerator RSA that take android.security.keystore.KeyGenParameterSpec
 * (alias, key size, certificate subject/serial/dates). Keys are ordinary software keys.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for Robolectric") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    companion object {
        val entries: MutableMap<String, KeyStore.Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** Puts an empty key store in front of the other providers: each Robolectric test is a fresh
         *  install (new data dir), so it gets fresh keys too. Call before any app code touches keys. */
        fun install() {
            entries.clear()
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(FakeAndroidKeyStore(), 1)
        }

        private fun spec(params: AlgorithmParameterSpec?) =
            params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.firstOrNull()
        /**
         * Returns the time of the call, not when the key was made, unlike the real keystore, which
         * keeps each entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = if (key is PrivateKey) KeyStore.PrivateKeyEntry(key, chain) else KeyStore.SecretKeyEntry(key as SecretKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        /**
         * The real AndroidKeyStore accepts trusted certificate entries; this stub throws, and
         * engineIsCertificateEntry is always false.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialized" }
            // When the spec gives no key size, this stub makes a 256-bit AES key, whereas the real
            // AndroidKeyStore defaults to 128 bits.
            val key = SecretKeySpec(ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(random::nextBytes), "AES")
            entries[s.keystoreAlias] = KeyStore.SecretKeyEntry(key)
            return key
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec) { "not initialized" }
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
                .apply { initialize(if (s.keySize > 0) s.keySize else 2048) }.generateKeyPair()
            val holder = JcaX509v3CertificateBuilder(
                s.certificateSubject, s.certificateSerialNumber, s.certificateNotBefore, s.certificateNotAfter,
                s.certificateSubject, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            entries[s.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
            return pair
        }
    }
}
