package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

// ─── Morosos / avisos ───

data class MorososData(
    @SerializedName("total_vencido")  val totalVencido: Double = 0.0,
    @SerializedName("total_clientes") val totalClientes: Int = 0,
    @SerializedName("atraso_max")     val atrasoMax: Int = 0,
    @SerializedName("morosos")        val morosos: List<Moroso> = emptyList(),
    @SerializedName("cobradores")     val cobradores: List<CobradorOpcion> = emptyList(),
    @SerializedName("puede_avisar")   val puedeAvisar: Boolean = false,
    @SerializedName("puede_ofertar")  val puedeOfertar: Boolean = false,
    @SerializedName("tipos_aviso")    val tiposAviso: List<TipoAviso> = emptyList()
)
