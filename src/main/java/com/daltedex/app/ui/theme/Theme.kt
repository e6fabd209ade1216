/*
 * Defines the app's Material 3 light and dark color schemes from the palette. It adds two
 * ColorScheme extension colors that pick a light or dark variant by testing the background's
 * luminance. DalteDexTheme chooses one scheme and wraps the content in MaterialTheme with the
 * shared Typography. Because screens read colors through MaterialTheme.colorScheme, the extensions
 * follow whichever scheme the theme installed.
 */
package com.daltedex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Esquemas principales
private val EsquemaClaro = lightColorScheme(
    primary = crediAzul,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBE4FF),
    onPrimaryContainer = Color(0xFF0A2048),
    secondary = crediVerde,
    onSecondary = Color.White,
    secondaryContainer = crediAzul,
    onSecondaryContainer = Color.White,
    tertiary = crediVerde,
    background = crediFondo,
    onBackground = crediTinta,
    surface = crediSuperficie,
    onSurface = crediTinta,
    surfaceVariant = Color(0xFFEEF2F7),
    onSurfaceVariant = crediGrisSuave,
    surfaceTint = Color.Transparent, // Desactiva tinte elevación de M3

    inverseSurface = crediTinta,
    inverseOnSurface = Color.White,
    error = Color(0xFFC4242A),
    onError = Color.White,
    outline = Color(0xFFC3CEDF),
    outlineVariant = crediBorde,

    surfaceContainerLowest = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color(0xFFEEF2F9),
    surfaceContainerLow = Color(0xFFF7F9FD),
)

/**
 * Dark surfaces step from black through near-black grays, with primary and tertiary both set to
 * crediAzulClaro. surfaceTint is transparent here as well, so elevated surfaces keep exactly the
 * container colors listed.
 */
private val EsquemaOscuro = darkColorScheme(
    primary = crediAzulClaro,
    onPrimary = Color(0xFF0B1B3F),
    primaryContainer = Color(0xFF2A2A2A),
    onPrimaryContainer = Color.White,
    secondary = crediVerdeClaro,
    onSecondary = Color(0xFF04301A),
    secondaryContainer = Color(0xFF172A1D),
    onSecondaryContainer = Color(0xFF3FC07A),
    tertiary = crediAzulClaro,
    background = crediFondoOscuro,
    onBackground = Color.White,
    surface = crediSuperficieOscura,
    onSurface = Color.White,
    surfaceVariant = Color(0xFF1C1C1C),
    onSurfaceVariant = Color(0xFFB4B4B4),
    surfaceTint = Color.Transparent,

    inverseSurface = Color(0xFF1C1C1C),
    inverseOnSurface = Color.White,
    error = Color(0xFFE5566F),
    onError = Color.Black,
    outline = Color(0xFF444444),
    outlineVariant = Color(0xFF2E2E2E),
    surfaceContainerLowest = Color.Black,
    surfaceContainer = crediSuperficieOscura,
    surfaceContainerHigh = Color(0xFF1A1A1A),
    surfaceContainerHighest = Color(0xFF222222),
    surfaceContainerLow = Color(0xFF0A0A0A),
)

// =====================================================================
// COLORES "ADAPTABLES" A CLARO/OSCURO
// =====================================================================
//
// Estos colores miran la luminancia del fondo del esquema: si es mayor
// que 0.5 se trata como modo claro, si no como oscuro. Usa estos en vez
// de los colores planos para texto e iconos.
//
// verdeTexto -> verde para rotular algo.
// dato       -> color para números y datos destacados.

val ColorScheme.verdeTexto: Color get() = if (background.luminance() > 0.5f) Color(0xFF247B50) else crediVerdeClaro
/**
 * The test reads background rather than a dark flag. A scheme with a light background therefore
 * gets crediAzul even when the system is dark, and under EsquemaOscuro the result depends only on
 * crediFondoOscuro's luminance.
 */
val ColorScheme.dato: Color get() = if (background.luminance() > 0.5f) crediAzul else crediAzulClaro

// Composable principal que envuelve la app con MaterialTheme
@Composable
fun DalteDexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting but may be passed explicitly. The scheme is picked
    // on every recomposition, so changing the flag swaps every color read from
    // MaterialTheme.colorScheme, including verdeTexto and dato.
    MaterialTheme(
        colorScheme = if (darkTheme) EsquemaOscuro else EsquemaClaro,
        typography = Typography,
        content = content,
    )
}
