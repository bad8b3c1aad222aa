package com.welratec.btrackdriver.database;

import android.arch.b.b.f;
import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile GpsDao _gpsDao;

  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 config) {
    final h _openCallback = new h(config, new h.a_2(1) {
      @Override
      public void a(android.arch.b.a.b_2 db) {
        // Drops gps_data outright, so any queued rows in it are lost.
        db.c("DROP TABLE IF EXISTS `gps_data`");
      }

      @Override
      public void b(android.arch.b.a.b_2 db) {
        // IF NOT EXISTS makes these creates harmless when the tables are already there.
        // AUTOINCREMENT means SQLite never reuses the ids of deleted rows.
        db.c("CREATE TABLE IF NOT EXISTS `gps_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps room_master_table at exactly one row.
        db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"eaa9b24c692128d0b2a75df46e46e597\")");
      }

      @Override
      public void c(android.arch.b.a.b_2 db) {
        // The handle is stored before the registered callbacks run, and they are then called in
        // list order. A null list means none are registered.
        AppDatabase_Impl.this.a = db;
        AppDatabase_Impl.this.a(db);
        if (AppDatabase_Impl.this.c != null) {
          final int _size = AppDatabase_Impl.this.c.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.c.get(_i).b(db);
          }
        }
      }

      @Override
      protected void d(android.arch.b.a.b_2 db) {
        if (AppDatabase_Impl.this.c != null) {
          final int _size = AppDatabase_Impl.this.c.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.c.get(_i).a(db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 db) {
        // This expected shape mirrors the CREATE statement above: id is a non-null INTEGER primary
        // key, data is nullable TEXT, and there are no foreign keys or indices. If the table on
        // disk differs in any way, this throws, so any schema change must be made here too.
        final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsGpsData = new HashMap<String, android.arch.b.b.b.a_2.a_3>(2);
        _columnsGpsData.put("id", new android.arch.b.b.b.a_2.a_3("id", "INTEGER", true, 1));
        _columnsGpsData.put("data", new android.arch.b.b.b.a_2.a_3("data", "TEXT", false, 0));
        final HashSet<android.arch.b.b.b.a_2.b_2> _foreignKeysGpsData = new HashSet<android.arch.b.b.b.a_2.b_2>(0);
        final HashSet<android.arch.b.b.b.a_2.d> _indicesGpsData = new HashSet<android.arch.b.b.b.a_2.d>(0);
        final android.arch.b.b.b.a_2 _infoGpsData = new android.arch.b.b.b.a_2("gps_data", _columnsGpsData, _foreignKeysGpsData, _indicesGpsData);
        final android.arch.b.b.b.a_2 _existingGpsData = android.arch.b.b.b.a_2.a(db, "gps_data");
        if (! _infoGpsData.equals(_existingGpsData)) {
          throw new IllegalStateException("Migration didn't properly handle gps_data(com.welratec.btrackdriver.database.GPSData).\n"
                  + " Expected:\n" + _infoGpsData + "\n"
                  + " Found:\n" + _existingGpsData);
        }
      }
    }, "eaa9b24c692128d0b2a75df46e46e597", "73bbdf0d7a4f038e903c9945ae6b1807");
    final android.arch.b.a.c_2.b_2 _sqliteConfigBuilder = android.arch.b.a.c_2.b_2.a(config.b).a(config.c).a(_openCallback).a();
    final android.arch.b.a.c_2 _helper = config.a.a(_sqliteConfigBuilder);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d c() {
    return new android.arch.b.b.d(this, "gps_data");
  }

  @Override
  public GpsDao gpsDao() {
    // The volatile field lets this unlocked fast path see only a fully built DAO. The locked
    // re-check stops two threads from each creating one.
    if (_gpsDao != null) {
      return _gpsDao;
    } else {
      synchronized(this) {
        if(_gpsDao == null) {
          _gpsDao = new GpsDaoImpl(this);
        }
        return _gpsDao;
      }
    }
  }
}
