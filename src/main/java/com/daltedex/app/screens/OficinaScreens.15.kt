/*
 * Renders the loan-guarantee screen: a branded top bar and a content area driven by the view
 * model's UiState of GarantiaData. Loading and error show shared placeholders, and retry calls
 * vm.cargar(). On success a LazyColumn branches on the guarantee's tipo string into a pledge list,
 * a mortgage sheet with its attached documents, or a plain notice. The content never changes data
 * itself; it only writes into state holders the caller passes in, and it hands the file-picker
 * launcher, document type and form state on to GarantiaAcciones.
 */
package com.daltedex.app.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.DocumentoGarantia
import com.daltedex.app.models.GarantiaData
import com.daltedex.app.models.HipotecaInfo
import com.daltedex.app.viewmodel.GarantiaViewModel
import com.daltedex.app.viewmodel.UiState

/**
 * Garantía del préstamo: barra superior y contenido según el tipo de garantía
 * (prenda con sus artículos, hipoteca con sus documentos, u otro tipo).
 */
@Composable
internal fun GarantiaTopBar(onBack: () -> Unit) {
    // Fixed title; the back action is passed straight through, so navigation is decided by the
    // caller.
    CabeceraMarca(
        title = "Garantía del préstamo",
        onBack = onBack,
    )
}

/**
 * All state is hoisted: datos drives what is drawn, levantando is only read, and aBorrar is only
 * written. Reading datos.value here makes the content recompose whenever the view model publishes
 * a new state.
 */
@Composable
internal fun GarantiaContent(
    vm: GarantiaViewModel,
    contexto: Context,
    form: State<GarantiaFormState>,
    elegir: ManagedActivityResultLauncher<String, Uri?>,
    datos: State<UiState<GarantiaData>>,
    levantando: MutableState<Boolean>,
    aBorrar: MutableState<DocumentoGarantia?>,
    tipoDoc: MutableState<DocAdjunto>,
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
                                valor = g.valorPrenda.dineroExacto(),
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
                                container = MaineCardContainer,
                            ) {
                                Text(
                                    articulo.tipo,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                Text(
                                    articulo.valorDineroExacto(),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = ChartPalette.ACTIVO,
                                )
                                Text(
                                    articulo.descripcion,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Abonado and valor are compared as raw strings. For example,
                                // abonado "500" with valor "1200" shows the paid line, while an
                                // equal or blank abonado hides it.
                                if (articulo.abonado.isNotBlank() && articulo.abonado != articulo.valor) {
                                    Text(
                                        "Abonado: ${articulo.abonadoDineroExacto()}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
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
                            }
                        }
                        // The release row needs both conditions: the user must be allowed to edit,
                        // and this mortgage must report that it can be released.
                        if (g.puedeEditar && h.puedeLevantar) {
                            item { LevantarItem(levantando) }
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
                        // Documents are keyed through documentoKey(), so that value must be unique
                        // per document or LazyColumn will reject the list.
                        items(
                            h.documentos,
                            key = { it.documentoKey() },
                        ) { documento ->
                            CajitaSuave(
                                Modifier.fillMaxWidth(),
                                container = MaineCardContainer,
                            ) {
                                Text(
                                    documento.documentoTitulo(),
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                // A blank document type falls back to the generic label
                                // "Documento".
                                Text(
                                    documento.tipo.takeIf { it.isNotBlank() } ?: "Documento",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                if (documento.numero.isNotBlank()) {
                                    Text(
                                        documento.numero,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // Shows the document's own date, or the creation date when
                                // fechaDoc is blank; if both are blank, an empty line is drawn.
                                Text(
                                    documento.fechaDoc.ifBlank { documento.creado },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = ChartPalette.NEUTRO,
                                )
                                // Only editors see the delete link.
                                if (g.puedeEditar) {
                                    // Tapping only stores the document in aBorrar and deletes
                                    // nothing here. Whoever observes that state decides what
                                    // happens next, for example a confirmation step.
                                    Text(
                                        "Borrar",
                                        modifier = Modifier.clickable { aBorrar.value = documento },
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
                            item { GarantiaAcciones(g, elegir, tipoDoc, form) }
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
 * three texts stack vertically.
 */
@Composable
private fun ColumnScope.HipotecaCajitaContent(h: HipotecaInfo) {
    Text("Hipoteca", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
    Text("Real", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The mortgage state is shown as the raw string from HipotecaInfo, without any mapping or
    // formatting.
    Text(h.estado, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
