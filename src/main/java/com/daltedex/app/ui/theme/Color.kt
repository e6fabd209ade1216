/*
 * Defines the app's fixed palette as top-level Compose Color constants in ARGB hex: brand colors
 * shared by light and dark modes, neutrals, and the background, surface, border and selection
 * tones for each scheme.
 */
package com.daltedex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta DalteDex.

// --- Núcleo de marca (no cambia, funciona en ambos modos) ---
val CrediAzul = Color(0xFF1E3A8A)        // primario de marca / texto de énfasis
/**
 * Every value starts with alpha byte FF, so all colors are fully opaque.
 */
val CrediVerde = Color(0xFF16A34A)       // positivo ("pagado", botón principal)
val CrediAzulVivo = Color(0xFF2563EB)    // seleccionado / acentos UI
val CrediAzulClaro = Color(0xFF93B4FF)   // texto secundario sobre azul oscuro
val CrediVerdeClaro = Color(0xFF6EE7A0)  // verde texto sobre fondo azul (secundario)
val CrediAmbar = Color(0xFFD97706)       // ámbar semáforo
val CrediRojo = Color(0xFFDC2626)        // error
val CrediCian = Color(0xFF0891B2)        // acento cian
val CrediGrisInactivo = Color(0xFF78716C)// iconos inactivos en barras azules
val CrediMorado = Color(0xFF7C3AED)      // créditos sin interés / avatar
val CrediTinta = Color(0xFF1F2937)       // texto duro (modo claro)

// --- Neutros ---
val CrediGrisTexto = CrediTinta          // cuerpo (modo claro): texto duro, no slate
val CrediGrisSuave = Color(0xFF475569)   // labels / secundario / placeholders

// --- Claro ---
val CrediFondo = Color(0xFFF8FAFC)       // fondo de pantalla
val CrediSuperficie = Color(0xFFFFFFFF)  // tarjetas blancas
val CrediBorde = Color(0xFFE2E8F0)       // contornos
val CrediSeleccion = Color(0xFFE6ECF7)   // fondo de selección

// --- Oscuro ---
val CrediFondoOscuro = Color(0xFF0F172A) // fondo cargado hacia azul, sin negro puro
val CrediSuperficieOscura = Color(0xFF1E293B) // tarjeta un paso arriba
