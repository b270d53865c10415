/*
 * Encrypts and decrypts a NAS share password with an AES-GCM key held in the Android Keystore, and
 * stores the result as one Base64 string. encrypt puts the IV chosen by the cipher in front of the
 * ciphertext. decrypt splits that same 12-byte prefix back off and reuses it with a 128-bit tag
 * length. Both methods get the key through getOrCreateKey, so the first call creates the key and
 * later calls reuse it under the same alias.
 */
package com.example.comiclab.core.nas

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object NasPasswordCipher {
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "comiclab_nas_share_password"
    private const val IV_LENGTH_BYTES = 12
    private const val GCM_TAG_LENGTH_BITS = 128

    fun encrypt(password: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(password.toByteArray(StandardCharsets.UTF_8))
        // The IV comes first so that decrypt can recover it from a fixed offset, and Base64 with
        // NO_WRAP keeps the stored value on a single line.
        return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }

    fun decrypt(encoded: String): String {
        val payload = Base64.decode(encoded, Base64.NO_WRAP)
        // A payload of 12 bytes or fewer cannot hold both an IV and ciphertext, so it fails here
        // with an IllegalArgumentException before the cipher is used.
        require(payload.size > IV_LENGTH_BYTES) { "Stored NAS password is invalid" }
        val iv = payload.copyOfRange(0, IV_LENGTH_BYTES)
        val encrypted = payload.copyOfRange(IV_LENGTH_BYTES, payload.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        )
        // doFinal checks the GCM tag, so a changed payload or a different key throws an exception
        // instead of returning text.
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        // The Android Keystore must be loaded with a null parameter before it can be queried.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        // The key is limited to GCM with no padding, which matches the transformation both methods
        // request. Randomized encryption makes the Keystore supply a fresh IV on each encryption,
        // which is why encrypt never passes one.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }
}
