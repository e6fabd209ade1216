/*
 * Groups CifraReporte entries under a titulo and a nota.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so JSON keys that are absent leave empty strings and an empty
 * list.
 */
data class GrupoCifras(
    @SerializedName("titulo") val titulo: String = "",
    @SerializedName("nota")   val nota: String = "",
    @SerializedName("cifras") val cifras: List<CifraReporte> = emptyList()
)
