/*
 * Reads the saved session token on every request and attaches it as a bearer credential before
 * passing the request down the chain.
 */
package com.daltedex.app.network

import android.content.Context
import com.daltedex.app.session.SessionManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Agrega el header `Authorization: Bearer {token}` a cada petición cuando hay
 * token guardado y la petición aún no trae ese header.
 */
class AuthInterceptor(context: Context) : Interceptor {

    private val session = SessionManager(context)

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = session.token
        val request = chain.request().newBuilder()

        // A request that already carries Authorization keeps its own value, and a blank token
        // sends the request unchanged.
        if (token.isNotBlank() && chain.request().header("Authorization") == null) {
            request.addHeader("Authorization", "Bearer $token")
        }

        return chain.proceed(request.build())
    }
}
