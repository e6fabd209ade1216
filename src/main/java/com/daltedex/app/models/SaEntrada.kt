/*
 * Gson-mapped payload that pairs a token with a Usuario and an SaSuplantacion, each read from its
 * matching JSON key.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaEntrada(
    @SerializedName("token") val token: String = "",
    @SerializedName("usuario") val usuario: Usuario,
    @SerializedName("suplantacion") val suplantacion: SaSuplantacion = SaSuplantacion()
)
