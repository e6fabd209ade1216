/*
 * Gson model holding id, cliente, capital and a nullable fecha_inicio, each bound to its
 * snake_case JSON key.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PrestamoSinDesembolso(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("cliente") val cliente: String = "",
    @SerializedName("capital") val capital: Double = 0.0,
    @SerializedName("fecha_inicio") val fechaInicio: String? = null
)
