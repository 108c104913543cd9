/*
 * Implements StatDao over the stat_cache table using Room adapters and raw SQL. Insert and delete
 * each run in one transaction, so a batch either commits whole or rolls back. getEvents turns
 * cursor rows back into StatItem objects. StatAgent reports those objects and then passes them
 * back to delete, which matches them by id.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class StatDaoImpl implements StatDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfStatItem;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStatItem;

  public StatDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatItem = new EntityInsertionAdapter<StatItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh autoincrement key. OR
        // IGNORE skips a row that breaks a constraint instead of failing the batch.
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatItem value) {
        stmt.bindLong(1, value.id);
        if (value.eventId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventId);
        }
        if (value.eventValue == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.eventValue);
        }
      }
    };
    this.__deletionAdapterOfStatItem = new EntityDeletionOrUpdateAdapter<StatItem>(__db) {
      @Override
      public String createQuery() {
        // Matches on the primary key only, so items must carry the id they were read with; an id
        // of 0 matches no row.
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StatItem value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(StatItem... items) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(StatItem... items) {
    __db.beginTransaction();
    try {
      // Binds and runs the delete statement once for each item, inside the surrounding
      // transaction.
      __deletionAdapterOfStatItem.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<StatItem> getEvents(int limit) {
    // There is no ORDER BY, so SQLite chooses which rows fill the limit.
    final String _sql = "SELECT * FROM stat_cache LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfEventValue = _cursor.getColumnIndexOrThrow("event_value");
      final List<StatItem> _result = new ArrayList<StatItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StatItem _item;
        _item = new StatItem();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.eventId = _cursor.getString(_cursorIndexOfEventId);
        _item.eventValue = _cursor.getString(_cursorIndexOfEventValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
