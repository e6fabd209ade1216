/*
 * Shows the collateral and attached documents for one loan, and lets the user upload, open,
 * annotate and delete documents. GarantiaScreen reads two state flows from the view model: datos
 * drives a Loading, Error or Success branch, and form drives the upload button's enabled state and
 * label. Loading starts in an effect keyed on prestamoId, and the same abrir call is the retry
 * action on error. The user's choices live in local remembered state: the category for the next
 * upload, the id of the document whose note is being edited and the id of the document awaiting
 * deletion. The two dialogs are drawn after the Scaffold whenever that state is set.
 */
package com.daltedex.app.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.viewmodel.GarantiaViewModel
import com.daltedex.app.viewmodel.UiState

// ======================================================================================
// GARANTIA
// ======================================================================================
@Composable
fun GarantiaScreen(prestamoId: Int, onBack: () -> Unit) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model survives recomposition and configuration changes.
    val vm: GarantiaViewModel = viewModel()
    // collectAsState recomposes the screen on every new emission, so the branch below always
    // reflects the latest load result.
    val datosState by vm.datos.collectAsState()
    // Only form.saving is read here: it disables the upload button and changes its label while an
    // upload is running.
    val form by vm.form.collectAsState()
    // The SnackbarHostState is remembered so AvisoForm and the Scaffold's SnackbarHost share one
    // instance across recompositions.
    val snackbar = remember { SnackbarHostState() }
    // AvisoForm gets the current form state and the shared snackbar, plus a callback that calls
    // vm.limpiar().
    AvisoForm(form, snackbar) { vm.limpiar() }
    // The context is read here because composition locals can't be read inside onClick lambdas,
    // and the open-document button needs it to start an activity.
    val contexto = LocalContext.current

    // Keyed on prestamoId, the effect runs on the first composition and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(prestamoId) { vm.abrir(prestamoId) }

    // tipoDoc starts as "otro", one of the four options offered below. editandoNota and aBorrar
    // are null while no note dialog or delete confirmation is showing.
    var editandoNota by remember { mutableStateOf<Int?>(null) }
    var tipoDoc by remember { mutableStateOf("otro") }
    var aBorrar by remember { mutableStateOf<Int?>(null) }

    // Selector de archivo; el elegido se sube con la categoría actual.
    val elegir = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> uri?.let { vm.subirDocumento(it, tipoDoc) } }

    // The Scaffold padding is applied before the scroll and the 16.dp padding after it. Content
    // therefore clears the top bar, and the inner margin scrolls with the content.
    Scaffold(
        topBar = { BackTopBar("Garantía y documentos", onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        // Sin insets propios.
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Binding to s lets the smart cast expose s.message and s.data in the matching
            // branches.
            when (val s = datosState) {
                is UiState.Loading -> Loading()
                is UiState.Error -> ErrorMsg(s.message) { vm.abrir(prestamoId) }
                is UiState.Success -> {
                    val d = s.data
                    TarjetaTitulo("Garantía en custodia") {
                        // hasGarantia alone decides which block shows. Inside it, each detail row
                        // appears only when its own field is non-null.
                        if (!d.hasGarantia) {
                            Text(
                                "No hay garantía registrada.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        } else {
                            d.descripcion?.let { TextoRow("Descripción:", it) }
                            d.valorEstimado?.let {
                                // toPlainString avoids scientific notation. For example, a value
                                // of 1E+3 with margen null renders as "A$1000 · Margen cubierto:
                                // —%".
                                TextoRow(
                                    "Valor estimado:",
                                    "A$" + it.toPlainString() + " · Margen cubierto: " + (d.margen?.toPlainString()
                                        ?: "—") + "%"
                                )
                            }
                            d.ubicacion?.let { TextoRow("Ubicación:", it) }
                            Spacer(Modifier.height(4.dp))
                            // This is fixed text; no count of missed installments is checked on
                            // this screen.
                            Text(
                                "Esta garantía respalda el préstamo: si no se pagan 3 cuotas seguidas, se ejecuta y realiza (remata) para cobrar la deuda.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    TarjetaTemaSecTitulo("Documentos")
                    Spacer(Modifier.height(8.dp))
                    // The empty message depends on the integer hasDocs being 0, not on the size of
                    // docs. Any other value goes to the list branch.
                    if (d.hasDocs == 0) {
                        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                            Text(
                                "Este préstamo no tiene documentos adjuntos.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                    } else {
                        // Each document gets its own card. The lambdas below capture that doc, so
                        // each card's buttons act on their own entry.
                        d.docs.forEach { doc ->
                            TarjetaLista {
                                // The left side stacks the name over the category and upload date.
                                // The right-hand badge is driven by the category string.
                                FilaHeader(
                                    izquierda = {
                                        Column {
                                            Text(doc.nombre, fontWeight = FontWeight.Bold)
                                            // categoria and fechaSubida are shown exactly as
                                            // received, with no formatting.
                                            Text(
                                                "${doc.categoria} · ${doc.fechaSubida}",
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    },
                                    derecha = { EstadoBadge(doc.categoria) }
                                )
                                // The note line is drawn only when the document has a non-null
                                // note.
                                doc.nota?.let {
                                    Text(
                                        "📝 $it",
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(top = 4.dp)
                                    )
                                }
                                // The open button appears only when urlArchivo is non-null. It
                                // sends ACTION_VIEW with the parsed URL, so the system picks the
                                // app that shows it. Edit and Delete store doc.id so the dialogs
                                // below know which document to annotate or remove.
                                FilaBotones {
                                    // Abrir el documento en el navegador / visor.
                                    doc.urlArchivo?.let { url ->
                                        AccionIcono(
                                            icon = Icons.Default.OpenInNew,
                                            contentDescription = "Abrir documento",
                                            color = AppAccent,
                                            onClick = {
                                                contexto.startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(url)
                                                    )
                                                )
                                            }
                                        )
                                    }
                                    // Editar NOTA del documento.
                                    AccionIcono(
                                        icon = Icons.Default.Edit,
                                        contentDescription = "Editar nota",
                                        color = AppAccent,
                                        onClick = { editandoNota = doc.id }
                                    )
                                    // Borrar documento.
                                    AccionIcono(
                                        icon = Icons.Default.Delete,
                                        contentDescription = "Borrar documento",
                                        color = AppDanger,
                                        onClick = { aBorrar = doc.id }
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Categoría que se asignará al próximo archivo que se suba.
                    TarjetaTemaSecTitulo("Subir un documento nuevo")
                    Spacer(Modifier.height(8.dp))
                    // CampoSelect gets the current value, its setter, a label and the allowed
                    // categories. The launcher callback reads tipoDoc when the picker returns, so
                    // the category showing at that moment is the one uploaded.
                    CampoSelect(
                        tipoDoc,
                        { tipoDoc = it },
                        "Categoría",
                        listOf("dni", "garantia", "pago", "otro")
                    )
                    Spacer(Modifier.height(6.dp))
                    Button(
                        onClick = {
                            elegir.launch("*/*")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !form.saving
                    ) {
                        Icon(Icons.Default.UploadFile, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        // The label switches together with the enabled state, so the user sees why
                        // the button is inactive.
                        Text(if (form.saving) "Subiendo…" else "Elegir archivo y subir")
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // The dialog is composed only while editandoNota holds an id. Its remembered text is discarded
    // when it closes, so each opening starts with an empty field.
    editandoNota?.let { idDoc ->
        var nota by remember { mutableStateOf("") }
        // Save clears the id, then passes it and the typed text to editarNotaDocumento. Cancel and
        // outside dismissal only clear the id.
        AlertDialog(
            onDismissRequest = { editandoNota = null },
            confirmButton = {
                TextButton(onClick = {
                    editandoNota = null; vm.editarNotaDocumento(idDoc, nota)
                }) {
                    Text(
                        "Guardar",
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    editandoNota = null
                }) { Text("Cancelar") }
            },
            title = { Text("Editar nota del documento") },
            text = {
                OutlinedTextField(
                    value = nota,
                    onValueChange = { nota = it },
                    label = { Text("Nota") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3
                )
            }
        )
    }
    // The confirmation shows whenever aBorrar holds an id. Both answers reset it to null, and only
    // "yes" calls borrarDocumento with the captured id.
    aBorrar?.let { idDoc ->
        Confirmar(
            "¿Borrar este documento?",
            "Se elimina el archivo del servidor. No se puede deshacer.",
            boton = "Borrar",
            peligro = true,
            onNo = { aBorrar = null },
            onSi = { aBorrar = null; vm.borrarDocumento(idDoc) }
        )
    }

}
