/*
 * Holds the state for the staff user-management screen: a list state, a form/action state, and the
 * detail record of one opened user. Each request goes through AdminRepository and is mapped with
 * aUiState. Thrown exceptions become error messages through mensajeAmigable. A successful change
 * calls cargar to reload the list. The create, edit, delete and confidentiality actions are
 * refused while _form is Guardando, so only one of them runs at a time.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.app.core.AuthManager
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.NuevoUsuarioRequest
import com.daltedex.app.models.UsuarioFicha
import com.daltedex.app.models.UsuariosData
import com.daltedex.app.repository.AdminRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.Response

/** ViewModel de la gestión de usuarios del personal. */
class UsuariosViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AdminRepository(app)
    private val auth = AuthManager(app)

    private val _state = MutableStateFlow<UiState<UsuariosData>>(UiState.Loading)
    val state: StateFlow<UiState<UsuariosData>> = _state

    /**
     * One form state is shared by every action, including the error from abrir. A later result
     * overwrites an earlier message, so the UI should show it and then call limpiar.
     */
    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /**
     * This is a getter, so the permission is checked again on every read rather than once.
     */
    val puedeGestionar: Boolean get() = auth.puede("usuarios.gestionar")

    /**
     * The list starts loading as soon as the ViewModel is created.
     */
    init { cargar() }

    fun cargar() {
        viewModelScope.launch {
            // Loading is set on every reload, so a refresh after an action also shows the loading
            // state.
            _state.value = UiState.Loading
            _state.value = try {
                repo.usuarios().aUiState()
            } catch (e: Exception) {
                UiState.Error(e.mensajeAmigable())
            }
        }
    }

    fun crear(datos: NuevoUsuarioRequest) {
        // The check runs before launch. A second call is dropped only once the first coroutine has
        // set Guardando.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val r = repo.crearUsuario(datos).aUiState()
                if (r is UiState.Ok) {
                    // cargar starts its own coroutine and is not awaited, so FormState.Ok is shown
                    // before the refreshed list arrives.
                    cargar() // refresca la lista con el usuario nuevo
                    FormState.Ok("Usuario ${datos.usuario} creado.")
                } else if (r is UiState.Error) FormState.Error(r.message)
                else FormState.Idle
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    // Ficha expandida: detalle de un usuario.
    private val _ficha = MutableStateFlow<UsuarioFicha?>(null)
    val ficha: StateFlow<UsuarioFicha?> = _ficha

    /** Abre la ficha de un usuario: trae su detalle del backend. */
    fun abrir(id: Int) {
        viewModelScope.launch {
            try {
                val r = repo.fichaUsuario(id).aUiState()
                // On error the open record is left unchanged and the message goes to _form.
                if (r is UiState.Ok) _ficha.value = r.data
                else if (r is UiState.Error) _form.value = FormState.Error(r.message)
            } catch (e: Exception) {
                _form.value = FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun cerrarFicha() { _ficha.value = null }

    /** Edita un usuario y, si tiene éxito, cierra la ficha. */
    fun editar(datos: NuevoUsuarioRequest) {
        accionUsuario("Usuario actualizado.", cerrarFicha = true) { repo.editarUsuario(datos) }
    }

    /** Elimina un usuario y, si tiene éxito, cierra la ficha. */
    fun eliminar(id: Int) {
        accionUsuario("Usuario eliminado.", cerrarFicha = true) { repo.eliminarUsuario(id) }
    }

    /** Marca o quita la firma de confidencialidad. */
    fun confidencialidad(id: Int, firmada: Boolean) {
        accionUsuario(
            if (firmada) "Firma de confidencialidad registrada." else "Se quitó la marca de firma.",
            cerrarFicha = false,
        ) { repo.confidencialidadUsuario(id, firmada) }
    }

    /** Ejecuta una acción de la ficha, refresca la lista (y la ficha si sigue abierta). */
    private fun <T> accionUsuario(
        exito: String, cerrarFicha: Boolean,
        llamada: suspend () -> Response<ApiEnvelope<T>>,
    ) {
        // The same one-at-a-time guard as in crear covers editar, eliminar and confidencialidad.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val r = llamada().aUiState()
                if (r is UiState.Ok) {
                    cargar()
                    // The id is read before the record may be cleared, so it refers to the user
                    // open when the call finished.
                    val abierta = _ficha.value?.id
                    if (cerrarFicha) _ficha.value = null
                    else if (abierta != null) abrir(abierta)
                    FormState.Ok(exito)
                } else if (r is UiState.Error) FormState.Error(r.message)
                else FormState.Idle
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    /** Activa o desactiva un usuario y refresca la lista. */
    fun cambiarEstado(id: Int, activo: Boolean) {
        // There is no Guardando guard or Guardando state here, so a status change can run while
        // another action is saving.
        viewModelScope.launch {
            _form.value = try {
                val r = repo.cambiarEstadoUsuario(id, activo).aUiState()
                if (r is UiState.Ok) {
                    cargar()
                    FormState.Ok(if (activo) "Usuario activado." else "Usuario desactivado.")
                } else if (r is UiState.Error) FormState.Error(r.message)
                else FormState.Idle
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun limpiar() { _form.value = FormState.Idle }
}
