/*
 * Robolectric tests for the keystore-backed AES/GCM layer. SecretKeyManager must return the key
 * already stored under an alias or else create and store one, and SecretKeyGenerator must return
 * the stored key on a repeat call. SecretKeyCrypto must round-trip strings, byte arrays and
 * streams. Failed decryption must give null and be reported through CrashReportApis, which each
 * test points at its own CrashReportService so the reported exceptions can be counted.
 */
package com.renvalor.commonobjects.cryptography.keystore

import com.renvalor.platformapis.CrashReportApis
import com.renvalor.stubs.AndroidKeyStoreProvider
import com.renvalor.stubs.CrashReportService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyStore
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class KeystoreCryptoTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private val crashReports = CrashReportService()

    @Before
    fun setUp() {
        // Runs before any test looks up the AndroidKeyStore type.
        AndroidKeyStoreProvider.install()
        CrashReportApis.get().setApisInterface(crashReports)
    }

    /**
     * A KeyStore must be loaded before it can be queried. A fresh instance on each call shows what
     * is actually stored.
     */
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun crypto(alias: String): SecretKeyCrypto {
        val properties = EncryptionKeyProperties(alias)
        // The !! makes the test fail with a NullPointerException if no key could be made.
        return SecretKeyCrypto(SecretKeyManager(properties).createOrGetSecretKey()!!, properties)
    }

    @Test
    fun managerCreatesOneKeyPerAliasFindsStoredOnesAndDeletes() {
        val properties = EncryptionKeyProperties("manager")
        val key = SecretKeyManager(properties).createOrGetSecretKey()
        // A second manager for the same alias must return the very same key object rather than
        // generate another one.
        assertSame(key, SecretKeyManager(properties).createOrGetSecretKey())
        assertTrue(keyStore().containsAlias("manager"))

        SecretKeyManager(properties).deleteSecretKey()
        assertFalse(keyStore().containsAlias("manager"))
        // After deletion the alias is free, so the next call must create a different key and store
        // it again.
        assertNotSame(key, SecretKeyManager(properties).createOrGetSecretKey())
        assertTrue(keyStore().containsAlias("manager"))

        // This key is stored directly through KeyGenerator with the same spec, outside
        // SecretKeyManager, and it must still be found rather than replaced.
        val stored = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            .apply { init(EncryptionKeyProperties("stored").keyGenParameterSpec) }.generateKey()
        assertSame(stored, SecretKeyManager(EncryptionKeyProperties("stored")).createOrGetSecretKey())
    }

    @Test
    fun cryptoRoundTripsStringsBytesAndStreamsWithFallbacks() {
        val crypto = crypto("crypto")
        val encrypted = crypto.encrypt("secret text")!!
        // Encrypting the same text twice must give different outputs.
        assertNotEquals(encrypted, crypto.encrypt("secret text"))
        assertEquals("secret text", crypto.decrypt(encrypted))

        val bytes = "secret bytes".toByteArray()
        assertArrayEquals(bytes, crypto.decrypt(crypto.encrypt(bytes)))
        assertArrayEquals(bytes, crypto.decryptStream(crypto.encryptStream(bytes)))

        // With fallbacks, missing input must not fail. Empty text and a null byte array return the
        // supplied fallback, and a null string decrypts without error.
        assertEquals("none", crypto.encryptWithFallback("", "none"))
        assertEquals("", crypto.decryptWithFallback(null as String?))
        assertArrayEquals(byteArrayOf(9), crypto.encryptWithFallback(null as ByteArray?, byteArrayOf(9)))
        assertEquals("text", crypto.decryptWithFallback(crypto.encryptWithFallback("text")))
        // None of these calls may report an exception.
        assertTrue(crashReports.exceptions.isEmpty())
    }

    @Test
    fun generatorMakesThenReturnsTheSameKey() {
        val key = SecretKeyGenerator.generateSecretKey(keyStore(), "generator")
        assertTrue(keyStore().containsAlias("generator"))
        assertSame(key, SecretKeyGenerator.generateSecretKey(keyStore(), "generator"))
    }

    @Test
    fun shortOrTamperedInputDecryptsToNullAndIsReported() {
        val crypto = crypto("errors")
        // Three bytes are fewer than the 12 that ivByteSize names, so decrypting them must give
        // null.
        assertNull(crypto.decrypt(byteArrayOf(1, 2, 3)))

        val tampered = crypto.encrypt(byteArrayOf(1, 2, 3))!!
        // Adding 1 changes the last byte whatever its value, since 127 wraps to -128, so
        // authenticated decryption must reject the result.
        tampered[tampered.size - 1] = (tampered[tampered.size - 1] + 1).toByte()
        assertNull(crypto.decrypt(tampered))
        // There is one report for the short input and one for the tampered input.
        assertEquals(2, crashReports.exceptions.size)
    }
}
