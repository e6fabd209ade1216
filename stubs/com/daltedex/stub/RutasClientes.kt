/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): the office's clients and loans
 * lists, the client record (DNI lookup in the seed's "padron", create, edit, delete, photos,
 * position), the collector's portfolio, the collectors' table and a loan's schedule as a PDF.
 */
package com.daltedex.stub

import com.google.gson.JsonObject

fun numeroPrestamo(p: JsonObject) = p.str("numero") ?: "P-%04d".format(p.int("id"))
fun numeroCliente(c: JsonObject) = "C-%04d".format(c.int("id"))
fun nombreDeCliente(c: JsonObject) = "${c.str("nombres").orEmpty()} ${c.str("apellidos").orEmpty()}".trim()

fun ServidorPrueba.empresaDe(p: Peticion) = p.usuario!!.int("empresa_id")
fun ServidorPrueba.clientesDeEmpresa(empresa: Int) =
    lista("clientes").map { it.asJsonObject }.filter { it.int("empresa_id") == empresa }
fun ServidorPrueba.prestamosDeEmpresa(empresa: Int) =
    lista("prestamos").map { it.asJsonObject }.filter { it.int("empresa_id") == empresa }
fun ServidorPrueba.activosDe(clienteId: Int) =
    lista("prestamos").map { it.asJsonObject }.filter { it.int("cliente_id") == clienteId && it.str("estado") == "activo" }
fun ServidorPrueba.nombreUsuario(id: Int?) = porId("usuarios", id)?.str("nombre")

/** El texto [q] aparece (sin mayúsculas) en alguno de los valores. */
private fun coincide(q: String?, vararg valores: String?) =
    q.isNullOrBlank() || valores.any { it?.contains(q.trim(), ignoreCase = true) == true }

private val CAMPOS_CLIENTE = listOf(
    "apellido_paterno", "apellido_materno", "nombres", "dni", "tipo_documento", "telefono", "direccion", "sexo",
    "aval_nombre", "aval_dni", "aval_telefono", "aval_relacion", "correo", "fecha_nacimiento", "ocupacion",
    "direccion_negocio", "ingreso_mensual", "referencia_nombre", "referencia_telefono",
)

/** Copia los campos del formulario al cliente; los apellidos juntos quedan en "apellidos". */
private fun llenarCliente(c: JsonObject, p: Peticion) {
    CAMPOS_CLIENTE.forEach { k -> p.texto(k)?.let { c.addProperty(k, it.trim()) } }
    c.addProperty("apellidos", "${c.str("apellido_paterno").orEmpty()} ${c.str("apellido_materno").orEmpty()}".trim())
}

private fun creado(c: JsonObject) = JsonObject().apply {
    addProperty("id", c.int("id")); addProperty("nombre", nombreDeCliente(c)); addProperty("numero", numeroCliente(c))
}

fun ServidorPrueba.rutasClientes() {
    ruta("panel/clientes.php") { p ->
        ok(clientesDeEmpresa(empresaDe(p)).filter { coincide(p.texto("q"), nombreDeCliente(it), it.str("dni"), it.str("telefono")) }
            .map { c ->
                val activos = activosDe(c.int("id"))
                JsonObject().apply {
                    addProperty("id", c.int("id")); addProperty("num", numeroCliente(c)); addProperty("nombre", nombreDeCliente(c))
                    listOf("dni", "telefono", "direccion", "foto").forEach { add(it, c.get(it)) }
                    addProperty("prestamos_activos", activos.size)
                    addProperty("saldo", redondear(activos.sumOf { saldo(it.int("id")) }))
                }
            })
    }
    ruta("panel/prestamos.php") { p ->
        val estado = p.texto("estado")
        ok(prestamosDeEmpresa(empresaDe(p)).filter { estado.isNullOrBlank() || it.str("estado") == estado }.mapNotNull { pr ->
            val c = porId("clientes", pr.int("cliente_id"))
            if (!coincide(p.texto("q"), c?.let(::nombreDeCliente), numeroPrestamo(pr))) return@mapNotNull null
            JsonObject().apply {
                addProperty("id", pr.int("id")); addProperty("num", numeroPrestamo(pr)); addProperty("cliente", c?.let(::nombreDeCliente))
                addProperty("telefono", c?.str("telefono")); addProperty("cobrador", nombreUsuario(pr.int("cobrador_id")))
                listOf("capital", "monto_total", "monto_cuota", "num_cuotas", "modalidad", "estado", "fecha_inicio").forEach { add(it, pr.get(it)) }
                addProperty("saldo", saldo(pr.int("id")))
                addProperty("proxima", cuotasDe(pr.int("id")).firstOrNull { estadoCuota(it) != "pagada" }?.str("fecha_vencimiento"))
            }
        })
    }
    ruta("clientes/consultar_dni.php") { p ->
        val dni = p.texto("dni").orEmpty()
        val persona = estado.getAsJsonArray("padron")?.map { it.asJsonObject }?.firstOrNull { it.str("dni") == dni }
        val cliente = clientesDeEmpresa(empresaDe(p)).firstOrNull { it.str("dni") == dni }
        if (persona == null && cliente == null) return@ruta falla("No se encontró a nadie con el DNI $dni.")
        ok(JsonObject().apply {
            addProperty("dni", dni)
            if (persona != null) listOf("nombres", "apellido_paterno", "apellido_materno", "direccion").forEach { add(it, persona.get(it)) }
            else { addProperty("nombres", cliente!!.str("nombres")); addProperty("apellido_paterno", cliente.str("apellidos")) }
            if (cliente != null) {
                addProperty("ya_registrado", true); addProperty("cliente_id", cliente.int("id"))
                addProperty("cliente_numero", numeroCliente(cliente)); addProperty("telefono", cliente.str("telefono"))
                addProperty("prestamos_activos", activosDe(cliente.int("id")).size)
            }
        })
    }
    ruta("clientes/crear.php") { p ->
        if (p.texto("nombres").isNullOrBlank()) return@ruta falla("Escribe los nombres del cliente.")
        val dni = p.texto("dni")?.trim().orEmpty()
        if (dni.isNotEmpty() && clientesDeEmpresa(empresaDe(p)).any { it.str("dni") == dni }) return@ruta falla("Ya hay un cliente con el DNI $dni.")
        val c = JsonObject().apply {
            addProperty("id", nuevoId("clientes")); addProperty("empresa_id", empresaDe(p))
            addProperty("cobrador_id", p.usuario!!.takeIf { it.str("rol") == "cobrador" }?.int("id"))
            addProperty("latitud", p.numero("latitud")); addProperty("longitud", p.numero("longitud"))
            addProperty("orden", nuevoId("clientes")); add("foto", null); addProperty("creado", hoy())
        }
        llenarCliente(c, p)
        lista("clientes").add(c)
        ok(creado(c))
    }
    ruta("clientes/ficha.php") { p ->
        val c = clientesDeEmpresa(empresaDe(p)).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("No existe ese cliente.")
        ok(JsonObject().apply {
            addProperty("id", c.int("id"))
            CAMPOS_CLIENTE.forEach { k -> addProperty(k, c.str(k) ?: "") }
            if (c.str("apellido_paterno") == null) addProperty("apellido_paterno", c.str("apellidos"))
            addProperty("extras_disponibles", true)
            addProperty("puede_eliminar", "clientes.eliminar" in p.usuario!!.getAsJsonArray("permisos").map { it.asString })
        })
    }
    ruta("clientes/editar.php") { p ->
        val c = clientesDeEmpresa(empresaDe(p)).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("No existe ese cliente.")
        llenarCliente(c, p)
        ok(creado(c))
    }
    ruta("clientes/eliminar.php") { p ->
        val c = clientesDeEmpresa(empresaDe(p)).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("No existe ese cliente.")
        if (activosDe(c.int("id")).isNotEmpty()) return@ruta falla("No se puede eliminar: tiene préstamos activos.")
        lista("clientes").remove(c)
        ok(JsonObject().apply { addProperty("id", c.int("id")) })
    }
    ruta("clientes/foto.php") { p ->
        val campo = p.texto("campo")?.takeIf { it in listOf("foto", "foto_dni", "foto_dni_reverso") } ?: return@ruta falla("Campo de foto no válido.")
        val archivo = p.partes["archivo"]?.takeIf { it.datos.isNotEmpty() } ?: return@ruta falla("No llegó la foto.")
        val c = clientesDeEmpresa(empresaDe(p)).firstOrNull { it.int("id") == p.entero("cliente_id") } ?: return@ruta falla("No existe ese cliente.")
        val ruta = "uploads/clientes/${c.int("id")}/$campo-${archivo.datos.size}-${archivo.nombreArchivo}"
        c.addProperty(campo, ruta)
        ruta(ruta, publica = true) { Respuesta.Archivo("image/jpeg", "$campo.jpg", archivo.datos) }
        ok(JsonObject().apply { addProperty("campo", campo); addProperty("ruta", ruta) })
    }
    ruta("clientes/ubicacion.php") { p ->
        val c = clientesDeEmpresa(empresaDe(p)).firstOrNull { it.int("id") == p.entero("cliente_id") } ?: return@ruta falla("No existe ese cliente.")
        c.addProperty("latitud", p.numero("latitud")); c.addProperty("longitud", p.numero("longitud"))
        ok(creado(c))
    }
    ruta("panel/mis_clientes.php") { p ->
        val u = p.usuario!!
        val cobrador = if (u.str("rol") == "cobrador") u.int("id") else p.entero("cobrador_id") ?: 0
        ok(prestamosDeEmpresa(empresaDe(p)).filter { it.str("estado") == "activo" && (cobrador == 0 || it.int("cobrador_id") == cobrador) }
            .mapNotNull { pr ->
                val c = porId("clientes", pr.int("cliente_id")) ?: return@mapNotNull null
                if (!coincide(p.texto("q"), nombreDeCliente(c), c.str("dni"))) return@mapNotNull null
                val cuotas = cuotasDe(pr.int("id"))
                JsonObject().apply {
                    addProperty("prestamo_id", pr.int("id")); addProperty("num", numeroPrestamo(pr)); addProperty("cliente_id", c.int("id"))
                    addProperty("nombre", nombreDeCliente(c))
                    listOf("dni", "telefono", "direccion", "foto", "latitud", "longitud").forEach { add(it, c.get(it)) }
                    listOf("monto_cuota", "modalidad").forEach { add(it, pr.get(it)) }
                    addProperty("saldo", saldo(pr.int("id"))); addProperty("total", pr.num("monto_total"))
                    addProperty("cuotas_total", cuotas.size); addProperty("cuotas_pagadas", cuotas.count { estadoCuota(it) == "pagada" })
                    addProperty("vencido", vencido(pr.int("id")))
                    addProperty("tiene_gps", c.num("latitud") != 0.0 || c.num("longitud") != 0.0)
                    addProperty("cobrador_id", pr.int("cobrador_id")); addProperty("cobrador", nombreUsuario(pr.int("cobrador_id")))
                }
            })
    }
    ruta("panel/cobradores.php") { p ->
        val desde = p.texto("desde") ?: "0000"
        val hasta = p.texto("hasta") ?: "9999"
        ok(lista("usuarios").map { it.asJsonObject }.filter { it.int("empresa_id") == empresaDe(p) && it.str("rol") == "cobrador" }.map { u ->
            val suyos = prestamosDeEmpresa(empresaDe(p)).filter { it.int("cobrador_id") == u.int("id") }
            val activos = suyos.filter { it.str("estado") == "activo" }
            JsonObject().apply {
                addProperty("id", u.int("id")); addProperty("nombre", u.str("nombre")); addProperty("telefono", u.str("telefono"))
                addProperty("activo", if (u.get("activo")?.asBoolean != false) 1 else 0)
                addProperty("prestamos", activos.size)
                addProperty("cobrado", redondear(lista("pagos").map { it.asJsonObject }
                    .filter { it.int("cobrador_id") == u.int("id") && it.get("anulado")?.asBoolean != true && it.str("fecha").orEmpty() in desde..hasta }
                    .sumOf { it.num("monto") }))
                addProperty("colocado", redondear(suyos.filter { it.str("creado").orEmpty() in desde..hasta }.sumOf { it.num("capital") }))
                addProperty("mora", redondear(activos.sumOf { vencido(it.int("id")) }))
            }
        })
    }
    ruta("prestamos/pdf.php") { p ->
        val pr = prestamosDeEmpresa(empresaDe(p)).firstOrNull { it.int("id") == p.entero("id") } ?: return@ruta falla("No existe ese préstamo.")
        val c = porId("clientes", pr.int("cliente_id"))
        val lineas = listOf(
            "Cliente: ${c?.let(::nombreDeCliente).orEmpty()}   DNI: ${c?.str("dni").orEmpty()}",
            "Capital: ${pr.num("capital")}   Total: ${pr.num("monto_total")}   ${pr.int("num_cuotas")} cuotas ${pr.str("modalidad").orEmpty()}",
            "Saldo: ${saldo(pr.int("id"))}", "",
            "N.º   Vence        Cuota      Pagado     Estado",
        ) + cuotasDe(pr.int("id")).map {
            "%-5d %-12s %-10.2f %-10.2f %s".format(it.int("numero"), it.str("fecha_vencimiento"), it.num("monto"), it.num("monto_pagado"), estadoCuota(it))
        }
        Respuesta.Archivo(TIPO_PDF, "cronograma-${pr.int("id")}.pdf", pdf("Cronograma del préstamo ${numeroPrestamo(pr)}", lineas))
    }
}
