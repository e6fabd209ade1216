/*
 * The platform's audit log: who did what, in which company and when, newest first and page by
 * page. A search text and the filter dialog (action, company, dates) narrow it; "Ver más" appends
 * the next page.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.models.SaAuditoria
import com.daltedex.app.models.SaRegistroAuditoria
import com.daltedex.app.viewmodel.SaAuditoriaViewModel
import com.daltedex.app.viewmodel.SaFiltrosAuditoria
import com.daltedex.app.viewmodel.UiState

/** Bitácora de auditoría de la plataforma. */
@Composable
fun SaAuditoriaScreen(onBack: () -> Unit) {
    // registros is the list built up page by page; datos carries the totals, the current page and
    // the choices for the filter dialog.
    val vm: SaAuditoriaViewModel = viewModel()
    val datos by vm.datos.collectAsState()
    val registros by vm.registros.collectAsState()
    val filtros by vm.filtros.collectAsState()
    val cargandoMas by vm.cargandoMas.collectAsState()
    val form by vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var filtrando by remember { mutableStateOf(false) }
    // Seeded from the filters once and not kept in sync afterwards; only "Quitar filtros" resets
    // it.
    var texto by remember { mutableStateOf(filtros.texto) }
    AvisoResultado(form, snackbar, vm::limpiar)
    // Null unless loaded, so the subtitle is hidden and the dialog has no action or company
    // choices while loading or after an error.
    val cargados = (datos as? UiState.Ok)?.data

    PantallaSa(
        titulo = "Auditoría",
        snackbar = snackbar,
        onBack = onBack,
        subtitulo = cargados?.let { "${it.total} registros · ${it.hoy} hoy" },
        derecha = { IconButton(onClick = { filtrando = true }) { Icon(Icons.Rounded.FilterList, "Filtrar", tint = Color.White) } },
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CampoTexto(texto, "Texto a buscar", { texto = it }, Modifier.weight(1f))
                // The typed text is applied only on Buscar, merged into the current filters, not
                // on every keystroke.
                TextButton(onClick = { vm.filtrar(filtros.copy(texto = texto)) }) { Text("Buscar") }
            }
        }
        // Clears both the text field and the filters, back to a fresh SaFiltrosAuditoria.
        if (filtros.activos) item { TextButton(onClick = { texto = ""; vm.filtrar(SaFiltrosAuditoria()) }) { Text("Quitar filtros") } }
        segunEstado(datos, vm::cargar) { d ->
            if (registros.isEmpty()) item { Vacio("No hay registros con estos filtros.") }
            items(registros, key = { it.id }) { FilaAuditoria(it) }
            // "Ver más" stays while pages remain. For example, page 2 of 5 shows it and page 5 of
            // 5 hides it.
            if (d.pagina < d.paginas) item {
                OutlinedButton(onClick = vm::cargarMas, enabled = !cargandoMas, modifier = Modifier.fillMaxWidth()) {
                    Text(if (cargandoMas) "Cargando..." else "Ver más")
                }
            }
        }
    }

    // Applying the dialog also takes whatever is in the search field, so text typed without
    // pressing Buscar is applied too.
    if (filtrando) DialogoFiltros(filtros, cargados, { filtrando = false }) { filtrando = false; vm.filtrar(it.copy(texto = texto)) }
}

@Composable
private fun FilaAuditoria(r: SaRegistroAuditoria) {
    CajitaSuave(relleno = 12) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Underscores become spaces for display, so "A_B" shows as "A B".
            Text(r.accion.replace('_', ' '), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(r.fecha.orEmpty(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A null company shows "Plataforma"; a null user or IP is left out.
        Text(
            listOfNotNull(r.empresa ?: "Plataforma", r.usuario, r.ip).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Entity and detail are joined with ": ". When both are null the line is omitted.
        listOfNotNull(r.entidad, r.detalle).joinToString(": ").takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun DialogoFiltros(inicial: SaFiltrosAuditoria, datos: SaAuditoria?, onCancelar: () -> Unit, onFiltrar: (SaFiltrosAuditoria) -> Unit) {
    // A local draft of the filters; nothing reaches the view model until "Filtrar".
    var f by remember { mutableStateOf(inicial) }
    DialogoSa("Filtrar registros", "Filtrar", false, onCancelar, { onFiltrar(f) }) {
        // The empty value means every action.
        CampoSeleccion(f.accion, "Acción", listOf("" to "Todas") + datos?.acciones.orEmpty().map { it to it.replace('_', ' ') }, { f = f.copy(accion = it) })
        // The company id travels as text, with "0" meaning all, and is converted back with
        // toInt().
        CampoSeleccion("${f.empresa}", "Empresa", listOf("0" to "Todas") + datos?.empresas.orEmpty().map { "${it.id}" to it.nombre }, { f = f.copy(empresa = it.toInt()) })
        // Dates are plain text in the shown format; nothing here checks them.
        CampoTexto(f.desde, "Desde (aaaa-mm-dd)", { f = f.copy(desde = it) })
        CampoTexto(f.hasta, "Hasta (aaaa-mm-dd)", { f = f.copy(hasta = it) })
    }
}
