/*
 * Converts form fields into plain-text multipart parts, keeping every key and wrapping only the
 * values.
 */
package com.daltedex.app.viewmodel

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Ayudante chico: convierte cada campo del formulario en una "parte" de
// texto plano (RequestBody) para enviarlo como multipart.
private val TEXTO = "text/plain".toMediaTypeOrNull()
@JvmName("aPartesDe")
internal fun aPartes(campos: Map<String, String>) = campos.aPartes()
internal fun Map<String, String>.aPartes(): Map<String, RequestBody> =
    mapValues { (_, v) -> v.toRequestBody(TEXTO) }
