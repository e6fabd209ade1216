/*
 * Describes one stored document, keyed by id, with its type, name, path and a PDF flag mapped from
 * JSON.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DocumentoGarantia(
    @SerializedName("id") val id: Int,
    @SerializedName("tipo") val tipo: String = "",
    @SerializedName("nombre") val nombre: String = "",
    @SerializedName("ruta") val ruta: String = "",
    @SerializedName("es_pdf") val esPdf: Boolean = false
)
