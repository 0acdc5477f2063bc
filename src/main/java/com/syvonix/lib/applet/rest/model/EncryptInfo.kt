package com.syvonix.lib.applet.rest.model

import android.util.Base64
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.modules.common.gSon
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * A reply whose data is SM4-encrypted with the MD5 of the store's sdkSecret as key; it holds the
 * request's uuid and the data.
 */
class EncryptInfo<T>(val encryptInfo: String? = null) {

    class DecryptInfo<T>(val uuid: String? = null, val data: T? = null)

    fun decryptInfo(sdkSecret: String, clazz: Class<T>): DecryptInfo<T> {
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(sdkSecret.toByteArray()), "SM4")
        val cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BouncyCastleProvider()).apply { init(Cipher.DECRYPT_MODE, key) }
        val json = String(cipher.doFinal(Base64.decode(encryptInfo.orEmpty(), Base64.NO_WRAP)), Charsets.UTF_8)
        return gSon.fromJson(json, TypeToken.getParameterized(DecryptInfo::class.java, clazz).type)
    }
}
