/*
 * Shows a modal bottom sheet that collects a payment amount, a payment method and an optional
 * reference, and hands all three to onCobrar. The amount is held as raw text in campo and parsed
 * into cobrarN on every recomposition. The limit check, the enabled state of the charge button,
 * the highlighted shortcut, the effect note and the button label all come from cobrarN, compared
 * with a 0.009 tolerance. Shortcuts write into campo through poner, and method buttons set metodo,
 * which shows or hides the reference field and chooses the destination note. While cobrando is
 * true the sheet ignores dismissal, Cancelar is disabled and the charge button shows a spinner.
 *
 * Provides Compose content lambdas meant to be passed into other composables' slots. The status
 * line takes an optional icon, tint and message triple and runs in AnimatedContentScope, so an
 * AnimatedContent can swap it as its state changes. The other three lambdas emit fixed Spanish
 * text.
 */
package com.daltedex.app.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.daltedex.app.R
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.MetodosPago
import com.daltedex.app.ui.theme.crediAmbar
import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.crediCian
import com.daltedex.app.ui.theme.crediRojo
import com.daltedex.app.ui.theme.enCifras
import com.daltedex.app.ui.theme.formaCajita
import com.daltedex.app.ui.theme.alPresionar
import com.daltedex.app.ui.theme.animacionesApagadas
import com.daltedex.app.ui.theme.verdeTexto
import kotlin.math.abs
import kotlin.Triple
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope

/**
 * Easing for the entrance fades of the effect note and the reference field. Their exit tweens keep
 * the default easing.
 */
private val SalidaFuerte = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

// Hoja inferior para registrar un cobro: monto, método de pago y referencia.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaCobro(
    titulo: String,
    subtitulo: String?,
    estado: Pair<String, Color>?,
    pendienteCuota: Double,
    deudaTotal: Double,
    sugerido: Double,
    atajos: List<AtajoCobro>,
    cobrando: Boolean,
    sinConexion: Boolean = false,
    onCobrar: (monto: Double, metodo: String, referencia: String?) -> Unit,
    onCancelar: () -> Unit,
) {
    // skipPartiallyExpanded: entra de una (sin la parada a media altura, más fluido).
    val cobrandoActual by rememberUpdatedState(cobrando)
    val hoja = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !cobrandoActual },
    )
    // When animations are off, every tween below gets a duration of 0, so the animated composables
    // stay in place but switch instantly.
    val sinAnimar = animacionesApagadas()

    // remember has no key, so sugerido is read only on the first composition. A later change to
    // sugerido does not reset the amount the collector is editing. The cursor starts after the
    // last character.
    var campo by remember {
        val base = String.format("%.2f", sugerido)
        mutableStateOf(TextFieldValue(base, TextRange(base.length)))
    }
    var metodo by remember { mutableStateOf("efectivo") }
    var referencia by remember { mutableStateOf("") }
    // Holds the focus state from the last callback, so the amount field can tell its first gain of
    // focus from later focus events.
    var enfocado by remember { mutableStateOf(false) }

    // Pone un monto en la caja con el cursor al final.
    fun poner(m: Double) {
        // This sets campo directly and skips the onValueChange filter, so the text is stored
        // exactly as formatted, with the cursor at the end.
        val t = String.format("%.2f", m)
        campo = TextFieldValue(t, TextRange(t.length))
    }

    // String.format uses the default locale and may write a comma as the decimal separator, which
    // this replace undoes. Empty text, or a lone "." (the input filter accepts it), is not a
    // number and becomes 0.0.
    val cobrarN = campo.text.replace(",", ".").toDoubleOrNull() ?: 0.0
    // The limit applies only when the total debt is above the tolerance. With deudaTotal 100, the
    // input 100.01 exceeds it and 100.00 does not. With deudaTotal 0, no upper bound applies.
    val excede = deudaTotal > 0.009 && cobrarN > deudaTotal + 0.009
    // The tolerance treats anything up to 0.009 as zero, so 0.00 cannot be charged. The check also
    // goes false while a charge is in progress, which blocks a second tap.
    val puedeCobrar = cobrarN > 0.009 && !excede && !cobrando

    // Swipes and outside taps do nothing while cobrando is true, so the sheet stays open until the
    // charge finishes.
    ModalBottomSheet(
        onDismissRequest = { if (!cobrando) onCancelar() },
        sheetState = hoja,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // imePadding and navigationBarsPadding come after verticalScroll, so the keyboard and bar
        // space is added inside the scrolled content. This lets the last controls be scrolled
        // above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .imePadding()
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 1. TÍTULO + ESTADO. Sin botón cerrar: se cierra arrastrando o tocando afuera.
            Row(verticalAlignment = Alignment.Top) {
                // The weight makes the title take the width left over after the status badge, so
                // the badge keeps its natural size.
                Column(Modifier.weight(1f)) {
                    Text(titulo, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                        maxLines = 2)
                    subtitulo?.let {
                        Text(it, style = enCifras(MaterialTheme.typography.bodyMedium),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The pair gives the badge text and its background color. Nothing, not even the
                // spacer, is drawn when estado is null.
                estado?.let { (txt, col) ->
                    Spacer(Modifier.width(8.dp))
                    Text(txt, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                        color = Color.White,
                        modifier = Modifier.padding(top = 2.dp).clip(RoundedCornerShape(50)).background(col)
                            .padding(horizontal = 10.dp, vertical = 4.dp))
                }
            }

            Spacer(Modifier.height(16.dp))

            // 2. TARJETA HERO: el monto GRANDE; debajo, lo que falta en la cuota y la
            //    deuda total.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .border(
                        BorderStroke(
                            if (enfocado || excede) 2.dp else 1.dp,
                            when {
                                // excede is checked before enfocado, so an over-limit amount keeps
                                // the red border while the field has focus.
                                excede -> crediRojo
                                enfocado -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.outlineVariant
                            },
                        ),
                        RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 18.dp, vertical = 14.dp)
            ) {
                Text("Monto que paga", style = MaterialTheme.typography.labelLarge,
                    // Etiqueta "píldora": texto oscuro sobre fondo amarillo.
                    fontWeight = FontWeight.Bold, color = Color(0xFF713F12),
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(Color(0xFFFDE047)).padding(horizontal = 10.dp, vertical = 3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("S/", style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // After a comma becomes a dot, an edit is kept only if it has at most seven
                    // integer digits and at most two decimals. Any other edit is dropped and the
                    // previous value stays. For example, "12.34" followed by a 5 stays "12.34",
                    // while "12," becomes "12." and parses as 12.0.
                    BasicTextField(
                        value = campo,
                        onValueChange = { v ->
                            val limpio = v.text.replace(',', '.')
                            if (limpio.isEmpty() || limpio.matches(Regex("^\\d{0,7}(\\.\\d{0,2})?$")))
                                campo = v.copy(text = limpio)
                        },
                        modifier = Modifier.weight(1f).onFocusChanged { st ->
                            if (st.isFocused && !enfocado) {
                                // 1er foco: selecciona todo (reemplaza de un tecleo) y queda
                                // editable.
                                campo = campo.copy(selection = TextRange(0, campo.text.length))
                            }
                            // This update must come after the check above. On the first gain of
                            // focus the whole text is selected, so one keystroke replaces the
                            // suggested amount; later focus events leave the selection alone.
                            enfocado = st.isFocused
                        },
                        textStyle = enCifras(MaterialTheme.typography.displaySmall)
                            .copy(color = if (excede) crediRojo else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        // Cursor visible para discernir mejor dónde se está escribiendo.
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth()) {
                    // Both figures show the values as passed in. The typed amount does not change
                    // them; its effect is described in the note below.
                    Dato("Falta en la cuota", pendienteCuota, Modifier.weight(1f))
                    Dato("Deuda total", deudaTotal, Modifier.weight(1f))
                }
            }

            // 3. ATAJOS. Cada "cobro" trae su etiqueta y su monto; van en una sola fila
            //    con scroll horizontal.
            if (atajos.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                   // A shortcut is highlighted when the typed amount is within 0.009 of its
                   // amount. Typing 50 by hand lights up a 50.00 shortcut, and shortcuts that
                   // share an amount light up together.
                   atajos.forEach { at ->
                        val activo = abs(cobrarN - at.monto) < 0.009
                        Atajo(at, activo = activo, onClick = { poner(at.monto) })
                    }
                }
            }

            // 4. EFECTO: qué pasa con la cuota y la deuda con este monto; el texto
            //    cambia entero con un fundido.
            val efecto: Triple<ImageVector, Color, String>? = when {
                // The order of the branches matters: the over-debt error wins before the
                // over-quota case. With pendienteCuota 50 and deudaTotal 200, typing 30 gives a
                // partial payment with 20 still owed, typing 80 sends 30 to later installments,
                // and typing 50.005 to 49.995 counts as exact. Zero gives null, so no note.
                cobrarN <= 0.009 -> null
                excede -> Triple(Icons.Default.ErrorOutline, crediRojo,
                    "Es más de lo que debe en total (${dineroExacto(deudaTotal)}).")
                cobrarN < pendienteCuota - 0.009 -> Triple(Icons.Default.Info, crediAmbar,
                    "Abono: de esta cuota seguirá debiendo ${dineroExacto(pendienteCuota - cobrarN)}.")
                cobrarN > pendienteCuota + 0.009 -> Triple(Icons.Default.Info, crediAzul,
                    "Cubre esta cuota y ${dineroExacto(cobrarN - pendienteCuota)} van a las siguientes.")
                else -> Triple(Icons.Default.CheckCircle, MaterialTheme.colorScheme.verdeTexto,
                    "Cubre la cuota completa.")
            }
            // The target is the whole Triple, so a fade runs only when the icon, color or text
            // changes. A null target renders nothing. The fade-out takes half the fade-in time.
            AnimatedContent(
                targetState = efecto,
                label = "efecto",
                transitionSpec = {
                    val d = if (sinAnimar) 0 else 160
                    fadeIn(tween(d, easing = SalidaFuerte)) togetherWith fadeOut(tween(d / 2))
                },
            ) { e ->
                e?.let { (ic, col, txt) -> Nota(ic, col, txt) }
            }

            Spacer(Modifier.height(18.dp))

            // 5. MÉTODO de pago.
            Text("¿Cómo paga?", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Hasta 3 por fila, con pesos: transferencia más ancha (1.4), otro más angosto
            // (0.75) y el resto 1.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                maxItemsInEachRow = 3,
            ) {
                // Each entry splits into a key, which goes into metodo and picks the width, icon
                // and logo, and a label shown on the button. Only one key can be active at a time.
                MetodosPago.TODOS.forEach { (mv, ml) ->
                    val w = if (mv == "transferencia") 1.4f else if (mv == "otro") 0.75f else 1f
                    val icono = iconoMetodo(mv)
                    BotonMetodo(ml, icono, activo = metodo == mv, modifier = Modifier.weight(w),
                        logo = logoMetodo(mv)) { metodo = mv }
                }
            }

            // Referencia solo para los métodos que la piden.
            AnimatedVisibility(
                visible = MetodosPago.pideReferencia(metodo),
                enter = expandVertically(
                    tween(if (sinAnimar) 0 else 220, easing = SalidaFuerte),
                ) + fadeIn(tween(if (sinAnimar) 0 else 220, easing = SalidaFuerte)),
                exit = shrinkVertically(
                    tween(if (sinAnimar) 0 else 150),
                ) + fadeOut(tween(if (sinAnimar) 0 else 120)),
            ) {
                // Input is cut to its first 60 characters. The text survives when the field hides,
                // but onCobrar receives it only while the current method still asks for a
                // reference.
                OutlinedTextField(
                    value = referencia,
                    onValueChange = { referencia = it.take(60) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = { Text("Referencia") },
                    supportingText = { Text("Opcional: n.° de operación") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        // Yape/Plin: teclado numérico. La referencia de transferencia
                        // puede ser alfanumérica, así que ahí dejamos el teclado de texto.
                        keyboardType = if (metodo == "yape" || metodo == "plin")
                            KeyboardType.Number else KeyboardType.Text),
                    shape = formaCajita,
                )
            }

            Spacer(Modifier.height(10.dp))
            // Nota de destino del dinero según el método.
            val efectivo = metodo == "efectivo"
            // Only "efectivo" counts as cash in this choice. Every other method gets the note that
            // the money stays out of the collector's cash count.
            Nota(
                icono = if (efectivo) Icons.Default.Savings else Icons.Default.PhoneAndroid,
                color = if (efectivo) MaterialTheme.colorScheme.verdeTexto else crediCian,
                texto = if (efectivo) "Entra a tu caja: lo entregas al cerrar el día."
                else "No pasa por tus manos: no entra en tu arqueo.",
            )

            // Aviso sin internet: el cobro se guarda en el celular y se envía solo cuando
            // vuelve la señal.
            if (sinConexion) {
                Spacer(Modifier.height(6.dp))
                // This notice changes nothing in what onCobrar receives. It only tells the
                // collector how an offline charge will be handled.
                Nota(
                    icono = Icons.Default.CloudOff,
                    color = crediAmbar,
                    texto = "Sin internet: se guarda en el celular y se envía solo al volver la señal.",
                )
            }

            Spacer(Modifier.height(18.dp))

            // 6. CTA verde; el texto muestra el monto a cobrar.
            val cobrarFuente = remember { MutableInteractionSource() }
            // The same interaction source drives alPresionar and is passed to BotonVerde, so both
            // respond to one stream of presses. The reference is trimmed and is sent as null when
            // it is blank or the method does not ask for one.
            BotonVerde(
                onClick = { onCobrar(cobrarN, metodo, referencia.trim().takeIf { MetodosPago.pideReferencia(metodo) && it.isNotEmpty() }) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).alPresionar(cobrarFuente),
                enabled = puedeCobrar,
                interaccion = cobrarFuente,
            ) {
                // While charging, the label is replaced by a spinner and fixed text. The button is
                // also disabled, because puedeCobrar is false.
                if (cobrando) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Cobrando…", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                } else {
                    // The label repeats the exact amount that will be sent, for example "Cobrar"
                    // followed by 25.50 formatted by dineroExacto. A zero amount asks the
                    // collector to type one.
                    val txt = if (cobrarN > 0.009) "Cobrar ${dineroExacto(cobrarN)}" else "Escribe el monto"
                    Text(txt, style = enCifras(MaterialTheme.typography.titleMedium), fontWeight = FontWeight.Bold)
                }
            }

            // "Cancelar" del pie; deshabilitado mientras se cobra.
            TextButton(
                onClick = onCancelar,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !cobrando,
            ) {
                Text("Cancelar", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Shows one label with an amount below it, formatted by dineroExacto. The caller's modifier
 * carries the weight so the two figures split the row evenly.
 */
@Composable
private fun Dato(etiqueta: String, monto: Double, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(etiqueta, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(dineroExacto(monto), style = enCifras(MaterialTheme.typography.titleSmall), fontWeight = FontWeight.Bold)
    }
}

/**
 * A shortcut chip that calls onClick with no argument; the caller decides what amount to set. One
 * interaction source feeds both alPresionar and clickable. clip comes before background so the
 * fill takes the rounded shape, and when active the fill and border share one color.
 */
@Composable
private fun Atajo(at: AtajoCobro, activo: Boolean, onClick: () -> Unit) {
    // Etiqueta arriba y monto debajo, con un alto mínimo de 52 dp.
    val fuente = remember { MutableInteractionSource() }
    val fondo = if (activo) crediAzul else MaterialTheme.colorScheme.surface
    val borde = if (activo) crediAzul else MaterialTheme.colorScheme.outlineVariant
    Column(
        Modifier
            .alPresionar(fuente)
            .clip(formaCajita)
            .background(fondo)
            .border(1.dp, borde, formaCajita)
            .clickable(interactionSource = fuente, indication = ripple(), onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = at.etiqueta,
            style = MaterialTheme.typography.labelMedium,
            color = if (activo) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = dineroExacto(at.monto),
            style = enCifras(MaterialTheme.typography.labelLarge),
            fontWeight = FontWeight.Bold,
            color = if (activo) Color.White else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * A method button drawn like a shortcut chip, but with its content in a row. The caller's modifier
 * is applied first, so the FlowRow weight sets its width. When active, the fill turns blue and the
 * icon and text turn white.
 */
@Composable
private fun BotonMetodo(
    nombre: String,
    icono: ImageVector,
    activo: Boolean,
    modifier: Modifier = Modifier,
    logo: Int? = null,
    onClick: () -> Unit,
) {
    val fuente = remember { MutableInteractionSource() }
    val fondo = if (activo) crediAzul else MaterialTheme.colorScheme.surface
    val borde = if (activo) crediAzul else MaterialTheme.colorScheme.outlineVariant
    Row(
        modifier
            .alPresionar(fuente)
            .clip(formaCajita)
            .background(fondo)
            .border(1.dp, borde, formaCajita)
            .clickable(interactionSource = fuente, indication = ripple(), onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        // Contenido centrado en ambos ejes.
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A logo resource takes the place of the vector icon and is drawn without tint, so it
        // keeps its own colors in both states. Only the fallback icon follows activo.
        if (logo != null) {
            Image(
                painter = painterResource(logo),
                contentDescription = null,
                modifier = Modifier.size(24.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp)),
            )
        } else {
            Icon(
                imageVector = icono,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (activo) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(
            nombre,
            style = MaterialTheme.typography.labelLarge,
            color = if (activo) Color.White else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (activo) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * A single-line note in which the color tints only the icon. The text always uses
 * onSurfaceVariant, and the icon has no content description.
 */
@Composable
private fun Nota(icono: ImageVector, color: Color, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icono, null, Modifier.size(16.dp), tint = color)
        Spacer(Modifier.width(8.dp))
        Text(texto, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Logo real cuando hay arte (Yape/Plin); null = ícono (Material no trae la marca).
private fun logoMetodo(clave: String): Int? = when (clave) {
    "yape" -> R.drawable.logo_yape
    "plin" -> R.drawable.logo_plin
    else -> null
}

/** Ícono por método; los métodos no listados usan MoreHoriz. */
private fun iconoMetodo(clave: String): ImageVector = when (clave) {
    "efectivo" -> Icons.Default.Payments
    "transferencia" -> Icons.Default.AccountBalance
    "yape", "plin" -> Icons.Default.PhoneAndroid
    "deposito" -> Icons.Default.AccountBalance
    else -> Icons.Default.MoreHoriz
}

// Animated status line: an empty spacer when there is no status, otherwise icon, gap and text
val statusLineContent: @Composable AnimatedContentScope.(Triple<ImageVector, Color, String>?) -> Unit = { e ->
    if (e == null) {
        // A 1dp spacer keeps the empty state from collapsing to zero height.
        Spacer(Modifier.height(1.dp))
    } else {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null description leaves the icon unnamed for accessibility, so the text carries
            // the meaning.
            Icon(e.first, null, Modifier.size(18.dp), tint = e.second)
            Spacer(Modifier.width(8.dp))
            // The text turns crediRojo only when the tint equals crediRojo exactly. Any other
            // tint, such as a green, falls back to onSurface.
            Text(e.third, style = enCifras(MaterialTheme.typography.bodyMedium), color = if (e.second == crediRojo) crediRojo else MaterialTheme.colorScheme.onSurface)
        }
    }
}

val operationNumberLabel: @Composable () -> Unit = {
    Text("N.° de operación")
}

val operationNumberHint: @Composable () -> Unit = {
    Text(
        "El número que sale en el comprobante"
    )
}

/**
 * The RowScope receiver matches the content slot of a Material button.
 */
val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
