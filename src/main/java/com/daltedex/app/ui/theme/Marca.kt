/*
 * Holds the brand drawing values shared by screens: gradient brushes built from the palette
 * colors, corner shapes for three piece sizes, and derived colors for the header, blocks and text
 * on blue. All are top-level vals created once when first accessed. ColorCabecera and ColorBloque
 * are the same value as crediAzul, so changing that palette color moves the header, the blocks and
 * both gradients' blue end together.
 */
package com.daltedex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// =====================================================================
// DEGRADADOS, FORMAS Y COLORES DE LA MARCA
// =====================================================================

// ---- Degradados y formas ----

// Banda de degradado horizontal azul -> verde.
val DegradadoMarca = Brush.horizontalGradient(listOf(crediAzul, crediVerde))

// Color final del degradado de las tarjetas.
private val AzulTarjetaFin = Color(0xFF2B4FA8)

// Degradado vertical de las tarjetas (azul de marca -> AzulTarjetaFin).
val DegradadoTarjeta = Brush.verticalGradient(listOf(crediAzul, AzulTarjetaFin))

// Esquinas redondeadas según la pieza.
val FormaGrande = RoundedCornerShape(24.dp) // tarjetas grandes
val FormaCajita = RoundedCornerShape(18.dp) // cajas de la lista
val FormaEtiqueta = RoundedCornerShape(8.dp) // etiquetas y chips

// ---- Colores calculados a partir de la paleta ----

// Fondo de la cabecera: azul sólido (sin degradar).
val ColorCabecera = crediAzul

// Texto claro sobre fondo azul, con un blanco azulado para que se vea suave.
val TextoSobreAzul = Color(0xFFDCE6FF)

// Color de los bloques (cajas): el azul de marca.
val ColorBloque = crediAzul
