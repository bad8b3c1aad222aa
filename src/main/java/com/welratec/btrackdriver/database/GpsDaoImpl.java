/*
 * Implements GpsDao on Room. The constructor builds prepared-statement adapters for insert and
 * delete once, and getAll maps the rows of a cursor into GPSData objects. Each write runs in its
 * own transaction through the database passed to the constructor, so a failing write changes
 * nothing.
 */
package com.welratec.btrackdriver.database;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class GpsDaoImpl implements GpsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGPSData;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGPSData;

  public GpsDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGPSData = new EntityInsertionAdapter<GPSData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so AUTOINCREMENT assigns the key. A nonzero id
        // is inserted as given, and OR ABORT fails the insert if that id already exists.
        return "INSERT OR ABORT INTO `gps_data`(`id`,`data`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GPSData value) {
        stmt.bindLong(1, value.getId());
        // A null payload is bound as SQL NULL, which the nullable data column accepts.
        if (value.getData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getData());
        }
      }
    };
    this.__deletionAdapterOfGPSData = new EntityDeletionOrUpdateAdapter<GPSData>(__db) {
      @Override
      public String createQuery() {
        // Rows match on id only; an id with no row deletes nothing and raises no error.
        return "DELETE FROM `gps_data` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GPSData value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public List<GPSData> getAll() {
    // Returns at most 50 rows per call in no set order, so a larger backlog takes several calls.
    final String _sql = "SELECT * FROM gps_data LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final List<GPSData> _result = new ArrayList<GPSData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GPSData _item;
        _item = new GPSData();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setData(_cursor.getString(_cursorIndexOfData));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to Room's pool even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(GPSData gpsData) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfGPSData.insert(gpsData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ArrayList<GPSData> gpsDataList) {
    __db.beginTransaction();
    try {
      // Runs the delete once for each element inside the one transaction, so either all listed
      // rows go or, on failure, none do.
      __deletionAdapterOfGPSData.handleMultiple(gpsDataList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
