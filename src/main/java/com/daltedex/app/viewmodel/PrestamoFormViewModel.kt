/*
 * Backs the loan form screen: it fills the approved-request, client and collector catalogs, asks
 * the backend to simulate and then create a loan, and downloads the schedule PDF to open it on the
 * device. Every operation runs in viewModelScope and publishes its outcome through StateFlows that
 * the screen observes. The simulation and creation share one form state, while the PDF download
 * has its own, so both can be in progress at once.
 */
package com.daltedex.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.daltedex.app.core.PdfHelper
import com.daltedex.app.core.Refresco
import com.daltedex.app.models.ClienteSimple
import com.daltedex.app.models.NuevoPrestamoRequest
import com.daltedex.app.models.PrestamoCreado
import com.daltedex.app.models.SimulacionData
import com.daltedex.app.models.Solicitud
import com.daltedex.app.models.UsuarioLista
import com.daltedex.app.repository.AdminRepository
import com.daltedex.app.repository.SolicitudesRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Formulario de préstamo: carga los catálogos (solicitudes aprobadas, clientes y cobradores),
 * simula y crea el préstamo, y abre el cronograma en PDF.
 */
class PrestamoFormViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = AdminRepository(app)
    /**
     * The application context is kept so that PdfHelper can save and open the file without holding
     * a reference to any screen.
     */
    private val contexto = app.applicationContext

    /**
     * Holds the loan returned by a successful creation until cerrarConfirmacion sets it back to
     * null.
     */
    private val _creado = MutableStateFlow<PrestamoCreado?>(null)
    val creado: StateFlow<PrestamoCreado?> = _creado
    // Estado de la descarga del PDF del cronograma.
    private val _pdf = MutableStateFlow<FormState>(FormState.Idle)
    val pdf: StateFlow<FormState> = _pdf
    private val _clientes = MutableStateFlow<List<ClienteSimple>>(emptyList())
    val clientes: StateFlow<List<ClienteSimple>> = _clientes
    // Cobradores activos.
    private val _cobradores = MutableStateFlow<List<UsuarioLista>>(emptyList())
    val cobradores: StateFlow<List<UsuarioLista>> = _cobradores
    // Resultado de la última simulación (null si no hay).
    private val _simulacion = MutableStateFlow<SimulacionData?>(null)
    val simulacion: StateFlow<SimulacionData?> = _simulacion
    /**
     * Shared by simular and crear, so while either one is in Guardando, crear ignores new calls.
     */
    private val _form = MutableStateFlow<FormState>(FormState.Idle)
    val form: StateFlow<FormState> = _form
    // Solicitudes aprobadas que aún no tienen préstamo.
    private val _aprobadas = MutableStateFlow<List<Solicitud>>(emptyList())
    val aprobadas: StateFlow<List<Solicitud>> = _aprobadas
    // Si la entidad exige solicitud previa.
    private val _requiereSolicitud = MutableStateFlow(false)
    val requiereSolicitud: StateFlow<Boolean> = _requiereSolicitud

    private val solicitudes = SolicitudesRepository(app)

    /**
     * The catalogs start loading as soon as the ViewModel is built; the screen can call
     * cargarListas again to refresh them.
     */
    init { cargarListas() }

    /**
     * The three loads run one after another in a single coroutine, each in its own try, so a
     * failure in one leaves only that list at its previous value and the rest still load.
     */
    fun cargarListas() {
        viewModelScope.launch {
            // Aprobadas sin préstamo
            try {
                val r = aUiState(solicitudes.lista("aprobada"))
                (r as? UiState.Ok)?.let {
                    // Only approved requests with a null prestamoId are kept, so a request that
                    // already became a loan is not offered again.
                    _aprobadas.value = it.data.solicitudes.filter { s -> s.prestamoId == null }
                    _requiereSolicitud.value = it.data.requiereSolicitud
                }
            } catch (_: Exception) { /* sin lista */ }
            // Catálogo de clientes
            try {
                val r = aUiState(repo.listaClientes())
                (r as? UiState.Ok)?.let { _clientes.value = it.data }
            } catch (_: Exception) { /* queda vacío */ }
            // Cobradores activos
            try {
                // Collectors are kept only when activo equals 1; any other value excludes them.
                val r = aUiState(repo.usuarios("cobrador"))
                (r as? UiState.Ok)?.let { _cobradores.value = it.data.usuarios.filter { u -> u.activo == 1 } }
            } catch (_: Exception) { /* queda vacío */ }
        }
    }

    /** Pide al backend la simulación del préstamo. */
    fun simular(datos: NuevoPrestamoRequest) {
        viewModelScope.launch {
            // Guardando is set before the call so the screen can show progress and crear rejects a
            // second submission meanwhile.
            _form.value = FormState.Guardando
            _form.value = try {
                // On Ok the simulation is stored and the form returns to Idle; on Error the old
                // simulation is cleared so stale figures are not shown; any other state leaves the
                // simulation untouched.
                when (val r = aUiState(repo.simular(datos))) {
                    is UiState.Ok -> { _simulacion.value = r.data; FormState.Idle }
                    is UiState.Error -> { _simulacion.value = null; FormState.Error(r.message) }
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                _simulacion.value = null; FormState.Error(mensajeAmigable(e))
            }
        }
    }

    fun crear(datos: NuevoPrestamoRequest) {
        // The check runs before launching, so taps that arrive while Guardando is set do not send
        // a duplicate creation request.
        if (_form.value is FormState.Guardando) return
        viewModelScope.launch {
            _form.value = FormState.Guardando
            _form.value = try {
                when (val r = aUiState(repo.crearPrestamo(datos))) {
                    is UiState.Ok -> {
                        _creado.value = r.data
                        // Refresco is notified only after a successful creation, never on error.
                        Refresco.avisar()
                        FormState.Idle
                    }
                    is UiState.Error -> FormState.Error(r.message)
                    else -> FormState.Idle
                }
            } catch (e: Exception) {
                FormState.Error(mensajeAmigable(e))
            }
        }
    }

    fun limpiar() { _form.value = FormState.Idle }       // vuelve el formulario a Idle
    fun cerrarConfirmacion() { _creado.value = null }    // descarta el préstamo creado
    fun limpiarPdf() { _pdf.value = FormState.Idle }      // limpia estado del PDF

    /** Descarga el cronograma en PDF del préstamo y lo abre con la app del sistema. */
    fun abrirPdf(prestamoId: Int, numero: String?) {
        // The PDF has its own state flow, so a download in progress blocks only further downloads
        // and not the form.
        if (_pdf.value is FormState.Guardando) return
        viewModelScope.launch {
            _pdf.value = FormState.Guardando
            _pdf.value = try {
                val respuesta = repo.cronogramaPdf(prestamoId)
                val cuerpo = respuesta.body()
                // A failed HTTP response or an empty body becomes an error that shows the status
                // code, for example 500 gives "No se pudo generar el PDF (500).".
                if (!respuesta.isSuccessful || cuerpo == null) {
                    FormState.Error("No se pudo generar el PDF (${respuesta.code()}).")
                } else {
                    // The file name uses the loan number when there is one; with numero null and
                    // prestamoId 42 it becomes "cronograma-42.pdf".
                    val archivo = PdfHelper.guardar(contexto, cuerpo, "cronograma-${numero ?: prestamoId}.pdf")
                    // The file is already saved at this point; a false result only means that
                    // nothing could open it, which is reported to the user.
                    if (PdfHelper.abrir(contexto, archivo)) FormState.Idle
                    else FormState.Error("No hay una app para ver PDF en este teléfono.")
                }
            } catch (e: Exception) {
                FormState.Error(mensajeAmigable(e))
            }
        }
    }
}
