/*
 * Stores and reads a local SQLite table of ad requests and their responses through Room, exposing
 * each operation as a suspending call driven by CoroutinesRoom. A record is inserted when a
 * request is made, later completed in place by updateResponse using its id, and the table is
 * trimmed from the lowest ids upward by deleteOldest. Writes each run inside their own
 * transaction. Reads build a one-shot query, map every cursor row back into an AdHistoryRecord,
 * and return the statement to Room's pool. getMaxId and countAll give callers the figures they
 * need to pick new ids and decide how much to trim.
 */
package com.privotec.ttplugins.adproviders.adHistoryCollector.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every method returns the value handed back by CoroutinesRoom.execute, so callers see it as a
 * suspend function, and all state lives in the shared database plus the three reusable statements
 * built once in the constructor.
 */
public final class AdHistoryDAO_Impl implements AdHistoryDAO {
  /**
   * The one database all operations run on; every transaction begin and end and every query goes
   * through it.
   */
  private final RoomDatabase __db;

  /**
   * Turns an AdHistoryRecord into the eleven bound values of one INSERT, used only by
   * insertRequest.
   */
  private final EntityInsertionAdapter<AdHistoryRecord> __insertionAdapterOfAdHistoryRecord;

  /**
   * Reused across calls to updateResponse; it must be acquired before binding and released after
   * running, or later calls cannot reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateResponse;

  /**
   * Reused across calls to deleteOldest under the same acquire-then-release rule.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldest;

  public AdHistoryDAO_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdHistoryRecord = new EntityInsertionAdapter<AdHistoryRecord>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id column is bound straight from the record and never left to SQLite, and OR ABORT
        // makes a duplicate id throw rather than replace, so each new record needs an id not yet
        // in the table, such as one above what getMaxId returns.
        return "INSERT OR ABORT INTO `ad_history` (`id`,`adType`,`sessionNumber`,`timestamp`,`requestCalculatedCpm`,`requestAdUnitCpm`,`requestAdUnitKey`,`responseFilled`,`responseEcpm`,`responseAdNetwork`,`responseTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdHistoryRecord entity) {
        // Positions 1 to 11 follow the column order in the INSERT text, so adding or moving a
        // column means changing both together.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getAdType());
        statement.bindLong(3, entity.getSessionNumber());
        statement.bindLong(4, entity.getTimestamp());
        // Every nullable field gets bindNull when absent, so missing request or response data is
        // stored as SQL NULL rather than as zero or an empty string.
        if (entity.getRequestCalculatedCpm() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getRequestCalculatedCpm());
        }
        if (entity.getRequestAdUnitCpm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getRequestAdUnitCpm());
        }
        if (entity.getRequestAdUnitKey() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRequestAdUnitKey());
        }
        // A Boolean is stored in three states: true as 1, false as 0 and an unknown result as
        // NULL, which is how a request with no response yet is told apart from an unfilled one.
        final Integer _tmp;
        if (entity.getResponseFilled() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getResponseFilled() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp);
        }
        if (entity.getResponseEcpm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getResponseEcpm());
        }
        if (entity.getResponseAdNetwork() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getResponseAdNetwork());
        }
        if (entity.getResponseTimestamp() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getResponseTimestamp());
        }
      }
    };
    // Fills in the response columns of one existing row; an id that matches no row changes nothing
    // and raises no error.
    this.__preparedStmtOfUpdateResponse = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE ad_history\n"
                + "           SET responseFilled = ?,\n"
                + "               responseEcpm = ?,\n"
                + "               responseAdNetwork = ?,\n"
                + "               responseTimestamp = ?\n"
                + "           WHERE id = ?";
        return _query;
      }
    };
    // Removes the rows with the lowest ids first. For ids 5 to 10 and a count of 2, the subquery
    // picks 5 and 6 and only those go; a count of 0 removes nothing, and in SQLite a negative
    // LIMIT means no limit, so every row is removed.
    this.__preparedStmtOfDeleteOldest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM ad_history\n"
                + "           WHERE id IN (\n"
                + "               SELECT id FROM ad_history\n"
                + "               ORDER BY id ASC\n"
                + "               LIMIT ?\n"
                + "           )";
        return _query;
      }
    };
  }

  @Override
  public Object insertRequest(final AdHistoryRecord record,
      final Continuation<? super Unit> $completion) {
    // The true flag tells Room the work runs in a transaction, so it is moved onto Room's
    // transaction executor and the caller suspends until it ends.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, for example on a duplicate id, setTransactionSuccessful is skipped and
        // endTransaction in the finally block rolls the row back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAdHistoryRecord.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateResponse(final long id, final boolean filled, final Double ecpm,
      final String network, final long responseTimestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Taking the statement before binding means all five values are set on the same instance
        // that will run.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateResponse.acquire();
        int _argIndex = 1;
        // Unlike the insert, filled here is a primitive and always written as 1 or 0, so a
        // completed response never leaves the column NULL; ecpm and network may still be NULL.
        _stmt.bindLong(_argIndex, filled ? 1L : 0L);
        _argIndex = 2;
        if (ecpm == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindDouble(_argIndex, ecpm);
        }
        _argIndex = 3;
        if (network == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, network);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, responseTimestamp);
        _argIndex = 5;
        // The id goes last because it fills the WHERE placeholder after the four SET values.
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The count of changed rows is ignored, so the caller cannot tell whether the id
            // existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally so the shared statement goes back to Room even when the
          // transaction throws.
          __preparedStmtOfUpdateResponse.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOldest(final int count, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldest.acquire();
        int _argIndex = 1;
        // The count fills the LIMIT placeholder inside the subquery.
        _stmt.bindLong(_argIndex, count);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released even on failure, matching the acquire just above.
          __preparedStmtOfDeleteOldest.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getMaxId(final Continuation<? super Long> $completion) {
    final String _sql = "SELECT MAX(id) FROM ad_history";
    // A zero-argument query borrowed from Room's pool; it is released once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets Room cancel the SQLite query if the waiting coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means a plain read with no transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // MAX over an empty table still returns one row holding NULL, so a null result here
          // means the table is empty, not that the query failed.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countAll(final Continuation<? super Integer> $completion) {
    // Counts every row regardless of ad type, which is the figure to compare against a size limit
    // before calling deleteOldest.
    final String _sql = "SELECT COUNT(*) FROM ad_history";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields exactly one row, so the fallback of 0 is reached only if the
          // cursor comes back empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllByAdType(final int adType,
      final Continuation<? super List<AdHistoryRecord>> $completion) {
    // Rows come back oldest session first and, within a session, by request timestamp, so a caller
    // reading them in order walks the history forward in time.
    final String _sql = "SELECT * FROM ad_history\n"
            + "           WHERE adType = ?\n"
            + "           ORDER BY sessionNumber ASC, timestamp ASC";
    // One argument slot, filled with the ad type before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, adType);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AdHistoryRecord>>() {
      @Override
      @NonNull
      public List<AdHistoryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are found by name once, before the loop, and a missing column throws
          // at once instead of returning wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdType = CursorUtil.getColumnIndexOrThrow(_cursor, "adType");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfRequestCalculatedCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "requestCalculatedCpm");
          final int _cursorIndexOfRequestAdUnitCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAdUnitCpm");
          final int _cursorIndexOfRequestAdUnitKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAdUnitKey");
          final int _cursorIndexOfResponseFilled = CursorUtil.getColumnIndexOrThrow(_cursor, "responseFilled");
          final int _cursorIndexOfResponseEcpm = CursorUtil.getColumnIndexOrThrow(_cursor, "responseEcpm");
          final int _cursorIndexOfResponseAdNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "responseAdNetwork");
          final int _cursorIndexOfResponseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTimestamp");
          // The list is sized from the row count so it does not grow while being filled; no rows
          // gives an empty list, never null.
          final List<AdHistoryRecord> _result = new ArrayList<AdHistoryRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AdHistoryRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpAdType;
            _tmpAdType = _cursor.getInt(_cursorIndexOfAdType);
            final long _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getLong(_cursorIndexOfSessionNumber);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final Double _tmpRequestCalculatedCpm;
            // Nullable numeric columns are checked with isNull first, because getDouble on NULL
            // would give 0.0 and an absent CPM would be read as zero.
            if (_cursor.isNull(_cursorIndexOfRequestCalculatedCpm)) {
              _tmpRequestCalculatedCpm = null;
            } else {
              _tmpRequestCalculatedCpm = _cursor.getDouble(_cursorIndexOfRequestCalculatedCpm);
            }
            final Double _tmpRequestAdUnitCpm;
            if (_cursor.isNull(_cursorIndexOfRequestAdUnitCpm)) {
              _tmpRequestAdUnitCpm = null;
            } else {
              _tmpRequestAdUnitCpm = _cursor.getDouble(_cursorIndexOfRequestAdUnitCpm);
            }
            final String _tmpRequestAdUnitKey;
            if (_cursor.isNull(_cursorIndexOfRequestAdUnitKey)) {
              _tmpRequestAdUnitKey = null;
            } else {
              _tmpRequestAdUnitKey = _cursor.getString(_cursorIndexOfRequestAdUnitKey);
            }
            final Boolean _tmpResponseFilled;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfResponseFilled)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfResponseFilled);
            }
            // Any nonzero stored value reads back as true and NULL as null, mirroring how bind
            // stored the flag in three states.
            _tmpResponseFilled = _tmp == null ? null : _tmp != 0;
            final Double _tmpResponseEcpm;
            if (_cursor.isNull(_cursorIndexOfResponseEcpm)) {
              _tmpResponseEcpm = null;
            } else {
              _tmpResponseEcpm = _cursor.getDouble(_cursorIndexOfResponseEcpm);
            }
            final String _tmpResponseAdNetwork;
            if (_cursor.isNull(_cursorIndexOfResponseAdNetwork)) {
              _tmpResponseAdNetwork = null;
            } else {
              _tmpResponseAdNetwork = _cursor.getString(_cursorIndexOfResponseAdNetwork);
            }
            final Long _tmpResponseTimestamp;
            if (_cursor.isNull(_cursorIndexOfResponseTimestamp)) {
              _tmpResponseTimestamp = null;
            } else {
              _tmpResponseTimestamp = _cursor.getLong(_cursorIndexOfResponseTimestamp);
            }
            // Arguments are passed in the same column order used by the insert, so the constructor
            // and the bind order must stay in step.
            _item = new AdHistoryRecord(_tmpId,_tmpAdType,_tmpSessionNumber,_tmpTimestamp,_tmpRequestCalculatedCpm,_tmpRequestAdUnitCpm,_tmpRequestAdUnitKey,_tmpResponseFilled,_tmpResponseEcpm,_tmpResponseAdNetwork,_tmpResponseTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllByAdTypeAndAdUnit(final int adType, final String adUnitKey,
      final Continuation<? super List<AdHistoryRecord>> $completion) {
    // Narrows the same query to one ad unit; since SQL equality never matches NULL, rows with no
    // requestAdUnitKey are never returned here.
    final String _sql = "SELECT * FROM ad_history\n"
            + "           WHERE adType = ? AND requestAdUnitKey = ?\n"
            + "           ORDER BY sessionNumber ASC, timestamp ASC";
    // Two argument slots, bound in the order the placeholders appear: ad type first, then the unit
    // key.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, adType);
    _argIndex = 2;
    _statement.bindString(_argIndex, adUnitKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AdHistoryRecord>>() {
      @Override
      @NonNull
      public List<AdHistoryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAdType = CursorUtil.getColumnIndexOrThrow(_cursor, "adType");
          final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfRequestCalculatedCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "requestCalculatedCpm");
          final int _cursorIndexOfRequestAdUnitCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAdUnitCpm");
          final int _cursorIndexOfRequestAdUnitKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAdUnitKey");
          final int _cursorIndexOfResponseFilled = CursorUtil.getColumnIndexOrThrow(_cursor, "responseFilled");
          final int _cursorIndexOfResponseEcpm = CursorUtil.getColumnIndexOrThrow(_cursor, "responseEcpm");
          final int _cursorIndexOfResponseAdNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "responseAdNetwork");
          final int _cursorIndexOfResponseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTimestamp");
          // Rows are mapped exactly as in getAllByAdType, so a change to the record's columns has
          // to be made in both loops.
          final List<AdHistoryRecord> _result = new ArrayList<AdHistoryRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AdHistoryRecord _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpAdType;
            _tmpAdType = _cursor.getInt(_cursorIndexOfAdType);
            final long _tmpSessionNumber;
            _tmpSessionNumber = _cursor.getLong(_cursorIndexOfSessionNumber);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final Double _tmpRequestCalculatedCpm;
            if (_cursor.isNull(_cursorIndexOfRequestCalculatedCpm)) {
              _tmpRequestCalculatedCpm = null;
            } else {
              _tmpRequestCalculatedCpm = _cursor.getDouble(_cursorIndexOfRequestCalculatedCpm);
            }
            final Double _tmpRequestAdUnitCpm;
            if (_cursor.isNull(_cursorIndexOfRequestAdUnitCpm)) {
              _tmpRequestAdUnitCpm = null;
            } else {
              _tmpRequestAdUnitCpm = _cursor.getDouble(_cursorIndexOfRequestAdUnitCpm);
            }
            final String _tmpRequestAdUnitKey;
            if (_cursor.isNull(_cursorIndexOfRequestAdUnitKey)) {
              _tmpRequestAdUnitKey = null;
            } else {
              _tmpRequestAdUnitKey = _cursor.getString(_cursorIndexOfRequestAdUnitKey);
            }
            final Boolean _tmpResponseFilled;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfResponseFilled)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfResponseFilled);
            }
            // Same three-state reading of the filled flag as in the other list query.
            _tmpResponseFilled = _tmp == null ? null : _tmp != 0;
            final Double _tmpResponseEcpm;
            if (_cursor.isNull(_cursorIndexOfResponseEcpm)) {
              _tmpResponseEcpm = null;
            } else {
              _tmpResponseEcpm = _cursor.getDouble(_cursorIndexOfResponseEcpm);
            }
            final String _tmpResponseAdNetwork;
            if (_cursor.isNull(_cursorIndexOfResponseAdNetwork)) {
              _tmpResponseAdNetwork = null;
            } else {
              _tmpResponseAdNetwork = _cursor.getString(_cursorIndexOfResponseAdNetwork);
            }
            final Long _tmpResponseTimestamp;
            if (_cursor.isNull(_cursorIndexOfResponseTimestamp)) {
              _tmpResponseTimestamp = null;
            } else {
              _tmpResponseTimestamp = _cursor.getLong(_cursorIndexOfResponseTimestamp);
            }
            _item = new AdHistoryRecord(_tmpId,_tmpAdType,_tmpSessionNumber,_tmpTimestamp,_tmpRequestCalculatedCpm,_tmpRequestAdUnitCpm,_tmpRequestAdUnitKey,_tmpResponseFilled,_tmpResponseEcpm,_tmpResponseAdNetwork,_tmpResponseTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * No type converters are needed, because the only non-SQLite type, the Boolean flag, is
   * converted by hand to and from an integer in this class.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
