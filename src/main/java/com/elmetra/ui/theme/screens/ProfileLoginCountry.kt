/*
 * Bundles a country's display name, code and flag as value-compared strings.
 */
package com.elmetra.ui.theme.screens

data class ProfileLoginCountry(
    val name: String,
    val code: String,
    val flag: String
)
