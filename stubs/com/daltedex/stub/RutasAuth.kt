/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the calls under auth/. Password
 * sign-in, the signed-in user (yo), the Google configuration, Google sign-in with an ID token and
 * the sign-up of a new business with a Google account.
 */
package com.daltedex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64

/** El usuario como lo lee la app (models.Usuario): sin clave, con el nombre de su empresa. */
fun ServidorPrueba.usuarioJson(u: JsonObject): JsonObject = JsonObject().apply {
    listOf("id", "empresa_id", "nombre", "usuario", "rol", "rol_nombre", "sucursal_id").forEach { add(it, u.get(it)) }
    addProperty("empresa_nombre", porId("empresas", u.get("empresa_id")?.takeIf { !it.isJsonNull }?.asInt)?.get("nombre")?.asString)
    add("permisos", u.get("permisos") ?: JsonArray())
}

/** Entra solo un usuario activo de una empresa activa y vigente. */
private fun ServidorPrueba.puedeEntrar(u: JsonObject): String? {
    if (u.get("activo")?.asBoolean == false) return "Tu usuario está desactivado."
    return empresaCerrada(u)
}

/** Por qué la empresa del usuario ya no atiende (suspendida o vencida), o null; el superadmin no tiene empresa. */
fun ServidorPrueba.empresaCerrada(u: JsonObject): String? {
    val empresa = porId("empresas", u.get("empresa_id")?.takeIf { !it.isJsonNull }?.asInt) ?: return null
    if (empresa.get("estado")?.asString != "activa") return "La empresa ${empresa.get("nombre").asString} está suspendida. Comunícate con soporte."
    if ((empresa.get("vence")?.asString ?: "9999") < hoy()) return "La suscripción de ${empresa.get("nombre").asString} venció."
    return null
}

private fun ServidorPrueba.sesion(u: JsonObject) = JsonObject().apply {
    addProperty("token", nuevoToken(u.get("id").asInt))
    add("usuario", usuarioJson(u))
}

/** El contenido (payload) del ID token de Google: un JWT de tres partes en base64url. */
private fun datosDelToken(idToken: String): JsonObject? = runCatching {
    val payload = String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))
    com.google.gson.JsonParser.parseString(payload).asJsonObject
}.getOrNull()

fun ServidorPrueba.rutasAuth() {
    ruta("auth/login.php", publica = true) { p ->
        val u = lista("usuarios").map { it.asJsonObject }
            .firstOrNull { it.get("usuario").asString == p.texto("usuario") && it.get("clave").asString == p.texto("clave") }
            ?: return@ruta falla("Usuario o contraseña incorrectos.")
        puedeEntrar(u)?.let { return@ruta falla(it) }
        ok(sesion(u))
    }
    ruta("auth/yo.php") { p -> ok(usuarioJson(p.usuario!!)) }
    ruta("auth/google_config.php", publica = true) { ok(estado.getAsJsonObject("google")) }
    ruta("auth/google.php", publica = true) { p ->
        val datos = datosDelToken(p.texto("id_token").orEmpty())
        val google = estado.getAsJsonObject("google")
        if (datos == null || datos.get("aud")?.asString != google.get("client_id").asString) return@ruta falla("El token de Google no es válido.")
        val email = datos.get("email").asString
        val u = lista("usuarios").map { it.asJsonObject }.firstOrNull { it.get("email")?.asString == email }
        if (u != null) {
            puedeEntrar(u)?.let { return@ruta falla(it) }
            return@ruta ok(sesion(u).apply { addProperty("registro_requerido", false) })
        }
        ok(JsonObject().apply {
            addProperty("registro_requerido", true)
            addProperty("email", email)
            addProperty("nombres", datos.get("given_name")?.asString)
            addProperty("apellidos", datos.get("family_name")?.asString)
            add("prueba_dias", google.get("prueba_dias"))
            add("prueba_plan", google.get("prueba_plan"))
        })
    }
    ruta("auth/google_registro.php", publica = true) { p ->
        val datos = datosDelToken(p.texto("id_token").orEmpty()) ?: return@ruta falla("El token de Google no es válido.")
        val email = datos.get("email").asString
        if (lista("usuarios").any { it.asJsonObject.get("email")?.asString == email }) return@ruta falla("Ese correo ya tiene una cuenta.")
        if (p.texto("dni").orEmpty().length != 8) return@ruta falla("El DNI debe tener 8 dígitos.")
        val google = estado.getAsJsonObject("google")
        val empresa = JsonObject().apply {
            addProperty("id", nuevoId("empresas"))
            addProperty("nombre", p.texto("nombre_empresa"))
            addProperty("estado", "activa")
            addProperty("plan", google.get("prueba_plan").asString)
            addProperty("vence", hoyMas(google.get("prueba_dias").asInt))
        }
        lista("empresas").add(empresa)
        val u = JsonObject().apply {
            addProperty("id", nuevoId("usuarios"))
            addProperty("empresa_id", empresa.get("id").asInt)
            addProperty("nombre", "${p.texto("nombres")} ${p.texto("apellidos")}")
            addProperty("usuario", email.substringBefore('@'))
            addProperty("clave", "")
            addProperty("email", email)
            addProperty("dni", p.texto("dni"))
            addProperty("celular", p.texto("celular"))
            addProperty("rol", "admin")
            addProperty("rol_nombre", "Administrador")
            add("sucursal_id", null)
            addProperty("activo", true)
            add("permisos", estado.getAsJsonObject("permisos_por_rol").get("admin").deepCopy())
        }
        lista("usuarios").add(u)
        ok(sesion(u).apply { addProperty("registro_requerido", false) })
    }
}
