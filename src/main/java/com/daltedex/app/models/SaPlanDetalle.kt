/*
 * Holds one plan record decoded by Gson from JSON, with each field bound to its snake_case key
 * through @SerializedName. Every constructor parameter has a default, so Kotlin emits a
 * no-argument constructor, and keys missing from the JSON keep these defaults.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The limit counts, precioPromo and promoHasta are nullable, so a missing or null JSON value stays
 * distinct from 0 or 0.0. Every Boolean defaults to false except activo, which defaults to true.
 */
data class SaPlanDetalle(
    @SerializedName("clave") val clave: String = "",
    @SerializedName("nombre") val nombre: String = "",
    @SerializedName("descripcion") val descripcion: String = "",
    @SerializedName("precio") val precio: Double = 0.0,
    @SerializedName("precio_promo") val precioPromo: Double? = null,
    @SerializedName("promo_texto") val promoTexto: String = "",
    @SerializedName("promo_hasta") val promoHasta: String? = null,
    @SerializedName("promo_vigente") val promoVigente: Boolean = false,
    @SerializedName("max_cobradores") val maxCobradores: Int? = null,
    @SerializedName("max_clientes") val maxClientes: Int? = null,
    @SerializedName("max_prestamos_activos") val maxPrestamosActivos: Int? = null,
    @SerializedName("orden") val orden: Int = 0,
    @SerializedName("activo") val activo: Boolean = true,
    @SerializedName("empresas") val empresas: Int = 0,
    @SerializedName("reportes") val reportes: Boolean = false,
    @SerializedName("exportar") val exportar: Boolean = false,
    @SerializedName("whatsapp") val whatsapp: Boolean = false,
    @SerializedName("contratos") val contratos: Boolean = false,
    @SerializedName("personalizacion") val personalizacion: Boolean = false,
    @SerializedName("auditoria") val auditoria: Boolean = false,
    @SerializedName("hipotecas") val hipotecas: Boolean = false,
)
