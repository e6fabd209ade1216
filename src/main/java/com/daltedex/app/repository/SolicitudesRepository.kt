/*
 * Forwards loan-application operations to the API service, one suspend method per endpoint, with
 * no caching or error handling in between.
 */
package com.daltedex.app.repository

import android.content.Context
import com.daltedex.app.models.NuevaSolicitudRequest
import com.daltedex.app.models.ResolverSolicitudRequest
import com.daltedex.app.network.RetrofitClient

/** Datos de las solicitudes. */
class SolicitudesRepository(context: Context) {

    private val api = RetrofitClient.getApi(context)

    /**
     * By default this lists every state ("todas") with no client filter, and a null clienteId is
     * passed through as null.
     */
    suspend fun lista(estado: String = "todas", clienteId: Int? = null) =
        api.solicitudes(estado, clienteId)

    suspend fun detalle(id: Int) = api.solicitudDetalle(id)

    suspend fun evaluar(clienteId: Int) = api.evaluarCliente(clienteId)

    suspend fun clientes() = api.clientesParaSolicitud()

    suspend fun crear(request: NuevaSolicitudRequest) = api.crearSolicitud(request)

    suspend fun resolver(request: ResolverSolicitudRequest) = api.resolverSolicitud(request)

    /**
     * The id is sent in a one-entry map under "id", unlike the typed request models used by crear
     * and resolver.
     */
    suspend fun anular(id: Int) = api.anularSolicitud(mapOf("id" to id))
}
