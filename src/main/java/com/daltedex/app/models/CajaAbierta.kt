/*
 * Pairs an id with a nombre, mapped by Gson to same-named JSON keys.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CajaAbierta(
    @SerializedName("id")     val id: Int,
    @SerializedName("nombre") val nombre: String = ""
)
