/*
 * Shows the business configuration form, loaded and saved through ConfiguracionViewModel. The view
 * model's `state` drives the loading, error and loaded views, and its `form` flow reports save
 * progress and results. In the loaded view, each field is held as local text or choice state,
 * seeded from the loaded configuration. On save, those values are parsed into a
 * GuardarConfigRequest. Save results appear as a snackbar, after which the view model's `limpiar`
 * is called.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.daltedex.app.components.CabeceraMarca
import com.daltedex.app.components.CampoSeleccion
import com.daltedex.app.components.CampoTexto
import com.daltedex.app.components.TituloSeccion
import com.daltedex.app.models.GuardarConfigRequest
import com.daltedex.app.viewmodel.ConfiguracionViewModel
import com.daltedex.app.viewmodel.FormState
import com.daltedex.app.viewmodel.UiState

@Composable
fun ConfiguracionScreen(onBack: () -> Unit) {
    // `viewModel()` returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // view model survives recomposition and configuration changes.
    val vm: ConfiguracionViewModel = viewModel()
    // `state` covers loading the configuration, while `form` below covers only the save flow, so a
    // save error never replaces the form with the error view.
    val state by vm.state.collectAsState()
    val form by vm.form.collectAsState()
    // The snackbar host is remembered so the same instance is reused across recompositions and a
    // message being shown is not lost.
    val snackbar = remember { SnackbarHostState() }

    // The effect restarts each time `form` changes. `showSnackbar` suspends until the message is
    // dismissed or times out, so `limpiar` runs only afterwards. If `form` changes before then,
    // the running effect is cancelled and that `limpiar` call never happens.
    LaunchedEffect(form) {
        when (val f = form) {
            is FormState.Ok -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            is FormState.Error -> { snackbar.showSnackbar(f.mensaje); vm.limpiar() }
            else -> {}
        }
    }

    // With zero content insets, `pad` holds only the space taken by the Scaffold's own slots, such
    // as the top bar, and no system bar insets.
    Scaffold(
        topBar = { CabeceraMarca(titulo = "Configuración", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // `state` is copied into `s` so the `when` branches can smart-cast it and read
            // `message` or `data`.
            when (val s = state) {
                is UiState.Loading -> Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 64.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator() }

                is UiState.Error -> Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 64.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retrying calls the same `cargar` entry point the view model exposes for
                    // loading.
                    Button(onClick = { vm.cargar() }) { Text("Reintentar") }
                }

                is UiState.Ok -> {
                    val data = s.data
                    val c = data.configuracion
                    val puede = data.puedeEditar

                    // Keying `remember` on `c` keeps the user's edits across recompositions. When
                    // a different configuration object arrives, every field resets to the new
                    // server values, discarding unsaved edits.
                    var nombre by remember(c) { mutableStateOf(c.nombreSistema) }
                    var diasNoCobro by remember(c) { mutableStateOf(c.diasNoCobro) }
                    var moraTipo by remember(c) { mutableStateOf(c.moraTipo) }
                    // Numeric fields are kept as strings so partial input such as "2," can be
                    // typed. For example, a `moraValor` of 2.5 starts as "2.5".
                    var moraValor by remember(c) { mutableStateOf(c.moraValor.toString()) }
                    var moraGracia by remember(c) { mutableStateOf(c.moraGracia.toString()) }
                    var moraTope by remember(c) { mutableStateOf(c.moraTope.toString()) }
                    // Null titular fields are shown as empty text. On save, blank text turns back
                    // into null, so an untouched null field is sent as null again.
                    var titularNombre by remember(c) { mutableStateOf(c.titularNombre ?: "") }
                    var titularDoc by remember(c) { mutableStateOf(c.titularDoc ?: "") }
                    var titularDireccion by remember(c) { mutableStateOf(c.titularDireccion ?: "") }

                    // Fields stay editable locally even for a read-only role; only the save button
                    // below is withheld.
                    if (!puede) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Tu rol puede ver la configuración pero no cambiarla.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // ── NEGOCIO ──
                    TituloSeccion("Negocio")
                    CampoTexto(nombre, "Nombre del negocio", { nombre = it })
                    // The first value of each pair is the stored code and the second is the label
                    // shown. The empty string code stands for collecting every day.
                    CampoSeleccion(
                        seleccion = diasNoCobro,
                        etiqueta = "Días en que no se cobra",
                        opciones = listOf(
                            "dom" to "Domingos",
                            "sab,dom" to "Sábados y domingos",
                            "" to "Se cobra todos los días",
                        ),
                        onSeleccion = { diasNoCobro = it },
                    )

                    // ── MORA ──
                    TituloSeccion("Mora")
                    CampoSeleccion(
                        seleccion = moraTipo,
                        etiqueta = "Tipo de mora",
                        opciones = listOf(
                            "ninguna" to "Sin mora",
                            "fijo" to "Monto fijo por día",
                            "porcentaje" to "Porcentaje de la cuota",
                        ),
                        onSeleccion = { moraTipo = it },
                    )
                    // Hiding these fields for "ninguna" does not clear them, so their current
                    // values are still parsed and sent on save.
                    if (moraTipo != "ninguna") {
                        CampoTexto(
                            moraValor,
                            if (moraTipo == "fijo") "Monto por día" else "Porcentaje por día",
                            { moraValor = it },
                            tipo = KeyboardType.Decimal,
                        )
                        // The grace days are parsed with `toIntOrNull`, so input such as "3.5" or
                        // an empty field is saved as 0.
                        CampoTexto(
                            moraGracia, "Días de gracia", { moraGracia = it },
                            tipo = KeyboardType.Number,
                            ayuda = "Días de atraso antes de empezar a cobrar mora",
                        )
                        // Per the help text, a cap of 0 means no cap.
                        CampoTexto(
                            moraTope, "Tope de mora", { moraTope = it },
                            tipo = KeyboardType.Decimal,
                            ayuda = "0 = sin tope",
                        )
                    }

                    // ── TITULAR ──
                    TituloSeccion("Titular (para contratos y recibos)")
                    CampoTexto(titularNombre, "Nombre del titular", { titularNombre = it })
                    CampoTexto(titularDoc, "Documento", { titularDoc = it })
                    CampoTexto(titularDireccion, "Dirección", { titularDireccion = it })

                    Spacer(Modifier.height(20.dp))

                    // Only editors see the save button. Decimal fields have commas replaced by
                    // dots first, so "1,5" becomes 1.5, and unparseable or empty text becomes 0.0.
                    // Text fields are trimmed, and blank titular fields become null. The button is
                    // disabled while `form` is Guardando, which blocks a second submit during a
                    // save.
                    if (puede) {
                        Button(
                            onClick = {
                                vm.guardar(
                                    GuardarConfigRequest(
                                        nombreSistema = nombre.trim(),
                                        diasNoCobro = diasNoCobro,
                                        moraTipo = moraTipo,
                                        moraValor = moraValor.replace(",", ".").toDoubleOrNull() ?: 0.0,
                                        moraGracia = moraGracia.toIntOrNull() ?: 0,
                                        moraTope = moraTope.replace(",", ".").toDoubleOrNull() ?: 0.0,
                                        titularNombre = titularNombre.trim().ifBlank { null },
                                        titularDoc = titularDoc.trim().ifBlank { null },
                                        titularDireccion = titularDireccion.trim().ifBlank { null },
                                    )
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = form !is FormState.Guardando,
                        ) { Text(if (form is FormState.Guardando) "Guardando..." else "Guardar configuración") }
                    }
                    // The bottom spacing lets the last control scroll clear of the screen edge.
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }
}
