/*
 * Gson-mapped pair of a tone and text, with the tone defaulting to "aviso".
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class MotivoEvaluacion(
    @SerializedName("tono")  val tono: String = "aviso",
    @SerializedName("texto") val texto: String = ""
)
