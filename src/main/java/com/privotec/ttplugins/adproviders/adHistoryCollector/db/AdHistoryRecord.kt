/*
 * Room row of ad_history: the request fields are written at insert, and the nullable response
 * fields are set later by updateResponse using the id.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ad_history")
data class AdHistoryRecord(
    @PrimaryKey val id: Long,
    val adType: Int,
    val sessionNumber: Long,
    val timestamp: Long,
    val requestCalculatedCpm: Double?,
    val requestAdUnitCpm: Double?,
    val requestAdUnitKey: String?,
    val responseFilled: Boolean?,
    val responseEcpm: Double?,
    val responseAdNetwork: String?,
    val responseTimestamp: Long?
)
