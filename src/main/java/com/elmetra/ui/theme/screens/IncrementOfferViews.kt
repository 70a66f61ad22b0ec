/*
 * Passes an offer id unchanged to SupabaseApi.incrementOfferView and returns nothing.
 */
package com.elmetra.ui.theme.screens

import com.elmetra.remote.SupabaseApi

fun incrementOfferViews(id: String) {
    SupabaseApi.incrementOfferView(id)
}
