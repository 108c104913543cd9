package co.mellevel.lib.stat;

import android.arch.b.b.i;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class StatDaoImpl implements StatDao {
  private final android.arch.b.b.f_2 __db;

  private final android.arch.b.b.c_2 __insertionAdapterOfStatItem;

  private final android.arch.b.b.b_2 __deletionAdapterOfStatItem;

  public StatDaoImpl(android.arch.b.b.f_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfStatItem = new android.arch.b.b.c_2<StatItem>(__db) {
      @Override
      public String a() {
        // nullif turns an id of 0 into NULL, so AUTOINCREMENT assigns one. OR IGNORE skips a row
        // whose id already exists.
        return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void a(android.arch.b.a.f_2 stmt, StatItem value) {
        stmt.a(1, value.id);
        // Null fields use the one-argument form instead of binding a value.
        if (value.eventId == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.eventId);
        }
        if (value.eventValue == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.eventValue);
        }
      }
    };
    this.__deletionAdapterOfStatItem = new android.arch.b.b.b_2<StatItem>(__db) {
      @Override
      public String a() {
        // Matches by id only, so items must carry the id they were read with.
        return "DELETE FROM `stat_cache` WHERE `id` = ?";
      }

      @Override
      public void a(android.arch.b.a.f_2 stmt, StatItem value) {
        stmt.a(1, value.id);
      }
    };
  }

  @Override
  public void insert(StatItem... items) {
    __db.f();
    try {
      __insertionAdapterOfStatItem.a(items);
      __db.h();
    } finally {
      __db.g();
    }
  }

  @Override
  public void delete(StatItem... items) {
    __db.f();
    try {
      __deletionAdapterOfStatItem.a(items);
      __db.h();
    } finally {
      __db.g();
    }
  }

  @Override
  public List<StatItem> getEvents(int limit) {
    final String _sql = "SELECT * FROM stat_cache LIMIT ?";
    final i _statement = i.a(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    final Cursor _cursor = __db.a(_statement);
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
      // The cursor is closed even if a column lookup throws.
      _cursor.close();
      _statement.b();
    }
  }
}
