/*
 * Pairs a title with FilaReporte rows, and absent JSON keys yield empty values.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SeccionFilas(
    @SerializedName("titulo") val titulo: String = "",
    @SerializedName("filas") val filas: List<FilaReporte> = emptyList()
)
