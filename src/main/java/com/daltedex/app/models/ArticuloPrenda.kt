package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Un artículo dejado en prenda.
 */
data class ArticuloPrenda(
    @SerializedName("id")        val id: Int,
    @SerializedName("resumen")   val resumen: String = "",
    @SerializedName("categoria") val categoria: String = "",
    @SerializedName("valor")     val valor: Double = 0.0,
    @SerializedName("codigo")    val codigo: String? = null
)
