/*
 * Room database class for StatRoomDatabase at schema version 3, with the tables stat_cache and
 * conns. createOpenHelper wires a RoomOpenHelper delegate. The delegate creates tables on a fresh
 * install, checks after migrations that each table has the expected columns, and passes create and
 * open events to registered callbacks. The identity hash strings given with the delegate let Room
 * detect a schema that does not match this class. statDao builds one StatDaoImpl per database the
 * first time it is asked for.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class StatRoomDatabase_Impl extends StatRoomDatabase {
  private volatile StatDao _statDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 3 is the schema version. Opening an older file runs the migrations and then
    // validateMigration.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These statements define the schema that the validateMigration checks below compare
        // against. Keep columns, types and keys the same in both places.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        // Must match the conns table that MIGRATION_2_3 creates, so new installs and upgraded ones
        // pass the same check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        // Room reads this stored hash back on open to confirm the file matches this class.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1acd8e4b91254d95496d3d9ed81e1bf0\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both data tables but leaves room_master_table in place.
        _db.execSQL("DROP TABLE IF EXISTS `stat_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `conns`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were added on the builder.
        if (StatRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((Callback) StatRoomDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the invalidation tracker is set up on it and before
        // callbacks run.
        StatRoomDatabase_Impl.this.mDatabase = _db;
        StatRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (StatRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((Callback) StatRoomDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // stat_cache is expected to have id as a non-null INTEGER at primary key position 1 and
        // nullable TEXT event columns, with no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsStatCache = new HashMap<String, TableInfo.Column>(3);
        _columnsStatCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatCache = new TableInfo("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        final TableInfo _existingStatCache = TableInfo.read(_db, "stat_cache");
        // Any difference throws IllegalStateException while the database opens, so queries never
        // run against a schema that does not match.
        if (! _infoStatCache.equals(_existingStatCache)) {
          throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                  + " Expected:\n" + _infoStatCache + "\n"
                  + " Found:\n" + _existingStatCache);
        }
        // No indices are expected for conns. That holds after upgrades because MIGRATION_2_3 drops
        // conn, and dropping a table also removes the index made in MIGRATION_1_2.
        final HashMap<String, TableInfo.Column> _columnsConns = new HashMap<String, TableInfo.Column>(5);
        _columnsConns.put("server_ip", new TableInfo.Column("server_ip", "TEXT", true, 1));
        _columnsConns.put("score", new TableInfo.Column("score", "INTEGER", true, 0));
        _columnsConns.put("server_attribute", new TableInfo.Column("server_attribute", "TEXT", false, 0));
        _columnsConns.put("conn_times", new TableInfo.Column("conn_times", "INTEGER", true, 0));
        _columnsConns.put("is_changed", new TableInfo.Column("is_changed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConns = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConns = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConns = new TableInfo("conns", _columnsConns, _foreignKeysConns, _indicesConns);
        final TableInfo _existingConns = TableInfo.read(_db, "conns");
        if (! _infoConns.equals(_existingConns)) {
          throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                  + " Expected:\n" + _infoConns + "\n"
                  + " Found:\n" + _existingConns);
        }
      }
    }, "1acd8e4b91254d95496d3d9ed81e1bf0", "21515ecfd951ae0a10a59cb695f452d7");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose changes the tracker watches.
    return new InvalidationTracker(this, "stat_cache","conns");
  }

  @Override
  public void clearAllTables() {
    // Room 1.1.1 declares this abstract; it empties every table of this class.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `stat_cache`");
      _db.execSQL("DELETE FROM `conns`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public StatDao statDao() {
    // Double-checked locking on the volatile field means concurrent callers all get the same
    // StatDaoImpl.
    if (_statDao != null) {
      return _statDao;
    } else {
      synchronized(this) {
        if(_statDao == null) {
          _statDao = new StatDaoImpl(this);
        }
        return _statDao;
      }
    }
  }
}
