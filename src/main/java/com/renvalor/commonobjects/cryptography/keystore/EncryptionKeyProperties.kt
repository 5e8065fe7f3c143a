/*
 * Describes how keys under one alias are made and used: AES in GCM mode without padding, with a
 * 12-byte IV and a 128-bit tag.
 */
package com.renvalor.commonobjects.cryptography.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM keys kept in the AndroidKeyStore under [keyAlias].
 */
class EncryptionKeyProperties(val keyAlias: String) {
    val algorithm: String = KeyProperties.KEY_ALGORITHM_AES
    val transformation: String = "AES/GCM/NoPadding"
    val ivByteSize: Int = 12

    /**
     * A new spec is built on each read, and it allows the key both to encrypt and to decrypt.
     */
    val keyGenParameterSpec: KeyGenParameterSpec
        get() = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

    /**
     * 128 is the tag length in bits. Decryption needs the same IV that encryption used.
     */
    fun getAlgorithmParameterSpec(iv: ByteArray): AlgorithmParameterSpec = GCMParameterSpec(128, iv)
}
