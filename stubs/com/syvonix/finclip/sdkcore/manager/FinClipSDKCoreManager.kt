// Stand-in for the SDK core manager, whose native core has no public artifact: the SM4 content
// cipher (BouncyCastle) and the key decoding that the runtime calls.
package com.syvonix.finclip.sdkcore.manager

import android.util.Base64
import org.bouncycastle.jce.provider.BouncyCastleProvider
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class FinClipSDKCoreManager(private val key: ByteArray = "sdkcore-standin!".toByteArray()) {

    fun encodeContentBySM(content: String?): String {
        return PREFIX + Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(content.orEmpty().toByteArray()), Base64.NO_WRAP)
    }

    fun decodeContentBySM(content: String): String {
        return String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(content.removePrefix(PREFIX), Base64.NO_WRAP)))
    }

    fun decodeKey(key: String): String = decodeContentBySM(key)

    private fun cipher(mode: Int): Cipher {
        return Cipher.getInstance("SM4/ECB/PKCS5Padding", PROVIDER).apply { init(mode, SecretKeySpec(key, "SM4")) }
    }

    companion object {
        private const val PREFIX = "__&SM&__"
        private val PROVIDER = BouncyCastleProvider()
    }
}
