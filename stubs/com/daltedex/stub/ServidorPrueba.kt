/*
 * STAND-IN for the company backend (the PHP server under api/v1/, which is not part of this
 * project). A plain HTTP server on 127.0.0.1 that answers the calls the app's ApiService makes,
 * in the same {success, message, data} envelope. Its state lives in memory, loaded from
 * stubs/seed.json at every start, and every reply is computed from that state; every write changes
 * it. "Authorization: Bearer <token>" maps to the signed-in user; without it the reply is 401.
 * Each area's calls are in their own file beside this one (Rutas*.kt).
 */
package com.daltedex.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.Executors

/** Una petición ya leída: método, ruta bajo api/v1/, query, cuerpo JSON o partes, y el usuario. */
class Peticion(
    val metodo: String,
    val ruta: String,
    val query: Map<String, String>,
    val cuerpo: JsonObject,
    val partes: Map<String, Parte>,
    val usuario: JsonObject?,
    val token: String? = null,
) {
    fun texto(clave: String): String? =
        query[clave] ?: cuerpo.get(clave)?.takeIf { !it.isJsonNull }?.asString ?: partes[clave]?.texto
    fun entero(clave: String): Int? = texto(clave)?.toDoubleOrNull()?.toInt()
    fun numero(clave: String): Double? = texto(clave)?.toDoubleOrNull()
    fun logico(clave: String): Boolean? = texto(clave)?.let { it == "true" || it == "1" }
}

/** Una parte de un cuerpo multipart: su texto, o el archivo con su nombre. */
class Parte(val nombreArchivo: String?, val datos: ByteArray) {
    val texto get() = String(datos, Charsets.UTF_8)
}

/** La respuesta: el sobre JSON, o un archivo (PDF, XLSX, APK) con su tipo. */
sealed class Respuesta(val codigo: Int) {
    class Sobre(codigo: Int, val success: Boolean, val message: String?, val data: JsonElement?) : Respuesta(codigo)
    class Archivo(val tipo: String, val nombre: String, val datos: ByteArray) : Respuesta(200)
}

fun ok(data: Any?, message: String? = null): Respuesta =
    Respuesta.Sobre(200, true, message, ServidorPrueba.gson.toJsonTree(data))
fun falla(message: String, codigo: Int = 200): Respuesta = Respuesta.Sobre(codigo, false, message, null)

class ServidorPrueba(private val puerto: Int = 0) {

    /** El estado completo, fresco de la semilla en cada arranque. */
    val estado: JsonObject = JsonParser.parseString(
        Regex("\"@hoy([+-]\\d+)?( [0-9:]+)?\"").replace(File(SEMILLA).readText()) { "\"" + hoyMas(it.groupValues[1].toIntOrNull() ?: 0) + it.groupValues[2] + "\"" }
    ).asJsonObject
    private val tokens = mutableMapOf<String, Int>()
    private val rutas = mutableMapOf<String, (Peticion) -> Respuesta>()
    private val publicas = mutableSetOf<String>()
    private lateinit var http: HttpServer

    val url: String get() = "http://127.0.0.1:${http.address.port}/PRESTAMOS/"

    /** Registra una llamada (p. ej. "auth/login.php"); las públicas no piden token. */
    fun ruta(ruta: String, publica: Boolean = false, manejar: (Peticion) -> Respuesta) {
        rutas[ruta] = manejar
        if (publica) publicas += ruta
    }

    init {
        armarCartera()
        rutasAuth()
        rutasPagos()
        rutasApp()
        rutasClientes()
        rutasDashboard()
        rutasPrestamos()
        rutasPrestamosPrestadas()
        rutasSolicitudes()
        rutasSuperadmin()
        rutasRuta()
        rutasRutaPrestadas()
        rutasPerfil()
        rutasCaja()
        rutasLiquidacion()
        rutasReportes()
        rutasOficina()
    }

    fun iniciar(): ServidorPrueba {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/PRESTAMOS/") { ex -> atender(ex) }
        http.start()
        return this
    }

    fun detener() = http.stop(0)

    // ---- datos ----
    fun lista(nombre: String): JsonArray = estado.getAsJsonArray(nombre) ?: JsonArray().also { estado.add(nombre, it) }
    fun porId(nombre: String, id: Int?): JsonObject? =
        lista(nombre).map { it.asJsonObject }.firstOrNull { it.get("id")?.asInt == id }
    fun nuevoId(nombre: String): Int = (lista(nombre).maxOfOrNull { it.asJsonObject.get("id")?.asInt ?: 0 } ?: 0) + 1
    fun olvidarToken(token: String) { tokens.remove(token) }
    fun nuevoToken(usuarioId: Int): String = "tk-" + UUID.randomUUID().toString().also { tokens["tk-$it"] = usuarioId }

    // ---- HTTP ----
    @Synchronized
    private fun procesar(p: Peticion, autorizacion: String?): Respuesta {
        val manejar = rutas[p.ruta] ?: return falla("No existe ${p.ruta}", 404)
        if (p.ruta !in publicas && p.usuario == null) return falla("No autenticado", 401)
        // Una sesión guardada de una empresa suspendida o vencida ya no vale; la entrada del superadmin a la empresa sí.
        if (p.ruta !in publicas && entradaActiva(p.token) == null) empresaCerrada(p.usuario!!)?.let { return falla(it, 403) }
        return manejar(p).also { r ->
            // Auditoría: cada escritura que salió bien queda anotada (quién, qué ruta, cuándo y con qué datos).
            if (p.metodo == "POST" && r is Respuesta.Sobre && r.success && p.usuario != null) lista("auditoria").add(JsonObject().apply {
                addProperty("id", nuevoId("auditoria")); add("empresa_id", p.usuario.get("empresa_id")); add("usuario_id", p.usuario.get("id"))
                addProperty("accion", p.ruta); addProperty("creado_en", LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                addProperty("detalle", p.cuerpo.deepCopy().apply { remove("clave") }.toString())
            })
        }
    }

    private fun atender(ex: HttpExchange) {
        try {
            val ruta = ex.requestURI.path.removePrefix("/PRESTAMOS/").removePrefix("api/v1/")
            val query = parametros(ex.requestURI.rawQuery)
            val bytes = ex.requestBody.readBytes()
            val tipo = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            var cuerpo = JsonObject()
            var partes = emptyMap<String, Parte>()
            when {
                tipo.startsWith("multipart/") -> partes = multipart(bytes, tipo.substringAfter("boundary=").trim('"'))
                tipo.contains("x-www-form-urlencoded") ->
                    parametros(String(bytes)).forEach { (k, v) -> cuerpo.addProperty(k, v) }
                bytes.isNotEmpty() -> cuerpo = runCatching { JsonParser.parseString(String(bytes)).asJsonObject }.getOrDefault(JsonObject())
            }
            val autorizacion = ex.requestHeaders.getFirst("Authorization")
            val usuario = synchronized(this) {
                autorizacion?.removePrefix("Bearer ")?.let { tokens[it] }?.let { porId("usuarios", it) }
            }
            val r = procesar(Peticion(ex.requestMethod, ruta, query, cuerpo, partes, usuario, autorizacion?.removePrefix("Bearer ")), autorizacion)
            val (tipoSalida, salida) = when (r) {
                is Respuesta.Archivo -> {
                    ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"${r.nombre}\"")
                    r.tipo to r.datos
                }
                is Respuesta.Sobre -> "application/json; charset=utf-8" to gson.toJson(JsonObject().apply {
                    addProperty("success", r.success)
                    if (r.message != null) addProperty("message", r.message) else add("message", JsonNull.INSTANCE)
                    add("data", r.data ?: JsonNull.INSTANCE)
                }).toByteArray()
            }
            ex.responseHeaders.add("Content-Type", tipoSalida)
            ex.sendResponseHeaders(r.codigo, salida.size.toLong())
            ex.responseBody.use { it.write(salida) }
        } catch (t: Throwable) {
            t.printStackTrace()
            val salida = """{"success":false,"message":"Error del servidor de prueba: ${t.message}","data":null}""".toByteArray()
            ex.sendResponseHeaders(500, salida.size.toLong())
            ex.responseBody.use { it.write(salida) }
        }
    }

    private fun parametros(texto: String?): Map<String, String> =
        texto.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun multipart(bytes: ByteArray, limite: String): Map<String, Parte> {
        val texto = String(bytes, Charsets.ISO_8859_1)
        return texto.split("--$limite").mapNotNull { bloque ->
            val fin = bloque.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val cabecera = bloque.substring(0, fin)
            val nombre = Regex("name=\"([^\"]*)\"").find(cabecera)?.groupValues?.get(1) ?: return@mapNotNull null
            val archivo = Regex("filename=\"([^\"]*)\"").find(cabecera)?.groupValues?.get(1)
            nombre to Parte(archivo, bloque.substring(fin + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    companion object {
        const val SEMILLA = "stubs/seed.json"
        val gson: Gson = GsonBuilder().serializeNulls().create()
    }
}
