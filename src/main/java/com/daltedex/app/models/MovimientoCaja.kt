/*
 * Gson-mapped cash movement with a default for every field; if creadoEn has no space, hora takes
 * the first five characters of the whole string.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ─── Movimientos de caja ───

data class MovimientoCaja(
    @SerializedName("id")              val id: Int = 0,
    @SerializedName("tipo")            val tipo: String = "gasto",
    @SerializedName("concepto")        val concepto: String = "",
    @SerializedName("monto")           val monto: Double = 0.0,
    @SerializedName("creado_en")       val creadoEn: String? = null,
    @SerializedName("es_desembolso")   val esDesembolso: Boolean = false
) {
    /**
     * Exact, case-sensitive match, so "GASTO" or any other tipo gives false.
     */
    val esGasto: Boolean get() = tipo == "gasto"

    // First five characters after the first space of creadoEn (e.g. "HH:mm")
    val hora: String get() = creadoEn?.substringAfter(' ')?.take(5) ?: ""
}
