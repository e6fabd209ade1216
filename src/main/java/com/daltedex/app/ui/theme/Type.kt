/*
 * Builds the app's Material 3 typography on one brand font family made from four static Nunito
 * Sans files. Each style's fontWeight picks the matching bundled file, and every weight the styles
 * use (Medium, SemiBold, Bold) has one. Display styles set the OpenType "tnum" feature, which
 * makes all digits the same width so amounts line up in columns. Headline, title, body and label
 * styles keep proportional digits. To get aligned digits in any other style, apply enCifras, which
 * copies that style and changes only fontFeatureSettings.
 */
package com.daltedex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.daltedex.app.R

// --- Fuente de marca: Nunito Sans (TTF estáticos) ---
val FuenteMarca = FontFamily(
    Font(R.font.nunito_sans_400, FontWeight.Normal),
    Font(R.font.nunito_sans_500, FontWeight.Medium),
    Font(R.font.nunito_sans_600, FontWeight.SemiBold),
    Font(R.font.nunito_sans_700, FontWeight.Bold),
)

// Cifras tabulares: todo número ocupa el mismo ancho → montos y cuadres alineados línea a línea.
const val CIFRAS_TABULARES = "tnum"

/**
 * Sizes do not follow slot order across groups: displaySmall at 23sp is smaller than headlineLarge
 * at 25sp. headlineSmall and titleLarge are both 19sp but differ in line height and tracking.
 * Display tracking gets tighter as size grows, from -0.4sp at 23sp to -0.8sp at 34sp. Body and
 * label text gets slight positive tracking instead.
 */
val Typography = Typography(
    // ── Display — montos protagonistas ──
    displayLarge = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 34.sp, lineHeight = 40.sp, letterSpacing = (-0.8).sp, fontFeatureSettings = CIFRAS_TABULARES),
    displayMedium = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 29.sp, lineHeight = 34.sp, letterSpacing = (-0.6).sp, fontFeatureSettings = CIFRAS_TABULARES),
    displaySmall = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 23.sp, lineHeight = 28.sp, letterSpacing = (-0.4).sp, fontFeatureSettings = CIFRAS_TABULARES),

    // ── Headline — títulos de sección y pantalla ──
    headlineLarge = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 25.sp, lineHeight = 31.sp, letterSpacing = (-0.3).sp),
    headlineMedium = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = (-0.2).sp),
    headlineSmall = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 25.sp),

    // ── Title — encabezados de tarjeta ──
    titleLarge = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 24.sp, letterSpacing = (-0.3).sp),
    titleMedium = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 20.sp),
    titleSmall = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 19.sp),

    // ── Body — lo que se lee de corrido ──
    bodyLarge = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 22.sp, letterSpacing = 0.1.sp),
    bodyMedium = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp),
    bodySmall = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Medium, fontSize = 12.5.sp, lineHeight = 17.sp, letterSpacing = 0.1.sp),

    // ── Label — chips, botones, etiquetas de lista y nav ──
    labelLarge = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.Bold, fontSize = 13.5.sp, lineHeight = 18.sp, letterSpacing = 0.1.sp),
    labelMedium = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.2.sp),
    labelSmall = TextStyle(fontFamily = FuenteMarca, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, lineHeight = 14.sp, letterSpacing = 0.2.sp),
)

/** Variante para montos/totales dentro de texto existente (alinea columnas). */
fun TextStyle.enCifras(): TextStyle = copy(fontFeatureSettings = CIFRAS_TABULARES)

/** Forma de función de [enCifras]: `enCifras(estilo)`. */
@JvmName("enCifrasDe")
fun enCifras(estilo: TextStyle): TextStyle = estilo.enCifras()
