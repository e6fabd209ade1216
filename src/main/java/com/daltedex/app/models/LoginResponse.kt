/*
 * Login reply where data and message are nullable, so either may be absent.
 */
package com.daltedex.app.models

data class LoginResponse(
    val success: Boolean,
    val data: LoginData?,
    val message: String?
)
