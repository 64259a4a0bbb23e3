/*
 * Room's implementation of AdHistoryDB, kept by hand in the style Room generates. The open helper
 * creates the ad_history table with one column for each AdHistoryRecord field, validates it on
 * open, and the invalidation tracker watches that table. adHistoryDao returns one
 * AdHistoryDAO_Impl for the database's life.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AdHistoryDB. createOpenHelper gives a RoomOpenHelper a delegate that
 * creates, drops, opens and validates the single ad_history table, and the configured factory
 * builds the SQLite helper around that callback. createInvalidationTracker lets observers hear
 * about writes to ad_history, and clearAllTables empties that table inside a transaction. The DAO
 * is created once, on first use, under a lock on this instance, and every later call shares it.
 */
public final class AdHistoryDB_Impl extends AdHistoryDB {
  /**
   * The identity of this schema; Room stores it in room_master_table and checks it on each open.
   */
  private static final String IDENTITY_HASH = "3f1c2a8e5b7d4c6e9a0b1d2e3f4a5b6c";

  /**
   * Volatile so that the unlocked first read in adHistoryDao sees a fully built DAO once another
   * thread has set it under the lock.
   */
  private volatile AdHistoryDAO _adHistoryDAO;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The version 1 given to the delegate is the schema version the helper compares with the
    // file's stored version on open, so it stays equal to the version on AdHistoryDB.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must match onValidateSchema exactly, or validation
        // right after creation fails and the database cannot be created.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ad_history` (`id` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `sessionNumber` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `requestCalculatedCpm` REAL, `requestAdUnitCpm` REAL, `requestAdUnitKey` TEXT, `responseFilled` INTEGER, `responseEcpm` REAL, `responseAdNetwork` TEXT, `responseTimestamp` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores IDENTITY_HASH so later opens can compare it with the schema's hash; INSERT OR
        // REPLACE keeps one row however often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Called on a destructive migration; the callbacks are told after the table is gone, so
        // they can react to the lost rows.
        db.execSQL("DROP TABLE IF EXISTS `ad_history`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored before the invalidation tracker is set up on it and before the
        // callbacks run, so both can already use the database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Clears full-text-search sync triggers before migrations run; this schema declares no
        // such tables, so there is nothing of its own to drop.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The columns as AdHistoryRecord declares them: id is the primary key, and only the four
        // request fields that every row has are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsAdHistory = new HashMap<String, TableInfo.Column>(11);
        // The 1 is id's position in the primary key; every other column passes 0 because it is not
        // part of the key.
        _columnsAdHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("adType", new TableInfo.Column("adType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("sessionNumber", new TableInfo.Column("sessionNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("requestCalculatedCpm", new TableInfo.Column("requestCalculatedCpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("requestAdUnitCpm", new TableInfo.Column("requestAdUnitCpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("requestAdUnitKey", new TableInfo.Column("requestAdUnitKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseFilled", new TableInfo.Column("responseFilled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseEcpm", new TableInfo.Column("responseEcpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseAdNetwork", new TableInfo.Column("responseAdNetwork", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdHistory.put("responseTimestamp", new TableInfo.Column("responseTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdHistory = new TableInfo("ad_history", _columnsAdHistory, _foreignKeysAdHistory, _indicesAdHistory);
        // Reads the table as it exists on disk, so the comparison below catches any difference in
        // a column, type, nullability, key or index.
        final TableInfo _existingAdHistory = TableInfo.read(db, "ad_history");
        if (!_infoAdHistory.equals(_existingAdHistory)) {
          // A false result makes RoomOpenHelper throw an IllegalStateException carrying this text,
          // with both schemas, instead of letting queries run against the wrong layout.
          return new RoomOpenHelper.ValidationResult(false, "ad_history(com.privotec.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord).\n"
                  + " Expected:\n" + _infoAdHistory + "\n"
                  + " Found:\n" + _existingAdHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the database configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // ad_history is the only table the tracker watches; no shadow tables or views are declared.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ad_history");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed, because the
    // delete and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ad_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction has ended because VACUUM cannot run
      // inside one; the inTransaction check skips VACUUM while an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Reports the converters that AdHistoryDAO_Impl needs, so Room can check that each was
    // supplied when the database was built.
    _typeConvertersMap.put(AdHistoryDAO.class, AdHistoryDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public AdHistoryDAO adHistoryDao() {
    // Fast path without locking: after the first call, every caller returns here.
    if (_adHistoryDAO != null) {
      return _adHistoryDAO;
    } else {
      synchronized(this) {
        // Checked again inside the lock, so two threads that both saw null still create only one
        // instance.
        if(_adHistoryDAO == null) {
          _adHistoryDAO = new AdHistoryDAO_Impl(this);
        }
        return _adHistoryDAO;
      }
    }
  }
}
