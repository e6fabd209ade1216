/*
 * Maps one grouped row from JSON: the counts n, nuevos and recurrentes and a capital sum, labelled
 * by dia, diaTxt or cobrador.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Labels default to null and numbers to zero, so a row that lacks any key still builds.
 */
data class GrupoPrestamos(
    @SerializedName("dia")          val dia: String? = null,
    @SerializedName("dia_txt")      val diaTxt: String? = null,
    @SerializedName("cobrador")     val cobrador: String? = null,
    @SerializedName("n")            val n: Int = 0,
    @SerializedName("nuevos")       val nuevos: Int = 0,
    @SerializedName("recurrentes")  val recurrentes: Int = 0,
    @SerializedName("capital")      val capital: Double = 0.0
)
