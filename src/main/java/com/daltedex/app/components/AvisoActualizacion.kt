/*
 * Shows an in-app update dialog whose entire content is derived from the current state of
 * `ActualizacionViewModel`, and sends every user action back to that ViewModel. On each
 * recomposition the state picks the version shown, the title, the body, and which single action
 * button appears. When the state changes after `descargar`, `abrirPermiso`, `instalar` or
 * `posponer` is called, the dialog redraws to match. A lifecycle observer calls `alVolver`
 * whenever the screen resumes, so the ViewModel can pick up again after the user returns from
 * system screens. Whether the dialog can be closed depends on two flags, `obligatoria` and
 * `descargando`, and three places must agree on them: the dismiss callback, the "Más tarde" button
 * and the back-press property.
 */
package com.daltedex.app.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.daltedex.app.BuildConfig
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.models.VersionApp
import com.daltedex.app.viewmodel.ActualizacionViewModel

/**
 * QUÉ: diálogo que MUESTRA el avance de la actualización DENTRO de la app: barra de % real,
 * etiqueta de estado y botón. Si la versión es `obligatoria`, NO se puede cerrar (ni posponer)
 * hasta actualizar; si es opcional, sí. El estado se lee del `ActualizacionViewModel`.
 * CÓMO: `AlertDialog` de Material 3 con colores del tema. La barra avanza con `ChartPalette.PAGADO`.
 * El botón Instalar lleva a la ventana de Android, donde el usuario confirma la instalación.
 * PITFALLS: `properties` deja cerrar el diálogo con back solo si NO es obligatoria y NO está
 * bajando; tocar fuera nunca lo cierra. El botón mínimo 48dp (táctil). La nota es
 * opcional (`notas.isEmpty()` → no dibuja la lista).
 */
@Composable
fun AvisoActualizacion() {
    // `viewModel()` returns the instance scoped to the current owner, so every recomposition talks
    // to the same ViewModel and its download keeps going across recompositions.
    val vm: ActualizacionViewModel = viewModel()
    // With `by`, reading `estado` subscribes this composable, so any new state emitted by the
    // ViewModel triggers a redraw of the dialog.
    val estado by vm.estado.collectAsState()

    // Al volver a la app (p. ej. de dar el permiso o del instalador) se avisa al ViewModel
    // con un observador de ciclo de vida, para que continúe desde donde quedó.
    val dueno = LocalLifecycleOwner.current
    // The key is the owner itself, so if the owner changes, the old observer is removed and a new
    // one is registered on the new owner.
    DisposableEffect(dueno) {
        // Only ON_RESUME matters here, and it also fires on the first resume after the screen is
        // shown, so `alVolver` can be called even when the user never left.
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) vm.alVolver()
        }
        dueno.lifecycle.addObserver(obs)
        // Removing the observer on dispose stops a screen that has already left the composition
        // from calling `alVolver`.
        onDispose { dueno.lifecycle.removeObserver(obs) }
    }

    // De qué versión hablamos y si es obligatoria.
    val v: VersionApp = when (val e = estado) {
        is ActualizacionViewModel.Estado.Disponible -> e.v
        is ActualizacionViewModel.Estado.Descargando -> e.v
        is ActualizacionViewModel.Estado.FaltaPermiso -> e.v
        is ActualizacionViewModel.Estado.Lista -> e.v
        is ActualizacionViewModel.Estado.Error -> e.v
        // The early `return` skips the `AlertDialog` call entirely, so with no update there is no
        // dialog and no scrim. Every other state carries a `VersionApp`, which is what the rest of
        // the function needs.
        ActualizacionViewModel.Estado.Nada -> return          // sin aviso no se dibuja nada
    }
    // This flag is read three times below, in `onDismissRequest`, in `dismissButton` and in
    // `DialogProperties`, and those three must stay consistent.
    val obligatoria = v.obligatoria
    // Mientras baja: no se puede cerrar (para no cancelar el avance).
    val descargando = estado is ActualizacionViewModel.Estado.Descargando

    // `onDismissRequest` is only reached by back press, because outside taps are turned off in
    // `properties`. The check inside repeats the back-press rule so that `posponer` is never
    // called while the update is mandatory or downloading.
    AlertDialog(
        onDismissRequest = {
            // Solo se cierra si NO es obligatoria y NO está bajando.
            if (!obligatoria && !descargando) vm.posponer()
        },
        icon = {
            Icon(Icons.Filled.Refresh, contentDescription = null)
        },
        title = {
            Text(
                // El título cambia según el momento: ofrecer · hay que dar el permiso ·
                // listo · no se pudo.
                text = when (estado) {
                    is ActualizacionViewModel.Estado.FaltaPermiso -> "Falta un permiso"
                    is ActualizacionViewModel.Estado.Lista        -> "Lista para instalar"
                    is ActualizacionViewModel.Estado.Error        -> "No se pudo descargar"
                    else -> "Actualización disponible"
                },
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    text = "Versión ${v.versionName} · tienes la ${BuildConfig.VERSION_NAME}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A size of zero or less is taken as unknown, and then the size line is left out
                // instead of showing "0.0 MB".
                if (v.tamano > 0) {
                    // Bytes are divided by 1,048,576 (2^20). For example, 5,767,168 bytes gives
                    // 5.5, shown as "5.5 MB". `format` uses the device's default locale, so the
                    // decimal separator may appear as a comma.
                    Text(
                        text = "%.1f MB".format(v.tamano / 1_048_576.0),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.height(10.dp))

                when (val e = estado) {
                    // BAJANDO ADENTRO de la app: barra de % real + nota.
                    is ActualizacionViewModel.Estado.Descargando -> {
                        // `avance` is treated as a fraction from 0 to 1. `toInt` truncates rather
                        // than rounds, so 0.437 becomes 43.7 and is shown as "43 %". The label
                        // reaches 100 only when `avance` is exactly 1.0.
                        Text(
                            text = "Descargando… ${(e.avance * 100).toInt()} %",
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        // The lambda form of `progress` reads `avance` when drawing. The value
                        // comes from the same `Descargando` instance as the label above, so the
                        // bar and the percentage always match.
                        LinearProgressIndicator(
                            progress = { e.avance },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            color = ChartPalette.PAGADO,
                            drawStopIndicator = {}
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "No cierres la app mientras descarga.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Falta el permiso «Permitir de esta fuente», que solo el usuario puede activar.
                    is ActualizacionViewModel.Estado.FaltaPermiso -> {
                        // No button here changes the setting itself. After `abrirPermiso` the user
                        // comes back, and the ON_RESUME observer calls `alVolver`, which is how
                        // the flow is expected to continue.
                        Text(
                            text = "Android pide permitir que DalteDex instale su actualización. " +
                                "Toca «Dar permiso», activa «Permitir de esta fuente» y vuelve a la app: " +
                                "la instalación sigue sola.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // LISTA: el usuario toca Instalar y confirma en la ventana de Android.
                    is ActualizacionViewModel.Estado.Lista -> {
                        // The confirm button in this state calls `instalar` again on every tap, so
                        // if the system prompt is cancelled the user can simply tap the button
                        // again.
                        Text(
                            text = "Toca «Instalar» y confirma en la ventana de Android. " +
                                "Tus datos y tu sesión se conservan.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // ERROR: se muestra el mensaje del error.
                    is ActualizacionViewModel.Estado.Error -> {
                        // The text comes straight from the `Error` state. The confirm button for
                        // this state calls `descargar` again, so a retry starts over from the
                        // download.
                        Text(
                            text = e.mensaje,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // AVISO inicial: notas (si las hay) y, si es obligatoria, el aviso.
                    else -> {
                        // The `else` branch only covers `Disponible`, because every other state
                        // that reaches this point has its own branch above. This is the first
                        // offer to the user, where release notes are shown.
                        if (v.notas.isNotEmpty()) {
                            Text(
                                "Novedades",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            // Each entry in `notas` becomes its own row, in list order. A row
                            // holds a fixed bullet next to text that wraps on its own, so long
                            // notes do not flow under the bullet.
                            v.notas.forEach { linea ->
                                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                                    Text("•  ", color = ChartPalette.PAGADO, fontWeight = FontWeight.Bold)
                                    // Text de un bullet: se deja flujo normal (envuelve por palabra).
                                    Text(linea, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                        // The mandatory notice appears only in the initial offer. In the later
                        // states, the missing "Más tarde" button and the disabled back press
                        // already stop the user from leaving.
                        if (obligatoria) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = "Esta actualización es necesaria para seguir usando la app.",
                                color = ChartPalette.VENCIDA,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            when (estado) {
                // Mientras baja el botón se oculta: el usuario mira la barra, no toca nada.
                is ActualizacionViewModel.Estado.Descargando -> Unit
                // FaltaPermiso → pedir el permiso.
                is ActualizacionViewModel.Estado.FaltaPermiso -> Button(
                    onClick = vm::abrirPermiso,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Dar permiso") }
                // Lista → instalar; el sistema pide confirmación. Si se cancela, se reintenta
                // con este mismo botón.
                is ActualizacionViewModel.Estado.Lista -> Button(
                    onClick = vm::instalar,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Instalar") }
                // Error → reintentar la descarga.
                is ActualizacionViewModel.Estado.Error -> Button(
                    onClick = vm::descargar,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Reintentar") }
                // Aviso inicial → ofrecer la descarga.
                else -> Button(
                    onClick = vm::descargar,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Descargar actualización") }
            }
        },
        dismissButton = {
            // «Más tarde» SOLO si es opcional y no está bajando. Obligatoria/descargando: sin cancelar.
            if (!obligatoria && !descargando) {
                // The button exists only under the same condition as `onDismissRequest`, so
                // `posponer` can never be reached for a mandatory update or while a download is
                // running.
                TextButton(onClick = vm::posponer) { Text("Más tarde") }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !obligatoria && !descargando,
            dismissOnClickOutside = false
        )
    )
}
