/*
 * Draws a circular avatar with up to two initials, colored by a pastel pair chosen from the name.
 * AvatarIniciales asks tonoDe for a fill and ink color and iniciales for the text. Both treat null
 * as an empty name, so every call with the same name gives the same letters and tone. In a dark
 * theme the pair is swapped and the fill made translucent.
 */
package com.daltedex.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Tonos pastel (fondo suave + inicial en color oscuro).
private val TONOS_CLARO = listOf(
    Color(0xFFE3ECFA) to Color(0xFF1E3A8A),
    Color(0xFFE2F2EA) to Color(0xFF1F5E3D),
    Color(0xFFEDE7F6) to Color(0xFF4A3480),
    Color(0xFFE0F1F4) to Color(0xFF155E6B),
    Color(0xFFF3E9DF) to Color(0xFF6B4423),
    Color(0xFFEAEDF0) to Color(0xFF3B4450),
)

/** Círculo con las iniciales del nombre y tono pastel estable por persona. */
@Composable
fun AvatarIniciales(
    nombre: String?,
    modifier: Modifier = Modifier,
    lado: Dp = 40.dp,
) {
    val (fondo, tinta) = tonoDe(nombre)
    Box(
        modifier = modifier
            .size(lado)
            .clip(CircleShape)
            .background(fondo),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = iniciales(nombre),
            color = tinta,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun tonoDe(nombre: String?): Pair<Color, Color> {
    // The trimmed, lowercased name is hashed to a slot in TONOS_CLARO, so "Ana" and " ana " share
    // a tone, and null or blank names all land in one slot.
    val indice = Math.abs((nombre ?: "").trim().lowercase().hashCode()) % TONOS_CLARO.size
    val (fondo, tinta) = TONOS_CLARO[indice]
    // A theme background with luminance above 0.5 is treated as a light theme.
    val claro = MaterialTheme.colorScheme.background.luminance() > 0.5f
    return if (claro) {
        fondo to tinta
    } else {
        // En tema oscuro: color saturado translúcido con inicial clara.
        tinta.copy(alpha = 0.35f) to fondo
    }
}

/** "Juan Carlos Pérez" → "JC"; "María" → "M"; "" → "?". */
fun iniciales(nombre: String?): String {
    // Splitting on runs of whitespace and dropping empty pieces turns "  Ana   Ruiz " into two
    // words, and a blank name into none.
    val partes = (nombre ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Only the first two words count: "Juan Carlos Pérez" gives "JC". With no words, the join
    // yields "" and ifEmpty replaces it with "?".
    return partes.take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
}
