/*
 * STAND-IN (part of the backend stand-in, see ServidorPrueba.kt): today's date as the server
 * writes it (yyyy-MM-dd) and dates counted from it.
 */
package com.daltedex.stub

import java.time.LocalDate

fun hoy(): String = LocalDate.now().toString()
fun hoyMas(dias: Int): String = LocalDate.now().plusDays(dias.toLong()).toString()
