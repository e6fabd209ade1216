/*
 * Drives the login screen through one StateFlow of AuthState, covering password login, Google
 * sign-in and completion of a Google registration. At construction it loads the backend's Google
 * configuration, and loginGoogle does nothing until that configuration is present, active and has
 * a client id. Google sign-in first gets an ID token on the device and then sends it to the
 * backend. The backend either returns a session, which AuthManager saves before the state becomes
 * Success, or asks for registration by moving the state to RegistroGoogle. registrarGoogle then
 * reads and updates that RegistroGoogle state, while resetState and cancelarRegistroGoogle return
 * to Idle.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.GoogleConfig
import com.daltedex.app.models.GoogleLoginData
import com.daltedex.app.models.GoogleRegistroRequest
import com.daltedex.app.models.LoginData
import com.daltedex.app.models.LoginResponse
import com.daltedex.app.repository.AuthRepository
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.Response

/** ViewModel del login de la app móvil: delega la autenticación en AuthRepository. */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AuthRepository(application)
    private val authManager = AuthManager(application)

    /**
     * Single source of screen state: every public method writes here, and registrarGoogle depends
     * on the current value being RegistroGoogle.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Idle)
    val state: StateFlow<AuthState> = _state

    /** Configuración de Google del backend; null mientras carga o si no está activo. */
    private val _google = MutableStateFlow<GoogleConfig?>(null)
    val google: StateFlow<GoogleConfig?> = _google

    init {
        viewModelScope.launch {
            // Si no carga, no está activo o no trae client_id, queda en null.
            val config = try {
                // A thrown exception, a missing body or missing data all become null, so a failed
                // load leaves Google sign-in disabled rather than crashing the ViewModel.
                repository.googleConfig().body()?.data
            } catch (e: Throwable) {
                null
            }?.takeIf { it.activo && !it.client_id.isNullOrBlank() }
            // Only a config that passed the takeIf filter is published, which is what lets
            // loginGoogle rely on client_id being present.
            _google.value = config
        }
    }

    /** Pide la cuenta de Google con Credential Manager y el backend decide si entra o debe registrarse. */
    fun loginGoogle(context: Context) {
        // Silently ignored while the config is still loading or was filtered out, so an early tap
        // starts no request and leaves the state unchanged.
        val cfg = _google.value ?: return
        viewModelScope.launch {
            _state.value = AuthState.Loading
            var idToken: String
            try {
                // The non-null assertion relies on the init filter, which only publishes configs
                // with a non-blank client_id.
                val opcion = GetSignInWithGoogleOption.Builder(cfg.client_id!!).build()
                val pedido = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
                val manager = CredentialManager.create(context)
                val credential = manager.getCredential(context, pedido).credential
                // Only a custom credential of the Google ID token type yields a token; any other
                // credential type ends in Error without contacting the backend.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                } else {
                    _state.value = AuthState.Error("Google no devolvió una cuenta válida.")
                    return@launch
                }
            } catch (e: GetCredentialCancellationException) {
                // El usuario cerró el selector de cuentas: no es un error, vuelve a estado inicial.
                _state.value = AuthState.Idle; return@launch
            } catch (e: NoCredentialException) {
                _state.value = AuthState.Error("No hay una cuenta de Google en este teléfono. Agrégala en Ajustes y vuelve a intentar."); return@launch
            } catch (e: GetCredentialException) {
                // The cancellation and no-credential cases are subclasses of
                // GetCredentialException, so they must stay caught above this branch or their
                // specific handling would be lost.
                _state.value = AuthState.Error("No se pudo abrir Google: ${e.message ?: "inténtalo de nuevo"}"); return@launch
            } catch (e: Exception) {
                _state.value = AuthState.Error(e.localizedMessage ?: "No se pudo abrir Google."); return@launch
            }

            // Con el token en mano, el backend valida y decide si entra o pide completar registro.
            try {
                val resp = repository.loginGoogle(idToken)
                // datos is non-null only when the HTTP call succeeded, a body exists and its
                // success flag is true; an HTTP 200 with success=false therefore takes the error
                // path with the server's message.
                val datos = resp.body()?.takeIf { resp.isSuccessful && it.success }?.data
                if (datos == null) {
                    _state.value = AuthState.Error(mensajeError(resp) ?: "No se pudo entrar con Google.")
                } else if (datos.registro_requerido) {
                    // The ID token is kept in state so registrarGoogle can resend it. Trial values
                    // prefer the response and fall back to the config: a response prueba_dias of
                    // null with a config value of 7 yields 7, and the plan ends as an empty string
                    // if both are null.
                    _state.value = AuthState.RegistroGoogle(
                        idToken = idToken,
                        email = datos.email ?: "",
                        nombres = datos.nombres ?: "",
                        apellidos = datos.apellidos ?: "",
                        dias = datos.prueba_dias ?: cfg.prueba_dias,
                        plan = datos.prueba_plan ?: cfg.prueba_plan ?: ""
                    )
                } else {
                    guardarYEntrar(datos)
                }
            } catch (e: Exception) {
                _state.value = AuthState.Error(e.localizedMessage ?: "Error de conexión")
            }
        }
    }

    /** Valida los datos del registro con Google y, si son correctos, crea la cuenta. */
    fun registrarGoogle(negocio: String, nombres: String, apellidos: String, dni: String, celular: String, acepta: Boolean) {
        // Acts only while the registration form state is active; in any other state the call is
        // ignored.
        val actual = _state.value as? AuthState.RegistroGoogle ?: return
        // Rules are checked in order on trimmed input and the first failure wins. For example, DNI
        // "1234567" fails the eight-digit rule, celular "912345678" passes, and "812345678" fails
        // because it does not start with 9.
        val error = when {
            negocio.trim().length < 3 -> "Escribe el nombre de tu negocio."
            nombres.isBlank() || apellidos.isBlank() -> "Escribe tus nombres y apellidos."
            dni.trim().matches(Regex("^\\d{8}$")) == false -> "El DNI debe tener 8 dígitos."
            celular.trim().matches(Regex("^9\\d{8}$")) == false -> "El celular debe tener 9 dígitos y empezar con 9."
            !acepta -> "Debes aceptar la política de privacidad."
            else -> null
        }
        if (error != null) {
            // The error is stored inside RegistroGoogle so the form data survives, and no request
            // is sent.
            _state.value = actual.copy(error = error); return
        }
        viewModelScope.launch {
            // Every later update copies the snapshot captured before launch, so any state change
            // made while the request runs is overwritten.
            _state.value = actual.copy(enviando = true, error = null)
            try {
                val resp = repository.registroGoogle(
                    GoogleRegistroRequest(actual.idToken, negocio.trim(), nombres.trim(), apellidos.trim(), dni.trim(), celular.trim(), acepta = true)
                )
                val datos = resp.body()?.takeIf { resp.isSuccessful && it.success }?.data
                // Both the token and the usuario are required before the session is saved;
                // otherwise the form stays open with an error.
                if (datos?.token != null && datos.usuario != null) {
                    guardarYEntrar(datos)
                } else {
                    _state.value = actual.copy(enviando = false, error = mensajeError(resp) ?: "No se pudo crear tu cuenta.")
                }
            } catch (e: Exception) {
                _state.value = actual.copy(enviando = false, error = e.localizedMessage ?: "Error de conexión")
            }
        }
    }

    fun cancelarRegistroGoogle() { _state.value = AuthState.Idle }

    /**
     * Builds LoginData only when both parts exist; if either is missing, nothing is saved and the
     * state becomes Error.
     */
    private fun guardarYEntrar(datos: GoogleLoginData) {
        val token = datos.token
        val usuario = datos.usuario
        if (token != null && usuario != null) {
            authManager.saveLogin(LoginData(token, usuario))
            _state.value = AuthState.Success
        } else {
            _state.value = AuthState.Error("El servidor no devolvió la sesión.")
        }
    }

    /** Extrae el mensaje del cuerpo de la respuesta o, si no hay, del campo "message" del cuerpo de error. */
    private fun mensajeError(resp: Response<*>): String? {
        (resp.body() as? ApiEnvelope<*>)?.message?.takeIf { it.isNotBlank() }?.let { return it }
        // Falls back to parsing the error body as JSON. Non-JSON text, a missing, null or blank
        // message, or any parse failure yields null, and callers then supply their own default
        // text.
        return try {
            resp.errorBody()?.string()?.let { Gson().fromJson(it, JsonObject::class.java) }
                ?.get("message")?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
        } catch (e: Exception) { null }
    }

    /** Valida campos y, si son correctos, hace login y guarda la sesión. */
    fun login(usuario: String, clave: String) {
        // Trimming is used only to reject empty input; the values are sent to the repository
        // untrimmed.
        if (usuario.trim().isEmpty()) {
            _state.value = AuthState.Error("Ingrese el usuario")
            return
        }
        if (clave.trim().isEmpty()) {
            _state.value = AuthState.Error("Ingrese la contraseña")
            return
        }
        viewModelScope.launch {
            _state.value = AuthState.Loading
            try {
                val response = repository.login(usuario, clave)
                val body: LoginResponse? = response.body()
                if (response.isSuccessful && body?.success == true) {
                    authManager.saveLogin(body.data!!)
                    _state.value = AuthState.Success
                } else {
                    // The server's message is preferred, and the generic credentials text appears
                    // only when the body has none.
                    _state.value = AuthState.Error(body?.message ?: "Usuario o contraseña incorrectos")
                }
            } catch (e: Exception) {
                // Sin internet / servidor caído / timeout: mensaje breve, no la traza técnica.
                _state.value = AuthState.Error(e.localizedMessage ?: "Error de conexión")
            }
        }
    }

    /** Vuelve al estado inicial tras mostrar un Error (el usuario reintenta). */
    fun resetState() {
        // Also clears a RegistroGoogle state, discarding the pending ID token.
        _state.value = AuthState.Idle
    }

    /** Destino inicial al abrir la app, según la sesión guardada. */
    fun destinoInicial(): String = authManager.destinoInicial()
}
