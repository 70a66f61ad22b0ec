/*
 * Checks the Room offer DAO on an in-memory database: getOffers lists by id, highest first,
 * whatever the insert order; inserting an existing id replaces that row in place; deletion matches
 * the id alone, ignoring the other fields; and deleteAllOffers leaves an empty list.
 */
package com.elmetra

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.elmetra.data.local.AppDatabase
import com.elmetra.data.local.entities.OfferEntity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfferCacheTest {

    private fun entity(id: Long, title: String) =
        OfferEntity(id, title, "1000", "Ouaga", "desc", "70000000", false, "")

    @Test
    fun insertListsHighestIdFirstReplacesAndDeletes() {
        val db = Room.inMemoryDatabaseBuilder(
            ApplicationProvider.getApplicationContext(), AppDatabase::class.java
        ).allowMainThreadQueries().build()
        val dao = db.offerDao()

        dao.insertOffer(entity(1, "a"))
        dao.insertOffer(entity(3, "c"))
        dao.insertOffer(entity(2, "b"))
        assertEquals(listOf(3L, 2L, 1L), dao.getOffers().map { it.id })

        // Same id 2 with a new title: the count stays three and the order is unchanged.
        dao.insertOffer(entity(2, "b2"))
        assertEquals(listOf("c", "b2", "a"), dao.getOffers().map { it.title })

        dao.deleteOffer(entity(3, "ignored"))
        assertEquals(listOf(2L, 1L), dao.getOffers().map { it.id })

        dao.deleteAllOffers()
        assertEquals(emptyList<OfferEntity>(), dao.getOffers())
        db.close()
    }

}
