/*
 * Wraps each superadmin endpoint of the shared Retrofit API in a suspend method for callers
 * running in coroutines. Each method returns the raw Retrofit Response, so callers must check the
 * HTTP status and then read the ApiEnvelope or body themselves. Simple actions build their request
 * maps here from typed parameters. Bulkier forms arrive as ready-made maps, filter maps or
 * multipart parts and are passed through unchanged. The repository holds no state beyond the API
 * instance it obtains once at construction, and the calls have no required order.
 */
package com.daltedex.app.repository

import android.content.Context

import com.daltedex.app.models.ApiEnvelope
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
import com.daltedex.app.models.SuperadminData
import com.daltedex.app.network.RetrofitClient

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

class SuperadminRepository(context: Context) {
    /**
     * The API is fetched once per repository from the given context, and every method below shares
     * it.
     */
    private val api = RetrofitClient.getApi(context)

    suspend fun panel(): Response<ApiEnvelope<SuperadminData>> = api.superadmin()

    suspend fun catalogos(): Response<ApiEnvelope<SaCatalogos>> = api.saCatalogos()
    suspend fun empresa(id: Int): Response<ApiEnvelope<SaEmpresa>> = api.saEmpresa(id)
    suspend fun crearEmpresa(datos: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaEmpresaCreada>> =
        api.saCrearEmpresa(datos)

    /**
     * Null plan, vence or reniecToken values still appear in the map as null entries under their
     * keys; they are not removed here.
     */
    suspend fun editarEmpresa(id: Int, nombre: String, plan: String?, vence: String?, reniecToken: String?): Response<ApiEnvelope<SaOk>> =
        api.saEditarEmpresa(mapOf("id" to id, "nombre" to nombre, "plan" to plan,
            "fecha_vencimiento" to vence, "reniec_token" to reniecToken))

    suspend fun estadoEmpresa(id: Int, estado: String): Response<ApiEnvelope<SaOk>> =
        api.saEstadoEmpresa(mapOf("id" to id, "estado" to estado))

    suspend fun renovarEmpresa(datos: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaRenovacion>> =
        api.saRenovarEmpresa(datos)

    /**
     * Both ids are required because the target is one user inside one company.
     */
    suspend fun resetClave(empresaId: Int, usuarioId: Int, clave: String): Response<ApiEnvelope<SaOk>> =
        api.saResetClave(mapOf("empresa_id" to empresaId, "usuario_id" to usuarioId, "clave" to clave))

    /**
     * The new password and its repetition are sent as given; no check that they match is done
     * here.
     */
    suspend fun miClave(actual: String, nueva: String, repetir: String): Response<ApiEnvelope<SaOk>> =
        api.saMiClave(mapOf("actual" to actual, "nueva" to nueva, "repetir" to repetir))

    /**
     * Returns the raw body instead of an envelope, so the caller reads the file from the
     * ResponseBody stream.
     */
    suspend fun comprobantePdf(pagoId: Int): Response<ResponseBody> = api.saComprobantePdf(pagoId)

    /**
     * The filters are all strings and are passed through exactly as given.
     */
    suspend fun facturacion(filtros: Map<String, String>): Response<ApiEnvelope<SaFacturacion>> =
        api.saFacturacion(filtros)

    suspend fun registrarPago(datos: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaPagoRegistrado>> =
        api.saRegistrarPago(datos)

    /**
     * A null motivo is kept in the map as a null entry.
     */
    suspend fun anularPago(pagoId: Int, motivo: String?): Response<ApiEnvelope<SaOk>> =
        api.saAnularPago(mapOf("pago_id" to pagoId, "motivo" to motivo))

    suspend fun auditoria(filtros: Map<String, String>): Response<ApiEnvelope<SaAuditoria>> =
        api.saAuditoria(filtros)

    /**
     * Like comprobantePdf, this returns the raw body, and formato may be null.
     */
    suspend fun respaldo(empresaId: Int, formato: String?): Response<ResponseBody> =
        api.saRespaldo(empresaId, formato)

    suspend fun entrar(empresaId: Int): Response<ApiEnvelope<SaEntrada>> =
        api.saEntrar(mapOf("empresa_id" to empresaId))

    suspend fun planes(): Response<ApiEnvelope<SaPlanes>> = api.saPlanes()
    suspend fun guardarPlan(datos: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope<SaOk>> =
        api.saGuardarPlan(datos)

    /**
     * quitarPromo and eliminarPlan send the same one-key map and differ only in the endpoint they
     * call.
     */
    suspend fun quitarPromo(clave: String): Response<ApiEnvelope<SaOk>> =
        api.saQuitarPromo(mapOf("clave" to clave))

    suspend fun eliminarPlan(clave: String): Response<ApiEnvelope<SaOk>> =
        api.saEliminarPlan(mapOf("clave" to clave))

    suspend fun marca(): Response<ApiEnvelope<SaMarca>> = api.saMarca()

    /**
     * Text fields travel as RequestBody parts keyed by name, and either logo part may be null.
     */
    suspend fun guardarMarca(campos: Map<String, @JvmSuppressWildcards RequestBody>,
                             logo: MultipartBody.Part?, logoClaro: MultipartBody.Part?): Response<ApiEnvelope<SaOk>> =
        api.saGuardarMarca(campos, logo, logoClaro)

    suspend fun appVersion(): Response<ApiEnvelope<SaAppVersion>> = api.saAppVersion()

    /**
     * The whole list of notes goes under a single key, next to the obligatoria flag.
     */
    suspend fun editarVersion(notas: List<String>, obligatoria: Boolean): Response<ApiEnvelope<SaOk>> =
        api.saEditarVersion(mapOf("notas" to notas, "obligatoria" to obligatoria))

    /**
     * Unlike the logos in guardarMarca, the apk part is non-null, so every call to this method
     * uploads a file.
     */
    suspend fun publicarVersion(campos: Map<String, @JvmSuppressWildcards RequestBody>,
                                apk: MultipartBody.Part?): Response<ApiEnvelope<SaVersionPublicada>> =
        api.saPublicarVersion(campos, apk)
}
