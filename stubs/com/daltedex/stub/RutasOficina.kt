/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the office administration. The
 * staff users (usuarios/), the branches (sucursales/), the payroll (planilla/: each month's lines
 * from the workers' salary settings, the commission on what each one collected and their
 * movements; paying a line out of an open cash box writes the expense into that box), the audit
 * log of the writes the server has seen (auditoria/index.php) and the settings (panel/configuracion.php).
 */
package com.daltedex.stub

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

/** La configuración de la empresa del usuario (una por empresa, en "configuracion"). */
fun ServidorPrueba.configuracionDe(u: JsonObject): JsonObject =
    lista("configuracion").map { it.asJsonObject }.firstOrNull { it.int("empresa_id") == u.int("empresa_id") }
        ?: JsonObject().apply {
            addProperty("empresa_id", u.int("empresa_id")); addProperty("nombre_sistema", "")
            addProperty("dias_no_cobro", "dom"); addProperty("mora_tipo", "ninguna")
        }.also { lista("configuracion").add(it) }

private fun ServidorPrueba.puedeGestionar(u: JsonObject) = u.getAsJsonArray("permisos")?.any { it.asString == "usuarios.gestionar" } == true
private fun ServidorPrueba.de(nombre: String, u: JsonObject) = lista(nombre).map { it.asJsonObject }.filter { it.int("empresa_id") == u.int("empresa_id") }

// ---- usuarios ----
/** El personal de la empresa (sin el superadmin). */
private fun ServidorPrueba.personal(u: JsonObject) = de("usuarios", u).filter { it.str("rol") != "superadmin" }
private fun ServidorPrueba.delPersonal(u: JsonObject, id: Int?) = personal(u).firstOrNull { it.int("id") == id }
private fun activo(x: JsonObject) = x.get("activo")?.asBoolean != false

/** Nombres y apellidos: los guardados o, en los usuarios de la semilla, partidos del nombre. */
private fun partes(x: JsonObject): Triple<String, String, String> {
    if (x.has("nombres")) return Triple(x.str("nombres").orEmpty(), x.str("apellido_paterno").orEmpty(), x.str("apellido_materno").orEmpty())
    val n = x.str("nombre").orEmpty().split(" ")
    return Triple(n.first(), n.drop(1).firstOrNull().orEmpty(), n.drop(2).joinToString(" "))
}

/** Valida y copia al usuario los datos del formulario; devuelve el error, si lo hay. */
private fun ServidorPrueba.llenarUsuario(x: JsonObject, p: Peticion, u: JsonObject, nuevo: Boolean): String? {
    val usuario = p.texto("usuario").orEmpty().trim()
    val clave = p.texto("clave").orEmpty()
    val rol = objetosRol().firstOrNull { it.str("clave") == p.texto("rol") } ?: return "Elige un rol válido."
    if (p.texto("nombres").isNullOrBlank() || p.texto("apellido_paterno").isNullOrBlank()) return "Escribe los nombres y el apellido paterno."
    if (usuario.length < 3) return "El usuario debe tener al menos 3 caracteres."
    if (lista("usuarios").any { it.asJsonObject.str("usuario") == usuario && it.asJsonObject.int("id") != x.int("id") })
        return "El usuario $usuario ya existe. Elige otro."
    if ((nuevo || clave.isNotEmpty()) && clave.length < 4) return "La contraseña debe tener al menos 4 caracteres."
    listOf("nombres", "apellido_paterno", "apellido_materno", "dni", "telefono", "direccion").forEach { x.addProperty(it, p.texto(it)?.trim()) }
    x.addProperty("tipo_documento", p.texto("tipo_documento") ?: "DNI")
    x.addProperty("nombre", listOf("nombres", "apellido_paterno", "apellido_materno").mapNotNull { x.str(it)?.ifBlank { null } }.joinToString(" "))
    x.addProperty("usuario", usuario)
    if (clave.isNotEmpty()) x.addProperty("clave", clave)
    x.addProperty("rol", rol.str("clave")); x.addProperty("rol_nombre", rol.str("nombre"))
    x.add("permisos", estado.getAsJsonObject("permisos_por_rol").get(rol.str("clave"))?.deepCopy())
    x.addProperty("empresa_id", u.int("empresa_id"))
    return null
}
private fun ServidorPrueba.objetosRol() = lista("roles").map { it.asJsonObject }

// ---- sucursales ----
private fun ServidorPrueba.sucursalJson(s: JsonObject, u: JsonObject): Map<String, Any?> {
    val id = s.int("id")
    val usuarios = personal(u).filter { it.int("sucursal_id") == id }.map { it.int("id") }
    val clientes = de("clientes", u).filter { it.int("cobrador_id") in usuarios || (it.int("cobrador_id") == 0 && s.int("id") == principal(u)) }
    val prestamos = de("prestamos", u).filter { p -> clientes.any { it.int("id") == p.int("cliente_id") } && p.str("estado") == "activo" }
    return mapOf("id" to id, "nombre" to s.str("nombre"), "direccion" to s.str("direccion"), "telefono" to s.str("telefono"),
        "es_principal" to (id == principal(u)), "activa" to (s.get("activa")?.asBoolean != false),
        "n_usuarios" to usuarios.size, "n_clientes" to clientes.size, "n_prestamos" to prestamos.size,
        "cartera" to redondear(prestamos.sumOf { saldo(it.int("id")) }))
}
private fun ServidorPrueba.principal(u: JsonObject) = de("sucursales", u).minOfOrNull { it.int("id") } ?: 0

// ---- planilla ----
private val MESES = (1..12).map { java.time.Month.of(it).getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es")).replaceFirstChar { c -> c.uppercase() } }
private fun ServidorPrueba.ajusteDe(id: Int) = lista("planilla_trabajadores").map { it.asJsonObject }.firstOrNull { it.int("usuario_id") == id }
    ?: JsonObject().apply { addProperty("usuario_id", id); addProperty("sueldo", 0.0); addProperty("pct", 0.0); addProperty("activo", false) }
        .also { lista("planilla_trabajadores").add(it) }
private fun ServidorPrueba.movimientosDe(u: JsonObject, periodo: String) = de("planilla_movimientos", u).filter { it.str("fecha").orEmpty().startsWith(periodo) }
private fun ServidorPrueba.cajasAbiertas(u: JsonObject) = de("cajas", u).filter { it.str("estado") == "abierta" }.map {
    mapOf("id" to it.int("id"), "nombre" to if (it.str("tipo") == "oficina") "Caja de la oficina" else "Caja de ${porId("usuarios", it.int("usuario_id"))?.str("nombre")}")
}

/** Recalcula una línea pendiente: sueldo, comisión sobre lo cobrado en el mes y los movimientos. */
private fun ServidorPrueba.calcularLinea(l: JsonObject, u: JsonObject) {
    if (l.str("estado") == "pagado") return
    val id = l.int("usuario_id")
    val periodo = l.str("periodo").orEmpty()
    val ajuste = ajusteDe(id)
    val cobrado = redondear(lista("pagos").map { it.asJsonObject }
        .filter { it.int("cobrador_id") == id && it.get("anulado")?.asBoolean != true && it.str("fecha").orEmpty().startsWith(periodo) }.sumOf { it.num("monto") })
    val movs = movimientosDe(u, periodo).filter { it.int("usuario_id") == id }
    fun suma(tipo: String) = redondear(movs.filter { it.str("tipo") == tipo }.sumOf { it.num("monto") })
    l.addProperty("sueldo_base", ajuste.num("sueldo")); l.addProperty("cobrado", cobrado); l.addProperty("comision_pct", ajuste.num("pct"))
    l.addProperty("comision", redondear(cobrado * ajuste.num("pct") / 100))
    l.addProperty("bonos", suma("bono")); l.addProperty("adelantos", suma("adelanto")); l.addProperty("descuentos", suma("descuento"))
    l.addProperty("neto", redondear(l.num("sueldo_base") + l.num("comision") + l.num("bonos") - l.num("adelantos") - l.num("descuentos")))
}

private fun ServidorPrueba.planilla(u: JsonObject, periodo: String): Map<String, Any?> {
    val lineas = de("planilla_lineas", u).filter { it.str("periodo") == periodo }.onEach { calcularLinea(it, u) }
    val nombres = personal(u).associate { it.int("id") to it.str("nombre") }
    val mes = LocalDate.parse("$periodo-01")
    return mapOf(
        "periodo" to periodo, "nombre_mes" to "${MESES[mes.monthValue - 1]} ${mes.year}", "calculada" to lineas.isNotEmpty(),
        "total_neto" to redondear(lineas.sumOf { it.num("neto") }),
        "total_pagado" to redondear(lineas.filter { it.str("estado") == "pagado" }.sumOf { it.num("neto") }),
        "total_pendiente" to redondear(lineas.filter { it.str("estado") != "pagado" }.sumOf { it.num("neto") }),
        "lineas" to lineas.map { it.deepCopy().apply { addProperty("nombre", nombres[it.int("usuario_id")]); addProperty("rol", porId("usuarios", it.int("usuario_id"))?.str("rol")) } },
        "trabajadores" to personal(u).map { t ->
            val a = ajusteDe(t.int("id"))
            mapOf("id" to t.int("id"), "nombre" to t.str("nombre"), "rol" to t.str("rol"), "sueldo_base" to a.num("sueldo"),
                "comision_pct" to a.num("pct"), "en_planilla" to (a.get("activo")?.asBoolean == true))
        },
        "cajas" to cajasAbiertas(u),
        "movimientos" to movimientosDe(u, periodo).map { it.deepCopy().apply { addProperty("nombre", nombres[it.int("usuario_id")]) } },
    )
}

/** Anota un gasto en una caja abierta de la empresa; devuelve el id del apunte o el error. */
private fun ServidorPrueba.egresoDeCaja(u: JsonObject, cajaId: Int, concepto: String, monto: Double): Any {
    val caja = de("cajas", u).firstOrNull { it.int("id") == cajaId } ?: return "Esa caja no existe."
    if (caja.str("estado") != "abierta") return "La caja está cerrada."
    val id = nuevoId("movimientos_caja")
    lista("movimientos_caja").add(JsonObject().apply {
        addProperty("id", id); addProperty("caja_id", cajaId); addProperty("tipo", "gasto"); addProperty("categoria", "general")
        addProperty("concepto", concepto); addProperty("monto", redondear(monto)); add("prestamo_id", null)
        addProperty("registrado_por", u.int("id")); addProperty("creado_en", ahora()); addProperty("anulado", false)
    })
    return id
}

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
    ruta("usuarios/index.php") { p ->
        val u = p.usuario!!
        ok(mapOf(
            "usuarios" to personal(u).filter { p.texto("rol") == null || it.str("rol") == p.texto("rol") }.map {
                mapOf("id" to it.int("id"), "usuario" to it.str("usuario"), "nombre" to it.str("nombre"), "rol" to it.str("rol"),
                    "rol_nombre" to it.str("rol_nombre"), "activo" to if (activo(it)) 1 else 0, "telefono" to it.str("telefono"),
                    "confidencialidad_firmada_en" to it.str("confidencialidad_firmada_en"))
            },
            "roles" to lista("roles"),
        ))
    }
    ruta("usuarios/ficha.php") { p ->
        val u = p.usuario!!
        val x = delPersonal(u, p.entero("id")) ?: return@ruta falla("Usuario no encontrado.", 404)
        val (nombres, paterno, materno) = partes(x)
        ok(mapOf("id" to x.int("id"), "usuario" to x.str("usuario"), "rol" to x.str("rol"), "nombres" to nombres,
            "apellido_paterno" to paterno, "apellido_materno" to materno, "tipo_documento" to (x.str("tipo_documento") ?: "DNI"),
            "dni" to x.str("dni").orEmpty(), "telefono" to x.str("telefono").orEmpty(), "direccion" to x.str("direccion").orEmpty(),
            "activo" to activo(x), "es_yo" to (x.int("id") == u.int("id")),
            "confidencialidad_firmada_en" to x.str("confidencialidad_firmada_en"), "confidencialidad_disponible" to true))
    }
    ruta("usuarios/crear.php") { p ->
        val u = p.usuario!!
        if (!puedeGestionar(u)) return@ruta falla("No tienes permiso para gestionar usuarios.", 403)
        val x = JsonObject().apply { addProperty("id", nuevoId("usuarios")); addProperty("activo", true); add("sucursal_id", u.get("sucursal_id")) }
        llenarUsuario(x, p, u, nuevo = true)?.let { return@ruta falla(it, 422) }
        lista("usuarios").add(x)
        ok(mapOf("id" to x.int("id"), "nombre" to x.str("nombre")))
    }
    ruta("usuarios/editar.php") { p ->
        val u = p.usuario!!
        if (!puedeGestionar(u)) return@ruta falla("No tienes permiso para gestionar usuarios.", 403)
        val x = delPersonal(u, p.entero("id")) ?: return@ruta falla("Usuario no encontrado.", 404)
        val copia = x.deepCopy()
        llenarUsuario(copia, p, u, nuevo = false)?.let { return@ruta falla(it, 422) }
        copia.entrySet().forEach { (k, v) -> x.add(k, v) }
        ok(mapOf("id" to x.int("id"), "nombre" to x.str("nombre")))
    }
    ruta("usuarios/eliminar.php") { p ->
        val u = p.usuario!!
        val x = delPersonal(u, p.entero("id")) ?: return@ruta falla("Usuario no encontrado.", 404)
        if (!puedeGestionar(u)) return@ruta falla("No tienes permiso para gestionar usuarios.", 403)
        if (x.int("id") == u.int("id")) return@ruta falla("No puedes eliminarte a ti mismo.", 422)
        lista("usuarios").remove(x)
        // sus clientes y préstamos quedan sin cobrador
        (de("clientes", u) + de("prestamos", u)).filter { it.int("cobrador_id") == x.int("id") }.forEach { it.add("cobrador_id", null) }
        ok(mapOf("id" to x.int("id")))
    }
    ruta("usuarios/estado.php") { p ->
        val u = p.usuario!!
        val x = delPersonal(u, p.entero("id")) ?: return@ruta falla("Usuario no encontrado.", 404)
        if (!puedeGestionar(u)) return@ruta falla("No tienes permiso para gestionar usuarios.", 403)
        if (x.int("id") == u.int("id")) return@ruta falla("No puedes desactivarte a ti mismo.", 422)
        x.addProperty("activo", p.logico("activo") == true)
        ok(mapOf("id" to x.int("id")))
    }
    ruta("usuarios/confidencialidad.php") { p ->
        val u = p.usuario!!
        val x = delPersonal(u, p.entero("id")) ?: return@ruta falla("Usuario no encontrado.", 404)
        x.addProperty("confidencialidad_firmada_en", if (p.logico("firmada") == true) ahora() else null)
        ok(mapOf("id" to x.int("id")))
    }

    ruta("sucursales/index.php") { p -> ok(de("sucursales", p.usuario!!).map { sucursalJson(it, p.usuario) }) }
    ruta("sucursales/guardar.php") { p ->
        val u = p.usuario!!
        val nombre = p.texto("nombre").orEmpty().trim()
        if (nombre.isEmpty()) return@ruta falla("Escribe el nombre de la sucursal.", 422)
        val id = p.entero("id") ?: 0
        if (de("sucursales", u).any { it.str("nombre").equals(nombre, ignoreCase = true) && it.int("id") != id })
            return@ruta falla("Ya hay una sucursal llamada $nombre.", 422)
        val s = if (id == 0) JsonObject().apply {
            addProperty("id", nuevoId("sucursales")); addProperty("empresa_id", u.int("empresa_id")); addProperty("activa", true)
        }.also { lista("sucursales").add(it) } else de("sucursales", u).firstOrNull { it.int("id") == id } ?: return@ruta falla("Sucursal no encontrada.", 404)
        s.addProperty("nombre", nombre); s.addProperty("direccion", p.texto("direccion")); s.addProperty("telefono", p.texto("telefono"))
        ok(mapOf("id" to s.int("id")))
    }
    ruta("sucursales/accion.php") { p ->
        val u = p.usuario!!
        val s = de("sucursales", u).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("Sucursal no encontrada.", 404)
        val d = sucursalJson(s, u)
        when (p.texto("accion")) {
            "eliminar" -> {
                if (d["es_principal"] == true || d["n_usuarios"] != 0 || d["n_clientes"] != 0 || d["n_prestamos"] != 0)
                    return@ruta falla("No se puede eliminar ${s.str("nombre")}: tiene usuarios, clientes o préstamos. Ciérrala para conservar el historial.", 422)
                lista("sucursales").remove(s)
                ok(mapOf("id" to s.int("id")), "Sucursal ${s.str("nombre")} eliminada.")
            }
            "cerrar", "reabrir" -> {
                s.addProperty("activa", p.texto("accion") == "reabrir")
                ok(mapOf("id" to s.int("id")), if (p.texto("accion") == "reabrir") "Sucursal reabierta." else "Sucursal cerrada.")
            }
            else -> falla("Acción desconocida.", 400)
        }
    }

    ruta("planilla/index.php") { p -> ok(planilla(p.usuario!!, p.texto("periodo") ?: hoy().take(7))) }
    ruta("planilla/accion.php") { p ->
        val u = p.usuario!!
        if (!puedeGestionar(u)) return@ruta falla("No tienes permiso para la planilla.", 403)
        when (p.texto("accion")) {
            "calcular" -> {
                val periodo = p.texto("periodo") ?: hoy().take(7)
                val lineas = de("planilla_lineas", u).filter { it.str("periodo") == periodo }
                personal(u).filter { t -> ajusteDe(t.int("id")).get("activo")?.asBoolean == true && lineas.none { it.int("usuario_id") == t.int("id") } }
                    .forEach { t ->
                        lista("planilla_lineas").add(JsonObject().apply {
                            addProperty("id", nuevoId("planilla_lineas")); addProperty("empresa_id", u.int("empresa_id"))
                            addProperty("usuario_id", t.int("id")); addProperty("periodo", periodo); addProperty("estado", "pendiente")
                        })
                    }
                val n = de("planilla_lineas", u).count { it.str("periodo") == periodo }
                ok(mapOf("lineas" to n), "Planilla calculada: $n trabajador(es).")
            }
            "pagar" -> {
                val l = de("planilla_lineas", u).firstOrNull { it.int("id") == p.entero("detalle_id") } ?: return@ruta falla("Línea no encontrada.", 404)
                if (l.str("estado") == "pagado") return@ruta falla("Esa línea ya está pagada.", 422)
                calcularLinea(l, u)
                val nombre = porId("usuarios", l.int("usuario_id"))?.str("nombre")
                val caja = p.entero("caja_id") ?: 0
                if (caja > 0) (egresoDeCaja(u, caja, "Planilla ${l.str("periodo")}: $nombre", l.num("neto")) as? String)?.let { return@ruta falla(it, 422) }
                l.addProperty("estado", "pagado"); l.addProperty("pagado_en", ahora()); l.addProperty("pagado_por", u.str("nombre"))
                l.addProperty("caja_id", caja)
                movimientosDe(u, l.str("periodo")!!).filter { it.int("usuario_id") == l.int("usuario_id") }.forEach { it.addProperty("aplicado", true) }
                ok(mapOf("id" to l.int("id"), "neto" to l.num("neto")))
            }
            "configurar" -> {
                val t = delPersonal(u, p.entero("usuario_id")) ?: return@ruta falla("Trabajador no encontrado.", 404)
                val sueldo = p.numero("sueldo") ?: 0.0
                val pct = p.numero("pct") ?: 0.0
                if (sueldo < 0 || pct !in 0.0..100.0) return@ruta falla("El sueldo no puede ser negativo y la comisión va de 0 a 100 %.", 422)
                ajusteDe(t.int("id")).apply { addProperty("sueldo", sueldo); addProperty("pct", pct); addProperty("activo", p.logico("activo") == true) }
                ok(mapOf("id" to t.int("id")))
            }
            "movimiento" -> {
                val t = delPersonal(u, p.entero("usuario_id")) ?: return@ruta falla("Elige el trabajador.", 422)
                val tipo = p.texto("tipo").orEmpty()
                val monto = p.numero("monto") ?: 0.0
                if (tipo !in listOf("adelanto", "descuento", "bono")) return@ruta falla("Tipo de movimiento no válido.", 422)
                if (monto <= 0) return@ruta falla("El monto debe ser mayor a cero.", 422)
                val caja = p.entero("caja_id") ?: 0
                val apunte = if (tipo == "adelanto" && caja > 0)
                    egresoDeCaja(u, caja, "Adelanto a ${t.str("nombre")}: ${p.texto("concepto")}", monto).let { it as? Int ?: return@ruta falla(it as String, 422) }
                else null
                lista("planilla_movimientos").add(JsonObject().apply {
                    addProperty("id", nuevoId("planilla_movimientos")); addProperty("empresa_id", u.int("empresa_id"))
                    addProperty("usuario_id", t.int("id")); addProperty("tipo", tipo); addProperty("monto", redondear(monto))
                    addProperty("concepto", p.texto("concepto")); addProperty("fecha", p.texto("fecha") ?: hoy())
                    addProperty("aplicado", false); addProperty("de_caja", apunte != null); addProperty("apunte_caja", apunte)
                })
                ok(mapOf("usuario_id" to t.int("id")), "${tipo.replaceFirstChar { it.uppercase() }} de S/ %.2f registrado para ${t.str("nombre")}.".format(Locale.US, monto))
            }
            "borrar_movimiento" -> {
                val m = de("planilla_movimientos", u).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("Movimiento no encontrado.", 404)
                if (m.get("aplicado")?.asBoolean == true) return@ruta falla("Ese movimiento ya se descontó en una planilla pagada.", 422)
                // si salió de una caja, su apunte se anula
                porId("movimientos_caja", m.int("apunte_caja"))?.addProperty("anulado", true)
                lista("planilla_movimientos").remove(m)
                ok(mapOf("id" to m.int("id")))
            }
            else -> falla("Acción desconocida.", 400)
        }
    }

    ruta("auditoria/index.php") { p ->
        val u = p.usuario!!
        val q = p.texto("q")?.lowercase()
        val todos = de("auditoria", u).map { r -> r to porId("usuarios", r.int("usuario_id"))?.str("nombre").orEmpty() }
        val filas = todos.filter { (r, quien) ->
            (q == null || listOf(quien, r.str("accion"), r.str("detalle")).any { it.orEmpty().lowercase().contains(q) }) &&
                (p.texto("accion") == null || r.str("accion") == p.texto("accion"))
        }.sortedByDescending { it.first.int("id") }
        val porPagina = 20
        val paginas = maxOf(1, (filas.size + porPagina - 1) / porPagina)
        val pagina = (p.entero("pagina") ?: 1).coerceIn(1, paginas)
        ok(mapOf(
            "total" to filas.size, "pagina" to pagina, "paginas" to paginas,
            "acciones" to todos.map { it.first.str("accion") }.distinct().sortedBy { it },
            "registros" to filas.drop((pagina - 1) * porPagina).take(porPagina).map { (r, quien) ->
                mapOf("id" to r.int("id"), "creado_en" to r.str("creado_en"), "usuario" to quien, "accion" to r.str("accion"), "detalle" to r.str("detalle"))
            },
        ))
    }
}
