/*
 * Translates a user's profile between the app model and the remote DTO in both directions; fromDto
 * replaces missing text values with defaults.
 */
package com.elmetra.mapper

import com.elmetra.model.UserProfile
import com.elmetra.remote.ProfileDto

/**
 * Conversions UserProfile ↔ ProfileDto.
 */
object ProfileMapper {
    /**
     * Copies the profile's fields across unchanged, and takes the DTO id from userId rather than
     * from the profile.
     */
    fun toDto(userId: String, profile: UserProfile): ProfileDto = ProfileDto(
        id = userId,
        displayName = profile.displayName,
        fullName = profile.fullName,
        phone = profile.phone,
        whatsapp = profile.whatsapp,
        country = profile.country,
        city = profile.city,
        currency = profile.currency,
        avatarUrl = profile.avatarUrl,
        bio = profile.bio,
        accountType = profile.accountType,
        plan = profile.plan,
        subscriptionStart = profile.subscriptionStart,
        subscriptionEnd = profile.subscriptionEnd,
        isVerified = profile.isVerified,
        whatsappConfirme = profile.whatsappConfirme,
        userDegree = profile.userDegree
    )

    /**
     * Null text fields become empty strings, except currency, which falls back to XOF: a DTO with
     * currency and city both null gives currency XOF and city empty. Type, plan, dates, flags and
     * degree pass through, and the DTO id is dropped.
     */
    fun fromDto(dto: ProfileDto): UserProfile = UserProfile(
        displayName = dto.displayName ?: "",
        fullName = dto.fullName ?: "",
        phone = dto.phone ?: "",
        whatsapp = dto.whatsapp ?: "",
        country = dto.country ?: "",
        city = dto.city ?: "",
        currency = dto.currency ?: "XOF",
        avatarUrl = dto.avatarUrl ?: "",
        bio = dto.bio ?: "",
        accountType = dto.accountType,
        isVerified = dto.isVerified,
        whatsappConfirme = dto.whatsappConfirme,
        plan = dto.plan,
        subscriptionStart = dto.subscriptionStart,
        subscriptionEnd = dto.subscriptionEnd,
        userDegree = dto.userDegree
    )
}
