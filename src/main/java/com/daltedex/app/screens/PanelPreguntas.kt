/*
 * Draws a dashboard screen from one DashboardData value: a gradient "Mi dinero" card that always
 * shows, then four sections that appear only when datos.panel is non-null. Those sections show
 * today's collection progress, one row per collector, the overdue loans and six summary counts.
 * The code never navigates by itself. Every tappable element passes a route string to onIr, and
 * the caller decides what happens. The only value worked out here is the day's progress ratio;
 * everything else is formatted straight from the data. Titulo, CifraBlanca, CifraCaja and Barra
 * give the sections a shared look.
 */
package com.daltedex.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daltedex.app.components.CajitaSuave
import com.daltedex.app.components.charts.ChartPalette
import com.daltedex.app.core.dineroCorto
import com.daltedex.app.core.dineroExacto
import com.daltedex.app.models.CobradorHoy
import com.daltedex.app.models.DashboardData
import com.daltedex.app.models.DineroData
import com.daltedex.app.models.PanelResumen
import com.daltedex.app.ui.theme.crediAzul
import com.daltedex.app.ui.theme.crediVerde

/**
 * Panel: responde tres preguntas en orden.
 *
 *  A. "¿Cómo va hoy?" -> cobrado, lo que falta y barra de avance.
 *  B. "¿Cómo van mis cobradores?" -> una fila por cobrador con su barra de avance.
 *  C. "¿Quién está atrasado?" -> atrasados con cuánto deben y cuántos días.
 *
 * Los datos ya vienen en [datos]; esto solo los muestra (salvo la proporción del avance).
 */
@Composable
fun PanelPreguntas(
    datos: DashboardData,
    empresa: String,
    onIr: (String) -> Unit,
) {
    // Both p and d may be null. A null d is handled inside MiDineroHoy through fallbacks, while a
    // null p hides every section after the money card.
    val p = datos.panel
    val d = datos.dinero

    // The money card is rendered outside the null check on p, so a dashboard with no panel still
    // shows capital and interest figures.
    Column(Modifier.fillMaxWidth()) {
        // -- Tarjeta "Mi dinero": capital en la calle y ganancias --
        MiDineroHoy(datos = datos, d = d, empresa = empresa)

        if (p != null) {
            Spacer(Modifier.height(16.dp))
            // A) Avance del día: cobrado vs lo que falta.
            AvanceHoy(p = p, onIr = onIr)

            Spacer(Modifier.height(16.dp))
            // B) Los cobradores: cómo va cada uno.
            Cobradores(p = p)

            Spacer(Modifier.height(16.dp))
            // C) Los atrasados: quién debe y cuánto.
            Morosos(p = p, onIr = onIr)

            Spacer(Modifier.height(16.dp))
            // Cifras de resumen (clientes, préstamos, cobradores, atrasados).
            ResumenHoy(p = p, datos = datos, cobradores = p.cobradores, onIr = onIr)
        }
    }
}

// ============================================================
//  "Mi dinero": capital en la calle
// ============================================================

@Composable
private fun MiDineroHoy(
    datos: DashboardData,
    d: DineroData?,
    empresa: String,
) {
    // The modifier order matters here: clip comes before background, so the gradient is cut to the
    // 24 dp rounded corners, and padding comes last so it insets the content and not the gradient.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF1E3A8A),
                        Color(0xFF2A4BB0),
                        Color(0xFF16795A),
                    )
                )
            )
            .padding(18.dp)
    ) {
        // Título con el nombre de la empresa, si hay.
        Text(
            if (empresa.isBlank()) "Mi dinero" else "Mi dinero · $empresa",
            color = Color.White.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        Text("Prestado en la calle", color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelMedium)
        // When d is null, or its capitalEnCalle is null, the headline falls back to datos.cartera.
        // That is the same source as "Por cobrar" below, just shown in the exact format instead of
        // the short one.
        Text(dineroExacto(d?.capitalEnCalle ?: datos.cartera),
            color = Color.White, style = MaterialTheme.typography.displaySmall, maxLines = 1)
        Text("capital tuyo que todavía no vuelve", color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall)

        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = Color.White.copy(alpha = 0.2f))
        Spacer(Modifier.height(12.dp))
        // The three figures get equal weight. The two interest figures show 0 when d is null, so a
        // missing DineroData reads as zero interest, not as an error.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The short money format keeps each of the three narrow columns on one line.
            CifraBlanca("Por cobrar", dineroCorto(datos.cartera),
                "capital + interés", Modifier.weight(1f))
            CifraBlanca("Ganancia cobrada", dineroCorto(d?.interesCobrado ?: 0.0),
                "interés ya cobrado", Modifier.weight(1f))
            CifraBlanca("Por ganar", dineroCorto(d?.interesPorCobrar ?: 0.0),
                "interés pendiente", Modifier.weight(1f))
        }
    }
}

// ============================================================
//  A) Avance del día: cobrado hoy + falta cobrar hoy + barra
// ============================================================

@Composable
private fun AvanceHoy(p: PanelResumen, onIr: (String) -> Unit) {
    // n is everything due today, collected plus still pending. Progress is cobradoHoy / n, clamped
    // to 0..1. For example, cobradoHoy 300 and faltaHoy 700 give n = 1000, avance 0.3 and the text
    // "30%". Any n at or below 0.009 counts as nothing due: the bar shows full and the "no hay
    // cuotas" message appears.
    val n = p.cobradoHoy + p.faltaHoy
    // Sin cuotas hoy -> el día está al 100% (nada que cobrar); si no, proporción.
    val avance = if (n > 0.009) (p.cobradoHoy / n).toFloat().coerceIn(0f, 1f) else 1f

    // The title sits outside the card. The card's click lambda is remembered with onIr as the key,
    // so it stays the same instance across recompositions until onIr changes; tapping it sends the
    // "cobros" route.
    Titulo("¿Cómo va hoy?")
    // Al pulsarla, lleva a Cobros.
    CajitaSuave(Modifier.fillMaxWidth(), 16, onClick = remember(onIr) { { onIr("cobros") } }) {
        // Cobrado (izq, grande, verde) · falta cobrar hoy (der)
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text("Cobrado hoy", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                // Collected money always uses the PAGADO colour, whatever its amount.
                Text(dineroExacto(p.cobradoHoy), color = ChartPalette.PAGADO,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("Falta cobrar hoy", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                // The pending amount turns PAGADO when it is at or below 0.009. This is the same
                // threshold as the ratio, so a fully collected day shows both figures in the paid
                // colour.
                Text(dineroExacto(p.faltaHoy),
                    color = if (p.faltaHoy > 0.009) ChartPalette.PENDIENTE else ChartPalette.PAGADO,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Barra de avance del día.
        Barra(avance = avance, color = ChartPalette.PAGADO)
        Spacer(Modifier.height(6.dp))
        // The message checks n, not avance, so a 100% bar caused by "nothing due" and one caused
        // by "all collected" get different texts. toInt truncates, so 0.999 displays as 99%.
        Text(
            if (n <= 0.009) "Hoy no hay cuotas por cobrar."
            else "Llevas el ${(avance * 100).toInt()}% de lo que toca cobrar hoy (incluye lo atrasado).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ============================================================
//  B) Cobradores: una fila por cobrador con su barra
// ============================================================

@Composable
private fun Cobradores(p: PanelResumen) {
    // A null collector list is treated as empty, so the title shows "(0)" and the empty-state text
    // appears.
    val lista = p.cobradores ?: emptyList()
    Titulo("¿Cómo van mis cobradores? (${lista.size})")
    CajitaSuave(Modifier.fillMaxWidth(), 0) {
        // The empty message and the loop below are not exclusive branches; the loop simply draws
        // nothing when the list is empty.
        if (lista.isEmpty()) {
            Text("Todavía no tienes cobradores activos.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        // A divider is drawn before every row except the first, so dividers only separate rows and
        // never border the card.
        lista.forEachIndexed { i, c -> // `lista` es no-nulo (elvis arriba)
            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            // Colour bands for the collector's percentage: 80 and above is PAGADO, 40 to 79 is
            // PENDIENTE and below 40 is VENCIDA. For example, 65 gives PENDIENTE. The same colour
            // is used for both the percentage text and the bar.
            val color = when {
                c.avance >= 80 -> ChartPalette.PAGADO
                c.avance >= 40 -> ChartPalette.PENDIENTE
                else -> ChartPalette.VENCIDA
            }
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                // Nombre (izq) · avance % + "cobrado de total" (der).
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Avatar con la inicial.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(crediAzul),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar letter is the first character after trimming, in upper case.
                        // A blank or whitespace-only name shows "?".
                        Text(c.nombre.trim().firstOrNull()?.uppercase() ?: "?",
                            color = Color.White, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.nombre, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall)
                        // The subtitle always gives the client count in singular or plural, and
                        // adds the overdue part only when atrasados is above zero. For example, 1
                        // client and 3 overdue gives "1 cliente · 3 atrasados".
                        val sub = buildString {
                            append(if (c.clientes == 1) "1 cliente" else "${c.clientes} clientes")
                            if (c.atrasados > 0) {
                                append(if (c.atrasados == 1) " · 1 atrasado" else " · ${c.atrasados} atrasados")
                            }
                        }
                        // The subtitle turns red whenever the collector has any overdue clients.
                        Text(sub,
                            color = if (c.atrasados > 0) ChartPalette.VENCIDA
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("${c.avance}%", color = color, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall)
                        // The total is rebuilt as cobradoHoy + faltaHoy. For example, 200
                        // collected and 300 pending shows "200 de 500" in dineroCorto format. Only
                        // the percentage comes from c.avance, so the two figures are not checked
                        // against each other.
                        Text("${dineroCorto(c.cobradoHoy)} de ${dineroCorto(c.cobradoHoy + c.faltaHoy)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // avance is a percentage, so it is divided by 100 for the bar. Barra clamps the
                // result, so values above 100 just fill the bar.
                Barra(avance = c.avance / 100f, color = color)
            }
        }
    }
}

// ============================================================
//  C) Atrasados: quién debe y cuánto.
// ============================================================

@Composable
private fun Morosos(p: PanelResumen, onIr: (String) -> Unit) {
    // A null overdue list is treated as empty.
    val atrasados = p.atrasados ?: emptyList()
    // Cabecera: el título + el acceso "Ver todos" hacia Morosos, en la misma línea.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            Titulo(if (p.atrasadosTotal == 0) "¿Quién está atrasado?"
            else "Atrasados (${p.atrasadosTotal}) · ${dineroCorto(p.atrasadosMonto)}")
        }
        if (p.atrasadosTotal > 0) {
            Text(
                "Ver todos",
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = remember(onIr) { { onIr("morosos?pestana=0") } })
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
    CajitaSuave(Modifier.fillMaxWidth(), 0) {
        // The empty state is driven by the list itself, not by atrasadosTotal.
        if (atrasados.isEmpty()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.CheckCircle, null, tint = ChartPalette.PAGADO)
                Spacer(Modifier.width(10.dp))
                Text("Nadie está atrasado. ¡Bien!", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
        atrasados.forEachIndexed { i, a -> // `atrasados` es no-nulo (elvis arriba)
            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            // Each row opens that loan's detail. The lambda is remembered with both onIr and a as
            // keys, so every row keeps a lambda bound to its own prestamoId.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onIr, a) { { onIr("prestamo/${a.prestamoId}") } })
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Nombre + línea secundaria (num · cuotas · cobrador).
                Column(Modifier.weight(1f)) {
                    Text(a.cliente, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall)
                    // listOfNotNull drops the collector part when it is null or blank, and the
                    // number falls back to prestamoId when num is null. For example, num null, id
                    // 42, 3 cuotas and a blank collector give "N.º 42 · 3 cuotas".
                    val sub = listOfNotNull("N.º ${a.num ?: a.prestamoId}",
                        if (a.cuotas == 1) "1 cuota" else "${a.cuotas} cuotas",
                        a.cobrador?.takeIf { it.isNotBlank() }).joinToString(" · ")
                    Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Monto de deuda (rojo de alerta) + días como chip, a la derecha.
                Column(horizontalAlignment = Alignment.End) {
                    // The debt uses the exact money format in the alert colour.
                    Text(dineroExacto(a.vencido), color = ChartPalette.VENCIDA,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    // The days chip is PENDIENTE up to 7 days and VENCIDA from 8 on, with "1 día"
                    // in the singular. Padding is applied before and after the background, so the
                    // chip gets an outer margin and an inner inset.
                    Text(if (a.dias == 1) "1 día" else "${a.dias} días",
                        color = Color.White,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (a.dias > 7) ChartPalette.VENCIDA else ChartPalette.PENDIENTE)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall)
                }
                // The chevron has a null content description, so it is only a visual hint that the
                // row opens something.
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null,
                    modifier = Modifier.padding(start = 4.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// ============================================================
//  Cifras de resumen: clientes, préstamos, cobradores y atrasados
// ============================================================

@Composable
private fun ResumenHoy(p: PanelResumen, datos: DashboardData, cobradores: List<CobradorHoy>?, onIr: (String) -> Unit) {
    // Sin caja contenedora: seis cifras en dos filas.
    Titulo("Mis clientes")
    // Both rows use equal weights and 10 dp spacing, so the six boxes line up in a grid. Note that
    // "Total" and "Nuevos" both send the same "clientes" route.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        CifraCaja("Total", p.clientesTotal.toString(), "registrados", crediAzul,
            Modifier.weight(1f), remember(onIr) { { onIr("clientes") } })
        // The active-client count comes from datos.clientes, not from the panel, unlike the total
        // and new-client counts next to it.
        CifraCaja("Activos", datos.clientes.toString(), "con préstamo", ChartPalette.ACTIVO,
            Modifier.weight(1f), remember(onIr) { { onIr("clientes_activos") } })
        CifraCaja("Nuevos", "+${p.clientesNuevosMes}", "este mes", crediVerde,
            Modifier.weight(1f), remember(onIr) { { onIr("clientes") } })
    }
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        CifraCaja("Préstamos", datos.prestamos.toString(), "activos", ChartPalette.ACTIVO,
            Modifier.weight(1f), remember(onIr) { { onIr("prestamos") } })
        // The collector count is the size of the passed list, with null shown as 0.
        CifraCaja("Cobradores", (cobradores?.size ?: 0).toString(), "trabajando",
            ChartPalette.PARCIAL, Modifier.weight(1f), remember(onIr) { { onIr("caja") } })
        // The overdue count is shown in PAGADO when it is zero and VENCIDA otherwise, matching the
        // red/green meaning used in the other sections.
        CifraCaja("Atrasados", p.atrasadosTotal.toString(), "préstamos",
            if (p.atrasadosTotal > 0) ChartPalette.VENCIDA else ChartPalette.PAGADO,
            Modifier.weight(1f), remember(onIr) { { onIr("morosos?pestana=0") } })
    }
}

// ============================================================
//  Piezas chicas
// ============================================================

@Composable
private fun Titulo(texto: String) {
    // Every section title uses the same start and bottom padding, so titles line up with the cards
    // below them.
    Text(texto, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
}

/**
 * A figure made for the dark gradient card: white text, with the label and footer at reduced alpha
 * so the value stands out. Each line is kept to a single line, because three of these share one
 * row.
 */
@Composable
private fun CifraBlanca(etiqueta: String, valor: String, pie: String, modifier: Modifier) {
    Column(modifier) {
        Text(etiqueta, color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelSmall, maxLines = 1)
        Text(valor, color = Color.White, style = MaterialTheme.typography.titleMedium,
            maxLines = 1, fontWeight = FontWeight.Bold)
        Text(pie, color = Color.White.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * A tappable summary box. clip comes before background, border and clickable, so the fill, outline
 * and ripple all follow the 16 dp corners. padding comes after clickable, so the whole box,
 * padding included, responds to taps.
 */
@Composable
private fun CifraCaja(etiqueta: String, valor: String, pie: String, color: Color, modifier: Modifier,
                      onClick: () -> Unit) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(etiqueta, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium, maxLines = 1)
        Text(valor, color = color, style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold, maxLines = 1)
        Text(pie, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** Barra de progreso uniforme (alto fijo, sin hueco ni punto final, track del tema). */
@Composable
private fun Barra(avance: Float, color: Color) {
    // The track colour is read from the theme, so the empty part of every bar matches the divider
    // and outline colours used across the screen.
    val track = MaterialTheme.colorScheme.outlineVariant
    // The progress lambda clamps to 0..1 once more, so callers may pass raw ratios. A gap of zero
    // and an empty stop indicator draw one continuous fill on top of the track.
    LinearProgressIndicator(
        progress = { avance.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(4.dp)),
        color = color, trackColor = track,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}
