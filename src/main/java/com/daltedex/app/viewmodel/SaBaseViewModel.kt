/*
 * Shared plumbing for the superadmin ViewModels. Each one gets a SuperadminRepository, a download
 * state for payment receipts, cached form catalogs and a single FormState that mutating actions
 * and subclasses report into. Calls run in viewModelScope and pass through aUiState. Exceptions
 * become FormState.Error via mensajeAmigable, so form also carries one-off errors until limpiar
 * resets it to Idle.
 */
package com.daltedex.app.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.daltedex.app.core.PdfHelper
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.SaCatalogos
import com.daltedex.app.repository.SuperadminRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import retrofit2.Response

/** Base común de los ViewModel de superadmin: repositorio, PDF y formulario. */
abstract class SaBaseViewModel(app: Application) : AndroidViewModel(app) {
    protected val repo = SuperadminRepository(app)
    protected val contexto: Context = app.applicationContext

    /** id del pago cuyo comprobante se está bajando (null si ninguno). */
    private val _bajando = MutableStateFlow<Int?>(null)
    val bajando: StateFlow<Int?> = _bajando

    /** Catálogos para los formularios (null mientras no se hayan cargado). */
    private val _catalogos = MutableStateFlow<SaCatalogos?>(null)
    val catalogos: StateFlow<SaCatalogos?> = _catalogos

    protected val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form

    /** Baja el comprobante PDF del pago y lo abre o lo comparte. */
    fun comprobante(pagoId: Int, compartir: Boolean) {
        // Only one receipt downloads at a time, and requests made during a download are ignored.
        if (_bajando.value != null) return
        viewModelScope.launch {
            _bajando.value = pagoId
            try {
                val r = repo.comprobantePdf(pagoId)
                val cuerpo = r.body()
                // The body is saved only if the response succeeded, has content and declares a
                // Content-Type containing pdf. Otherwise the HTTP code is shown.
                if (r.isSuccessful && cuerpo != null && (r.headers()["Content-Type"].orEmpty()).contains("pdf")) {
                    val archivo = PdfHelper.guardar(contexto, cuerpo, "comprobante-$pagoId.pdf")
                    // Sharing is the fallback when opening is not requested or PdfHelper.abrir
                    // returns false. The finally block still clears bajando after this early
                    // return.
                    if (!compartir && PdfHelper.abrir(contexto, archivo)) return@launch
                    PdfHelper.compartir(contexto, archivo, "Comprobante de suscripción")
                } else {
                    _form.value = FormState.Error("No se pudo obtener el comprobante (${r.code()}).")
                }
            } catch (e: Exception) {
                _form.value = FormState.Error(e.mensajeAmigable())
            } finally {
                _bajando.value = null
            }
        }
    }

    /** Carga los catálogos si aún no están cargados; un fallo se ignora. */
    fun cargarCatalogos() {
        // Loaded at most once per ViewModel. A failed load leaves the value null, so the next call
        // tries again.
        if (_catalogos.value != null) return
        viewModelScope.launch {
            try { aUiState(repo.catalogos()) } catch (e: Exception) { null }
                ?.let { if (it is UiState.Ok) _catalogos.value = it.data }
        }
    }

    /**
     * Ejecuta una acción mutante. `luego` se invoca con el dato si vino OK.
     * La forma pasa por Guardando → Ok(mensaje)/Error(mensaje).
     */
    protected fun <R> accion(
        luego: (R) -> Unit = {},
        llamada: suspend () -> Response<ApiEnvelope<R>>
    ) {
        // A second action started while one is saving is dropped.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                val resp = llamada()
                when (val r = aUiState(resp)) {
                    is UiState.Ok -> {
                        // luego runs before the form turns Ok, so callers can update their own
                        // state first.
                        luego(r.data)
                        // The server's envelope message is used when present, and the default text
                        // applies only when it is null.
                        FormState.Ok(resp.body()?.message ?: "Listo.")
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(e.mensajeAmigable())
            }
        }
    }

    fun limpiar() {
        _form.value = FormState.Idle
    }
}
