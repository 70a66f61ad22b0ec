/*
 * Plain value type pairing a country's name and currency with its cities.
 */
package com.elmetra.data

data class CountryInfo(val name: String, val currency: String, val cities: List<String>)
