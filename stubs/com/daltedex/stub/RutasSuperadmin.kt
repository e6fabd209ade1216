/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the platform's calls under
 * superadmin/. Companies with their situation, plan, users and subscription payments; entering a
 * company as its admin and coming back; billing, the platform audit log, plans, the brand and the
 * app's versions (published into "app_versiones", which app/version.php offers). Only the
 * superadmin's token is accepted, except by volver.php, which takes the entry's own token.
 */
package com.daltedex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

private const val POR_PAGINA = 10
private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
private val SA_OK = mapOf("ok" to true)

private fun ServidorPrueba.objetos(nombre: String) = lista(nombre).map { it.asJsonObject }
/** La entrada del superadmin a una empresa que sigue abierta con ese token, o null. */
fun ServidorPrueba.entradaActiva(token: String?) = objetos("suplantaciones").firstOrNull { it.str("token") == token && it.get("activa").asBoolean }
private fun ServidorPrueba.plataforma() = estado.getAsJsonObject("plataforma")
private fun ServidorPrueba.marca() = estado.getAsJsonObject("marca")

/** El plan de una empresa, guardado por su clave (o, en la semilla, por su nombre). */
private fun ServidorPrueba.planDe(e: JsonObject) =
    objetos("planes").firstOrNull { it.str("clave") == e.str("plan") || it.str("nombre") == e.str("plan") }

private fun promoVigente(p: JsonObject) = p.str("precio_promo") != null && (p.str("promo_hasta") ?: "9999") >= hoy()
private fun precioVigente(p: JsonObject?) = p?.let { if (promoVigente(it)) it.num("precio_promo") else it.num("precio") } ?: 0.0
private fun diasHasta(fecha: String?) = fecha?.let { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it)).toInt() }
private fun ultimosMeses(n: Int) = (n - 1 downTo 0).map { LocalDate.now().minusMonths(it.toLong()).toString().take(7) }
private fun etiquetaMes(ym: String) = MESES[ym.substring(5, 7).toInt() - 1]
private fun anulado(o: JsonObject) = o.get("anulado")?.asBoolean == true

/** activa, por_vencer (7 días o menos), vencida o suspendida. */
private fun situacion(e: JsonObject): String {
    val dias = diasHasta(e.str("vence"))
    return when {
        e.str("estado") != "activa" -> "suspendida"
        dias != null && dias < 0 -> "vencida"
        dias != null && dias <= 7 -> "por_vencer"
        else -> "activa"
    }
}

private fun ServidorPrueba.anotar(quien: JsonObject?, accion: String, entidad: String, empresaId: Int?, detalle: String?) {
    lista("auditoria_plataforma").add(JsonObject().apply {
        addProperty("id", nuevoId("auditoria_plataforma"))
        addProperty("fecha", hoy())
        addProperty("hora", LocalTime.now().toString().take(5))
        addProperty("empresa_id", empresaId)
        addProperty("usuario_id", quien?.int("id"))
        addProperty("accion", accion)
        addProperty("entidad", entidad)
        addProperty("detalle", detalle)
        addProperty("ip", "127.0.0.1")
    })
}

/** Agrega pagina y paginas a la respuesta y devuelve los elementos de la página pedida (p). */
private fun <T> JsonObject.paginar(todos: List<T>, p: Peticion): List<T> {
    val n = (p.entero("p") ?: 1).coerceAtLeast(1)
    addProperty("pagina", n)
    addProperty("paginas", maxOf(1, (todos.size + POR_PAGINA - 1) / POR_PAGINA))
    return todos.drop((n - 1) * POR_PAGINA).take(POR_PAGINA)
}

private fun arreglo(l: List<Any?>) = ServidorPrueba.gson.toJsonTree(l).asJsonArray

private fun ServidorPrueba.empresaFila(e: JsonObject) = JsonObject().apply {
    addProperty("id", e.int("id"))
    addProperty("nombre", e.str("nombre"))
    addProperty("estado", e.str("estado"))
    addProperty("plan", planDe(e)?.str("nombre"))
    addProperty("fecha_vencimiento", e.str("vence"))
    addProperty("dias_restantes", diasHasta(e.str("vence")))
    addProperty("situacion", situacion(e))
    addProperty("celular", e.str("celular"))
}

private fun ServidorPrueba.empresaMini(e: JsonObject) = JsonObject().apply {
    addProperty("id", e.int("id"))
    addProperty("nombre", e.str("nombre"))
    addProperty("plan", planDe(e)?.str("nombre"))
    addProperty("plan_precio", precioVigente(planDe(e)))
}

private fun ServidorPrueba.nombreMetodo(clave: String?) = plataforma().getAsJsonArray("metodos_pago")
    .map { it.asJsonObject }.firstOrNull { it.str("clave") == clave }?.str("nombre") ?: clave

/** Un pago de suscripción como lo leen la ficha y la facturación. */
private fun ServidorPrueba.pagoJson(pg: JsonObject) = pg.deepCopy().apply {
    val e = porId("empresas", pg.int("empresa_id"))
    addProperty("empresa", e?.str("nombre"))
    addProperty("plan", e?.let { planDe(it)?.str("nombre") })
    addProperty("metodo", nombreMetodo(pg.str("metodo")))
    addProperty("registrado_nom", porId("usuarios", pg.int("registrado_por"))?.str("nombre"))
}

private fun ServidorPrueba.fichaEmpresa(e: JsonObject) = empresaFila(e).apply {
    val plan = planDe(e)
    val id = e.int("id")
    val usuarios = objetos("usuarios").filter { it.int("empresa_id") == id }
    addProperty("plan_clave", plan?.str("clave"))
    addProperty("plan_precio", precioVigente(plan))
    addProperty("creado_en", e.str("creado"))
    listOf("ruc", "razon_social", "titular", "titular_doc", "email", "direccion", "reniec_token").forEach { add(it, e.get(it)) }
    add("uso", JsonObject().apply {
        addProperty("clientes", objetos("clientes").count { it.int("empresa_id") == id })
        add("max_clientes", plan?.get("max_clientes"))
        addProperty("cobradores", usuarios.count { it.str("rol") == "cobrador" })
        add("max_cobradores", plan?.get("max_cobradores"))
    })
    add("usuarios", JsonArray().apply {
        usuarios.forEach { u -> add(JsonObject().apply { listOf("id", "usuario", "nombre", "rol", "activo").forEach { add(it, u.get(it)) } }) }
    })
    add("pagos", JsonArray().apply {
        objetos("pagos_suscripcion").filter { it.int("empresa_id") == id }.sortedByDescending { it.int("id") }.forEach { add(pagoJson(it)) }
    })
}

/** Extiende la suscripción desde su vencimiento (o desde hoy, si ya venció) y devuelve la nueva fecha. */
private fun extender(e: JsonObject, dias: Int): String =
    LocalDate.parse(maxOf(e.str("vence") ?: hoy(), hoy())).plusDays(dias.toLong()).toString().also { e.addProperty("vence", it) }

private fun ServidorPrueba.errorDePago(p: Peticion) = when {
    (p.numero("monto") ?: 0.0) <= 0.0 -> "El monto debe ser mayor que cero."
    plataforma().getAsJsonArray("metodos_pago").none { it.asJsonObject.str("clave") == p.texto("metodo") } -> "Elige el método de pago."
    else -> null
}

private fun ServidorPrueba.nuevoPago(p: Peticion, e: JsonObject, dias: Int, hasta: String?): JsonObject {
    val id = nuevoId("pagos_suscripcion")
    return JsonObject().apply {
        addProperty("id", id)
        addProperty("empresa_id", e.int("id"))
        addProperty("num_doc", "%s-%06d".format(marca().str("boleta_serie"), id))
        addProperty("monto", redondear(p.numero("monto")!!))
        addProperty("metodo", p.texto("metodo"))
        addProperty("fecha_pago", p.texto("fecha_pago")?.ifBlank { null } ?: hoy())
        addProperty("dias", dias)
        addProperty("hasta", hasta)
        addProperty("referencia", p.texto("referencia"))
        addProperty("nota", p.texto("nota"))
        addProperty("anulado", false)
        add("anulado_motivo", JsonNull.INSTANCE)
        addProperty("registrado_por", p.usuario!!.int("id"))
    }.also { lista("pagos_suscripcion").add(it) }
}

private fun valorSql(v: JsonElement): String = when {
    v.isJsonNull -> "NULL"
    v.isJsonPrimitive && !v.asJsonPrimitive.isString -> v.asString
    else -> "'" + (if (v.isJsonPrimitive) v.asString else v.toString()).replace("'", "''") + "'"
}

/** "2.1" → "2.2": el siguiente nombre de versión. */
private fun siguienteVersion(nombre: String) =
    nombre.split('.').let { it.dropLast(1) + ((it.last().toIntOrNull() ?: 0) + 1).toString() }.joinToString(".")

/** Solo el superadmin de la plataforma. */
private fun ServidorPrueba.rutaSa(nombre: String, manejar: (Peticion) -> Respuesta) = ruta("superadmin/$nombre") { p ->
    if (p.usuario?.str("rol") != "superadmin") falla("Solo el superadmin de la plataforma puede hacer esto.", 403) else manejar(p)
}

fun ServidorPrueba.rutasSuperadmin() {
    rutaSa("index.php") {
        val empresas = objetos("empresas")
        val cuenta = empresas.groupingBy { situacion(it) }.eachCount()
        val situ = JsonObject().apply {
            mapOf("activas" to "activa", "por_vencer" to "por_vencer", "vencidas" to "vencida", "suspendidas" to "suspendida")
                .forEach { (k, s) -> addProperty(k, cuenta[s] ?: 0) }
        }
        val pagos = objetos("pagos_suscripcion").filterNot { anulado(it) }
        fun cobrado(ym: String) = redondear(pagos.filter { it.str("fecha_pago")!!.startsWith(ym) }.sumOf { it.num("monto") })
        ok(situ.deepCopy().apply {
            addProperty("mrr", redondear(empresas.filter { situacion(it) in setOf("activa", "por_vencer") }.sumOf { precioVigente(planDe(it)) }))
            addProperty("cobrado_mes", cobrado(hoy().take(7)))
            addProperty("total_empresas", empresas.size)
            addProperty("total_usuarios", objetos("usuarios").count { it.str("empresa_id") != null })
            addProperty("total_clientes", lista("clientes").size())
            addProperty("total_prestamos", lista("prestamos").size())
            add("empresas", JsonArray().apply { empresas.sortedBy { it.str("nombre") }.forEach { add(empresaFila(it)) } })
            add("situacion", situ)
            add("ingresos_meses", arreglo(ultimosMeses(6).map { mapOf("label" to etiquetaMes(it), "monto" to cobrado(it)) }))
        })
    }

    rutaSa("catalogos.php") {
        ok(JsonObject().apply {
            add("planes", JsonArray().apply {
                objetos("planes").filter { it.get("activo").asBoolean }.sortedBy { it.int("orden") }.forEach { pl ->
                    add(JsonObject().apply {
                        listOf("clave", "nombre", "precio", "max_clientes", "max_cobradores").forEach { add(it, pl.get(it)) }
                        addProperty("precio_vigente", precioVigente(pl))
                        addProperty("promo_texto", pl.str("promo_texto")?.takeIf { promoVigente(pl) && it.isNotBlank() })
                    })
                }
            })
            listOf("metodos_pago", "temas", "dias_acceso", "dias_renovar", "datos_titular").forEach { add(it, plataforma().get(it)) }
        })
    }

    rutaSa("empresa.php") { p -> porId("empresas", p.entero("id"))?.let { ok(fichaEmpresa(it)) } ?: falla("No existe la empresa.") }

    rutaSa("empresa_crear.php") { p ->
        val nombre = p.texto("nombre")?.trim().orEmpty()
        val usuario = p.texto("admin_usuario")?.trim().orEmpty()
        val clave = p.texto("admin_clave").orEmpty()
        val plan = objetos("planes").firstOrNull { it.str("clave") == p.texto("plan") }
        val error = when {
            nombre.isEmpty() -> "Escribe el nombre de la empresa."
            plan == null -> "Elige el plan."
            p.texto("admin_nombre").isNullOrBlank() || usuario.isEmpty() -> "Escribe el nombre y el usuario del administrador."
            clave.length < 6 -> "La clave del administrador debe tener al menos 6 caracteres."
            objetos("usuarios").any { it.str("usuario") == usuario } -> "El usuario $usuario ya existe."
            else -> null
        }
        if (error != null) return@rutaSa falla(error)
        val e = JsonObject().apply {
            addProperty("id", nuevoId("empresas"))
            addProperty("nombre", nombre)
            addProperty("estado", "activa")
            addProperty("plan", plan!!.str("clave"))
            addProperty("vence", hoyMas(p.entero("dias") ?: 30))
            addProperty("creado", hoy())
            listOf("tema", "celular", "email", "ruc", "razon_social", "titular", "titular_doc", "direccion")
                .forEach { addProperty(it, p.texto(it)?.trim()?.ifEmpty { null }) }
        }
        lista("empresas").add(e)
        lista("usuarios").add(JsonObject().apply {
            addProperty("id", nuevoId("usuarios"))
            addProperty("empresa_id", e.int("id"))
            addProperty("nombre", p.texto("admin_nombre")!!.trim())
            addProperty("usuario", usuario)
            addProperty("clave", clave)
            addProperty("email", e.str("email"))
            addProperty("rol", "admin")
            addProperty("rol_nombre", "Administrador")
            add("sucursal_id", JsonNull.INSTANCE)
            addProperty("activo", true)
            add("permisos", estado.getAsJsonObject("permisos_por_rol").get("admin").deepCopy())
        })
        anotar(p.usuario, "crear_empresa", "empresa", e.int("id"), "$nombre · plan ${plan!!.str("nombre")}")
        ok(mapOf("empresa_id" to e.int("id")), "Empresa $nombre creada.")
    }

    rutaSa("empresa_editar.php") { p ->
        val e = porId("empresas", p.entero("id")) ?: return@rutaSa falla("No existe la empresa.")
        val nombre = p.texto("nombre")?.trim().orEmpty()
        val vence = p.texto("fecha_vencimiento")?.trim().orEmpty()
        val plan = objetos("planes").firstOrNull { it.str("clave") == p.texto("plan") }
        val error = when {
            nombre.isEmpty() -> "Escribe el nombre de la empresa."
            plan == null -> "Elige el plan."
            runCatching { LocalDate.parse(vence) }.isFailure -> "La fecha de vencimiento va como aaaa-mm-dd."
            else -> null
        }
        if (error != null) return@rutaSa falla(error)
        e.addProperty("nombre", nombre)
        e.addProperty("plan", plan!!.str("clave"))
        e.addProperty("vence", vence)
        e.addProperty("reniec_token", p.texto("reniec_token")?.ifBlank { null })
        anotar(p.usuario, "editar_empresa", "empresa", e.int("id"), "$nombre · plan ${plan.str("nombre")} · vence $vence")
        ok(SA_OK, "Empresa actualizada.")
    }

    rutaSa("empresa_estado.php") { p ->
        val e = porId("empresas", p.entero("id")) ?: return@rutaSa falla("No existe la empresa.")
        val nuevo = p.texto("estado")
        if (nuevo != "activa" && nuevo != "suspendida") return@rutaSa falla("Estado no válido.")
        e.addProperty("estado", nuevo)
        anotar(p.usuario, if (nuevo == "activa") "reactivar" else "suspender", "empresa", e.int("id"), e.str("nombre"))
        ok(SA_OK, if (nuevo == "activa") "Empresa reactivada." else "Empresa suspendida.")
    }

    rutaSa("empresa_renovar.php") { p ->
        val e = porId("empresas", p.entero("id")) ?: return@rutaSa falla("No existe la empresa.")
        val dias = p.entero("dias") ?: 0
        val sinCobro = p.logico("sin_cobro") == true
        val error = if (dias <= 0) "Elige por cuántos días renovar." else if (sinCobro) null else errorDePago(p)
        if (error != null) return@rutaSa falla(error)
        val hasta = extender(e, dias)
        val pagoId = if (sinCobro) 0 else nuevoPago(p, e, dias, hasta).int("id")
        anotar(p.usuario, "renovar", "empresa", e.int("id"), "+$dias días hasta $hasta" + if (sinCobro) " (sin cobro)" else "")
        ok(mapOf("pago_id" to pagoId, "hasta" to hasta, "sin_cobro" to sinCobro), "Suscripción renovada hasta $hasta.")
    }

    rutaSa("respaldo.php") { p ->
        val e = porId("empresas", p.entero("empresa")) ?: return@rutaSa falla("No existe la empresa.")
        val id = e.int("id")
        val prestamos = objetos("prestamos").filter { it.int("empresa_id") == id }.map { it.int("id") }.toSet()
        val tablas = listOf("usuarios", "sucursales", "clientes", "prestamos", "cajas")
            .associateWith { t -> objetos(t).filter { it.int("empresa_id") == id } } +
            ("pagos" to objetos("pagos").filter { it.int("prestamo_id") in prestamos })
        val filas = tablas.mapValues { (_, l) -> l.map { it.deepCopy().apply { remove("clave") } } }
        anotar(p.usuario, "respaldo", "empresa", id, p.texto("formato"))
        val nombre = "respaldo-empresa-$id-${hoy()}"
        if (p.texto("formato") == "sql") Respuesta.Archivo("application/sql", "$nombre.sql", filas.flatMap { (t, l) ->
            l.map { o -> "INSERT INTO $t (${o.keySet().joinToString()}) VALUES (${o.entrySet().joinToString { valorSql(it.value) }});" }
        }.joinToString("\n").toByteArray())
        else Respuesta.Archivo(TIPO_XLSX, "$nombre.xlsx",
            xlsx("Respaldo", listOf("Tabla", "Id", "Datos"), filas.flatMap { (t, l) -> l.map { listOf(t, it.int("id"), it.toString()) } }))
    }

    rutaSa("entrar.php") { p ->
        val e = porId("empresas", p.entero("empresa_id")) ?: return@rutaSa falla("No existe la empresa.")
        val admin = objetos("usuarios").firstOrNull { it.int("empresa_id") == e.int("id") && it.str("rol") == "admin" && it.get("activo").asBoolean }
            ?: return@rutaSa falla("La empresa no tiene un administrador activo.")
        val token = nuevoToken(admin.int("id"))
        lista("suplantaciones").add(JsonObject().apply {
            addProperty("token", token)
            addProperty("empresa_id", e.int("id"))
            addProperty("usuario_id", admin.int("id"))
            addProperty("superadmin_id", p.usuario!!.int("id"))
            addProperty("activa", true)
        })
        anotar(p.usuario, "entrar", "empresa", e.int("id"), "como ${admin.str("nombre")}")
        ok(JsonObject().apply {
            addProperty("token", token)
            add("usuario", usuarioJson(admin))
            add("suplantacion", JsonObject().apply {
                addProperty("superadmin", p.usuario!!.str("nombre"))
                addProperty("empresa", e.str("nombre"))
                addProperty("como", admin.str("nombre"))
                add("minutos", plataforma().get("minutos_suplantacion"))
            })
        })
    }

    // Llega con el token de la entrada que se deja: se termina y ese token deja de valer.
    ruta("superadmin/volver.php") { p ->
        val s = entradaActiva(p.token) ?: return@ruta falla("No hay una entrada que terminar.")
        s.addProperty("activa", false)
        olvidarToken(p.token!!)
        anotar(porId("usuarios", s.int("superadmin_id")), "volver", "empresa", s.int("empresa_id"), "como ${p.usuario!!.str("nombre")}")
        ok(SA_OK, "Volviste al panel.")
    }

    rutaSa("clave_reset.php") { p ->
        val u = porId("usuarios", p.entero("usuario_id"))?.takeIf { it.int("empresa_id") == p.entero("empresa_id") }
            ?: return@rutaSa falla("El usuario no es de esta empresa.")
        val clave = p.texto("clave").orEmpty()
        if (clave.length < 6) return@rutaSa falla("La nueva clave debe tener al menos 6 caracteres.")
        u.addProperty("clave", clave)
        anotar(p.usuario, "restablecer_clave", "usuario", u.int("empresa_id"), u.str("usuario"))
        ok(SA_OK, "Clave de ${u.str("usuario")} restablecida.")
    }

    rutaSa("mi_clave.php") { p ->
        val u = p.usuario!!
        val nueva = p.texto("nueva").orEmpty()
        val error = when {
            p.texto("actual") != u.str("clave") -> "Tu contraseña actual no es correcta."
            nueva.length < 6 -> "La nueva contraseña debe tener al menos 6 caracteres."
            nueva != p.texto("repetir") -> "Las contraseñas nuevas no coinciden."
            else -> null
        }
        if (error != null) return@rutaSa falla(error)
        u.addProperty("clave", nueva)
        anotar(u, "cambiar_clave", "usuario", null, u.str("usuario"))
        ok(SA_OK, "Tu contraseña quedó cambiada.")
    }

    rutaSa("pago_registrar.php") { p ->
        val e = porId("empresas", p.entero("empresa_id")) ?: return@rutaSa falla("Elige la empresa.")
        errorDePago(p)?.let { return@rutaSa falla(it) }
        val dias = p.entero("dias") ?: 0
        val pg = nuevoPago(p, e, dias, if (dias > 0) extender(e, dias) else null)
        anotar(p.usuario, "registrar_pago", "pago", e.int("id"), "${pg.str("num_doc")} S/ %.2f".format(pg.num("monto")))
        ok(mapOf("pago_id" to pg.int("id"), "hasta" to pg.str("hasta")), "Pago ${pg.str("num_doc")} registrado.")
    }

    rutaSa("pago_anular.php") { p ->
        val pg = porId("pagos_suscripcion", p.entero("pago_id")) ?: return@rutaSa falla("No existe el pago.")
        val motivo = p.texto("motivo")?.trim().orEmpty()
        if (anulado(pg)) return@rutaSa falla("El pago ya está anulado.")
        if (motivo.isEmpty()) return@rutaSa falla("Escribe el motivo de la anulación.")
        pg.addProperty("anulado", true)
        pg.addProperty("anulado_motivo", motivo)
        anotar(p.usuario, "anular_pago", "pago", pg.int("empresa_id"), "${pg.str("num_doc")}: $motivo")
        ok(SA_OK, "Pago ${pg.str("num_doc")} anulado.")
    }

    rutaSa("comprobante_pdf.php") { p ->
        val pg = porId("pagos_suscripcion", p.entero("id")) ?: return@rutaSa falla("No existe el pago.")
        val m = marca()
        val e = porId("empresas", pg.int("empresa_id"))
        val lineas = listOfNotNull(
            pg.str("num_doc"),
            "${m.str("emisor_nombre")} · ${m.str("emisor_doc_tipo")} ${m.str("emisor_doc")}",
            m.str("emisor_direccion"),
            "Tel. ${m.str("emisor_telefono")} · ${m.str("emisor_email")}",
            "",
            "Cliente: ${e?.str("nombre")}" + (e?.str("ruc")?.let { " · RUC $it" } ?: ""),
            "Fecha: ${pg.str("fecha_pago")}",
            "Concepto: suscripción ${e?.let { planDe(it)?.str("nombre") }.orEmpty()}" +
                (if (pg.int("dias") > 0) " por ${pg.int("dias")} días, hasta ${pg.str("hasta")}" else ""),
            "Método: ${nombreMetodo(pg.str("metodo"))} ${pg.str("referencia").orEmpty()}",
            "Total: S/ %.2f".format(pg.num("monto")),
            if (anulado(pg)) "ANULADO: ${pg.str("anulado_motivo")}" else null,
            "",
            m.str("boleta_leyenda"),
        )
        Respuesta.Archivo(TIPO_PDF, "comprobante-${pg.str("num_doc")}.pdf", pdf(m.str("boleta_titulo") ?: "Comprobante", lineas))
    }

    rutaSa("facturacion.php") { p ->
        val todos = objetos("pagos_suscripcion")
        val validos = todos.filterNot { anulado(it) }
        fun suma(l: List<JsonObject>) = redondear(l.filterNot { anulado(it) }.sumOf { it.num("monto") })
        fun del(ym: String) = validos.filter { it.str("fecha_pago")!!.startsWith(ym) }
        val mes = del(hoy().take(7))
        val filtrados = todos.filter { pg ->
            val fecha = pg.str("fecha_pago")!!
            (p.logico("anulados") == true || !anulado(pg)) &&
                (p.entero("empresa") == null || pg.int("empresa_id") == p.entero("empresa")) &&
                fecha >= p.texto("desde").orEmpty() && fecha <= (p.texto("hasta") ?: "9999") &&
                (p.texto("metodo") == null || pg.str("metodo") == p.texto("metodo"))
        }.sortedWith(compareByDescending<JsonObject> { it.str("fecha_pago") }.thenByDescending { it.int("id") })
        ok(JsonObject().apply {
            add("kpi", ServidorPrueba.gson.toJsonTree(mapOf(
                "mes" to suma(mes), "mes_anterior" to suma(del(LocalDate.now().minusMonths(1).toString().take(7))),
                "anio" to suma(del(hoy().take(4))), "total" to suma(validos), "pagos_mes" to mes.size,
                "empresas_mes" to mes.map { it.int("empresa_id") }.distinct().size,
            )))
            add("por_mes", arreglo(ultimosMeses(6).map { ym ->
                mapOf("ym" to ym, "etiqueta" to etiquetaMes(ym), "total" to suma(del(ym)), "n" to del(ym).size)
            }))
            add("pagos", JsonArray().apply { paginar(filtrados, p).forEach { add(pagoJson(it)) } })
            addProperty("total_registros", filtrados.size)
            addProperty("total_filtrado", suma(filtrados))
            add("empresas", JsonArray().apply { objetos("empresas").sortedBy { it.str("nombre") }.forEach { add(empresaMini(it)) } })
            add("dias_pago", plataforma().get("dias_pago"))
        })
    }

    rutaSa("auditoria.php") { p ->
        val todos = objetos("auditoria_plataforma")
        val texto = p.texto("texto")?.lowercase()
        val filas = todos.filter { a ->
            (p.texto("accion") == null || a.str("accion") == p.texto("accion")) &&
                (p.entero("empresa") == null || a.int("empresa_id") == p.entero("empresa")) &&
                a.str("fecha")!! >= p.texto("desde").orEmpty() && a.str("fecha")!! <= (p.texto("hasta") ?: "9999")
        }.map { a ->
            JsonObject().apply {
                addProperty("id", a.int("id"))
                addProperty("fecha", "${a.str("fecha")} ${a.str("hora")}")
                addProperty("empresa", porId("empresas", a.int("empresa_id"))?.str("nombre"))
                addProperty("usuario", porId("usuarios", a.int("usuario_id"))?.str("nombre"))
                listOf("accion", "entidad", "detalle", "ip").forEach { add(it, a.get(it)) }
            }
        }.filter { r -> texto == null || listOf("empresa", "usuario", "accion", "entidad", "detalle").any { r.str(it)?.lowercase()?.contains(texto) == true } }
            .sortedWith(compareByDescending<JsonObject> { it.str("fecha") }.thenByDescending { it.int("id") })
        ok(JsonObject().apply {
            addProperty("total", filas.size)
            addProperty("hoy", todos.count { it.str("fecha") == hoy() })
            add("registros", JsonArray().apply { paginar(filas, p).forEach { add(it) } })
            add("acciones", arreglo(todos.mapNotNull { it.str("accion") }.distinct().sorted()))
            add("empresas", JsonArray().apply { objetos("empresas").sortedBy { it.str("nombre") }.forEach { add(empresaMini(it)) } })
        })
    }

    rutaSa("planes.php") {
        ok(mapOf("planes" to objetos("planes").sortedBy { it.int("orden") }.map { pl ->
            pl.deepCopy().apply {
                addProperty("promo_vigente", promoVigente(pl))
                addProperty("empresas", objetos("empresas").count { planDe(it) == pl })
            }
        }))
    }

    // El cuerpo trae los campos del plan con sus nombres; "nuevo" dice si se crea o se edita.
    rutaSa("plan_guardar.php") { p ->
        val clave = p.texto("clave")?.trim()?.lowercase().orEmpty()
        val nuevo = p.logico("nuevo") == true
        val existente = objetos("planes").firstOrNull { it.str("clave") == clave }
        val error = when {
            clave.isEmpty() || p.texto("nombre").isNullOrBlank() -> "Escribe la clave y el nombre del plan."
            (p.numero("precio") ?: -1.0) < 0 -> "Escribe el precio del plan."
            nuevo && existente != null -> "Ya existe un plan con la clave $clave."
            !nuevo && existente == null -> "No existe el plan $clave."
            else -> null
        }
        if (error != null) return@rutaSa falla(error)
        val plan = existente ?: JsonObject().also { lista("planes").add(it) }
        // Los campos vacíos no llegan: quedan sin promoción o sin límite.
        listOf("precio_promo", "promo_hasta", "max_cobradores", "max_clientes", "max_prestamos_activos").forEach { plan.add(it, JsonNull.INSTANCE) }
        listOf("descripcion", "promo_texto").forEach { plan.addProperty(it, "") }
        p.cuerpo.entrySet().filter { it.key != "nuevo" }.forEach { (k, v) -> plan.add(k, v) }
        plan.addProperty("clave", clave)
        anotar(p.usuario, "guardar_plan", "plan", null, clave)
        ok(SA_OK, "Plan ${plan.str("nombre")} guardado.")
    }

    rutaSa("plan_promo_quitar.php") { p ->
        val plan = objetos("planes").firstOrNull { it.str("clave") == p.texto("clave") } ?: return@rutaSa falla("No existe el plan.")
        plan.add("precio_promo", JsonNull.INSTANCE)
        plan.addProperty("promo_texto", "")
        plan.add("promo_hasta", JsonNull.INSTANCE)
        anotar(p.usuario, "quitar_promocion", "plan", null, plan.str("clave"))
        ok(SA_OK, "Promoción quitada.")
    }

    rutaSa("plan_eliminar.php") { p ->
        val plan = objetos("planes").firstOrNull { it.str("clave") == p.texto("clave") } ?: return@rutaSa falla("No existe el plan.")
        val usan = objetos("empresas").count { planDe(it) == plan }
        if (usan > 0) return@rutaSa falla("No se puede eliminar: $usan empresa(s) usan el plan ${plan.str("nombre")}.")
        lista("planes").remove(plan)
        anotar(p.usuario, "eliminar_plan", "plan", null, plan.str("clave"))
        ok(SA_OK, "Plan ${plan.str("nombre")} eliminado.")
    }

    rutaSa("marca.php") { ok(marca()) }

    // Multipart: los textos con los nombres de marca.php, y los logos en las partes logo y logo_claro.
    rutaSa("marca_guardar.php") { p ->
        val m = marca()
        m.keySet().filter { it in p.partes && it != "marca_logo" && it != "marca_logo_claro" }.forEach { k ->
            if (k == "marca_mostrar_nombre") m.addProperty(k, p.logico(k)) else m.addProperty(k, p.partes[k]!!.texto.trim())
        }
        mapOf("logo" to "marca_logo", "logo_claro" to "marca_logo_claro").forEach { (parte, campo) ->
            val archivo = p.partes[parte]?.takeIf { it.nombreArchivo != null } ?: return@forEach
            val ext = archivo.nombreArchivo!!.substringAfterLast('.', "png")
            val ruta = "archivos/marca/$parte-${System.currentTimeMillis()}.$ext"
            ruta(ruta, publica = true) { Respuesta.Archivo(if (ext == "svg") "image/svg+xml" else "image/$ext", "$parte.$ext", archivo.datos) }
            m.addProperty(campo, ruta)
        }
        anotar(p.usuario, "guardar_marca", "marca", null, m.str("marca_nombre"))
        ok(SA_OK, "Marca guardada.")
    }

    rutaSa("app_version.php") {
        val versiones = objetos("app_versiones").sortedByDescending { it.int("version_code") }
        ok(JsonObject().apply {
            add("actual", versiones.firstOrNull())
            add("historial", arreglo(versiones))
            add("limite_subida", plataforma().get("limite_apk"))
            add("manual", JsonObject().apply { addProperty("error", "No hay un APK copiado a mano en el servidor.") })
        })
    }

    // Multipart: origen, notas, obligatoria ("1"/"0") y el archivo en la parte apk.
    rutaSa("app_version_publicar.php") { p ->
        if (p.texto("origen") != "subir") return@rutaSa falla("No hay un APK copiado a mano en el servidor.")
        val apk = p.partes["apk"]?.takeIf { it.nombreArchivo != null && it.datos.isNotEmpty() } ?: return@rutaSa falla("Elige el APK.")
        if (apk.datos.size > plataforma().int("limite_apk")) return@rutaSa falla("El APK pasa el límite de subida.")
        val ultima = objetos("app_versiones").maxByOrNull { it.int("version_code") }
        val codigo = (ultima?.int("version_code") ?: 0) + 1
        val nombre = ultima?.str("version_name")?.let { siguienteVersion(it) } ?: "1.0"
        // Los usuarios bajan el APK subido: el que dan su tamaño y su sha256.
        val archivo = "archivos/apk/daltedex-$codigo.apk"
        ruta(archivo, publica = true) { Respuesta.Archivo(TIPO_APK, "daltedex-$nombre.apk", apk.datos) }
        lista("app_versiones").add(JsonObject().apply {
            addProperty("version_code", codigo)
            addProperty("version_name", nombre)
            addProperty("obligatoria", p.logico("obligatoria") == true)
            add("notas", arreglo(p.texto("notas").orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() }))
            addProperty("apk", archivo)
            addProperty("tamano", apk.datos.size)
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(apk.datos).joinToString("") { "%02x".format(it) })
            addProperty("fecha", hoy())
            addProperty("publicada", "${hoy()} ${LocalTime.now().toString().take(5)}")
            addProperty("por", p.usuario!!.str("nombre"))
        })
        anotar(p.usuario, "publicar_version", "app", null, "$nombre ($codigo)")
        ok(mapOf("version_code" to codigo, "version_name" to nombre), "Versión $nombre publicada.")
    }

    rutaSa("app_version_editar.php") { p ->
        val v = objetos("app_versiones").maxByOrNull { it.int("version_code") } ?: return@rutaSa falla("Aún no hay versiones publicadas.")
        v.add("notas", p.cuerpo.get("notas") ?: JsonArray())
        v.addProperty("obligatoria", p.logico("obligatoria") == true)
        anotar(p.usuario, "editar_version", "app", null, v.str("version_name"))
        ok(SA_OK, "Versión ${v.str("version_name")} actualizada.")
    }
}
