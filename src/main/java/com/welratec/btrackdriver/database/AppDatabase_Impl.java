/*
 * Supplies Room's concrete database for schema version 1, which holds one table, gps_data, with an
 * autoincrement id and a nullable text column. createOpenHelper hands RoomOpenHelper a delegate
 * that creates or drops the table, runs the registered callbacks on open and create, and checks
 * the on-disk table against the expected layout. The delegate is passed together with the identity
 * hashes used for that check. The helper factory from the configuration then builds the actual
 * SQLite helper, and gpsDao lazily creates one GpsDaoImpl bound to this database.
 */
package com.welratec.btrackdriver.database;

import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.util.TableInfo;
import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile GpsDao _gpsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `gps_data`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // The id column is the only key; AUTOINCREMENT makes SQLite assign new ids that are never
        // reused after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `gps_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `data` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row id 42 keeps exactly one identity-hash row, since INSERT OR REPLACE
        // overwrites it rather than adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"eaa9b24c692128d0b2a75df46e46e597\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set before the invalidation tracker and callbacks run, so they already see
        // the open handle.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          final int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        // Expected columns: id is INTEGER, not null and first in the primary key; data is TEXT,
        // nullable and not part of the key, shown by the 0.
        final HashMap<String, TableInfo.Column> _columnsGpsData = new HashMap<String, TableInfo.Column>(2);
        _columnsGpsData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGpsData.put("data", new TableInfo.Column("data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGpsData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGpsData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGpsData = new TableInfo("gps_data", _columnsGpsData, _foreignKeysGpsData, _indicesGpsData);
        final TableInfo _existingGpsData = TableInfo.read(db, "gps_data");
        // Any difference from the expected layout, such as a changed type or a missing column,
        // throws, so the database is never used with a wrong table.
        if (! _infoGpsData.equals(_existingGpsData)) {
          throw new IllegalStateException("Migration didn't properly handle gps_data(com.welratec.btrackdriver.database.GPSData).\n"
                  + " Expected:\n" + _infoGpsData + "\n"
                  + " Found:\n" + _existingGpsData);
        }
      }
    }, "eaa9b24c692128d0b2a75df46e46e597", "73bbdf0d7a4f038e903c9945ae6b1807");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only gps_data is watched for changes.
    return new InvalidationTracker(this, "gps_data");
  }

  @Override
  public void clearAllTables() {
    // Runs blocking SQL, so it throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `gps_data`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends so the write-ahead log is flushed into the
      // main file. VACUUM runs only when no transaction is open, because SQLite refuses it inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GpsDao gpsDao() {
    // The fast path reads the volatile field without locking. The second check under the lock
    // makes sure only one GpsDaoImpl is ever made per database.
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
