package co.mellevel.lib.stat;

import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class StatRoomDatabase_Impl extends StatRoomDatabase {
  private volatile StatDao _statDao;

  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
    // 3 matches the end version of MIGRATION_2_3. Change both together.
    final h _openCallback = new h(configuration, new h.a_2(3) {
      @Override
      public void b(android.arch.b.a.b_2 _db) {
        // These statements define the schema that the e() checks below compare against. Keep
        // columns, types and keys the same in both places.
        _db.c("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
        _db.c("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This string must equal the first string passed after the callback below.
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1acd8e4b91254d95496d3d9ed81e1bf0\")");
      }

      @Override
      public void a(android.arch.b.a.b_2 _db) {
        // Drops every table this class creates. Any data left in them is lost.
        _db.c("DROP TABLE IF EXISTS `stat_cache`");
        _db.c("DROP TABLE IF EXISTS `conns`");
      }

      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        if (StatRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((android.arch.b.b.f_2.b_2) StatRoomDatabase_Impl.this.c.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void c(android.arch.b.a.b_2 _db) {
        // The handle is stored before the callbacks run, so they can use it.
        StatRoomDatabase_Impl.this.a = _db;
        StatRoomDatabase_Impl.this.a(_db);
        if (StatRoomDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = StatRoomDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((android.arch.b.b.f_2.b_2) StatRoomDatabase_Impl.this.c.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        // Each table found on disk is compared with these expected columns, foreign keys and
        // indices. Any difference throws, listing both the expected and the found layout.
        final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsStatCache = new HashMap<String, android.arch.b.b.b.a_2.a_3>(3);
        _columnsStatCache.put("id", new android.arch.b.b.b.a_2.a_3("id", "INTEGER", true, 1));
        _columnsStatCache.put("event_id", new android.arch.b.b.b.a_2.a_3("event_id", "TEXT", false, 0));
        _columnsStatCache.put("event_value", new android.arch.b.b.b.a_2.a_3("event_value", "TEXT", false, 0));
        final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysStatCache = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
        final HashSet<android.arch.b.b.b.a_2.d_2> _indicesStatCache = new HashSet<android.arch.b.b.b.a_2.d_2>(0);
        final android.arch.b.b.b.a_2 _infoStatCache = new android.arch.b.b.b.a_2("stat_cache", _columnsStatCache, _foreignKeysStatCache, _indicesStatCache);
        final android.arch.b.b.b.a_2 _existingStatCache = android.arch.b.b.b.a_2.a(_db, "stat_cache");
        if (! _infoStatCache.equals(_existingStatCache)) {
          throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                  + " Expected:\n" + _infoStatCache + "\n"
                  + " Found:\n" + _existingStatCache);
        }
        final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsConns = new HashMap<String, android.arch.b.b.b.a_2.a_3>(5);
        _columnsConns.put("server_ip", new android.arch.b.b.b.a_2.a_3("server_ip", "TEXT", true, 1));
        _columnsConns.put("score", new android.arch.b.b.b.a_2.a_3("score", "INTEGER", true, 0));
        _columnsConns.put("server_attribute", new android.arch.b.b.b.a_2.a_3("server_attribute", "TEXT", false, 0));
        _columnsConns.put("conn_times", new android.arch.b.b.b.a_2.a_3("conn_times", "INTEGER", true, 0));
        _columnsConns.put("is_changed", new android.arch.b.b.b.a_2.a_3("is_changed", "INTEGER", true, 0));
        final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysConns = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
        final HashSet<android.arch.b.b.b.a_2.d_2> _indicesConns = new HashSet<android.arch.b.b.b.a_2.d_2>(0);
        // Matches the 'conns' layout made by MIGRATION_2_3. A database that reached version 3 by
        // migration must pass this same check.
        final android.arch.b.b.b.a_2 _infoConns = new android.arch.b.b.b.a_2("conns", _columnsConns, _foreignKeysConns, _indicesConns);
        final android.arch.b.b.b.a_2 _existingConns = android.arch.b.b.b.a_2.a(_db, "conns");
        if (! _infoConns.equals(_existingConns)) {
          throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                  + " Expected:\n" + _infoConns + "\n"
                  + " Found:\n" + _existingConns);
        }
      }
    }, "1acd8e4b91254d95496d3d9ed81e1bf0", "21515ecfd951ae0a10a59cb695f452d7");
    final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(configuration.b)
            .a(configuration.c)
            .a(_openCallback)
            .a();
    final android.arch.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d_2 c() {
    // Lists every table of this class. A new table must be added here too.
    return new android.arch.b.b.d_2(this, "stat_cache","conns");
  }

  @Override
  public StatDao statDao() {
    // Double-checked locking. _statDao is volatile, so a DAO built by one thread is fully visible
    // to the others without the lock.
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
