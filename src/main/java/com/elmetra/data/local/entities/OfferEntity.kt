/*
 * Defines one row of the offers table; the id is supplied by the caller because no autoGenerate is
 * set.
 */
package com.elmetra.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offers")
data class OfferEntity(
    @PrimaryKey val id: Long,
    val title: String,
    val price: String,
    val location: String,
    val description: String,
    val whatsapp: String,
    val delivery: Boolean,
    val imageUri: String
)
