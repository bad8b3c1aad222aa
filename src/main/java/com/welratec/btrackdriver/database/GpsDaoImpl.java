package com.welratec.btrackdriver.database;

import android.arch.b.b.f;
import android.arch.b.b.i;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class GpsDaoImpl implements GpsDao {
  private final f __db;

  private final android.arch.b.b.c_2 __insertionAdapterOfGPSData;

  private final android.arch.b.b.b_2 __deletionAdapterOfGPSData;

  public GpsDaoImpl(f __db) {
    this.__db = __db;
    this.__insertionAdapterOfGPSData = new android.arch.b.b.c_2<GPSData>(__db) {
      @Override
      public String a() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id. Any
        // other id is inserted as given, and a duplicate id aborts the insert.
        return "INSERT OR ABORT INTO `gps_data`(`id`,`data`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void a(android.arch.b.a.f stmt, GPSData value) {
        stmt.a(1, value.getId());
        // A null payload takes its own branch, because the data column is nullable.
        if (value.getData() == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.getData());
        }
      }
    };
    this.__deletionAdapterOfGPSData = new android.arch.b.b.b_2<GPSData>(__db) {
      @Override
      public String a() {
        // Only the id is bound, so an object whose id matches no stored row deletes nothing.
        return "DELETE FROM `gps_data` WHERE `id` = ?";
      }

      @Override
      public void a(android.arch.b.a.f stmt, GPSData value) {
        stmt.a(1, value.getId());
      }
    };
  }

  @Override
  public List<GPSData> getAll() {
    // Each read is capped at 50 rows with no ORDER BY. Callers must call again to drain the table
    // and must not rely on row order.
    final String _sql = "SELECT * FROM gps_data LIMIT 50";
    final i _statement = i.a(_sql, 0);
    final Cursor _cursor = __db.a(_statement);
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
      _cursor.close();
      _statement.b();
    }
  }

  @Override
  public void insert(GPSData gpsData) {
    // The closing call sits in finally, so it runs even when the write throws.
    __db.f();
    try {
      __insertionAdapterOfGPSData.a(gpsData);
      __db.h();
    } finally {
      __db.g();
    }
  }

  @Override
  public void delete(ArrayList<GPSData> gpsDataList) {
    __db.f();
    try {
      __deletionAdapterOfGPSData.a(gpsDataList);
      __db.h();
    } finally {
      __db.g();
    }
  }
}
