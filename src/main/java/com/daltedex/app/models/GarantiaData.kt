/*
 * Carries a loan's guarantee details as Gson maps them from snake_case JSON keys such as
 * prestamo_id and valor_prenda; every parameter has a default.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Missing keys keep their defaults: tipo becomes "ninguna", and articulos and tiposDocumento
 * become empty, so callers need no null checks on those.
 */
data class GarantiaData(
    @SerializedName("prestamo_id")
    val prestamoId: Int = 0,
    @SerializedName("tipo")
    val tipo: String = "ninguna",
    @SerializedName("puede_editar")
    val puedeEditar: Boolean = false,
    @SerializedName("valor_prenda")
    val valorPrenda: Double = 0.0,
    @SerializedName("ubicacion")
    val ubicacion: String? = null,
    @SerializedName("articulos")
    val articulos: List<ArticuloPrenda> = emptyList(),
    @SerializedName("hipoteca")
    val hipoteca: HipotecaInfo? = null,
    @SerializedName("tipos_documento")
    val tiposDocumento: Map<String, String> = emptyMap()
)
