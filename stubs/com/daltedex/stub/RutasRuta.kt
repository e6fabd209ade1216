/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the calls under ruta/. The
 * notices (incidencias) a collector sends and the office answers or reopens, the request to open
 * the collector's cash box, and the saved order of the route.
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.LocalTime

fun ServidorPrueba.nombreCliente(prestamoId: Int?): String? =
    porId("prestamos", prestamoId)?.let { porId("clientes", it.int("cliente_id")) }
        ?.let { "${it.str("nombres")} ${it.str("apellidos")}" }

/** La caja del día del usuario, si la tiene. */
fun ServidorPrueba.cajaDeHoy(usuarioId: Int): JsonObject? = lista("cajas").map { it.asJsonObject }
    .firstOrNull { it.int("usuario_id") == usuarioId && it.str("dia") == hoy() }

/** La incidencia como la leen Aviso y AvisoOficina. */
private fun ServidorPrueba.incidenciaJson(i: JsonObject) = JsonObject().apply {
    listOf("id", "tipo", "descripcion", "estado", "respuesta", "resuelta_en", "prestamo_id").forEach { add(it, i.get(it)) }
    addProperty("tipo_nom", estado.getAsJsonObject("tipos_incidencia").get(i.str("tipo"))?.asString ?: "Otra cosa")
    addProperty("abierta", i.str("estado") == "abierta")
    addProperty("resuelta_por", porId("usuarios", i.int("resuelta_por"))?.str("nombre"))
    addProperty("cliente", nombreCliente(i.int("prestamo_id")))
    addProperty("cobrador", porId("usuarios", i.int("cobrador_id"))?.str("nombre"))
    addProperty("creado_en", "${i.str("fecha")} ${i.str("hora")}")
}

private fun ServidorPrueba.incidencias(empresaId: Int) = lista("incidencias").map { it.asJsonObject }
    .filter { it.int("empresa_id") == empresaId }.sortedByDescending { "${it.str("fecha")} ${it.str("hora")}" }

private fun ServidorPrueba.nuevaIncidencia(u: JsonObject, prestamoId: Int, tipo: String, descripcion: String) = JsonObject().apply {
    addProperty("id", nuevoId("incidencias"))
    addProperty("empresa_id", u.int("empresa_id"))
    addProperty("cobrador_id", u.int("id"))
    addProperty("prestamo_id", prestamoId)
    addProperty("tipo", tipo)
    addProperty("descripcion", descripcion)
    addProperty("estado", "abierta")
    add("respuesta", null); add("resuelta_por", null); add("resuelta_en", null)
    addProperty("fecha", hoy())
    addProperty("hora", LocalTime.now().withNano(0).toString())
}.also { lista("incidencias").add(it) }

fun ServidorPrueba.rutasRuta() {
    ruta("ruta/incidencias.php") { p ->
        val u = p.usuario!!
        val cobrador = p.entero("cobrador_id") ?: u.int("id")
        val propias = incidencias(u.int("empresa_id")).filter { it.int("cobrador_id") == cobrador }
        ok(JsonObject().apply {
            addProperty("cobrador_id", cobrador)
            addProperty("abiertas", propias.count { it.str("estado") == "abierta" })
            add("incidencias", ServidorPrueba.gson.toJsonTree(propias.map { incidenciaJson(it) }))
        })
    }
    ruta("ruta/incidencia.php") { p ->
        val descripcion = p.texto("descripcion")?.trim().orEmpty()
        if (descripcion.isEmpty()) return@ruta falla("Escribe qué pasó.", 422)
        val i = nuevaIncidencia(p.usuario!!, p.entero("prestamo_id") ?: 0, p.texto("tipo") ?: "otro", descripcion)
        ok(incidenciaJson(i).apply { add("incidencia_id", i.get("id")) })
    }
    ruta("ruta/pedir_caja.php") { p ->
        val u = p.usuario!!
        val caja = cajaDeHoy(u.int("id"))
        if (caja?.str("estado") == "abierta") return@ruta falla("Tu caja de hoy ya está abierta.", 409)
        val tipo = if (caja == null) "abrir_caja" else "reabrir_caja"
        val previa = incidencias(u.int("empresa_id")).firstOrNull {
            it.int("cobrador_id") == u.int("id") && it.str("tipo") == tipo && it.str("estado") == "abierta" && it.str("fecha") == hoy()
        }
        val i = previa ?: nuevaIncidencia(u, 0, tipo, p.texto("nota")?.ifBlank { null }
            ?: if (caja == null) "Pide que le abran la caja de hoy." else "Pide que le reabran la caja de hoy.")
        ok(JsonObject().apply {
            add("incidencia_id", i.get("id")); addProperty("tipo", tipo)
            addProperty("pedido_en", "${i.str("fecha")} ${i.str("hora")}"); addProperty("duplicado", previa != null)
        })
    }
    // El orden es de clientes: los enviados van primero, en ese orden; el resto los sigue.
    ruta("ruta/orden.php") { p ->
        val ids = p.cuerpo.getAsJsonArray("orden")?.map { it.asInt }.orEmpty()
        val u = p.usuario!!
        val propios = lista("clientes").map { it.asJsonObject }.filter { it.int("cobrador_id") == u.int("id") }
        propios.sortedWith(compareBy({ ids.indexOf(it.int("id")).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.int("orden") }))
            .forEachIndexed { n, c -> c.addProperty("orden", n + 1) }
        ok(mapOf("guardados" to ids.count { id -> propios.any { it.int("id") == id } }))
    }
    ruta("ruta/avisos_oficina.php") { p ->
        val u = p.usuario!!
        val todas = incidencias(u.int("empresa_id"))
        val estadoPedido = p.texto("estado") ?: "abierta"
        ok(JsonObject().apply {
            addProperty("estado", estadoPedido)
            addProperty("abiertas", todas.count { it.str("estado") == "abierta" })
            addProperty("resueltas", todas.count { it.str("estado") == "resuelta" })
            addProperty("puede_resolver", u.getAsJsonArray("permisos").any { it.asString == "incidencias.resolver" })
            add("avisos", ServidorPrueba.gson.toJsonTree(todas.filter { it.str("estado") == estadoPedido }.map { incidenciaJson(it) }))
        })
    }
    fun cambiar(p: Peticion, debeEstar: String, cambio: JsonObject.() -> Unit): Respuesta {
        val u = p.usuario!!
        if (u.getAsJsonArray("permisos").none { it.asString == "incidencias.resolver" })
            return falla("No tienes permiso para atender avisos.", 403)
        val i = incidencias(u.int("empresa_id")).firstOrNull { it.int("id") == p.entero("id") }
            ?: return falla("Aviso no encontrado.", 404)
        if (i.str("estado") != debeEstar) return falla("Ese aviso ya no está $debeEstar.", 409)
        i.cambio()
        return ok(JsonObject().apply { add("id", i.get("id")); add("estado", i.get("estado")); add("prestamo_id", i.get("prestamo_id")) })
    }
    ruta("ruta/aviso_resolver.php") { p ->
        cambiar(p, "abierta") {
            addProperty("estado", "resuelta")
            addProperty("respuesta", p.texto("respuesta")?.trim()?.ifEmpty { null })
            addProperty("resuelta_por", p.usuario!!.int("id"))
            addProperty("resuelta_en", LocalDateTime.now().withNano(0).toString().replace('T', ' '))
        }
    }
    ruta("ruta/aviso_reabrir.php") { p ->
        cambiar(p, "resuelta") {
            addProperty("estado", "abierta")
            add("respuesta", null); add("resuelta_por", null); add("resuelta_en", null)
        }
    }
}
