/*
 * Gson-mapped result that holds a required integer id and optional nombre and numero strings.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CreadoResult(
    @SerializedName("id")     val id: Int,
    @SerializedName("nombre") val nombre: String? = null,
    @SerializedName("numero") val numero: String? = null,
)
