/*
 * Shared colours; OfferCard draws prices in AppOrange and locations in AppText2.
 */
package com.elmetra.ui.theme

import androidx.compose.ui.graphics.Color

val AppOrange = Color(0xFFE65100)
val AppText1 = Color(0xFF212121)
val AppText2 = Color(0xFF616161)
