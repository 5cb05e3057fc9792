/*
 * Stores a queue of pending packets in the `pending_packets` table through Room and serves it as a
 * `PendingDao`. Every write (`upsert`, `delete`, `deleteOlderThan`, `clear`) is a suspending call
 * that runs through `CoroutinesRoom.execute` inside its own transaction. `all()` reads the whole
 * queue in send order, and `observeCount()` exposes the row count as a `Flow` that re-queries when
 * the table changes. The three delete statements are built once per DAO and shared: each call
 * acquires one, binds it, runs it and releases it.
 */
package com.rallelio.app.data;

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

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingDao_Impl implements PendingDao {
  // The single database that every statement and query in this class runs against.
  private final RoomDatabase db;

  // On a conflict with a unique or primary key, INSERT OR REPLACE overwrites the existing row
  // instead of failing, so `upsert` also serves as an update.
  private final EntityInsertionAdapter<PendingPacketEntity> insertionAdapterOfPendingPacketEntity;

  private final SharedSQLiteStatement preparedStmtOfDelete;

  private final SharedSQLiteStatement preparedStmtOfDeleteOlderThan;

  private final SharedSQLiteStatement preparedStmtOfClear;

  public PendingDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfPendingPacketEntity = new EntityInsertionAdapter<PendingPacketEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind indexes 1 to 5 used in `bind`.
        return "INSERT OR REPLACE INTO `pending_packets` (`msgId`,`packetJson`,`priority`,`cameFrom`,`enqueuedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingPacketEntity entity) {
        statement.bindString(1, entity.getMsgId());
        statement.bindString(2, entity.getPacketJson());
        statement.bindLong(3, entity.getPriority());
        // `cameFrom` is the only nullable column, so a null value is bound as SQL NULL and not
        // passed to `bindString`.
        if (entity.getCameFrom() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCameFrom());
        }
        statement.bindLong(5, entity.getEnqueuedAt());
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_packets WHERE msgId = ?";
        return _query;
      }
    };
    // The comparison is strict: with `before` = 1000, a row with `enqueuedAt` 999 is deleted and
    // one with 1000 is kept.
    this.preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_packets WHERE enqueuedAt < ?";
        return _query;
      }
    };
    this.preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_packets";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final PendingPacketEntity packet,
      final Continuation<? super Unit> $completion) {
    // The `true` flag runs the callable as a write inside a transaction, off the caller's thread.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // If `insert` throws, `setTransactionSuccessful` is skipped and `endTransaction` rolls
          // the insert back.
          insertionAdapterOfPendingPacketEntity.insert(packet);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the outer try and released in its finally, so it is
        // handed back for reuse even when the delete fails.
        final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // The affected-row count is ignored, so an unknown id simply deletes nothing and
            // raises no error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThan(final long before, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, before);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // This statement has no parameters and empties the whole table in one statement.
        final SupportSQLiteStatement _stmt = preparedStmtOfClear.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object all(final Continuation<? super List<PendingPacketEntity>> $completion) {
    // Lower `priority` values come first, and ties go to the earlier `enqueuedAt`. For example,
    // (priority 0, t=50) precedes (priority 1, t=10), which precedes (priority 1, t=20).
    final String _sql = "SELECT * FROM pending_packets ORDER BY priority ASC, enqueuedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine also cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // `false` marks this as a plain read with no transaction around it.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PendingPacketEntity>>() {
      @Override
      @NonNull
      public List<PendingPacketEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop, and this throws if a
          // column is absent from the result.
          final int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "msgId");
          final int _cursorIndexOfPacketJson = CursorUtil.getColumnIndexOrThrow(_cursor, "packetJson");
          final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _cursorIndexOfCameFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "cameFrom");
          final int _cursorIndexOfEnqueuedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "enqueuedAt");
          // The list is sized to the row count; an empty table yields an empty list, never null.
          final List<PendingPacketEntity> _result = new ArrayList<PendingPacketEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingPacketEntity _item;
            final String _tmpMsgId;
            _tmpMsgId = _cursor.getString(_cursorIndexOfMsgId);
            final String _tmpPacketJson;
            _tmpPacketJson = _cursor.getString(_cursorIndexOfPacketJson);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            final String _tmpCameFrom;
            // The null check keeps a stored NULL as null instead of reading it through
            // `getString`.
            if (_cursor.isNull(_cursorIndexOfCameFrom)) {
              _tmpCameFrom = null;
            } else {
              _tmpCameFrom = _cursor.getString(_cursorIndexOfCameFrom);
            }
            final long _tmpEnqueuedAt;
            _tmpEnqueuedAt = _cursor.getLong(_cursorIndexOfEnqueuedAt);
            _item = new PendingPacketEntity(_tmpMsgId,_tmpPacketJson,_tmpPriority,_tmpCameFrom,_tmpEnqueuedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Each `all()` call acquires its own query object, so it is released as soon as this
          // single read is done.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<Integer> observeCount() {
    final String _sql = "SELECT COUNT(*) FROM pending_packets";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing `pending_packets` makes the flow re-run this query whenever that table is
    // invalidated by a write.
    return CoroutinesRoom.createFlow(db, false, new String[] {"pending_packets"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns a row even for an empty table, so the 0 branch only covers a cursor
          // with no rows at all.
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
        }
      }

      // The same query object is reused for every re-run of the flow, so it is released only when
      // this callable is finalized, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The empty list means the queries here need no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
