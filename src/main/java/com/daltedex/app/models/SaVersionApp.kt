package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Un release de la app: código, notas y obligatoriedad. */
data class SaVersionApp(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("obligatoria") val obligatoria: Boolean = false,
    @SerializedName("notas") val notas: List<String> = emptyList(),
    @SerializedName("tamano") val tamano: Long = 0,
    @SerializedName("fecha") val fecha: String? = null,
    @SerializedName("publicada") val publicada: String? = null,
    @SerializedName("por") val por: String? = null
)
