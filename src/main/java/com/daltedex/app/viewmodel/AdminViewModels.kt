package com.daltedex.app.viewmodel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fecha local de hoy en formato "yyyy-MM-dd". */
fun hoyISO(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
