/*
 * Holds a version record read by kotlinx.serialization, mapping snake_case JSON keys to
 * properties; the defaults let objects that lack those keys still decode.
 */
package com.elmetra.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val id: Long = 0,
    @SerialName("app_name") val appName: String = "",
    @SerialName("latest_version_code") val latestVersionCode: Int = 0,
    @SerialName("minimum_version_code") val minimumVersionCode: Int = 0,
    @SerialName("apk_url") val apkUrl: String? = null,
    val message: String? = null,
    val active: Boolean = true
)
