/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the office administration. The
 * company's settings (panel/configuracion.php).
 */
package com.daltedex.stub

import com.google.gson.JsonObject

/** La configuración de la empresa del usuario (una por empresa, en "configuracion"). */
fun ServidorPrueba.configuracionDe(u: JsonObject): JsonObject =
    lista("configuracion").map { it.asJsonObject }.firstOrNull { it.int("empresa_id") == u.int("empresa_id") }
        ?: JsonObject().apply {
            addProperty("empresa_id", u.int("empresa_id")); addProperty("nombre_sistema", "")
            addProperty("dias_no_cobro", "dom"); addProperty("mora_tipo", "ninguna")
        }.also { lista("configuracion").add(it) }

private fun ServidorPrueba.puedeGestionar(u: JsonObject) = u.getAsJsonArray("permisos")?.any { it.asString == "usuarios.gestionar" } == true

fun ServidorPrueba.rutasOficina() {
    ruta("panel/configuracion.php") { p ->
        val u = p.usuario!!
        val c = configuracionDe(u)
        if (p.metodo == "POST") {
            if (!puedeGestionar(u)) return@ruta falla("Tu rol no puede cambiar la configuración.", 403)
            if (p.texto("nombre_sistema").isNullOrBlank()) return@ruta falla("Escribe el nombre del negocio.", 422)
            val tipo = p.texto("mora_tipo") ?: "ninguna"
            if (tipo !in listOf("ninguna", "fijo", "porcentaje")) return@ruta falla("Tipo de mora no válido.", 422)
            if (tipo != "ninguna" && (p.numero("mora_valor") ?: 0.0) <= 0) return@ruta falla("El valor de la mora debe ser mayor a cero.", 422)
            if ((p.numero("mora_gracia") ?: 0.0) < 0 || (p.numero("mora_tope") ?: 0.0) < 0) return@ruta falla("La gracia y el tope no pueden ser negativos.", 422)
            listOf("nombre_sistema", "dias_no_cobro", "mora_tipo", "mora_valor", "mora_gracia", "mora_tope",
                "titular_nombre", "titular_doc", "titular_direccion").forEach { c.add(it, p.cuerpo.get(it)) }
        }
        ok(mapOf("configuracion" to c, "puede_editar" to puedeGestionar(u)))
    }
}
