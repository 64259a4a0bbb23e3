/*
 * Turns an ad history row into the JSON entry that the floor-pricing algorithms read as request
 * history.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db

import org.json.JSONObject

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
