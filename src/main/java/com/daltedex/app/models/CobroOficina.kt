/*
 * Maps one office payment row from JSON through Gson.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only cliente and monto have non-null defaults, while the other four fields stay null unless
 * given.
 */
data class CobroOficina(
    @SerializedName("prestamo_num") val prestamoNum: String? = null,
    @SerializedName("cliente")      val cliente: String = "",
    @SerializedName("monto")        val monto: Double = 0.0,
    @SerializedName("metodo")       val metodo: String? = null,
    @SerializedName("fecha")        val fecha: String? = null,
    @SerializedName("hora")         val hora: String? = null
)
