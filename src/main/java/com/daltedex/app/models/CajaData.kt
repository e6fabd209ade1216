/*
 * Models one day's cash-box state as parsed by Gson from snake_case JSON: the day, its boxes and
 * collectors, permission flags, reconciliation, suggested base and pending items.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only dia lacks a default, so Kotlin callers must always pass it. puedeAbrirOficina is the one
 * flag defaulting to true, and pendientes defaults to an empty CajaPendientes whose total is 0.
 */
data class CajaData(
    @SerializedName("dia")                  val dia: String,
    @SerializedName("hoy")                  val hoy: String? = null,
    @SerializedName("cajas")                val cajas: List<Caja> = emptyList(),
    @SerializedName("cobradores")           val cobradores: List<UsuarioLista> = emptyList(),
    @SerializedName("puede_operar")         val puedeOperar: Boolean = false,
    @SerializedName("puede_cerrar")         val puedeCerrar: Boolean = false,
    @SerializedName("puede_reabrir")        val puedeReabrir: Boolean = false,
    @SerializedName("puede_abrir_oficina")  val puedeAbrirOficina: Boolean = true,
    @SerializedName("cobradores_con_caja")  val cobradoresConCaja: List<Int> = emptyList(),
    @SerializedName("conciliacion")         val conciliacion: Conciliacion? = null,
    @SerializedName("base_sugerida")        val baseSugerida: Double = 0.0,
    @SerializedName("pendientes")           val pendientes: CajaPendientes = CajaPendientes(),
    @SerializedName("puede_liquidar")        val puedeLiquidar: Boolean = false,
)
