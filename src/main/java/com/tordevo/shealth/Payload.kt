package com.tordevo.shealth

import com.google.gson.annotations.SerializedName
import d.g.a.d_2

/**
 * Token payload whose subject is read from the JSON field "a"; ServiceConfig rejects tokens whose
 * subject is null or empty.
 */
class Payload: d_2() {
    @SerializedName("a")
    val subject: String? = null
}
