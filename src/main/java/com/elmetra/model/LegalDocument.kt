/*
 * Immutable value holding one legal text with its code, title and version.
 */
package com.elmetra.model

data class LegalDocument(
    val code: String,
    val title: String,
    val content: String,
    val version: String
)
