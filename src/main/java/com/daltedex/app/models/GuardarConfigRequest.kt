/*
 * Builds the JSON body for saving configuration: nombreSistema, diasNoCobro, the mora tipo, valor,
 * gracia and tope values, and optional titular fields, each under its snake_case key.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only the titular fields may be omitted, and a default Gson leaves those nulls out of the output.
 */
data class GuardarConfigRequest(
    @SerializedName("nombre_sistema") val nombreSistema: String,
    @SerializedName("dias_no_cobro") val diasNoCobro: String,
    @SerializedName("mora_tipo") val moraTipo: String,
    @SerializedName("mora_valor") val moraValor: Double,
    @SerializedName("mora_gracia") val moraGracia: Int,
    @SerializedName("mora_tope") val moraTope: Double,
    @SerializedName("titular_nombre") val titularNombre: String? = null,
    @SerializedName("titular_doc") val titularDoc: String? = null,
    @SerializedName("titular_direccion") val titularDireccion: String? = null
)
