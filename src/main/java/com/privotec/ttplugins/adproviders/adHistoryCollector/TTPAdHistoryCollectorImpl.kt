/*
 * Records ad requests, sentinel markers and their later responses in a local Room database, and
 * returns them as JSON grouped by session. Every database call is queued on one single-threaded IO
 * coroutine scope and runs under one fair mutex, so inserts, trims, updates and reads run in the
 * order they were submitted even though each suspends while Room works. Ids
 * come synchronously from an atomic counter before the write is queued, so a caller can pass the
 * id to trackAdResponse later. After each insert the table is trimmed to its cap. Reads return
 * their results through a callback.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector

import android.util.Log
import androidx.room.Room
import com.privotec.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDAO
import com.privotec.ttplugins.adproviders.adHistoryCollector.db.AdHistoryDB
import com.privotec.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord
import com.privotec.ttplugins.adproviders.adHistoryCollector.db.toRequestHistoryJson
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.floorAdjusted.TTPAdHistoryCollector
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

class TTPAdHistoryCollectorImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdHistoryCollector {
    private val sessionManager: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
    /**
     * limitedParallelism(1) starts queued blocks in order; a block suspended in a Room call frees
     * the thread, so writeMutex, which grants the lock first come first served, keeps a response
     * update queued after its request insert running after that insert.
     */
    private val dbScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private val writeMutex = Mutex()
    /**
     * Seeded with the current time in milliseconds, so a fresh run usually starts above earlier
     * ids: a seed of 1700000000000 gives a first id of 1700000000001.
     */
    private val nextId = AtomicLong(System.currentTimeMillis())

    /**
     * fallbackToDestructiveMigration makes Room drop the stored history instead of migrating it
     * when the schema version changes.
     */
    private val dbDao: AdHistoryDAO = run {
        val appInfo = serviceMap.getService(TTPAppInfo::class.java)
        Room.databaseBuilder(
            appInfo.activity.applicationContext,
            AdHistoryDB::class.java,
            "ad-history-db"
        )
            .fallbackToDestructiveMigration()
            .build()
            .adHistoryDao()
    }

    init {
        // Keep new ids above any id already stored in the database
        dbScope.launch {
            // An empty table returns null, which becomes 0, so the time-based seed is kept.
            val maxId = writeMutex.withLock { dbDao.getMaxId() } ?: 0L
            // For example, a stored maximum of 5000 and a counter at 4000 sets the counter to
            // 5001, and the next id becomes 5002.
            if (maxId >= nextId.get()) {
                nextId.set(maxId + 1)
            }
        }
    }

    override fun trackAdRequest(
        adType: TTPAdType,
        calculatedCpm: Double?,
        adUnitCpm: Double?,
        adUnitKey: String?
    ): Long {
        // The id is taken before the row is written, so it can be returned at once even though the
        // insert runs later.
        val id = nextId.incrementAndGet()
        // The last four fields start as null and are filled only by a later trackAdResponse call
        // for this id.
        val record = AdHistoryRecord(
            id,
            adType.ordinal,
            sessionManager.getSessionNumber(),
            System.currentTimeMillis(),
            calculatedCpm,
            adUnitCpm,
            adUnitKey,
            null,
            null,
            null,
            null
        )
        Log.d(TAG, "trackAdRequest:: id=$id adType=$adType adUnitKey=$adUnitKey calculatedCpm=$calculatedCpm adUnitCpm=$adUnitCpm")
        dbScope.launch {
            writeMutex.withLock {
                dbDao.insertRequest(record)
                trimIfNeeded()
            }
        }
        return id
    }

    override fun trackSentinelData(adType: TTPAdType) {
        insertSentinel(adType, null)
    }

    override fun trackSentinelData(adType: TTPAdType, adUnitKey: String) {
        insertSentinel(adType, adUnitKey)
    }

    /**
     * A sentinel row has the same shape as a request row, but both CPM values are null.
     */
    private fun insertSentinel(adType: TTPAdType, adUnitKey: String?) {
        val id = nextId.incrementAndGet()
        val record = AdHistoryRecord(
            id,
            adType.ordinal,
            sessionManager.getSessionNumber(),
            System.currentTimeMillis(),
            null,
            null,
            adUnitKey,
            null,
            null,
            null,
            null
        )
        Log.d(TAG, "trackSentinelData:: id=$id adType=$adType adUnitKey=$adUnitKey")
        dbScope.launch {
            writeMutex.withLock {
                dbDao.insertRequest(record)
                trimIfNeeded()
            }
        }
    }

    // Deletes the oldest records once the table holds more than MAX_RECORDS
    private suspend fun trimIfNeeded() {
        // For example, 10003 rows give an excess of 3, and the three oldest rows are deleted. At
        // 10000 rows or fewer nothing is deleted.
        val totalCount = dbDao.countAll()
        val excess = totalCount - MAX_RECORDS
        if (excess > 0) {
            dbDao.deleteOldest(excess)
        }
    }

    override fun trackAdResponse(id: Long, filled: Boolean, ecpm: Double?, adNetwork: String?) {
        // The response time is taken when this method is called, not when the queued update runs.
        val responseTime = System.currentTimeMillis()
        Log.d(TAG, "trackAdResponse:: id=$id filled=$filled ecpm=$ecpm adNetwork=$adNetwork")
        dbScope.launch {
            writeMutex.withLock {
                dbDao.updateResponse(id, filled, ecpm, adNetwork, responseTime)
            }
        }
    }

    override fun getByAdType(adType: TTPAdType, callback: (JSONObject) -> Unit) {
        dbScope.launch {
            // The read runs under the same mutex that the response updates hold.
            val records = writeMutex.withLock {
                dbDao.getAllByAdType(adType.ordinal)
            }
            Log.d(TAG, "getByAdType:: adType=$adType records=${records.size}")
            // The callback runs on the database scope's thread, not on the caller's thread.
            callback(records.toGroupedJson())
        }
    }

    override fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (JSONObject) -> Unit) {
        dbScope.launch {
            val records = writeMutex.withLock {
                dbDao.getAllByAdTypeAndAdUnit(adType.ordinal, adUnitKey)
            }
            Log.d(TAG, "getByAdType:: adType=$adType adUnitKey=$adUnitKey records=${records.size}")
            callback(records.toGroupedJson())
        }
    }

    /**
     * Each key is a session number as a string. Its array keeps the records in the order the DAO
     * returned them.
     */
    private fun List<AdHistoryRecord>.toGroupedJson(): JSONObject {
        val json = JSONObject()
        this.groupBy { it.sessionNumber }.forEach { (sessionNumber, records) ->
            val arr = JSONArray()
            records.forEach { arr.put(it.toRequestHistoryJson()) }
            json.put(sessionNumber.toString(), arr)
        }
        return json
    }

    companion object {
        private const val TAG = "TTPAdHistoryCollectorImpl"
        /**
         * The row cap that trimIfNeeded enforces after every insert.
         */
        private const val MAX_RECORDS = 10000
    }
}
