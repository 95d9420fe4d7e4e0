/*
 * Adds the subject, read from the JWT's "a" claim, to the payload.
 */
package com.tordevo.shealth

import com.google.gson.annotations.SerializedName
import com.philjay.jwt.JWTAuthPayload

class Payload: JWTAuthPayload() {
    @SerializedName("a")
    val subject: String? = null
}
