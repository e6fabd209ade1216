/*
 * Generic wrapper pairing a success flag and optional message with nullable data.
 */
package com.daltedex.app.models

data class ApiEnvelope<T>(
    val success: Boolean,
    val message: String?,
    val data: T?
)
