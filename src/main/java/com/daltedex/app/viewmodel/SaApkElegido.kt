package com.daltedex.app.viewmodel

import android.net.Uri

/** Datos del APK elegido. */
data class SaApkElegido(val uri: Uri, val nombre: String, val tamano: Long)
