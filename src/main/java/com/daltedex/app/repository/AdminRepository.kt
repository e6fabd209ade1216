/*
 * Wraps one network API client so admin screens reach every server operation through a single
 * object. Each suspend method forwards its arguments to the matching API call and returns that
 * call's result unchanged, so the API layer decides results, errors and threading. Some methods
 * pass the caller's request objects straight through. Others first build a string-keyed map or a
 * request object from plain parameters. No method holds state beyond the shared API instance, and
 * no call order is required.
 */
package com.daltedex.app.repository

import android.content.Context
import com.daltedex.app.models.AbrirCajaRequest
import com.daltedex.app.models.AnularMovimientoRequest
import com.daltedex.app.models.CambiarClaveRequest
import com.daltedex.app.models.CerrarCajaRequest
import com.daltedex.app.models.DesembolsoRequest
import com.daltedex.app.models.DiferenciaRequest
import com.daltedex.app.models.EntregarRequest
import com.daltedex.app.models.EstadoUsuarioRequest
import com.daltedex.app.models.GuardarConfigRequest
import com.daltedex.app.models.MovimientoRequest
import com.daltedex.app.models.NuevoClienteRequest
import com.daltedex.app.models.NuevoPrestamoRequest
import com.daltedex.app.models.NuevoUsuarioRequest
import com.daltedex.app.models.ReabrirCajaRequest
import com.daltedex.app.models.RecibirEntregaRequest
import com.daltedex.app.models.SolicitudCajaRequest
import com.daltedex.app.models.TransferenciaRequest
import com.daltedex.app.models.UbicacionRequest
import com.daltedex.app.network.RetrofitClient

/**
 * Acceso a datos de la app admin.
 */
class AdminRepository(context: Context) {

    /**
     * Fetched once, when the repository is built, and used by every method below. The context is
     * only handed to RetrofitClient and is not kept.
     */
    private val api = RetrofitClient.getApi(context)

    // ---------- Clientes ----------
    suspend fun listaClientes(buscar: String? = null) = api.listaClientes(buscar)
    suspend fun crearCliente(r: NuevoClienteRequest) = api.crearCliente(r)
    suspend fun fichaCliente(id: Int) = api.fichaCliente(id)
    suspend fun editarCliente(r: NuevoClienteRequest) = api.editarCliente(r)
    /**
     * The id is wrapped in a one-entry map, so the body is {"id": id} and not a bare number. Map
     * keys are plain strings the compiler cannot check, so a misspelt key only shows up as a
     * failure on the server side.
     */
    suspend fun eliminarCliente(id: Int) = api.eliminarCliente(mapOf("id" to id))
    /**
     * Both ids go in the same body, so the payment is named within its loan rather than by pagoId
     * alone.
     */
    suspend fun anularPago(prestamoId: Int, pagoId: Int) =
        api.anularPago(mapOf("prestamo_id" to prestamoId, "pago_id" to pagoId))

    /**
     * The new amount travels as a Double beside the two ids. For example, corregirPago(7, 12,
     * 50.0) sends prestamo_id 7, pago_id 12 and monto 50.0.
     */
    suspend fun corregirPago(prestamoId: Int, pagoId: Int, monto: Double) =
        api.corregirPago(mapOf("prestamo_id" to prestamoId, "pago_id" to pagoId, "monto" to monto))

    suspend fun cancelarPrestamo(prestamoId: Int) =
        api.cancelarPrestamo(mapOf("prestamo_id" to prestamoId))

    suspend fun reactivarPrestamo(prestamoId: Int) =
        api.reactivarPrestamo(mapOf("prestamo_id" to prestamoId))

    suspend fun cambiarCobrador(prestamoId: Int, cobradorId: Int) =
        api.cambiarCobrador(mapOf("prestamo_id" to prestamoId, "cobrador_id" to cobradorId))

    suspend fun eliminarPrestamo(prestamoId: Int) =
        api.eliminarPrestamo(mapOf("prestamo_id" to prestamoId))

    suspend fun cobradoresParaPrestamo() = api.cobradoresParaPrestamo()

    /**
     * With the default null, no collector filter is sent, and the API call decides what comes
     * back.
     */
    suspend fun morosos(cobradorId: Int? = null) = api.morosos(cobradorId)
    /**
     * All six values go together under snake_case keys. perdonaMora stays a Boolean and montoPagar
     * a Double inside the map, so their types reach the serializer unchanged.
     */
    suspend fun crearOferta(
        prestamoId: Int, alcance: String, montoPagar: Double,
        vence: String, perdonaMora: Boolean, nota: String
    ) = api.ofertaPago(
        mapOf(
            "prestamo_id" to prestamoId, "alcance" to alcance,
            "monto_pagar" to montoPagar, "vence" to vence,
            "perdona_mora" to perdonaMora, "nota" to nota
        )
    )

    /**
     * Uses the same ofertaPago call as crearOferta. The body holds only prestamo_id and "accion"
     * set to "anular", and that key is what tells a cancellation apart from a new offer.
     */
    suspend fun anularOferta(prestamoId: Int) =
        api.ofertaPago(mapOf("prestamo_id" to prestamoId, "accion" to "anular"))

    // ---------- Avisos al admin de la oficina ----------
    suspend fun avisarCobranza(prestamoId: Int, tipo: String = "") =
        api.avisarCobranza(mapOf("prestamo_id" to prestamoId, "tipo" to tipo))

    /**
     * All filters are nullable and forwarded as given, but pagina is required, so callers must
     * track the current page themselves.
     */
    suspend fun cuotasVencidas(
        q: String?, cobradorId: Int?, mora: String?, pagina: Int
    ) = api.cuotasVencidas(q, cobradorId, mora, pagina)

    suspend fun avisosOficina(estado: String?) = api.avisosOficina(estado)
    /**
     * resolverAviso and reabrirAviso both key the notice by "id"; resolving also sends the reply
     * text.
     */
    suspend fun resolverAviso(id: Int, respuesta: String) =
        api.resolverAviso(mapOf("id" to id, "respuesta" to respuesta))

    suspend fun reabrirAviso(id: Int) = api.reabrirAviso(mapOf("id" to id))

    // ---------- Sucursales ----------
    suspend fun sucursales() = api.sucursales()
    /**
     * Every field, id included, is always sent, so the server alone decides how a given id is
     * treated.
     */
    suspend fun guardarSucursal(
        id: Int, nombre: String, direccion: String, telefono: String
    ) = api.guardarSucursal(
        mapOf(
            "id" to id, "nombre" to nombre,
            "direccion" to direccion, "telefono" to telefono
        )
    )

    /**
     * accion is forwarded as free text, so its accepted values are set by the server and not
     * checked here.
     */
    suspend fun accionSucursal(id: Int, accion: String) =
        api.accionSucursal(mapOf("id" to id, "accion" to accion))

    // ---------- Planilla ----------
    suspend fun planilla(periodo: String?) = api.planilla(periodo)
    /**
     * The map is passed on untouched, so the caller chooses every key and value.
     */
    suspend fun accionPlanilla(datos: Map<String, Any>) = api.accionPlanilla(datos)

    // ---------- Auditoría ----------
    suspend fun auditoria(q: String?, accion: String?, pagina: Int) =
        api.auditoria(q, accion, null, null, pagina)

    /**
     * Dates travel as strings with no parsing here, so their format must match what the API
     * expects.
     */
    suspend fun exportarExcel(tipo: String?, desde: String?, hasta: String?) =
        api.exportarExcel(tipo, desde, hasta)

    // ---------- Documentos de garantía ----------
    suspend fun garantia(prestamoId: Int) = api.garantia(prestamoId)
    suspend fun levantarHipoteca(prestamoId: Int, fecha: String, nota: String) =
        api.levantarHipoteca(mapOf("prestamo_id" to prestamoId, "fecha" to fecha, "nota" to nota))

    suspend fun borrarDocumentoGarantia(prestamoId: Int, id: Int) =
        api.borrarDocumentoGarantia(mapOf("prestamo_id" to prestamoId, "id" to id))

    /**
     * The caller must build the RequestBody parts and the file Part; this method only forwards
     * them in the order the API call takes them.
     */
    suspend fun subirDocumentoGarantia(
        prestamoId: okhttp3.RequestBody, tipo: okhttp3.RequestBody,
        archivo: okhttp3.MultipartBody.Part
    ) = api.subirDocumentoGarantia(prestamoId, tipo, archivo)

    // ---------- Usuarios ----------
    suspend fun usuarios(rol: String? = null) = api.usuarios(rol)
    suspend fun crearUsuario(r: NuevoUsuarioRequest) = api.crearUsuario(r)
    suspend fun fichaUsuario(id: Int) = api.fichaUsuario(id)
    suspend fun editarUsuario(r: NuevoUsuarioRequest) = api.editarUsuario(r)
    suspend fun eliminarUsuario(id: Int) = api.eliminarUsuario(mapOf("id" to id))
    /**
     * firmada is sent as a Boolean under its own key, next to the user id.
     */
    suspend fun confidencialidadUsuario(id: Int, firmada: Boolean) =
        api.confidencialidadUsuario(mapOf("id" to id, "firmada" to firmada))
    /**
     * Unlike the map-based calls, id and activo are wrapped in EstadoUsuarioRequest, and the
     * positional arguments rely on its constructor order.
     */
    suspend fun cambiarEstadoUsuario(id: Int, activo: Boolean) =
        api.cambiarEstadoUsuario(EstadoUsuarioRequest(id, activo))

    // ---------- Caja ----------
    suspend fun caja(dia: String? = null) = api.caja(dia)
    suspend fun abrirCaja(r: AbrirCajaRequest) = api.abrirCaja(r)
    suspend fun movimiento(r: MovimientoRequest) = api.movimientoCaja(r)
    suspend fun cerrarCaja(r: CerrarCajaRequest) = api.cerrarCaja(r)
    /**
     * Only the cash-box id is needed, wrapped in ReabrirCajaRequest.
     */
    suspend fun reabrirCaja(cajaId: Int) = api.reabrirCaja(ReabrirCajaRequest(cajaId))

    // ---------- Reportes de la caja ----------
    suspend fun cajaReportes(
        vista: String?, rapido: String?, desde: String?, hasta: String?,
        cobrador: Int?, tipo: String?, revision: String?
    ) = api.cajaReportes(vista, rapido, desde, hasta, cobrador, tipo, revision)

    /**
     * Takes the same filters as cajaReportes except revision, which the export call has no slot
     * for.
     */
    suspend fun cajaReportesExcel(
        vista: String?, rapido: String?, desde: String?, hasta: String?,
        cobrador: Int?, tipo: String?
    ) = api.cajaReportesExcel(vista, rapido, desde, hasta, cobrador, tipo)

    suspend fun cajaOperacion(ref: String?) = api.cajaOperacion(ref)

    // ---------- Reportes de préstamos e intereses ----------
    suspend fun reportePrestamos(
        r: String?, desde: String?, hasta: String?,
        base: String?, tipo: String?, cobrador: Int?
    ) = api.reportePrestamos(r, desde, hasta, base, tipo, cobrador)

    /**
     * Same filters as reportePrestamos plus formato, all forwarded as given.
     */
    suspend fun reportePrestamosArchivo(
        r: String?, desde: String?, hasta: String?, base: String?,
        tipo: String?, cobrador: Int?, formato: String?
    ) = api.reportePrestamosArchivo(r, desde, hasta, base, tipo, cobrador, formato)

    /**
     * Approval sends the action string "aprobar" and passes base positionally as the third
     * constructor argument.
     */
    suspend fun aprobarSolicitudCaja(id: Int, base: Double) =
        api.solicitudCaja(SolicitudCajaRequest(id, "aprobar", base))

    /**
     * Rejection sends "rechazar" with motivo by name and leaves base to SolicitudCajaRequest's
     * default, so one request type serves both outcomes.
     */
    suspend fun rechazarSolicitudCaja(id: Int, motivo: String) =
        api.solicitudCaja(SolicitudCajaRequest(id, "rechazar", motivo = motivo))
    /**
     * movId and oficinaId are both Int and passed positionally, so their order must match
     * RecibirEntregaRequest's constructor.
     */
    suspend fun recibirEntrega(movId: Int, oficinaId: Int) =
        api.recibirEntrega(RecibirEntregaRequest(movId, oficinaId))
    /**
     * Arguments are positional and both ids are Int, so swapping cajaId and destinoId would still
     * compile but would name the wrong boxes.
     */
    suspend fun entregarCaja(cajaId: Int, destinoId: Int, monto: Double, obs: String?) =
        api.entregarCaja(EntregarRequest(cajaId, destinoId, monto, obs))
    /**
     * decision is a free string forwarded as is, beside the cash-box id and note.
     */
    suspend fun revisarDiferencia(cajaId: Int, decision: String, nota: String?) =
        api.revisarDiferencia(DiferenciaRequest(cajaId, decision, nota))
    suspend fun movimientosCaja(cajaId: Int) = api.movimientosCaja(cajaId)

    // ---------- Caja / desembolsos ----------
    suspend fun desembolso(r: DesembolsoRequest) = api.desembolso(r)
    suspend fun transferencia(r: TransferenciaRequest) = api.transferencia(r)
    /**
     * Wraps the movement id in AnularMovimientoRequest.
     */
    suspend fun anularMovimiento(id: Int) =
        api.anularMovimiento(AnularMovimientoRequest(id))
    suspend fun prestamosSinDesembolso(dia: String? = null) =
        api.prestamosSinDesembolso(dia)
    /**
     * Every filter defaults to null, so historialCaja() with no arguments forwards five nulls.
     */
    suspend fun historialCaja(
        desde: String? = null, hasta: String? = null,
        caja: Int? = null, categoria: String? = null, tipo: String? = null
    ) = api.historialCaja(desde, hasta, caja, categoria, tipo)

    // ---------- Simulador de préstamo ----------
    suspend fun simular(r: NuevoPrestamoRequest) = api.simularPrestamo(r)

    // ---------- Mi perfil ----------
    suspend fun perfil() = api.perfil()
    /**
     * actual and nueva are both Strings, so their order here must match CambiarClaveRequest's
     * constructor or the two passwords would be swapped silently.
     */
    suspend fun cambiarClave(actual: String, nueva: String) =
        api.cambiarClave(CambiarClaveRequest(actual, nueva))
    suspend fun subirFotoPerfil(archivo: okhttp3.MultipartBody.Part) = api.subirFotoPerfil(archivo)

    // ---------- Préstamos ----------
    suspend fun crearPrestamo(r: NuevoPrestamoRequest) = api.crearPrestamo(r)
    /**
     * Returns whatever the API call yields for the loan; nothing is saved or opened here.
     */
    suspend fun cronogramaPdf(prestamoId: Int) = api.cronogramaPdf(prestamoId)

    // ---------- Cobros del día ----------
    suspend fun cobrosDelDia(dia: String? = null) = api.cobrosDelDia(dia)

    // ---------- Paneles, reportes y configuración ----------
    suspend fun panelClientes(q: String? = null) = api.panelClientes(q)
    suspend fun panelPrestamos(estado: String? = null, q: String? = null) = api.panelPrestamos(estado, q)
    suspend fun panelCobradores(desde: String? = null, hasta: String? = null) = api.panelCobradores(desde, hasta)
    suspend fun reporte(desde: String? = null, hasta: String? = null) = api.reporte(desde, hasta)
    suspend fun misClientes(buscar: String? = null, cobradorId: Int? = null) = api.misClientes(buscar, cobradorId)
    /**
     * liquidacion and liquidacionPdf take the same optional filters, so a screen can ask for the
     * document with the values it used for the on-screen data.
     */
    suspend fun liquidacion(dia: String? = null, cobradorId: Int? = null, cajaId: Int? = null) =
        api.liquidacion(dia, cobradorId, cajaId)
    suspend fun liquidacionPdf(dia: String? = null, cobradorId: Int? = null, cajaId: Int? = null) =
        api.liquidacionPdf(dia, cobradorId, cajaId)

    suspend fun configuracion() = api.configuracion()
    suspend fun guardarConfiguracion(r: GuardarConfigRequest) = api.guardarConfiguracion(r)
    suspend fun consultarDni(dni: String?) = api.consultarDni(dni)
    /**
     * As with subirDocumentoGarantia, the caller builds the multipart pieces.
     */
    suspend fun subirFoto(
        clienteId: okhttp3.RequestBody, campo: okhttp3.RequestBody, archivo: okhttp3.MultipartBody.Part
    ) = api.subirFoto(clienteId, campo, archivo)
    /**
     * lat and lng are both Doubles in UbicacionRequest's order, so swapping them would still
     * compile.
     */
    suspend fun guardarUbicacion(clienteId: Int, lat: Double, lng: Double) =
        api.guardarUbicacion(UbicacionRequest(clienteId, lat, lng))
    suspend fun reportePdf(desde: String?, hasta: String?) = api.reportePdf(desde, hasta)
    suspend fun reciboPdf(pagoId: Int) = api.reciboPdf(pagoId)

    /**
     * Called with no arguments, this forwards dias = 30 and buscar = null.
     */
    suspend fun historial(dias: Int = 30, buscar: String? = null) = api.historial(dias, buscar)
}
