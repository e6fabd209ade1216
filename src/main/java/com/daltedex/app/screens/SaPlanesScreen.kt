/*
 * The platform's plans: each with its price and promotion, limits, included features and the
 * number of companies on it. Plans are created and edited in one dialog (the text fields in a map
 * keyed by the names sent to the server, the features as switches), their promotion can be
 * removed, and a plan can be deleted after a confirmation.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.EtiquetaEstado
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.core.fechaPeru
import com.daltedex.app.models.SaPlanDetalle
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.SaPlanesViewModel

/**
 * The pairs must stay in the same order as the flags that funciones() returns, because TarjetaPlan
 * and DialogoPlan match labels to flags by position with zip. Reordering one list without the
 * other attaches the wrong label to a flag, or sends a switch's value under the wrong key.
 */
private val FUNCIONES = listOf(
    "reportes" to "Reportes", "exportar" to "Exportar", "whatsapp" to "WhatsApp", "contratos" to "Contratos",
    "personalizacion" to "Personalización", "auditoria" to "Auditoría", "hipotecas" to "Hipotecas",
)
/**
 * These fields are sent as Double. After trimming and replacing a comma with a dot, " 49,90 "
 * becomes 49.9, while an empty or unparseable text becomes null.
 */
private val NUMEROS = setOf("precio", "precio_promo")
/**
 * These fields are sent as Int through toIntOrNull, so "10.5" or "abc" goes as null, just like an
 * empty field.
 */
private val ENTEROS = setOf("max_cobradores", "max_clientes", "max_prestamos_activos", "orden")
/**
 * Sets the order of the text fields in the dialog. Each key must also be a key of the textos map
 * in DialogoPlan, because a field reads textos[clave].orEmpty() and would start empty for a key
 * that is missing there.
 */
private val CAMPOS = listOf(
    "clave" to "Clave (sin espacios)", "nombre" to "Nombre", "descripcion" to "Descripción", "precio" to "Precio al mes (S/)",
    "precio_promo" to "Precio de promoción (S/)", "promo_texto" to "Texto de la promoción", "promo_hasta" to "Promoción hasta (aaaa-mm-dd)",
    "max_cobradores" to "Máximo de cobradores", "max_clientes" to "Máximo de clientes",
    "max_prestamos_activos" to "Máximo de préstamos activos", "orden" to "Orden",
)

/**
 * The plan's feature flags, in the same order as FUNCIONES, so both lists can be zipped.
 */
private fun funciones(p: SaPlanDetalle) =
    listOf(p.reportes, p.exportar, p.whatsapp, p.contratos, p.personalizacion, p.auditoria, p.hipotecas)

/** Planes de la plataforma. */
@Composable
fun SaPlanesScreen(onBack: () -> Unit) {
    val vm: SaPlanesViewModel = viewModel()
    val datos by vm.datos.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // El plan que se edita; un SaPlanDetalle() vacío es un plan nuevo.
    var editando by remember { mutableStateOf<SaPlanDetalle?>(null) }
    // Holds the plan waiting for the delete confirmation; the dialog is shown while this is
    // non-null.
    var eliminando by remember { mutableStateOf<SaPlanDetalle?>(null) }
    // alGuardar only runs on FormState.Ok, so the edit dialog closes after a successful save. On
    // an error it stays open with what was typed.
    AvisoResultado(form, snackbar, vm::limpiar) { editando = null }

    PantallaSa(
        titulo = "Planes",
        snackbar = snackbar,
        onBack = onBack,
        boton = { FloatingActionButton(onClick = { editando = SaPlanDetalle() }) { Icon(Icons.Rounded.Add, "Nuevo plan") } },
    ) {
        // Loading and error take one item each, and the retry calls vm.cargar. The plan cards are
        // only added once the data is there.
        segunEstado(datos, vm::cargar) { d ->
            if (d.planes.isEmpty()) item { Vacio("Aún no hay planes.") }
            // The plan's key is the LazyColumn item key, and Compose requires these keys to be
            // unique within the list.
            items(d.planes, key = { it.clave }) { p ->
                TarjetaPlan(p, { editando = p }, { vm.quitarPromo(p.clave) }, { eliminando = p })
            }
        }
    }

    // The dialog's save button is disabled while the view model reports FormState.Guardando.
    editando?.let { DialogoPlan(it, form is FormState.Guardando, { editando = null }, vm::guardar) }
    // The confirmation closes before vm.eliminar runs, and the outcome comes back through form and
    // AvisoResultado.
    eliminando?.let { p ->
        DialogoConfirmar(
            titulo = "¿Eliminar el plan ${p.nombre}?",
            mensaje = "Solo se puede eliminar un plan que ninguna empresa usa.",
            textoConfirmar = "Eliminar",
            textoCancelar = "Cancelar",
            color = ROJO,
            onConfirmar = { eliminando = null; vm.eliminar(p.clave) },
            onCancelar = { eliminando = null },
        )
    }
}

@Composable
private fun TarjetaPlan(p: SaPlanDetalle, onEditar: () -> Unit, onQuitarPromo: () -> Unit, onEliminar: () -> Unit) {
    // A null limit reads as "sin límite de", so a null maxClientes gives "sin límite de clientes"
    // and 50 gives "50 clientes".
    fun limite(n: Int?) = n?.toString() ?: "sin límite de"
    CajitaSuave {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.nombre, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            EtiquetaEstado(if (p.activo) "Activo" else "Inactivo", if (p.activo) VERDE else ROJO)
        }
        Text("${dineroExacto(p.precio)} al mes · ${p.empresas} empresas")
        // Only shown when a promotion price exists. The end date is appended if present, and " (no
        // vigente)" is added when promoVigente is false.
        p.precioPromo?.let { promo ->
            Text(
                "Promoción: ${dineroExacto(promo)} ${p.promoTexto}" + (p.promoHasta?.let { " hasta ${fechaPeru(it)}" } ?: "") +
                    if (p.promoVigente) "" else " (no vigente)",
                color = VERDE,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (p.descripcion.isNotBlank()) Text(p.descripcion, style = MaterialTheme.typography.bodySmall)
        Text(
            "${limite(p.maxCobradores)} cobradores · ${limite(p.maxClientes)} clientes · ${limite(p.maxPrestamosActivos)} préstamos activos",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each (key, label) pair is zipped with its flag, the pairs whose flag is true are kept,
        // and their labels are joined. With only reportes and whatsapp on, the line reads
        // "Reportes, WhatsApp".
        val incluye = FUNCIONES.zip(funciones(p)).filter { it.second }.joinToString(", ") { it.first.second }
        if (incluye.isNotEmpty()) Text("Incluye: $incluye", style = MaterialTheme.typography.bodySmall)
        Row {
            TextButton(onClick = onEditar) { Text("Editar") }
            // Removing a promotion is only offered when the plan has a promotion price.
            if (p.precioPromo != null) TextButton(onClick = onQuitarPromo) { Text("Quitar promoción") }
            TextButton(onClick = onEliminar, colors = ButtonDefaults.textButtonColors(contentColor = ROJO)) { Text("Eliminar") }
        }
    }
}

@Composable
private fun DialogoPlan(p: SaPlanDetalle, guardando: Boolean, onCancelar: () -> Unit, onGuardar: (Map<String, Any?>) -> Unit) {
    // A plan counts as new when its clave is empty, which is how SaPlanDetalle() from the add
    // button arrives. The clave field is only shown in that case (see the CAMPOS filter below).
    val nuevo = p.clave.isEmpty()
    // The map has no remember key, so it is filled from p once, when the dialog enters
    // composition. After that it only changes through typing.
    val textos = remember {
        mutableStateMapOf(
            "clave" to p.clave, "nombre" to p.nombre, "descripcion" to p.descripcion,
            "precio" to if (nuevo) "" else p.precio.toString(), "precio_promo" to p.precioPromo?.toString().orEmpty(),
            "promo_texto" to p.promoTexto, "promo_hasta" to p.promoHasta.orEmpty(),
            "max_cobradores" to p.maxCobradores?.toString().orEmpty(), "max_clientes" to p.maxClientes?.toString().orEmpty(),
            "max_prestamos_activos" to p.maxPrestamosActivos?.toString().orEmpty(), "orden" to p.orden.toString(),
        )
    }
    // The switch state is stored per server key: every FUNCIONES key plus "activo", each
    // initialised from the plan's flag.
    val marcas = remember { mutableStateMapOf(*(FUNCIONES.map { it.first }.zip(funciones(p)) + ("activo" to p.activo)).toTypedArray()) }
    // The saved map is the parsed text fields, followed by marcas with Boolean values, followed by
    // "nuevo". The keys of the three parts do not overlap, so no value overwrites another.
    DialogoSa(if (nuevo) "Nuevo plan" else "Editar ${p.nombre}", "Guardar", guardando, onCancelar, {
        // Los campos vacíos van como null: sin promoción o sin límite.
        onGuardar(textos.mapValues { (k, v) ->
            val t = v.trim().replace(',', '.')
            // With "precio" = " 12,5 " → 12.5, "max_clientes" = "" → null, and "nombre" = " Plus "
            // → "Plus". For an existing plan, "clave" still holds p.clave and is sent even though
            // its field is hidden.
            when (k) {
                in NUMEROS -> t.toDoubleOrNull()
                in ENTEROS -> t.toIntOrNull()
                else -> t.ifEmpty { null }
            }
        } + marcas + ("nuevo" to nuevo))
    }) {
        // When editing, the clave field is left out, so an existing plan's key cannot be changed
        // here.
        CAMPOS.filter { nuevo || it.first != "clave" }.forEach { (clave, etiqueta) ->
            CampoTexto(
                textos[clave].orEmpty(), etiqueta, { textos[clave] = it },
                tipo = if (clave in NUMEROS) KeyboardType.Decimal else if (clave in ENTEROS) KeyboardType.Number else KeyboardType.Text,
            )
        }
        (FUNCIONES + ("activo" to "Plan activo")).forEach { (clave, etiqueta) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(etiqueta, modifier = Modifier.weight(1f))
                // A key missing from marcas reads as false here, because the check is == true.
                Switch(marcas[clave] == true, { marcas[clave] = it })
            }
        }
    }
}
