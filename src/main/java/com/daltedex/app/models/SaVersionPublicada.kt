package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Versión publicada de la app. */
data class SaVersionPublicada(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = ""
)
