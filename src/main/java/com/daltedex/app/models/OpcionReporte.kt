/*
 * Gson-mapped report option: a string id and nombre, both non-null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class OpcionReporte(
    @SerializedName("id")     val id: String,
    @SerializedName("nombre") val nombre: String,
)
