/*
 * Holds settings read from JSON by Gson. The snake_case keys map to camelCase properties.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * A key missing from the JSON keeps its default. The three titular fields are nullable, so callers
 * must handle null. The other fields are never null from their defaults.
 */
data class Configuracion(
    @SerializedName("nombre_sistema") val nombreSistema: String = "",
    @SerializedName("dias_no_cobro") val diasNoCobro: String = "dom",
    @SerializedName("mora_tipo") val moraTipo: String = "ninguna",
    @SerializedName("mora_valor") val moraValor: Double = 0.0,
    @SerializedName("mora_gracia") val moraGracia: Int = 0,
    @SerializedName("mora_tope") val moraTope: Double = 0.0,
    @SerializedName("titular_nombre") val titularNombre: String? = null,
    @SerializedName("titular_doc") val titularDoc: String? = null,
    @SerializedName("titular_direccion") val titularDireccion: String? = null
)
