/*
 * Holds the state for one company's detail screen. iniciar stores the company id, and every later
 * repository call uses that stored id: load, edit, state change, renewal, password reset and
 * backup. cargar fills datos, and the success callbacks of edit, state change and renewal call it
 * again so the screen shows the server's current values. dentro becomes true only after a
 * successful entry. respaldando holds the format of the backup being downloaded, so only one
 * download runs at a time.
 */
package com.daltedex.app.viewmodel

import android.app.Application

import androidx.lifecycle.viewModelScope

import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Suplantacion
import com.daltedex.app.models.SaEmpresa
import com.daltedex.app.models.SaEntrada

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ficha de UNA empresa. Permite entrar a la empresa, editarla/renovarla,
 * restablecer contraseña y respaldar (Excel/SQL) de ese tenant.
 */
class SaEmpresaViewModel(app: Application) : SaBaseViewModel(app) {

    /**
     * Zero until iniciar runs, so iniciar must come before any other action that sends this id.
     */
    private var empresaId: Int = 0

    private val _datos = MutableStateFlow<UiState<SaEmpresa>>(UiState.Loading)
    val datos: StateFlow<UiState<SaEmpresa>> = _datos

    /** Estado de "dentro de la empresa". */
    private val _dentro = MutableStateFlow(false)
    val dentro: StateFlow<Boolean> = _dentro

    /** Formato del respaldo en curso (null si no hay ninguno). */
    private val _respaldando = MutableStateFlow<String?>(null)
    val respaldando: StateFlow<String?> = _respaldando

    fun iniciar(id: Int) {
        // Skips the reload only when the same id is already loaded with Ok; a new id, or an
        // earlier Loading or Error state, triggers a full reload.
        if (empresaId == id && _datos.value is UiState.Ok) return
        empresaId = id
        cargarCatalogos()
        cargar()
    }

    /**
     * The first lambda receives the SaEntrada returned by repo.entrar, and dentro is set only
     * after Suplantacion.entrar has run with it.
     */
    fun entrar() = accion({ e: SaEntrada ->
        Suplantacion.entrar(contexto, e); _dentro.value = true
    }) { repo.entrar(empresaId) }

    fun cargar() {
        viewModelScope.launch {
            // On a refresh the existing Ok data stays visible instead of switching back to
            // Loading; only a non-Ok state shows Loading.
            if (_datos.value !is UiState.Ok) _datos.value = UiState.Loading
            _datos.value = try {
                aUiState(repo.empresa(empresaId))
            } catch (e: Exception) {
                UiState.Error(mensajeAmigable(e))
            }
        }
    }

    /**
     * Name, expiry date and token are trimmed before sending, while plan is sent exactly as given.
     */
    fun editar(nombre: String, plan: String, vence: String, token: String) =
        accion({ cargar() }) {
            repo.editarEmpresa(empresaId, nombre.trim(), plan, vence.trim(), token.trim())
        }

    fun cambiarEstado(estado: String) = accion({ cargar() }) {
        repo.estadoEmpresa(empresaId, estado)
    }

    fun renovar(dias: Int, sinCobro: Boolean, monto: Double, metodo: String,
                fecha: String, referencia: String, nota: String) =
        accion({
            cargar()
            // A receipt is requested only when the renewal result has a positive pagoId; with
            // pagoId 0 only the reload happens.
            if (it.pagoId > 0) comprobante(it.pagoId, false)
        }) {
            // The map keys are the field names sent for the renewal; fecha is sent as fecha_pago,
            // and referencia and nota are trimmed.
            repo.renovarEmpresa(
                mapOf(
                    "id" to empresaId,
                    "dias" to dias,
                    "sin_cobro" to sinCobro,
                    "monto" to monto,
                    "metodo" to metodo,
                    "fecha_pago" to fecha,
                    "referencia" to referencia.trim(),
                    "nota" to nota.trim()
                )
            )
        }

    fun restablecerClave(usuarioId: Int, clave: String) = accion {
        repo.resetClave(empresaId, usuarioId, clave.trim())
    }

    /** Descarga el respaldo ("excel" o "sql") desde el backend y lo abre o comparte
     *  según el tipo. */
    fun respaldo(formato: String, abrir: Boolean) {
        // While one backup is downloading, respaldando holds its format, so a second call for any
        // format is ignored until the finally block clears it.
        if (_respaldando.value != null) return   // evitar descargas duplicadas
        viewModelScope.launch {
            _respaldando.value = formato
            try {
                val resp = repo.respaldo(empresaId, formato)
                val body = resp.body()
                // A successful response whose Content-Type contains "json" is treated as a
                // failure, not as a file.
                val tipoContenido = resp.headers()["Content-Type"] ?: ""
                // Si el backend devolvió JSON es un error; solo aceptamos el blob del respaldo
                if (!resp.isSuccessful || body == null || tipoContenido.contains("json")) {
                    _form.value = FormState.Error("No se pudo generar el respaldo (${resp.code()}).")
                    return@launch
                }
                // Nombre original del adjunto, saneado; si no viene, uno por defecto
                val nombre = Regex("filename=\"([^\"]+)\"")
                    .find(resp.headers()["Content-Disposition"] ?: "")
                    ?.groupValues?.get(1)
                    ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
                    ?: "respaldo-empresa-$empresaId.$formato"

                // The name comes from Content-Disposition with unsafe characters replaced, so
                // filename="empresa 5.xlsx" becomes empresa_5.xlsx; with no header and formato
                // excel for id 5, it becomes respaldo-empresa-5.excel. Saving runs on the IO
                // dispatcher.
                val archivo = withContext(Dispatchers.IO) { PdfHelper.guardar(contexto, body, nombre) }
                val mime = if (formato == "sql") "application/octet-stream"
                           else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

                // SQL no se abre; se comparte siempre. Si abrir falla, también se comparte
                if (!abrir || formato == "sql" ||
                    !PdfHelper.abrir(contexto, archivo, mime)) {
                    // Shares the file when abrir is false, for every sql backup, or when
                    // PdfHelper.abrir returns false.
                    PdfHelper.compartir(contexto, archivo, "Respaldo de la empresa", mime)
                }
            } catch (e: Exception) {
                _form.value = FormState.Error(mensajeAmigable(e))
            } finally {
                // Runs after success, after the early return@launch and after an exception, so the
                // guard above always reopens.
                _respaldando.value = null
            }
        }
    }
}
