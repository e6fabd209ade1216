/*
 * Renders the loan-guarantee screen: a branded top bar and a content area driven by the view
 * model's UiState of GarantiaData. Loading and error show shared placeholders, and retry calls
 * vm.cargar(). On success a LazyColumn branches on the guarantee's tipo string into a pledge list,
 * a mortgage sheet with its attached documents, or a plain notice. The content never changes data
 * itself; it only writes into state holders the screen owns: the release dialog (its note goes to
 * GarantiaViewModel.levantar with today's date), the document to delete, and the document type
 * chosen before the file picker opens.
 */
package com.daltedex.app.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.DialogoConfirmar
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.Reloj
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.DocumentoGarantia
import com.daltedex.app.models.GarantiaData
import com.daltedex.app.models.HipotecaInfo
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.GarantiaViewModel
import com.daltedex.app.viewmodel.UiState

/** Garantía del préstamo [prestamoId]: la ve, sube y borra documentos y la levanta. */
@Composable
fun GarantiaScreen(prestamoId: Int, onBack: () -> Unit) {
    val vm: GarantiaViewModel = viewModel()
    val contexto = LocalContext.current
    val datos = vm.datos.collectAsState()
    val form = vm.form.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val levantando = remember { mutableStateOf(false) }
    val nota = remember { mutableStateOf("") }
    val aBorrar = remember { mutableStateOf<Int?>(null) }
    val tipoDoc = remember { mutableStateOf("") }
    // El archivo elegido se sube con el tipo de documento marcado en ese momento.
    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { vm.subirDocumento(it, tipoDoc.value) }
    }

    LaunchedEffect(prestamoId) { vm.abrir(prestamoId) }
    LaunchedEffect(form.value) {
        when (val f = form.value) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> Unit
        }
    }

    Scaffold(
        topBar = { GarantiaTopBar(onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        GarantiaContent(vm, contexto, form, elegir, datos, levantando, aBorrar, tipoDoc, padding)
    }

    if (levantando.value) {
        AlertDialog(
            onDismissRequest = { levantando.value = false },
            title = { Text("Levantar la hipoteca") },
            text = { NotaGarantiaContent(nota) },
            confirmButton = { LevantarButton(vm, nota, levantando) },
            dismissButton = { CancelarButton(levantando) },
        )
    }
    aBorrar.value?.let { id ->
        DialogoConfirmar(
            titulo = "¿Borrar este documento?",
            textoConfirmar = "Borrar",
            textoCancelar = "Cancelar",
            color = crediRojo,
            onConfirmar = { borrarDocumento(vm, id, aBorrar) },
            onCancelar = { clearBorrarId(aBorrar) },
        )
    }
}

/**
 * Garantía del préstamo: barra superior y contenido según el tipo de garantía
 * (prenda con sus artículos, hipoteca con sus documentos, u otro tipo).
 */
@Composable
internal fun GarantiaTopBar(onBack: () -> Unit) {
    // Fixed title; the back action is passed straight through, so navigation is decided by the
    // caller.
    CabeceraMarca(
        titulo = "Garantía del préstamo",
        onBack = onBack,
    )
}

/** Cifra de resumen: su título y el valor ya escrito, en el color dado. */
@Composable
internal fun Resumen(titulo: String, valor: String, color: Color, modifier: Modifier = Modifier) {
    CajitaSuave(modifier) {
        Text(titulo, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valor, style = MaterialTheme.typography.headlineSmall.enCifras(), color = color, maxLines = 1)
    }
}

/**
 * All state is hoisted: datos drives what is drawn, levantando is read and set by the release
 * button, and aBorrar is only written. Reading datos.value here makes the content recompose
 * whenever the view model publishes a new state.
 */
@Composable
internal fun GarantiaContent(
    vm: GarantiaViewModel,
    contexto: Context,
    form: State<FormState>,
    elegir: ManagedActivityResultLauncher<String, Uri?>,
    datos: State<UiState<GarantiaData>>,
    levantando: MutableState<Boolean>,
    aBorrar: MutableState<Int?>,
    tipoDoc: MutableState<String>,
    padding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Binding the value to estado lets each branch smart-cast, so the Error branch can read
        // message and the Ok branch can read data.
        when (val estado = datos.value) {
            is UiState.Loading -> Cargando()
            is UiState.Error -> ErrorCarga(estado.message, { vm.cargar() })
            is UiState.Ok -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val g = estado.data
                // tipo is matched as an exact lowercase string, so any other value, including a
                // blank one, falls through to the else notice.
                when (g.tipo) {
                    // ── Prenda: el bien empeñado y sus artículos ──
                    "prenda" -> {
                        // The total and the storage location share one lazy item, so they always
                        // scroll together as a header.
                        item {
                            // Valor total de lo empeñado, a todo el ancho.
                            Resumen(
                                titulo = "Valor de lo empeñado",
                                valor = dineroExacto(g.valorPrenda),
                                color = ChartPalette.ACTIVO,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // The location line appears only when ubicacion is non-null and not
                            // blank; for example, a value of "  " hides it.
                            g.ubicacion?.takeIf { it.isNotBlank() }?.let { ubicacion ->
                                Text(
                                    "Guardado en: $ubicacion",
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(top = 6.dp),
                                )
                            }
                        }
                        // Items are keyed by article id, which keeps each card's identity stable
                        // when the list reloads. LazyColumn rejects duplicate keys, so ids must be
                        // unique within articulos.
                        items(
                            g.articulos,
                            key = { it.id },
                        ) { articulo ->
                            CajitaSuave(
                                Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    articulo.categoria,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                Text(
                                    dineroExacto(articulo.valor),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = ChartPalette.ACTIVO,
                                )
                                Text(
                                    articulo.resumen,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Leaves bottom room so the last card is not flush with the screen edge.
                        item { Spacer(Modifier.height(24.dp)) }
                    }

                    // ── Hipoteca: ficha, documentos adjuntos y alta de documentos ──
                    "hipoteca" -> {
                        // Assumes hipoteca is non-null whenever tipo is "hipoteca". A null here
                        // throws NullPointerException during composition, because of the !!
                        // operator.
                        val h = g.hipoteca!!
                        item {
                            CajitaSuave(Modifier.fillMaxWidth()) {
                                HipotecaCajitaContent(h)
                                HipotecaInfoContent(h)
                            }
                        }
                        // The release row needs both conditions: the user must be allowed to edit,
                        // and this mortgage must report that it can be released.
                        if (g.puedeEditar && h.puedeLevantar) {
                            item { LevantarItem(levantando) }
                            item { LevantarButton(levantando) }
                        }
                        item { Spacer(Modifier.height(24.dp)) }

                        // Documentos adjuntos.
                        if (h.documentos.isEmpty()) {
                            // The empty notice is its own item; with an empty list, the items call
                            // below adds nothing, so only this text shows.
                            item {
                                Text(
                                    "No hay documentos adjuntos para esta garantía.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Documents are keyed through documentoId, so that value must be unique
                        // per document or LazyColumn will reject the list.
                        items(
                            h.documentos,
                            key = { documentoId(it) },
                        ) { documento ->
                            CajitaSuave(
                                Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    documento.nombre,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                // A blank document type falls back to the generic label
                                // "Documento".
                                Text(
                                    (g.tiposDocumento[documento.tipo] ?: documento.tipo).takeIf { it.isNotBlank() } ?: "Documento",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Only editors see the delete link.
                                if (g.puedeEditar) {
                                    // Tapping only stores the document's id in aBorrar and deletes
                                    // nothing here; the screen asks for confirmation first.
                                    Text(
                                        "Borrar",
                                        modifier = Modifier.clickable { aBorrar.value = documento.id },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                        }

                        // Añadir un documento (solo si se puede editar).
                        if (g.puedeEditar) {
                            // Editors get the add-document controls, which receive the guarantee,
                            // the file-picker launcher, the selected document type and the form
                            // state.
                            item { Column { SubirDocumentoRow(g, elegir, tipoDoc, form.value) } }
                        }
                    }

                    // Garantía que no es prenda ni hipoteca.
                    else -> item {
                        // Covers every tipo other than the two exact strings matched above.
                        Text(
                            "Esta solicitud no registra una garantía prendaria ni hipotecaria.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fila "Levantar la garantía"; refleja el estado `levantando`.
 */
@Composable
private fun LazyItemScope.LevantarItem(
    levantando: MutableState<Boolean>,
) {
    // Informational card with no click handler. The only thing that changes is its second line,
    // driven by levantando.
    CajitaSuave(Modifier.fillMaxWidth()) {
        Text(
            "Levantar la garantía",
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // While levantando is true, the card shows a processing label; otherwise it shows the
        // settled-and-released message.
        Text(
            if (levantando.value) "Procesando..." else "Al día — la garantía ya está abonada y se libera",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Declared on ColumnScope so it can be called directly inside CajitaSuave's content, where its
 * texts stack vertically.
 */
@Composable
private fun ColumnScope.HipotecaCajitaContent(h: HipotecaInfo) {
    Text("Hipoteca", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
    Text("Real", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// Clave estable de cada documento en la lista de documentos.
private fun documentoId(d: DocumentoGarantia) = d.id

@Composable
fun HipotecaInfoContent(h: HipotecaInfo) {
    Text(h.tipoInmueble ?: "Inmueble", fontWeight = FontWeight.Bold)
    // Optional fields that are null produce no Text at all, so the summary shrinks instead of
    // showing empty lines.
    h.direccion?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    h.partida?.let { Text("Partida $it", style = MaterialTheme.typography.bodySmall) }
    h.propietario?.let { Text("Propietario: $it", style = MaterialTheme.typography.bodySmall) }
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    val tasacion = dineroExacto(h.valorTasacion)
    // The coverage is printed with no decimals. For example, 70.4 becomes " · se presta el 70%". A
    // null coverage gives an empty suffix, leaving just "Tasación" and the amount.
    val cobertura = h.cobertura?.let { " · se presta el ${"%.0f".format(it)}%" } ?: ""
    Text("Tasación $tasacion$cobertura")
    // The PAGADO colour is used only when estadoLegal is exactly "levantada". Any other value,
    // including null, gets ACTIVO.
    Text(
        "Estado: ${h.estadoNombre}",
        fontWeight = FontWeight.Bold,
        color = if (h.estadoLegal == "levantada") ChartPalette.PAGADO else ChartPalette.ACTIVO,
    )
}

// =========================================================================
//  BOTÓN LEVANTAR — "Marcar para levantar".
// =========================================================================
@Composable
fun LevantarButton(levantando: MutableState<Boolean>) {
    // The button only ever sets the flag to true. Resetting it is up to whoever owns the state.
    Button(
        onClick = { levantando.value = true },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("🔓 Marcar para levantar") }
}

// =========================================================================
//  DOCUMENTOS — elegir el tipo y subir un documento de la garantía.
// =========================================================================
@Composable
private fun SubirDocumentoRow(g: GarantiaData, elegir: ManagedActivityResultLauncher<String, Uri?>, tipoDoc: MutableState<String>, form: FormState) {
    Text("Subir documento", fontWeight = FontWeight.Bold)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Map entries are turned into a list for items(), keeping the map's iteration order. The
        // key goes into tipoDoc and the name is shown. If tipoDoc holds a key not in the map, no
        // chip appears selected.
        items(g.tiposDocumento.entries.toList()) { (clave, nombre) ->
            FilterChip(selected = tipoDoc.value == clave, onClick = { tipoDoc.value = clave }, label = { Text(nombre) })
        }
    }
    OutlinedButton(onClick = { elegir.launch("*/*") }, modifier = Modifier.fillMaxWidth(), enabled = form !is FormState.Guardando) {
        Text(if (form is FormState.Guardando) "Subiendo..." else "Elegir foto o PDF")
    }
}

// Static composable labels shared by the garantia screen's note field and dialog buttons.
private object EtiquetasGarantia {
    /**
     * Kept as fields so each label lambda is created once and reused across recompositions.
     */
    val notaLabel: @Composable () -> Unit = { Text("Nota (opcional)") }
    val cancelarLabel: @Composable RowScope.() -> Unit = { Text("Cancelar") }
    val levantarLabel: @Composable RowScope.() -> Unit = { Text("Levantar") }
}

@Composable
fun NotaGarantiaContent(nota: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Se hace cuando el préstamo ya está pagado o cancelado. Queda con la fecha de hoy.")
        OutlinedTextField(
            value = nota.value,
            onValueChange = { nota.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = EtiquetasGarantia.notaLabel,
        )
    }
}

@Composable
fun LevantarButton(
    vm: GarantiaViewModel,
    nota: MutableState<String>,
    levantando: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            vm.levantar(
                Reloj.hoyISO(),
                nota.value,
            ).also { levantando.value = false }
        },
        content = EtiquetasGarantia.levantarLabel,
    )
}

@Composable
fun CancelarButton(levantando: MutableState<Boolean>) {
    TextButton(
        onClick = { levantando.value = false },
        content = EtiquetasGarantia.cancelarLabel,
    )
}

fun clearBorrarId(borrarId: MutableState<Int?>) {
    borrarId.value = null
}

fun borrarDocumento(
    vm: GarantiaViewModel,
    id: Int,
    borrarId: MutableState<Int?>,
) {
    // The id is cleared only after borrarDocumento returns.
    vm.borrarDocumento(id).also { borrarId.value = null }
}
