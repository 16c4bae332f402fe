// Stand-in for the phone's Android keystore, which this host lacks: a provider named
// "AndroidKeyStore" with an in-memory key store and AES key generation that honours
// KeyGenParameterSpec's alias and key size. Only what MasterKey and Tink call works.
// The host installs it before the app starts (the tests' setup and HostRun); the app never does.
package net.mirerel.tracker.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keys live only in this provider's memory and are lost with it, unlike the Android keystore,
 * which keeps them across app runs.
 */
class AndroidKeyStoreStub : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(secretKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(secretKeys)
        })
    }

    class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Returns the stored SecretKeySpec, whose raw bytes getEncoded exposes; the Android
         * keystore returns keys whose material stays hidden.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize(): Int = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not kept by the stand-in")
    }

    class Generator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec names the key")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        /**
         * Only the spec's alias and key size are used; its purposes, block modes, paddings and
         * authentication rules are ignored, whereas the Android keystore enforces them.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val bits = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** A fresh, empty keystore; Robolectric gives each test its own class loader. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStub())
        }
    }
}
