/*
 * Declares the Room queries for the offers table; each call is a plain blocking function that
 * returns its result directly.
 */
package com.elmetra.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elmetra.data.local.entities.OfferEntity

@Dao
interface OfferDao {

    /**
     * REPLACE means inserting an offer whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOffer(offer: OfferEntity)

    @Query("SELECT * FROM offers ORDER BY id DESC")
    fun getOffers(): List<OfferEntity>

    @Delete
    fun deleteOffer(offer: OfferEntity)

    @Query("DELETE FROM offers")
    fun deleteAllOffers()
}
