package com.tordevo.shealth

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.tordevo.shealth.storage.PrefsStore
import d.g.a.a
import d.g.a.b_2
import d.g.a.c_2
import d.g.a.f_2
import okhttp3.s

class ServiceConfig(
    context: Context,
) {
    private class JwtJsonConverter(private val gson: Gson): f_2<c_2, Payload> {
        override fun a(json: String): c_2 = gson.fromJson(json, c_2::class.java)
        override fun b(json: String): Payload = gson.fromJson(json, Payload::class.java)
    }

    private class UrlSafeBase64Decoder: a {
        /**
         * Tokens use the URL-safe Base64 alphabet, so the default alphabet would fail on '-' and
         * '_'.
         */
        override fun a(bytes: ByteArray): ByteArray =
            Base64.decode(bytes, Base64.URL_SAFE)
    }

    private val credentialStore = PrefsStore(context)

    /**
     * Stores the base URL with "v1.3/ingest/" appended. An unparsable URL clears the stored value,
     * so an earlier valid URL is not kept.
     */
    fun saveApiUrl(url: String): Boolean {
        val viewJsonUrl = s.q(url)
            ?.o()
            ?.a("v1.3/ingest/")
            ?.c()

        return if (viewJsonUrl != null) {
            credentialStore.saveApiUrl(viewJsonUrl.toString())

            true
        } else {
            credentialStore.saveApiUrl("")

            false
        }
    }

    /**
     * Accepts the token only if its payload decodes to a non-empty subject. Otherwise both subject
     * and token are cleared, so an earlier valid token is not kept.
     */
    fun saveToken(token: String): Boolean {
        val json = Gson()
        val subject = b_2.b(token, JwtJsonConverter(json), UrlSafeBase64Decoder())
            ?.a()
            ?.subject
            ?.takeIf { it.isNotEmpty() }

        return if (subject != null) {
            // Subject and token are always written together, so the stored pair stays consistent.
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
