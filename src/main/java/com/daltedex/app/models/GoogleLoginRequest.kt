/*
 * Wraps a single id_token as the body of a Google login request.
 */
package com.daltedex.app.models

data class GoogleLoginRequest(
    val id_token: String
)
