/*
 * Holds the fixed role keys as compile-time string constants for comparisons and when branches.
 */
package com.daltedex.app.models

// ═══ Catálogo de roles ═══

object Roles {
    const val ADMIN = "admin"
    const val COBRADOR = "cobrador"
    const val AUDITOR = "auditor"
    const val CAJA = "caja"
    const val SUPERVISOR = "supervisor"
    const val SUPERADMIN = "superadmin"
}
