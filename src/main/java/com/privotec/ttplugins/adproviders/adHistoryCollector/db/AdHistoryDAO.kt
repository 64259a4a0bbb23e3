/*
 * Room access to the ad_history table. A request row is inserted first and completed by id when
 * its response arrives. Rows are read back newest first by ad type and trimmed from the lowest ids
 * up.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AdHistoryDAO {

    /**
     * REPLACE makes a record with an existing id overwrite that row rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRequest(record: AdHistoryRecord)

    @Query("UPDATE ad_history SET `responseFilled` = :filled, `responseEcpm` = :ecpm, `responseAdNetwork` = :network, `responseTimestamp` = :responseTimestamp WHERE id = :id")
    suspend fun updateResponse(id: Long, filled: Boolean, ecpm: Double?, network: String?, responseTimestamp: Long)

    @Query("SELECT * FROM ad_history WHERE adType = :adType ORDER BY timestamp DESC")
    suspend fun getAllByAdType(adType: Int): List<AdHistoryRecord>

    @Query("SELECT * FROM ad_history WHERE adType = :adType AND requestAdUnitKey = :adUnitKey ORDER BY timestamp DESC")
    suspend fun getAllByAdTypeAndAdUnit(adType: Int, adUnitKey: String): List<AdHistoryRecord>

    @Query("SELECT MAX(id) FROM ad_history")
    suspend fun getMaxId(): Long?

    /**
     * Deletes the count rows with the lowest ids, so count 5 on ids 1..20 leaves 6..20.
     */
    @Query("DELETE FROM ad_history WHERE id IN (SELECT id FROM ad_history ORDER BY id ASC LIMIT :count)")
    suspend fun deleteOldest(count: Int)

    @Query("SELECT COUNT(*) FROM ad_history")
    suspend fun countAll(): Int
}
