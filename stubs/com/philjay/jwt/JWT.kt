// Stand-in for the small JWT decoding library that the connector uses and no registry serves: it
// splits a token into its three parts and decodes header and payload with the caller's decoders.
package com.philjay.jwt

open class JWTAuthHeader

open class JWTAuthPayload

class JWTToken<H : JWTAuthHeader, P : JWTAuthPayload>(val header: H, val payload: P)

interface JsonDecoder<H : JWTAuthHeader, P : JWTAuthPayload> {
    fun headerFrom(json: String): H
    fun payloadFrom(json: String): P
}

interface Base64Decoder {
    fun decode(bytes: ByteArray): ByteArray
}

object JWT {
    /** Null when the token is not three dot-separated parts or its header or payload does not decode. */
    fun <H : JWTAuthHeader, P : JWTAuthPayload> decode(
        token: String,
        jsonDecoder: JsonDecoder<H, P>,
        base64Decoder: Base64Decoder,
    ): JWTToken<H, P>? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        return try {
            val header = String(base64Decoder.decode(parts[0].toByteArray()))
            val payload = String(base64Decoder.decode(parts[1].toByteArray()))
            JWTToken(jsonDecoder.headerFrom(header), jsonDecoder.payloadFrom(payload))
        } catch (e: Exception) {
            null
        }
    }
}
