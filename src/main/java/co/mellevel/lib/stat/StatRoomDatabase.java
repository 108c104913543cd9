/*
 * Holds one lazily built Room database file, "stat_cache_db", which StatAgent uses, with
 * migrations that bring schema versions 1 and 2 up to 3. initDatabase builds it on the first call
 * with a non-null context. getDatabase returns that instance, so a caller passing null gets null
 * until someone has built it. If the build throws, the error goes to Crashlytics and a later call
 * tries again.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

public abstract class StatRoomDatabase extends RoomDatabase {

    private static StatRoomDatabase INSTANCE;

    /**
     * Version 1 to 2 adds a conn table keyed on both server_ip and port.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conn' ('server_ip' TEXT NOT NULL, 'port' INTEGER NOT NULL, 'protocol' TEXT, 'score' INTEGER NOT NULL, 'server_area' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip', 'port'))");
            database.execSQL("CREATE UNIQUE INDEX 'index_conn_server_ip_port' ON 'conn' ('server_ip', 'port')");
        }
    };

    /**
     * Version 2 to 3 replaces conn with conns keyed on server_ip alone. The old rows are dropped,
     * not copied.
     */
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS 'conn'");
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conns' ('server_ip' TEXT NOT NULL, 'score' INTEGER NOT NULL, 'server_attribute' TEXT, 'conn_times' INTEGER NOT NULL, 'is_changed' INTEGER NOT NULL, PRIMARY KEY('server_ip'))");
        }
    };

    public abstract StatDao statDao();

    public static synchronized void initDatabase(Context context) {
        if (INSTANCE == null && context != null) {
            try {
                // allowMainThreadQueries stops Room's main-thread check from throwing when queries
                // run on the UI thread.
                INSTANCE = Room
                        .databaseBuilder(context.getApplicationContext(), StatRoomDatabase.class, "stat_cache_db")
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                        .allowMainThreadQueries()
                        .build();
            } catch (Exception e) {
                INSTANCE = null;
                Crashlytics.logException(e);
            }
        }
    }

    public static StatRoomDatabase getDatabase(Context context) {
        initDatabase(context);
        return INSTANCE;
    }
}
