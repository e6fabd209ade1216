/*
 * Thin suspend wrappers that put credentials or a Google ID token into request models and pass
 * them to the API service, returning its result unchanged.
 */
package com.daltedex.app.repository

import android.content.Context
import com.daltedex.app.models.GoogleLoginRequest
import com.daltedex.app.models.GoogleRegistroRequest
import com.daltedex.app.models.LoginRequest
import com.daltedex.app.models.LoginResponse
import com.daltedex.app.network.RetrofitClient
import retrofit2.Response

/**
 * Capa de datos para autenticación.
 */
class AuthRepository(context: Context) {

    // Una sola instancia de la API para toda la clase.
    private val api = RetrofitClient.getApi(context)

    /**
     * Returns the raw Retrofit response, so callers must check the status and body themselves. A
     * network failure surfaces as an exception from the suspend call.
     */
    suspend fun login(usuario: String, clave: String): Response<LoginResponse> {
        return api.login(LoginRequest(usuario, clave))
    }

    // — Login Google de la app
    suspend fun googleConfig() = api.googleConfig()
    /**
     * The ID token obtained on the device is forwarded as is inside GoogleLoginRequest.
     */
    suspend fun loginGoogle(idToken: String) = api.loginGoogle(GoogleLoginRequest(idToken))
    // Registro mediante cuenta de Google.
    suspend fun registroGoogle(request: GoogleRegistroRequest) = api.registroGoogle(request)
}
