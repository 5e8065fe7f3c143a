package com.renvalor.commonobjects.cryptography.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.renvalor.platformapis.CrashReportApis
import java.security.KeyStore
import java.util.HashMap
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Class responsible to retrieve or generate a new [SecretKey].
 *
 * This class is used to generate a new [SecretKey] with the api `KeyGenerator` in the
 * `AndroidKeyStore` provider or to retrieve an old [SecretKey] previously stored into the `AndroidKeyStore`.
 *
 * The first time a secret key was generated a secret key became saved into the `keyStore`
 * that is managed by the Android OS for us. The secret key is identified by its "key alias",
 * by this alias we can retrieve from the android `keyStore` our [SecretKey].
 */
internal object SecretKeyGenerator {

    const val ANDROID_KEY_STORE: String = "AndroidKeyStore"

    private val memorizedKeys: HashMap<String, SecretKey?> = HashMap()
    private val lock = Any()

    /**
     * Retrieve or generate a [SecretKey] instance.
     *
     * @param keyStore The [KeyStore] to use to store and find a [SecretKey] by the specified [keyAlias].
     * @param keyAlias The identifier of the key that we want to use to encrypt or decrypt.
     */
    fun generateSecretKey(keyStore: KeyStore, keyAlias: String): SecretKey? {
        // The lock covers the cache and the keystore check, so concurrent callers cannot both
        // generate a key for the same alias.
        synchronized(lock) {
            var secretKey = memorizedKeys[keyAlias]
            if (secretKey != null) {
                return secretKey
            }
            try {
                if (!keyStore.containsAlias(keyAlias)) {
                    val keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
                    // Randomized encryption is required, so encrypting ciphers must let the
                    // keystore pick the GCM IV.
                    keyGenerator.init(
                        KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                        ).setUserAuthenticationRequired(false)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(
                                true
                            ).build()
                    )
                    secretKey = keyGenerator.generateKey()
                } else {
                    // A non-secret entry under this alias makes the cast throw, so the caller gets
                    // null instead of a key.
                    secretKey = (keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry).secretKey
                }
                // Reached only on success, so a failure is never cached and the next call retries.
                memorizedKeys[keyAlias] = secretKey
            } catch (e: Exception) {
                // Errors are reported, not rethrown, and null is returned.
                CrashReportApis.get().logException(e)
                Log.e("SecretKeyGenerator", e.message, e)
            }
            return secretKey
        }
    }

}
