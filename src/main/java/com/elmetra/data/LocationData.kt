/*
 * Serves a fixed, in-memory table of countries, each with one currency code and a list of cities,
 * for pickers and lookups. Every lookup scans the same private list and matches names exactly,
 * accents included. Nothing in the table changes, so every call returns the same result and calls
 * can come in any order.
 */
package com.elmetra.data

object LocationData {

    /**
     * Declared order is the order getCountries returns; currencies and countryNames sort their own
     * copies.
     */
    private val countries = listOf(
        CountryInfo(
            name = "Burkina Faso",
            currency = "FCFA",
            cities = listOf(
                "Ouagadougou",
                "Bobo-Dioulasso",
                "Koudougou",
                "Banfora",
                "Ouahigouya",
                "Kaya",
                "Fada N'Gourma",
                "Dédougou",
                "Tenkodogo",
                "Gaoua"
            )
        ),

        CountryInfo(
            name = "Bénin",
            currency = "FCFA",
            cities = listOf(
                "Cotonou",
                "Porto-Novo",
                "Parakou",
                "Abomey",
                "Bohicon",
                "Natitingou"
            )
        ),

        CountryInfo(
            name = "Togo",
            currency = "FCFA",
            cities = listOf(
                "Lomé",
                "Sokodé",
                "Kara",
                "Atakpamé",
                "Dapaong"
            )
        ),

        CountryInfo(
            name = "Ghana",
            currency = "GHS",
            cities = listOf(
                "Accra",
                "Kumasi",
                "Tamale",
                "Takoradi",
                "Cape Coast"
            )
        ),

        CountryInfo(
            name = "Côte d'Ivoire",
            currency = "FCFA",
            cities = listOf(
                "Abidjan",
                "Yamoussoukro",
                "Bouaké",
                "Korhogo",
                "San Pedro"
            )
        ),

        CountryInfo(
            name = "Niger",
            currency = "FCFA",
            cities = listOf(
                "Niamey",
                "Zinder",
                "Maradi",
                "Tahoua",
                "Agadez"
            )
        ),

        CountryInfo(
            name = "Mali",
            currency = "FCFA",
            cities = listOf(
                "Bamako",
                "Sikasso",
                "Kayes",
                "Ségou",
                "Mopti"
            )
        ),

        CountryInfo(
            name = "Nigeria",
            currency = "NGN",
            cities = listOf(
                "Lagos",
                "Abuja",
                "Kano",
                "Ibadan",
                "Port Harcourt"
            )
        ),

        CountryInfo(
            name = "Sénégal",
            currency = "FCFA",
            cities = listOf(
                "Dakar",
                "Thiès",
                "Saint-Louis",
                "Kaolack",
                "Ziguinchor"
            )
        ),

        CountryInfo(
            name = "Cameroun",
            currency = "XAF",
            cities = listOf(
                "Yaoundé",
                "Douala",
                "Garoua",
                "Bafoussam",
                "Maroua"
            )
        )
    )

    /**
     * Duplicates are removed before sorting, so the ten entries collapse to FCFA, GHS, NGN and
     * XAF.
     */
    fun currencies(): List<String> =
        countries.map { it.currency }.distinct().sorted()

    /**
     * Sorting compares character codes, so "Burkina Faso" comes before "Bénin" because é ranks
     * above every unaccented letter.
     */
    fun countryNames(): List<String> =
        countries.map { it.name }.sorted()

    fun cities(country: String): List<String> {
        // Returns an empty list, not null, when no name matches exactly; "Benin" without its
        // accent gives an empty list.
        return countries.firstOrNull { it.name == country }?.cities ?: emptyList()
    }

    fun currency(country: String): String {
        // An unknown country falls back to FCFA, so currency("Ghana") gives GHS while
        // currency("Ghana ") with a trailing space gives FCFA.
        return countries.firstOrNull { it.name == country }?.currency ?: "FCFA"
    }

    /**
     * Hands out the private list itself, typed read-only and in declared order rather than sorted.
     */
    fun getCountries() = countries
}
