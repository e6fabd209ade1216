package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ── Catálogos de negocio ──
data class SaCatalogos(
    @SerializedName("planes")           val planes: List<SaPlan>     = emptyList(),
    @SerializedName("metodos_pago")     val metodosPago: List<SaOpcion> = emptyList(),
    @SerializedName("temas")            val temas: List<SaTema>      = emptyList(),
    @SerializedName("dias_acceso")      val diasAcceso: List<Int>    = listOf(7, 15, 30, 60, 90),
    @SerializedName("dias_renovar")     val diasRenovar: List<Int>   = listOf(7, 15, 30, 60, 90, 180, 365),
    @SerializedName("datos_titular")    val datosTitular: Boolean    = false
)
