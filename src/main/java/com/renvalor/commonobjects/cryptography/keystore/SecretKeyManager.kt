/*
 * Supplies the secret key for one alias from the Android keystore, generating the key on first use
 * and caching it in a map that all instances share. One companion-level lock guards the map and
 * both public methods, so creation, lookup and deletion run one at a time across threads. Each
 * instance loads its own KeyStore when constructed, and if that gives null, createOrGetSecretKey
 * returns null.
 */
package com.renvalor.commonobjects.cryptography.keystore

import android.util.Log
import com.renvalor.platformapis.CrashReportApis
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class SecretKeyManager(
    private val keyProperties: EncryptionKeyProperties,
) {

    private val keyStore = getKeyStore()

    fun createOrGetSecretKey(): SecretKey? {
        synchronized(lock) {
            // A cache hit skips the keystore entirely, while a failed attempt caches nothing, so
            // the next call tries again.
            var secretKey: SecretKey? = memorizedKeys[keyProperties.keyAlias]
            if (secretKey == null) {
                try {
                    if (keyStore != null) {
                        // If the alias is absent, the keystore provider generates a new key from
                        // keyGenParameterSpec; otherwise the stored entry is read, and an entry
                        // that is not a secret key fails the cast and ends in the catch with null.
                        if (!keyStore.containsAlias(keyProperties.keyAlias)) {
                            val keyGenerator = KeyGenerator.getInstance(
                                keyProperties.algorithm,
                                ANDROID_KEY_STORE
                            )
                            keyGenerator.init(keyProperties.keyGenParameterSpec)
                            secretKey = keyGenerator.generateKey()
                        } else {
                            secretKey =
                                (keyStore.getEntry(keyProperties.keyAlias, null) as KeyStore.SecretKeyEntry).secretKey
                        }
                        memorizedKeys[keyProperties.keyAlias] = secretKey
                    }
                } catch (e: Exception) {
                    CrashReportApis.get().logException(e)
                    Log.e("SecretKeyManager", e.message, e)
                }
            }
            return secretKey
        }
    }

    /**
     * Removes the keystore entry and the key cached for this alias, so the next call creates a new key.
     */
    fun deleteSecretKey() {
        synchronized(lock) {
            // The cache entry is removed before the keystore call, so the next lookup goes back to
            // the keystore even if deletion fails.
            memorizedKeys.remove(keyProperties.keyAlias)
            try {
                keyStore?.let {
                    if (it.containsAlias(keyProperties.keyAlias)) {
                        it.deleteEntry(keyProperties.keyAlias)
                    }
                }
            } catch (e: KeyStoreException) {
                CrashReportApis.get().logException(e)
                Log.e("KeyStoreCryptoManager", e.message, e)
            }
        }
    }

    companion object {
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private val memorizedKeys = HashMap<String, SecretKey>()
        private val lock = Object()

        private fun getKeyStore(): KeyStore? {
            var keyStore: KeyStore? = null
            try {
                keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
                keyStore.load(null)
            } catch (e: Exception) {
                // Only these four types are logged, and the method then returns whatever keyStore
                // holds: null if getInstance threw, otherwise the instance whose load failed. Any
                // other exception returns null without logging.
                if (e is KeyStoreException
                    || e is CertificateException
                    || e is NoSuchAlgorithmException
                    || e is IOException
                ) {
                    CrashReportApis.get().logException(e)
                    Log.e("KeyStoreCryptoManager", e.message, e)
                } else {
                    return null
                }
            }
            return keyStore
        }
    }
}
