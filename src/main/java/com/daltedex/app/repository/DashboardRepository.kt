/*
 * Each suspend method builds its request model or map from its arguments and forwards it to a
 * single API service endpoint. One service is created per repository instance. Results come back
 * without mapping or error handling, so status checks and failures are left to the callers.
 */
package com.daltedex.app.repository

import android.content.Context
import com.daltedex.app.models.AdelantoRequest
import com.daltedex.app.models.IncidenciaRequest
import com.daltedex.app.models.PagoRequest
import com.daltedex.app.models.RenovacionRequest
import com.daltedex.app.models.VisitaRequest
import com.daltedex.app.network.RetrofitClient

/**
 * Dashboard del cobrador.
 */
class DashboardRepository(context: Context) {

    // Una sola instancia de la API para toda la clase.
    private val api = RetrofitClient.getApi(context)

    /**
     * Takes no arguments, so the response depends only on the session token that the shared client
     * attaches.
     */
    suspend fun dashboard() = api.dashboard()

    /** Panel global del superadministrador. */
    suspend fun superadmin() = api.superadmin()

    /**
     * Like the other calls in this class, it returns whatever the service method returns, with no
     * retry or caching here.
     */
    suspend fun clientes() = api.clientes()

    suspend fun detalle(prestamoId: Int) = api.detallePrestamo(prestamoId)

    /**
     * When no method or reference is given, a payment goes out as cash with a null reference. For
     * example, registrarPago(5, 12, 50.0) sends PagoRequest(5, 12, 50.0, "efectivo", null). The
     * amount is passed as given, with no check here for zero or negative values.
     */
    suspend fun registrarPago(
        prestamoId: Int,
        cuotaId: Int,
        monto: Double,
        metodo: String = "efectivo",
        referencia: String? = null,
    ) = api.registrarPago(PagoRequest(prestamoId, cuotaId, monto, metodo, referencia))

    // — Guardar el orden de los préstamos del cobrador en la ruta.
    suspend fun guardarOrdenRuta(ids: List<Int>) = api.guardarOrdenRuta(mapOf("orden" to ids))

    // — Renovar préstamo por app.
    suspend fun renovar(request: RenovacionRequest) = api.renovarPrestamo(request)

    // — Adelanto sobre un préstamo.
    suspend fun registrarAdelanto(
        prestamoId: Int,
        monto: Double,
        metodo: String = "efectivo",
        referencia: String? = null,
    ) = api.registrarAdelanto(AdelantoRequest(prestamoId, monto, metodo, referencia))

    // — Descargar el cronograma del préstamo como PDF (id del préstamo).
    suspend fun cronogramaPdf(prestamoId: Int) = api.cronogramaPdf(prestamoId)

    // — Anotación rápida de visita a un préstamo (promesa de pago opcional).
    suspend fun anotarVisita(
        prestamoId: Int,
        resultado: String,
        nota: String = "",
        promesaFecha: String? = null,
    ) = api.anotarVisita(VisitaRequest(prestamoId, resultado, nota, promesaFecha))

    // — Reportar una incidencia (préstamo opcional, 0 = ninguno).
    suspend fun reportarIncidencia(
        tipo: String,
        descripcion: String,
        prestamoId: Int = 0,
    ) = api.reportarIncidencia(IncidenciaRequest(prestamoId, tipo, descripcion))

    // — Avisos del usuario.
    suspend fun avisos() = api.avisos()

    // — Pedir caja por la app, con una nota opcional.
    suspend fun pedirCaja(nota: String = "") = api.pedirCaja(mapOf("nota" to nota))
}
