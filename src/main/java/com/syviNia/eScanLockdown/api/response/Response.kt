/*
 * Immutable data holder for version, title, description, app id and update timestamp.
 */
package com.syviNia.eScanLockdown.api.response

data class Response(
    val version: String,
    val title: String,
    val description: String,
    val appId: String,
    val updated: Long
)
