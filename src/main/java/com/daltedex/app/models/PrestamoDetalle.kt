/*
 * Gson-mapped detail of one loan, pairing the main PrestamoInfo with its installments, advance
 * options, payments made and optional visit, client-loan and payment-offer sections.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only prestamo has no default, so constructing this in code must supply it; lists default to
 * empty, while visita, prestamosCliente and oferta default to null.
 */
data class PrestamoDetalle(
    @SerializedName("prestamo")          val prestamo: PrestamoInfo,
    @SerializedName("cuotas")            val cuotas: List<Cuota> = emptyList(),
    @SerializedName("adelantos")         val adelantos: List<OpcionAdelanto> = emptyList(),
    @SerializedName("pagos")             val pagos: List<PagoHecho> = emptyList(),
    @SerializedName("visita")            val visita: VisitaInfo? = null,
    @SerializedName("prestamos_cliente") val prestamosCliente: List<PrestamoDelCliente>? = null,
    @SerializedName("oferta")            val oferta: OfertaPago? = null
)
