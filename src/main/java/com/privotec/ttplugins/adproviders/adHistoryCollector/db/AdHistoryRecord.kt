/*
 * Room row of ad_history: the request fields are written at insert, and the nullable response
 * fields are set later by updateResponse using the id.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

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

/**
 * The row as one request-history entry for the floor-pricing algorithm, under the record's own
 * field names; a null field is written as JSON null.
 */
fun AdHistoryRecord.toRequestHistoryJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("adType", adType)
    .put("sessionNumber", sessionNumber)
    .put("timestamp", timestamp)
    .put("requestCalculatedCpm", requestCalculatedCpm ?: JSONObject.NULL)
    .put("requestAdUnitCpm", requestAdUnitCpm ?: JSONObject.NULL)
    .put("requestAdUnitKey", requestAdUnitKey ?: JSONObject.NULL)
    .put("responseFilled", responseFilled ?: JSONObject.NULL)
    .put("responseEcpm", responseEcpm ?: JSONObject.NULL)
    .put("responseAdNetwork", responseAdNetwork ?: JSONObject.NULL)
    .put("responseTimestamp", responseTimestamp ?: JSONObject.NULL)
