/*
 * Encrypts and decrypts strings and byte arrays with one secret key, placing the cipher's IV in
 * front of the ciphertext so that decryption can take it back from the first
 * keyProperties.ivByteSize bytes. The string methods wrap the byte methods with UTF-8 and Base64,
 * and the fallback methods return a default whenever the result is null. Every cipher is built
 * through keyStoreWorkaroundInit, and exceptions caught in the try blocks go to manageException
 * and become null results.
 */
package com.renvalor.commonobjects.cryptography.keystore

import android.os.Build
import android.util.Base64
import android.util.Log
import com.renvalor.platformapis.CrashReportApis
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey

class SecretKeyCrypto(
    private val secretKey: SecretKey,
    private val keyProperties: EncryptionKeyProperties,
    private val logIllegalBlockSizeException: Boolean = true,
) {
    fun encryptWithFallback(token: String?, fallback: String = "") = encrypt(token) ?: fallback

    fun encryptStream(byteArray: ByteArray?): ByteArray? {
        val outputStream = ByteArrayOutputStream()

        try {
            val cipher = keyStoreWorkaroundInit {
                Cipher.getInstance(keyProperties.transformation).apply {
                    init(Cipher.ENCRYPT_MODE, secretKey)
                }
            } ?: return null

            val iv = cipher.iv ?: return null
            val cipherOutputStream = CipherOutputStream(outputStream, cipher)

            // Plaintext is written in chunks of up to 65536 bytes, so a 150000-byte input takes
            // three writes of 65536, 65536 and 18928 bytes.
            val buffer = ByteArray(64 * 1024)
            val inputStream = ByteArrayInputStream(byteArray)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                cipherOutputStream.write(buffer, 0, bytesRead)
            }
            inputStream.close()
            cipherOutputStream.flush()
            // Closing the cipher stream finalizes the cipher and writes its last output, so it
            // must happen before the buffer is read on the next line.
            cipherOutputStream.close()
            return iv + outputStream.toByteArray()
        } catch (e: Exception) {
            manageException(e)
        }
        return null
    }

    fun encrypt(token: String?): String? {
        // Null and empty strings give null, so encryptWithFallback returns its fallback for them.
        if (token.isNullOrEmpty()) return null
        return encrypt(token.toByteArray())?.let { Base64.encodeToString(it, Base64.DEFAULT) }
    }

    fun encrypt(token: ByteArray?): ByteArray? {
        if (token.isNullOrEmpty()) return null

        try {
            val cipher = keyStoreWorkaroundInit {
                Cipher.getInstance(keyProperties.transformation).apply {
                    init(Cipher.ENCRYPT_MODE, secretKey)
                }
            } ?: return null
            // The IV is read from the cipher and prepended to the ciphertext: a 12-byte IV and 20
            // bytes of ciphertext give a 32-byte result.
            val encryptedData = cipher.doFinal(token) ?: return null
            val iv = cipher.iv
            return iv + encryptedData
        } catch (e: Exception) {
            manageException(e)
        }
        return null
    }

    fun encryptWithFallback(token: ByteArray?, fallback: ByteArray = byteArrayOf()) =
        encrypt(token) ?: fallback

    fun decryptWithFallback(encryptedToken: String?, fallback: String = "") = decrypt(encryptedToken) ?: fallback

    fun decryptStream(encryptedToken: ByteArray?): ByteArray? {

        // From API 30 (R) onward the single-shot decrypt is used; older versions read through a
        // CipherInputStream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return decrypt(encryptedToken)
        }

        try {
            if (!encryptedToken.isNullOrEmpty()) {
                val iv = encryptedToken.copyOfRange(0, keyProperties.ivByteSize)
                val encryptedData = encryptedToken.copyOfRange(iv.size, encryptedToken.size)
                val algorithmParameterSpec = keyProperties.getAlgorithmParameterSpec(iv)

                val cipher = keyStoreWorkaroundInit {
                    Cipher.getInstance(keyProperties.transformation).apply {
                        init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec)
                    }
                }
                val inputStream = ByteArrayInputStream(encryptedData)
                val cipherInputStream = CipherInputStream(inputStream, cipher)
                return cipherInputStream.readBytes()
            }
        } catch (e: Exception) {
            manageException(e)
        }

        return null
    }

    fun decrypt(encryptedToken: String?): String? {
        if (encryptedToken.isNullOrEmpty()) return null
        // Base64.decode runs before the byte overload's try, so malformed Base64 throws to the
        // caller instead of returning null; the decrypted bytes are read as UTF-8.
        return decrypt(Base64.decode(encryptedToken, Base64.DEFAULT))?.decodeToString()
    }

    fun decryptWithFallback(encryptedToken: ByteArray?, fallback: ByteArray = byteArrayOf()) =
        decrypt(encryptedToken) ?: fallback

    fun decrypt(encryptedToken: ByteArray?): ByteArray? {
        if (encryptedToken.isNullOrEmpty()) return null

        try {
            // With ivByteSize 12, a 60-byte input splits into an IV from bytes 0-11 and ciphertext
            // from bytes 12-59; an input shorter than ivByteSize makes copyOfRange throw, and the
            // catch turns that into null.
            val iv = encryptedToken.copyOfRange(0, keyProperties.ivByteSize)
            val encryptedData = encryptedToken.copyOfRange(iv.size, encryptedToken.size)
            val algorithmParameterSpec = keyProperties.getAlgorithmParameterSpec(iv)
            val cipher = keyStoreWorkaroundInit {
                Cipher.getInstance(keyProperties.transformation).apply {
                    init(Cipher.DECRYPT_MODE, secretKey, algorithmParameterSpec)
                }
            }
            return cipher?.doFinal(encryptedData)
        } catch (e: Exception) {
            manageException(e)
        }
        return null
    }

    private fun manageException(e: Exception) {
        // The crash report is skipped only for IllegalBlockSizeException when the constructor flag
        // is false; the local log below is written for every exception.
        if (!(e is IllegalBlockSizeException && !logIllegalBlockSizeException)) {
            CrashReportApis.get().logException(e)
        }
        Log.e("SecretKeyCrypto", e.message, e)
    }

    // Retries the cipher initialization when the keystore provider fails
    private fun keyStoreWorkaroundInit(initCipher: () -> Cipher): Cipher? {
        // This makes four attempts (i = 0 to 3) with a 50 ms sleep after each ProviderException,
        // so a full failure blocks the thread for about 200 ms and then returns null; other
        // exceptions reach the caller's catch.
        for (i in 0..<4) {
            try {
                return initCipher()
            } catch (e: ProviderException) {
                CrashReportApis.get().logException(e)
                Log.e(
                    SecretKeyCrypto::class.simpleName,
                    "Applying KeyStoreConnectException bug workaround. Counter: $i, Exception: ${e.message}",
                    e
                )
                Thread.sleep(50)
            }
        }
        return null
    }
}
