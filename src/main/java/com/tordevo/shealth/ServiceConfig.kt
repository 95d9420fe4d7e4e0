/*
 * Validates a service base URL and a JWT before storing them, together with the JWT's subject, in
 * PrefsStore; invalid input overwrites the stored value with an empty string and returns false.
 */
package com.tordevo.shealth

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.philjay.jwt.Base64Decoder
import com.philjay.jwt.JWT
import com.philjay.jwt.JWTAuthHeader
import com.philjay.jwt.JsonDecoder
import com.tordevo.shealth.prefs.PrefsStore
import okhttp3.HttpUrl

class ServiceConfig(
    context: Context,
) {
    private class JwtJsonConverter(private val gson: Gson): JsonDecoder<JWTAuthHeader, Payload> {
        override fun headerFrom(json: String): JWTAuthHeader = gson.fromJson(json, JWTAuthHeader::class.java)
        override fun payloadFrom(json: String): Payload = gson.fromJson(json, Payload::class.java)
    }

    /**
     * JWT segments are encoded with the URL-safe base64 alphabet, which uses '-' and '_'.
     */
    private class UrlSafeBase64Decoder: Base64Decoder {
        override fun decode(bytes: ByteArray): ByteArray =
            Base64.decode(bytes, Base64.URL_SAFE)
    }

    private val credentialStore = PrefsStore(context)

    fun saveApiUrl(url: String): Boolean {
        // A base whose path is /api becomes /api/v1.3/ingest/; a string HttpUrl cannot parse gives
        // null.
        val ingestUrl = HttpUrl.parse(url)
            ?.newBuilder()
            ?.addPathSegments("v1.3/ingest/")
            ?.build()

        return if (ingestUrl != null) {
            credentialStore.saveApiUrl(ingestUrl.toString())

            true
        } else {
            credentialStore.saveApiUrl("")

            false
        }
    }

    fun saveToken(token: String): Boolean {
        // A null decode result, or a missing or empty subject, clears both the stored subject and
        // the stored token and returns false.
        val subject = JWT.decode(token, JwtJsonConverter(Gson()), UrlSafeBase64Decoder())
            ?.payload
            ?.subject
            ?.takeIf { it.isNotEmpty() }

        return if (subject != null) {
            credentialStore.saveSubject(subject)
            credentialStore.saveToken(token)

            true
        } else {
            credentialStore.saveSubject("")
            credentialStore.saveToken("")

            false
        }
    }
}
