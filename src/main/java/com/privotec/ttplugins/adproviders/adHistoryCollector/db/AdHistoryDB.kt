/*
 * The Room database of the ad history: one table, ad_history, version 1. Its implementation,
 * AdHistoryDB_Impl, is kept by hand in the generated style.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AdHistoryRecord::class], version = 1, exportSchema = false)
abstract class AdHistoryDB : RoomDatabase() {
    abstract fun adHistoryDao(): AdHistoryDAO
}
