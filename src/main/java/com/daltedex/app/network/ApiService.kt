/*
 * Declares the whole HTTP contract between the app and its backend as a Retrofit interface, which
 * Retrofit turns into a working client at runtime from the annotations alone. Each method is one
 * request: the annotation fixes the verb and relative path, and the arguments become query
 * parameters, a JSON body, multipart parts or a header. Every method is a suspend function, so it
 * must be called from a coroutine. Each returns a Retrofit Response, which hands back non-2xx
 * statuses instead of throwing, so callers check isSuccessful before unwrapping the ApiEnvelope;
 * I/O failures still surface as exceptions. JSON replies go through whatever converter the
 * Retrofit builder registers, while the @Streaming downloads return a raw ResponseBody.
 */
package com.daltedex.app.network

import com.daltedex.app.models.AbrirCajaRequest
import com.daltedex.app.models.AdelantoRequest
import com.daltedex.app.models.AdelantoResult
import com.daltedex.app.models.AnularMovimientoRequest
import com.daltedex.app.models.ApiEnvelope
import com.daltedex.app.models.AuditoriaData
import com.daltedex.app.models.AvisoEnviado
import com.daltedex.app.models.AvisosData
import com.daltedex.app.models.AvisosOficinaData
import com.daltedex.app.models.CajaData
import com.daltedex.app.models.CajaReporteData
import com.daltedex.app.models.CambiarClaveRequest
import com.daltedex.app.models.CerrarCajaRequest
import com.daltedex.app.models.ClaveCambiada
import com.daltedex.app.models.ClienteCartera
import com.daltedex.app.models.ClienteFicha
import com.daltedex.app.models.ClienteFila
import com.daltedex.app.models.ClienteParaSolicitud
import com.daltedex.app.models.ClienteRuta
import com.daltedex.app.models.ClienteSimple
import com.daltedex.app.models.CobradorFila
import com.daltedex.app.models.CobradorOpcion
import com.daltedex.app.models.CobrosData
import com.daltedex.app.models.ConfiguracionData
import com.daltedex.app.models.CreadoResult
import com.daltedex.app.models.CuotasVencidasData
import com.daltedex.app.models.DashboardData
import com.daltedex.app.models.DesembolsoRequest
import com.daltedex.app.models.DiferenciaRequest
import com.daltedex.app.models.DniData
import com.daltedex.app.models.EntregarRequest
import com.daltedex.app.models.EstadoUsuarioRequest
import com.daltedex.app.models.Evaluacion
import com.daltedex.app.models.FotoPerfil
import com.daltedex.app.models.FotoSubida
import com.daltedex.app.models.GarantiaData
import com.daltedex.app.models.GestionResult
import com.daltedex.app.models.GoogleConfig
import com.daltedex.app.models.GoogleLoginData
import com.daltedex.app.models.GoogleLoginRequest
import com.daltedex.app.models.GoogleRegistroRequest
import com.daltedex.app.models.GuardarConfigRequest
import com.daltedex.app.models.HistorialCajaData
import com.daltedex.app.models.HistorialData
import com.daltedex.app.models.IncidenciaRequest
import com.daltedex.app.models.IncidenciaResult
import com.daltedex.app.models.LiquidacionData
import com.daltedex.app.models.LoginRequest
import com.daltedex.app.models.LoginResponse
import com.daltedex.app.models.MorososData
import com.daltedex.app.models.MovimientoRequest
import com.daltedex.app.models.MovimientosData
import com.daltedex.app.models.NuevaSolicitudRequest
import com.daltedex.app.models.NuevoClienteRequest
import com.daltedex.app.models.NuevoPrestamoRequest
import com.daltedex.app.models.NuevoUsuarioRequest
import com.daltedex.app.models.OfertaGuardada
import com.daltedex.app.models.OperacionCaja
import com.daltedex.app.models.PagoRequest
import com.daltedex.app.models.PagoResult
import com.daltedex.app.models.PedirCajaResult
import com.daltedex.app.models.PerfilData
import com.daltedex.app.models.PlanillaData
import com.daltedex.app.models.PrestamoCreado
import com.daltedex.app.models.PrestamoDetalle
import com.daltedex.app.models.PrestamoFila
import com.daltedex.app.models.PrestamoSinDesembolso
import com.daltedex.app.models.ReabrirCajaRequest
import com.daltedex.app.models.RecibirEntregaRequest
import com.daltedex.app.models.RenovacionRequest
import com.daltedex.app.models.RenovacionResult
import com.daltedex.app.models.ReporteData
import com.daltedex.app.models.ReportePrestamosData
import com.daltedex.app.models.ResolverSolicitudRequest
import com.daltedex.app.models.SaAppVersion
import com.daltedex.app.models.SaAuditoria
import com.daltedex.app.models.SaCatalogos
import com.daltedex.app.models.SaEmpresa
import com.daltedex.app.models.SaEmpresaCreada
import com.daltedex.app.models.SaEntrada
import com.daltedex.app.models.SaFacturacion
import com.daltedex.app.models.SaMarca
import com.daltedex.app.models.SaOk
import com.daltedex.app.models.SaPagoRegistrado
import com.daltedex.app.models.SaPlanes
import com.daltedex.app.models.SaRenovacion
import com.daltedex.app.models.SaVersionPublicada
import com.daltedex.app.models.SimulacionData
import com.daltedex.app.models.Solicitud
import com.daltedex.app.models.SolicitudCajaRequest
import com.daltedex.app.models.SolicitudDetalle
import com.daltedex.app.models.SolicitudesData
import com.daltedex.app.models.Sucursal
import com.daltedex.app.models.SuperadminData
import com.daltedex.app.models.TransferenciaRequest
import com.daltedex.app.models.UbicacionRequest
import com.daltedex.app.models.Usuario
import com.daltedex.app.models.UsuarioFicha
import com.daltedex.app.models.UsuariosData
import com.daltedex.app.models.VersionApp
import com.daltedex.app.models.VisitaRequest
import com.daltedex.app.models.VisitaResult

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * The paths have no leading slash, so Retrofit resolves them relative to the base URL given to the
 * builder, and that base URL must end with a slash. Nothing here holds state, so one generated
 * instance can be shared by all screens.
 */
interface ApiService {

    // --- Auth ---
    @POST("api/v1/auth/login.php")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Login replies with a bare LoginResponse, but this call and every other JSON call wrap their
     * payload in ApiEnvelope, so callers unwrap one more level. It takes no arguments, so nothing
     * in the request itself names the user being asked for.
     */
    @GET("api/v1/auth/yo.php")
    suspend fun yo(): Response<ApiEnvelope<Usuario>>

    @GET("api/v1/auth/google_config.php")
    suspend fun googleConfig(): Response<ApiEnvelope<GoogleConfig>>

    /**
     * Both Google calls return GoogleLoginData, so one handler can process the result of a sign-in
     * or a registration the same way. Only the request type and the endpoint differ.
     */
    @POST("api/v1/auth/google.php")
    suspend fun loginGoogle(@Body request: GoogleLoginRequest): Response<ApiEnvelope<GoogleLoginData>>

    @POST("api/v1/auth/google_registro.php")
    suspend fun registroGoogle(@Body request: GoogleRegistroRequest): Response<ApiEnvelope<GoogleLoginData>>

    // --- Panel del admin (app móvil) ---
    @GET("api/v1/panel/clientes.php")
    suspend fun panelClientes(
        @Query("q") buscar: String? = null
    ): Response<ApiEnvelope<List<ClienteFila>>>

    @GET("api/v1/panel/prestamos.php")
    suspend fun panelPrestamos(
        @Query("estado") estado: String? = null,
        @Query("q") buscar: String? = null
    ): Response<ApiEnvelope<List<PrestamoFila>>>

    /**
     * The dates are plain Strings passed through unchanged, so their format is set entirely by the
     * caller. Neither bound is checked against the other here.
     */
    @GET("api/v1/panel/reportes.php")
    suspend fun reporte(
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null
    ): Response<ApiEnvelope<ReporteData>>

    @GET("api/v1/panel/reportes_pdf.php")
    @Streaming
    suspend fun reportePdf(
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null
    ): Response<ResponseBody>

    /**
     * The query key "r" is named rapido here. This method and reportePrestamosArchivo hit the same
     * endpoint with the same filters, so a filter added to one must be added to the other, or the
     * downloaded file will not match the report on screen.
     */
    @GET("api/v1/panel/reporte_prestamos.php")
    suspend fun reportePrestamos(
        @Query("r") rapido: String? = null,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("base") base: String? = null,
        @Query("tipo") tipo: String? = null,
        @Query("cobrador") cobrador: Int? = null
    ): Response<ApiEnvelope<ReportePrestamosData>>

    /**
     * Unlike the other filters, formato is non-null and has no default, so it is always sent. Its
     * presence is the only thing that separates this streamed file download from the JSON variant
     * above.
     */
    @GET("api/v1/panel/reporte_prestamos.php")
    @Streaming
    suspend fun reportePrestamosArchivo(
        @Query("r") rapido: String? = null,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("base") base: String? = null,
        @Query("tipo") tipo: String? = null,
        @Query("cobrador") cobrador: Int? = null,
        @Query("formato") formato: String?
    ): Response<ResponseBody>

    /**
     * This endpoint uses the key cobrador_id, while the loan and cash reports use plain
     * "cobrador". A parameter copied between methods must keep its own key.
     */
    @GET("api/v1/panel/morosos.php")
    suspend fun morosos(
        @Query("cobrador_id") cobradorId: Int? = null
    ): Response<ApiEnvelope<MorososData>>

    /**
     * The envelope holds a List directly rather than a wrapper object, so an empty result arrives
     * as an empty list, not as null data.
     */
    @GET("api/v1/panel/cobradores.php")
    suspend fun panelCobradores(
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null
    ): Response<ApiEnvelope<List<CobradorFila>>>

    /**
     * With dia left null the parameter is omitted, so the server picks the day.
     */
    @GET("api/v1/panel/cobros.php")
    suspend fun cobrosDelDia(
        @Query("dia") dia: String? = null
    ): Response<ApiEnvelope<CobrosData>>

    // --- Perfil + historial del cobrador ---
    @GET("api/v1/perfil/index.php")
    suspend fun perfil(): Response<ApiEnvelope<PerfilData>>

    @POST("api/v1/perfil/clave.php")
    suspend fun cambiarClave(@Body request: CambiarClaveRequest): Response<ApiEnvelope<ClaveCambiada>>

    @Multipart
    @POST("api/v1/perfil/foto.php")
    suspend fun subirFotoPerfil(
        @Part archivo: MultipartBody.Part
    ): Response<ApiEnvelope<FotoPerfil>>

    /**
     * dias is a non-null Int defaulting to 30, so it is always sent, while buscar is dropped when
     * null. For example, historial() sends ?dias=30 and historial(7, "ana") sends
     * ?dias=7&buscar=ana. The search key here is "buscar", not the "q" used elsewhere.
     */
    @GET("api/v1/panel/historial.php")
    suspend fun historial(
        @Query("dias") dias: Int = 30,
        @Query("buscar") buscar: String? = null
    ): Response<ApiEnvelope<HistorialData>>

    /**
     * This takes the same three optional filters as liquidacion below, and each null one is
     * omitted. Passing the same values to both keeps the PDF consistent with the on-screen
     * settlement.
     */
    @GET("api/v1/panel/liquidacion_pdf.php")
    @Streaming
    suspend fun liquidacionPdf(
        @Query("dia") dia: String? = null,
        @Query("cobrador_id") cobradorId: Int? = null,
        @Query("caja_id") cajaId: Int? = null
    ): Response<ResponseBody>

    @GET("api/v1/panel/liquidacion.php")
    suspend fun liquidacion(
        @Query("dia") dia: String? = null,
        @Query("cobrador_id") cobradorId: Int? = null,
        @Query("caja_id") cajaId: Int? = null
    ): Response<ApiEnvelope<LiquidacionData>>

    // --- Prestamos: acciones desde el celular ---
    @GET("api/v1/clientes/lista.php")
    suspend fun listaClientes(
        @Query("q") buscar: String? = null
    ): Response<ApiEnvelope<List<ClienteSimple>>>

    /**
     * This supplies the collector options offered when a loan is created, as a bare list inside
     * the envelope.
     */
    @GET("api/v1/prestamos/cobradores.php")
    suspend fun cobradoresParaPrestamo(): Response<ApiEnvelope<List<CobradorOpcion>>>

    /**
     * It shares NuevoPrestamoRequest with simularPrestamo, so a form can build a single request
     * object, preview it through the simulation and then submit that same object here unchanged.
     */
    @POST("api/v1/prestamos/crear.php")
    suspend fun crearPrestamo(@Body request: NuevoPrestamoRequest): Response<ApiEnvelope<PrestamoCreado>>

    @POST("api/v1/prestamos/simular.php")
    suspend fun simularPrestamo(@Body request: NuevoPrestamoRequest): Response<ApiEnvelope<SimulacionData>>

    /**
     * Renewals have their own request and result types rather than reusing loan creation.
     */
    @POST("api/v1/prestamos/renovar.php")
    suspend fun renovarPrestamo(@Body request: RenovacionRequest): Response<ApiEnvelope<RenovacionResult>>

    /**
     * The body type is shared with editarCliente, so only the endpoint tells the server whether it
     * is a create or an edit.
     */
    @POST("api/v1/clientes/crear.php")
    suspend fun crearCliente(@Body request: NuevoClienteRequest): Response<ApiEnvelope<CreadoResult>>

    /**
     * The document number is a required String, so it is always sent. Keeping it as a String
     * preserves any leading zeros that an Int would drop.
     */
    @GET("api/v1/clientes/consultar_dni.php")
    suspend fun consultarDni(@Query("dni") dni: String?): Response<ApiEnvelope<DniData>>

    /**
     * This sits under the clients path but takes a loan id, sent under the key "id".
     */
    @GET("api/v1/clientes/detalle.php")
    suspend fun detallePrestamo(@Query("id") prestamoId: Int): Response<ApiEnvelope<PrestamoDetalle>>

    // --- Cobro en ruta ---
    @POST("api/v1/ruta/visita.php")
    suspend fun anotarVisita(
        @Body request: VisitaRequest
    ): Response<ApiEnvelope<VisitaResult>>

    /**
     * A route incident is posted with a typed request, unlike the office notices below, which use
     * free-form maps.
     */
    @POST("api/v1/ruta/incidencia.php")
    suspend fun reportarIncidencia(
        @Body request: IncidenciaRequest
    ): Response<ApiEnvelope<IncidenciaResult>>

    // --- Comunicaciones con oficina ---
    @GET("api/v1/ruta/incidencias.php")
    suspend fun avisos(
        @Query("cobrador_id") cobradorId: Int? = null
    ): Response<ApiEnvelope<AvisosData>>

    /**
     * estado has no default and is non-null, so every call must name the state it wants listed.
     */
    @GET("api/v1/ruta/avisos_oficina.php")
    suspend fun avisosOficina(
        @Query("estado") estado: String?
    ): Response<ApiEnvelope<AvisosOficinaData>>

    @POST("api/v1/cobranza/aviso.php")
    suspend fun avisarCobranza(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<AvisoEnviado>>

    /**
     * This is a free-form map body like avisarCobranza, so the caller decides every key and value
     * type.
     */
    @POST("api/v1/cobranza/oferta.php")
    suspend fun ofertaPago(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<OfertaGuardada>>

    @POST("api/v1/ruta/pedir_caja.php")
    suspend fun pedirCaja(@Body cuerpo: Map<String, String>): Response<ApiEnvelope<PedirCajaResult>>

    @POST("api/v1/ruta/aviso_resolver.php")
    suspend fun resolverAviso(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<GestionResult>>

    /**
     * Int is final too, so a Map<String, Int> body carries no wildcard and needs no annotation. It
     * can carry only numeric fields.
     */
    @POST("api/v1/ruta/aviso_reabrir.php")
    suspend fun reabrirAviso(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    /**
     * List is not final, so its element type would get a wildcard without the annotation. A list
     * value is written as a JSON array in list order, for example listOf(5, 2, 9) becomes [5,2,9],
     * so the order of the list is the route order sent. The reply is an untyped Int map inside the
     * envelope.
     */
    @POST("api/v1/ruta/orden.php")
    suspend fun guardarOrdenRuta(@Body body: Map<String, @JvmSuppressWildcards List<Int>>): Response<ApiEnvelope<Map<String, Int>>>

    // --- Clientes: ficha + edicion ---
    @GET("api/v1/clientes/ficha.php")
    suspend fun fichaCliente(@Query("id") id: Int): Response<ApiEnvelope<ClienteFicha>>

    /**
     * The body type is the same NuevoClienteRequest used by crearCliente. Only the endpoint marks
     * this as an edit.
     */
    @POST("api/v1/clientes/editar.php")
    suspend fun editarCliente(@Body request: NuevoClienteRequest): Response<ApiEnvelope<CreadoResult>>

    /**
     * Deletion takes a plain Int map, so every field sent must be numeric.
     */
    @POST("api/v1/clientes/eliminar.php")
    suspend fun eliminarCliente(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    // --- Creditos: gestion ---
    @POST("api/v1/prestamos/cancelar.php")
    suspend fun cancelarPrestamo(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    /**
     * Reactivating uses the same Map<String, Int> body and GestionResult reply as cancelling, so
     * the two can share one caller path.
     */
    @POST("api/v1/prestamos/reactivar.php")
    suspend fun reactivarPrestamo(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    /**
     * Every value must be an Int, so the loan and the collector can only be identified here by
     * numeric ids.
     */
    @POST("api/v1/prestamos/cobrador.php")
    suspend fun cambiarCobrador(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    @POST("api/v1/prestamos/eliminar.php")
    suspend fun eliminarPrestamo(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    /**
     * Unlike the other loan actions, the map values here are Any?, which lets a correction mix
     * amounts, text and ids in one body.
     */
    @POST("api/v1/prestamos/corregir_pago.php")
    suspend fun corregirPago(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<GestionResult>>

    /**
     * Voiding a payment needs only Int fields, while correcting one, above, takes mixed values.
     */
    @POST("api/v1/prestamos/anular_pago.php")
    suspend fun anularPago(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    /**
     * The query key is "id" but the value is a loan id. The body is streamed, so the caller must
     * consume and close it.
     */
    @GET("api/v1/prestamos/pdf.php")
    @Streaming
    suspend fun cronogramaPdf(@Query("id") prestamoId: Int): Response<ResponseBody>

    /**
     * The same "id" key here carries a payment id, not a loan id. Like the other PDFs, the body is
     * streamed and must be closed.
     */
    @GET("api/v1/pagos/recibo_pdf.php")
    @Streaming
    suspend fun reciboPdf(@Query("id") pagoId: Int): Response<ResponseBody>

    /**
     * An advance payment has its own request and result types, separate from registrarPago.
     */
    @POST("api/v1/pagos/adelanto.php")
    suspend fun registrarAdelanto(@Body request: AdelantoRequest): Response<ApiEnvelope<AdelantoResult>>

    // --- Pagos + ubicacion GPS ---
    @POST("api/v1/pagos/registrar.php")
    suspend fun registrarPago(
        @Body request: PagoRequest
    ): Response<ApiEnvelope<PagoResult>>

    /**
     * Saving a location returns CreadoResult, the same reply type the create calls use.
     */
    @POST("api/v1/clientes/ubicacion.php")
    suspend fun guardarUbicacion(
        @Body request: UbicacionRequest
    ): Response<ApiEnvelope<CreadoResult>>

    // --- Gestion desde celular: ruta, cartera, usuarios y configuracion ---
    @GET("api/v1/panel/cuotas_vencidas.php")
    suspend fun cuotasVencidas(
        @Query("q") q: String? = null,
        @Query("cobrador_id") cobradorId: Int? = null,
        @Query("mora") mora: String? = null,
        @Query("pagina") pagina: Int = 1
    ): Response<ApiEnvelope<CuotasVencidasData>>

    /**
     * Both filters are dropped when null, so misClientes() lists without any search or collector
     * filter.
     */
    @GET("api/v1/panel/mis_clientes.php")
    suspend fun misClientes(
        @Query("q") buscar: String? = null,
        @Query("cobrador_id") cobradorId: Int? = null
    ): Response<ApiEnvelope<List<ClienteCartera>>>

    /**
     * rol is omitted when null, so calling without it returns users of every role.
     */
    @GET("api/v1/usuarios/index.php")
    suspend fun usuarios(
        @Query("rol") rol: String? = null
    ): Response<ApiEnvelope<UsuariosData>>

    /**
     * Reading and saving configuration share one path and differ only in the verb.
     */
    @GET("api/v1/panel/configuracion.php")
    suspend fun configuracion(): Response<ApiEnvelope<ConfiguracionData>>

    /**
     * The POST replies with the full ConfiguracionData, so a caller can refresh its state from
     * this reply without issuing another GET.
     */
    @POST("api/v1/panel/configuracion.php")
    suspend fun guardarConfiguracion(
        @Body request: GuardarConfigRequest
    ): Response<ApiEnvelope<ConfiguracionData>>

    /**
     * tipo is required and always sent, while the date bounds are dropped when null. The file
     * comes back streamed.
     */
    @GET("api/v1/panel/exportar.php")
    @Streaming
    suspend fun exportarExcel(
        @Query("tipo") tipo: String?,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null
    ): Response<ResponseBody>

    // --- Gestion de la operativa: planilla, sucursales, auditoria ---
    @GET("api/v1/planilla/index.php")
    suspend fun planilla(
        @Query("periodo") periodo: String?
    ): Response<ApiEnvelope<PlanillaData>>

    /**
     * Values are Any without a question mark, so Kotlin blocks null entries at compile time. The
     * reply is an untyped map, so callers must cast each value themselves.
     */
    @POST("api/v1/planilla/accion.php")
    suspend fun accionPlanilla(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<ApiEnvelope<Map<String, @JvmSuppressWildcards Any>>>

    @GET("api/v1/sucursales/index.php")
    suspend fun sucursales(): Response<ApiEnvelope<List<Sucursal>>>

    /**
     * This is a non-null Any map like accionPlanilla, so an optional field has to be left out of
     * the map rather than set to null.
     */
    @POST("api/v1/sucursales/guardar.php")
    suspend fun guardarSucursal(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<ApiEnvelope<GestionResult>>

    /**
     * This endpoint shares its body and reply shape with guardarSucursal.
     */
    @POST("api/v1/sucursales/accion.php")
    suspend fun accionSucursal(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Response<ApiEnvelope<GestionResult>>

    /**
     * pagina defaults to 1 and is always sent, while the text and date filters are dropped when
     * null. For example, auditoria(q = "pago") sends ?q=pago&pagina=1.
     */
    @GET("api/v1/auditoria/index.php")
    suspend fun auditoria(
        @Query("q") q: String? = null,
        @Query("accion") accion: String? = null,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("pagina") pagina: Int = 1
    ): Response<ApiEnvelope<AuditoriaData>>

    /**
     * vista is required and selects the report. The revision filter exists only here, not on the
     * Excel variant.
     */
    @GET("api/v1/caja/reportes.php")
    suspend fun cajaReportes(
        @Query("vista") vista: String?,
        @Query("r") rapido: String? = null,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("cobrador") cobrador: Int? = null,
        @Query("tipo") tipo: String? = null,
        @Query("revision") revision: String? = null
    ): Response<ApiEnvelope<CajaReporteData>>

    /**
     * formato defaults to "xlsx" and is therefore always sent. Because there is no revision
     * parameter, a revision filter applied on screen is not carried into the exported file.
     */
    @GET("api/v1/caja/reportes.php")
    @Streaming
    suspend fun cajaReportesExcel(
        @Query("vista") vista: String?,
        @Query("r") rapido: String? = null,
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("cobrador") cobrador: Int? = null,
        @Query("tipo") tipo: String? = null,
        @Query("formato") formato: String = "xlsx"
    ): Response<ResponseBody>

    /**
     * All five filters are optional and each is omitted when null.
     */
    @GET("api/v1/caja/historial.php")
    suspend fun historialCaja(
        @Query("desde") desde: String? = null,
        @Query("hasta") hasta: String? = null,
        @Query("caja") caja: Int? = null,
        @Query("categoria") categoria: String? = null,
        @Query("tipo") tipo: String? = null
    ): Response<ApiEnvelope<HistorialCajaData>>

    /**
     * ref is a required String and is sent as given.
     */
    @GET("api/v1/caja/operacion.php")
    suspend fun cajaOperacion(@Query("ref") ref: String?): Response<ApiEnvelope<OperacionCaja>>

    // --- Caja: apertura, cierre y movimientos ---
    @GET("api/v1/caja/index.php")
    suspend fun caja(@Query("dia") dia: String? = null): Response<ApiEnvelope<CajaData>>

    /**
     * Each cash write call below replies with CreadoResult, so a single success handler can serve
     * all of them.
     */
    @POST("api/v1/caja/abrir.php")
    suspend fun abrirCaja(@Body request: AbrirCajaRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/cerrar.php")
    suspend fun cerrarCaja(@Body request: CerrarCajaRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/movimiento.php")
    suspend fun movimientoCaja(@Body request: MovimientoRequest): Response<ApiEnvelope<CreadoResult>>

    /**
     * Voiding a movement has its own typed request, unlike the map bodies used for loans.
     */
    @POST("api/v1/caja/anular_movimiento.php")
    suspend fun anularMovimiento(@Body request: AnularMovimientoRequest): Response<ApiEnvelope<CreadoResult>>

    // --- Caja: solicitudes de efectivo, desembolsos y entregas ---
    @POST("api/v1/caja/solicitud.php")
    suspend fun solicitudCaja(@Body request: SolicitudCajaRequest): Response<ApiEnvelope<CreadoResult>>

    /**
     * cajaId is a required Int, so the cash box must already be known before its movements can be
     * listed.
     */
    @GET("api/v1/caja/movimientos.php")
    suspend fun movimientosCaja(@Query("caja_id") cajaId: Int): Response<ApiEnvelope<MovimientosData>>

    /**
     * With dia left null it is omitted, like the other day filters.
     */
    @GET("api/v1/caja/prestamos_sin_desembolso.php")
    suspend fun prestamosSinDesembolso(@Query("dia") dia: String? = null): Response<ApiEnvelope<List<PrestamoSinDesembolso>>>

    @POST("api/v1/caja/desembolso.php")
    suspend fun desembolso(@Body request: DesembolsoRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/reabrir.php")
    suspend fun reabrirCaja(@Body request: ReabrirCajaRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/diferencia.php")
    suspend fun revisarDiferencia(@Body request: DiferenciaRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/transferencia.php")
    suspend fun transferencia(@Body request: TransferenciaRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/entregar.php")
    suspend fun entregarCaja(@Body request: EntregarRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/caja/recibir_entrega.php")
    suspend fun recibirEntrega(@Body request: RecibirEntregaRequest): Response<ApiEnvelope<CreadoResult>>

    // --- Usuarios: alta y estado ---
    @POST("api/v1/usuarios/crear.php")
    suspend fun crearUsuario(@Body request: NuevoUsuarioRequest): Response<ApiEnvelope<CreadoResult>>

    /**
     * It reuses NuevoUsuarioRequest from crearUsuario, so only the endpoint distinguishes an edit.
     */
    @POST("api/v1/usuarios/editar.php")
    suspend fun editarUsuario(@Body request: NuevoUsuarioRequest): Response<ApiEnvelope<CreadoResult>>

    @POST("api/v1/usuarios/eliminar.php")
    suspend fun eliminarUsuario(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    @GET("api/v1/usuarios/ficha.php")
    suspend fun fichaUsuario(@Query("id") id: Int): Response<ApiEnvelope<UsuarioFicha>>

    /**
     * The map values are Any?, so the body may mix types, unlike the Int-only eliminarUsuario.
     */
    @POST("api/v1/usuarios/confidencialidad.php")
    suspend fun confidencialidadUsuario(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<GestionResult>>

    /**
     * Changing a user's state uses a typed request and replies with CreadoResult.
     */
    @POST("api/v1/usuarios/estado.php")
    suspend fun cambiarEstadoUsuario(@Body request: EstadoUsuarioRequest): Response<ApiEnvelope<CreadoResult>>

    // --- Ruta (cobranza) + Solicitudes de credito ---
    @GET("api/v1/clientes/index.php")
    suspend fun clientes(): Response<ApiEnvelope<List<ClienteRuta>>>

    /**
     * estado defaults to "todas" and is non-null, so it is always sent, while cliente_id is
     * dropped when null. For example, solicitudes() sends ?estado=todas.
     */
    @GET("api/v1/solicitudes/index.php")
    suspend fun solicitudes(
        @Query("estado") estado: String = "todas",
        @Query("cliente_id") clienteId: Int? = null
    ): Response<ApiEnvelope<SolicitudesData>>

    @GET("api/v1/solicitudes/detalle.php")
    suspend fun solicitudDetalle(@Query("id") id: Int): Response<ApiEnvelope<SolicitudDetalle>>

    /**
     * The client id is required and goes under the key cliente_id.
     */
    @GET("api/v1/solicitudes/evaluar.php")
    suspend fun evaluarCliente(@Query("cliente_id") clienteId: Int): Response<ApiEnvelope<Evaluacion>>

    @GET("api/v1/solicitudes/clientes.php")
    suspend fun clientesParaSolicitud(): Response<ApiEnvelope<List<ClienteParaSolicitud>>>

    @POST("api/v1/solicitudes/crear.php")
    suspend fun crearSolicitud(@Body request: NuevaSolicitudRequest): Response<ApiEnvelope<Solicitud>>

    /**
     * Resolving a request replies with the updated Solicitud, as do creating and voiding one.
     */
    @POST("api/v1/solicitudes/resolver.php")
    suspend fun resolverSolicitud(@Body request: ResolverSolicitudRequest): Response<ApiEnvelope<Solicitud>>

    /**
     * This takes an Int-only map body but, unlike other deletions, replies with the Solicitud
     * itself rather than GestionResult.
     */
    @POST("api/v1/solicitudes/anular.php")
    suspend fun anularSolicitud(@Body body: Map<String, Int>): Response<ApiEnvelope<Solicitud>>

    // --- Garantia (documentos del bien en el expediente) ---
    @GET("api/v1/garantias/index.php")
    suspend fun garantia(@Query("prestamo_id") prestamoId: Int): Response<ApiEnvelope<GarantiaData>>

    /**
     * The map allows mixed and nullable values, unlike the Int-only document removal below.
     */
    @POST("api/v1/garantias/levantar.php")
    suspend fun levantarHipoteca(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<GestionResult>>

    @POST("api/v1/garantias/documento_borrar.php")
    suspend fun borrarDocumentoGarantia(@Body body: Map<String, Int>): Response<ApiEnvelope<GestionResult>>

    @Multipart
    @POST("api/v1/garantias/documento.php")
    suspend fun subirDocumentoGarantia(
        @Part("prestamo_id") prestamoId: RequestBody,
        @Part("tipo") tipo: RequestBody,
        @Part archivo: MultipartBody.Part
    ): Response<ApiEnvelope<GestionResult>>

    /**
     * It follows the same pattern as the guarantee upload: two named text parts built by the
     * caller plus one self-describing file part.
     */
    @Multipart
    @POST("api/v1/clientes/foto.php")
    suspend fun subirFoto(
        @Part("cliente_id") clienteId: RequestBody,
        @Part("campo") campo: RequestBody,
        @Part archivo: MultipartBody.Part
    ): Response<ApiEnvelope<FotoSubida>>

    // --- Version de la app ---
    @GET("api/v1/app/version.php")
    suspend fun versionApp(): Response<ApiEnvelope<VersionApp>>

    // --- Panel SuperAdmin (multiempresa) ---
    @GET("api/v1/superadmin/index.php")
    suspend fun superadmin(): Response<ApiEnvelope<SuperadminData>>

    // Facturacion SaaS: empresas, marca blanca, licencias y pagos
    @GET("api/v1/superadmin/catalogos.php")
    suspend fun saCatalogos(): Response<ApiEnvelope<SaCatalogos>>

    @GET("api/v1/superadmin/facturacion.php")
    suspend fun saFacturacion(@QueryMap filtros: Map<String, String>): Response<ApiEnvelope<SaFacturacion>>

    /**
     * The company is looked up by a required Int id.
     */
    @GET("api/v1/superadmin/empresa.php")
    suspend fun saEmpresa(@Query("id") id: Int): Response<ApiEnvelope<SaEmpresa>>

    /**
     * Creation replies with SaEmpresaCreada, while editing and the state change reply with SaOk.
     */
    @POST("api/v1/superadmin/empresa_crear.php")
    suspend fun saCrearEmpresa(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaEmpresaCreada>>

    @POST("api/v1/superadmin/empresa_editar.php")
    suspend fun saEditarEmpresa(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    /**
     * Renewal has its own reply type, SaRenovacion.
     */
    @POST("api/v1/superadmin/empresa_renovar.php")
    suspend fun saRenovarEmpresa(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaRenovacion>>

    @POST("api/v1/superadmin/empresa_estado.php")
    suspend fun saEstadoEmpresa(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    // Descarga de la copia de seguridad en el formato pedido; @Streaming la entrega
    // sin cargarla entera en memoria.
    @GET("api/v1/superadmin/respaldo.php")
    @Streaming
    suspend fun saRespaldo(
        @Query("empresa") empresaId: Int,
        @Query("formato") formato: String?
    ): Response<ResponseBody>

    /**
     * This is the only method with a header argument, so the Authorization value is chosen at the
     * call site and sent exactly as passed, including any scheme prefix it needs.
     */
    @POST("api/v1/superadmin/volver.php")
    suspend fun saVolver(@Header("Authorization") autorizacion: String): Response<ApiEnvelope<SaOk>>

    @POST("api/v1/superadmin/clave_reset.php")
    suspend fun saResetClave(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    /**
     * Entering replies with SaEntrada. Its body is a free-form map like the other superadmin
     * actions.
     */
    @POST("api/v1/superadmin/entrar.php")
    suspend fun saEntrar(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaEntrada>>

    /**
     * Registering a payment replies with SaPagoRegistrado, while voiding one replies only with
     * SaOk.
     */
    @POST("api/v1/superadmin/pago_registrar.php")
    suspend fun saRegistrarPago(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaPagoRegistrado>>

    @POST("api/v1/superadmin/pago_anular.php")
    suspend fun saAnularPago(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    // Planes de venta (catálogo + guardar + quitar promoción)
    @GET("api/v1/superadmin/planes.php")
    suspend fun saPlanes(): Response<ApiEnvelope<SaPlanes>>

    /**
     * Saving a plan, removing its promotion and deleting it all take nullable Any maps and reply
     * with SaOk.
     */
    @POST("api/v1/superadmin/plan_guardar.php")
    suspend fun saGuardarPlan(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    @POST("api/v1/superadmin/plan_promo_quitar.php")
    suspend fun saQuitarPromo(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    @POST("api/v1/superadmin/plan_eliminar.php")
    suspend fun saEliminarPlan(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    // Mi cuenta (clave del SuperAdmin) y App Store (versiones)
    @POST("api/v1/superadmin/mi_clave.php")
    suspend fun saMiClave(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    /**
     * The current version data is read here, separately from versionApp, under the superadmin
     * path.
     */
    @GET("api/v1/superadmin/app_version.php")
    suspend fun saAppVersion(): Response<ApiEnvelope<SaAppVersion>>

    @Multipart
    @POST("api/v1/superadmin/app_version_publicar.php")
    suspend fun saPublicarVersion(
        @PartMap campos: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part apk: MultipartBody.Part?
    ): Response<ApiEnvelope<SaVersionPublicada>>

    /**
     * Editing a version uses a JSON map body rather than multipart, so it cannot carry a new file.
     */
    @POST("api/v1/superadmin/app_version_editar.php")
    suspend fun saEditarVersion(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>>

    // Descarga del comprobante de un pago (PDF).
    @GET("api/v1/superadmin/comprobante_pdf.php")
    @Streaming
    suspend fun saComprobantePdf(@Query("id") pagoId: Int): Response<ResponseBody>

    // Reportes de rendimiento del negocio
    @GET("api/v1/dashboard/index.php")
    suspend fun dashboard(): Response<ApiEnvelope<DashboardData>>

    /**
     * This works like saFacturacion: each map entry becomes a query parameter, and an empty map
     * means no filters.
     */
    @GET("api/v1/superadmin/auditoria.php")
    suspend fun saAuditoria(@QueryMap filtros: Map<String, String>): Response<ApiEnvelope<SaAuditoria>>

    // Marca blanca (identidad del SaaS): datos y logos.
    @GET("api/v1/superadmin/marca.php")
    suspend fun saMarca(): Response<ApiEnvelope<SaMarca>>

    @Multipart
    @POST("api/v1/superadmin/marca_guardar.php")
    suspend fun saGuardarMarca(
        @PartMap campos: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part logo: MultipartBody.Part?,
        @Part logoClaro: MultipartBody.Part?
    ): Response<ApiEnvelope<SaOk>>
}
