package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Fila de la tabla de cobradores. */
data class CobradorFila(
    @SerializedName("id")       val id: Int,
    @SerializedName("nombre")   val nombre: String,
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("activo")   val activo: Int = 1,
    @SerializedName("prestamos") val prestamos: Int = 0,
    @SerializedName("cobrado")   val cobrado: Double = 0.0,
    @SerializedName("colocado")  val colocado: Double = 0.0,
    @SerializedName("mora")      val mora: Double = 0.0,
)
