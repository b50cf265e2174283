package com.normezo.mdmedical.database;

import android.arch.b.b.e_2;
import android.arch.b.b.g_2;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The SQL in b, the column lists in e, the table names in c() and the entity classes must all
 * agree column for column.
 */
public class StanfordDatabase_Impl extends StanfordDatabase {
  @Override
  protected android.arch.b.a.c_2 b(android.arch.b.b.a_2 configuration) {
    // The first string after the callback must equal the value inserted into room_master_table in
    // b; change both together or they disagree.
    final g_2 _openHelper = new g_2(configuration, new g_2.a_2(4) {
      // Drops all three tables, so every stored row is lost; IF EXISTS lets it run even when a
      // table was never created.
      @Override
      public void a(android.arch.b.a.b_2 _db) {
        _db.c("DROP TABLE IF EXISTS `DataRecord`");
        _db.c("DROP TABLE IF EXISTS `SensorRecord`");
        _db.c("DROP TABLE IF EXISTS `ActivityDataRecord`");
      }

      // Each table is keyed by a single time column, startTime or date, so two records sharing
      // that value cannot both be stored.
      @Override
      public void b(android.arch.b.a.b_2 _db) {
        _db.c("CREATE TABLE IF NOT EXISTS `DataRecord` (`startTime` INTEGER NOT NULL, `stopTime` INTEGER NOT NULL, `tag` TEXT, `userId` TEXT, `protocolVersion` INTEGER NOT NULL, `deviceId` TEXT, `deviceSource` INTEGER NOT NULL, `behaviorName` TEXT, `customBehaviorName` TEXT, `productVersion` INTEGER NOT NULL, `zipFileName` TEXT, `timeZone` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, PRIMARY KEY(`startTime`))");
        _db.c("CREATE TABLE IF NOT EXISTS `SensorRecord` (`startTime` INTEGER NOT NULL, `stopTime` INTEGER NOT NULL, `fileName` TEXT, `recordId` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL, `sensorType` TEXT, `resolution` TEXT, PRIMARY KEY(`startTime`))");
        _db.c("CREATE TABLE IF NOT EXISTS `ActivityDataRecord` (`date` INTEGER NOT NULL, `type` INTEGER NOT NULL, `source` INTEGER NOT NULL, `summary` TEXT, `userSummary` TEXT, `index` TEXT, `data` BLOB, `hrData` BLOB, `hrSummary` TEXT, `sync` INTEGER NOT NULL, `timeZone` INTEGER NOT NULL, `deviceId` TEXT, PRIMARY KEY(`date`))");
        // Row 42 always holds the same string passed to the constructor below; a schema change
        // must update both places.
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"530b454d3ae3bba85c9c8d9fba6e10c8\")");
      }

      // _db is stored and passed to a(_db) before any callback sees it.
      @Override
      public void c(android.arch.b.a.b_2 _db) {
        StanfordDatabase_Impl.this.a = _db;
        StanfordDatabase_Impl.this.a(_db);
        // When c is null no callback runs; otherwise each entry gets b(_db) in list order.
        if (StanfordDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = StanfordDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((e_2.b_2) StanfordDatabase_Impl.this.c.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void d(android.arch.b.a.b_2 _db) {
        // Same null rule as in c, but each entry gets a(_db).
        if (StanfordDatabase_Impl.this.c != null) {
          for (int _i = 0, _size = StanfordDatabase_Impl.this.c.size(); _i < _size; _i++) {
            ((e_2.b_2) StanfordDatabase_Impl.this.c.get(_i)).a(_db);
          }
        }
      }

      // Builds the expected layout of each table and compares it with the table read from _db; any
      // difference throws IllegalStateException showing both layouts.
      @Override
      protected void e(android.arch.b.a.b_2 _db) {
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsDataRecord = new HashMap<String, android.arch.b.b.b.b_2.a_2>(13);
        // true appears exactly for the NOT NULL columns and 1 only for the primary key, mirroring
        // the CREATE statement in b.
        _columnsDataRecord.put("startTime", new android.arch.b.b.b.b_2.a_2("startTime", "INTEGER", true, 1));
        _columnsDataRecord.put("stopTime", new android.arch.b.b.b.b_2.a_2("stopTime", "INTEGER", true, 0));
        _columnsDataRecord.put("tag", new android.arch.b.b.b.b_2.a_2("tag", "TEXT", false, 0));
        _columnsDataRecord.put("userId", new android.arch.b.b.b.b_2.a_2("userId", "TEXT", false, 0));
        _columnsDataRecord.put("protocolVersion", new android.arch.b.b.b.b_2.a_2("protocolVersion", "INTEGER", true, 0));
        _columnsDataRecord.put("deviceId", new android.arch.b.b.b.b_2.a_2("deviceId", "TEXT", false, 0));
        _columnsDataRecord.put("deviceSource", new android.arch.b.b.b.b_2.a_2("deviceSource", "INTEGER", true, 0));
        _columnsDataRecord.put("behaviorName", new android.arch.b.b.b.b_2.a_2("behaviorName", "TEXT", false, 0));
        _columnsDataRecord.put("customBehaviorName", new android.arch.b.b.b.b_2.a_2("customBehaviorName", "TEXT", false, 0));
        _columnsDataRecord.put("productVersion", new android.arch.b.b.b.b_2.a_2("productVersion", "INTEGER", true, 0));
        _columnsDataRecord.put("zipFileName", new android.arch.b.b.b.b_2.a_2("zipFileName", "TEXT", false, 0));
        _columnsDataRecord.put("timeZone", new android.arch.b.b.b.b_2.a_2("timeZone", "INTEGER", true, 0));
        _columnsDataRecord.put("uploadStatus", new android.arch.b.b.b.b_2.a_2("uploadStatus", "INTEGER", true, 0));
        // No foreign keys or indices are declared, matching the CREATE statement.
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysDataRecord = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d_2> _indicesDataRecord = new HashSet<android.arch.b.b.b.b_2.d_2>(0);
        final android.arch.b.b.b.b_2 _infoDataRecord = new android.arch.b.b.b.b_2("DataRecord", _columnsDataRecord, _foreignKeysDataRecord, _indicesDataRecord);
        final android.arch.b.b.b.b_2 _existingDataRecord = android.arch.b.b.b.b_2.a(_db, "DataRecord");
        if (! _infoDataRecord.equals(_existingDataRecord)) {
          throw new IllegalStateException("Migration didn't properly handle DataRecord(com.normezo.mdmedical.database.table.DataRecord).\n"
                  + " Expected:\n" + _infoDataRecord + "\n"
                  + " Found:\n" + _existingDataRecord);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsSensorRecord = new HashMap<String, android.arch.b.b.b.b_2.a_2>(7);
        _columnsSensorRecord.put("startTime", new android.arch.b.b.b.b_2.a_2("startTime", "INTEGER", true, 1));
        _columnsSensorRecord.put("stopTime", new android.arch.b.b.b.b_2.a_2("stopTime", "INTEGER", true, 0));
        _columnsSensorRecord.put("fileName", new android.arch.b.b.b.b_2.a_2("fileName", "TEXT", false, 0));
        _columnsSensorRecord.put("recordId", new android.arch.b.b.b.b_2.a_2("recordId", "INTEGER", true, 0));
        _columnsSensorRecord.put("sampleRate", new android.arch.b.b.b.b_2.a_2("sampleRate", "INTEGER", true, 0));
        _columnsSensorRecord.put("sensorType", new android.arch.b.b.b.b_2.a_2("sensorType", "TEXT", false, 0));
        _columnsSensorRecord.put("resolution", new android.arch.b.b.b.b_2.a_2("resolution", "TEXT", false, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysSensorRecord = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d_2> _indicesSensorRecord = new HashSet<android.arch.b.b.b.b_2.d_2>(0);
        final android.arch.b.b.b.b_2 _infoSensorRecord = new android.arch.b.b.b.b_2("SensorRecord", _columnsSensorRecord, _foreignKeysSensorRecord, _indicesSensorRecord);
        final android.arch.b.b.b.b_2 _existingSensorRecord = android.arch.b.b.b.b_2.a(_db, "SensorRecord");
        if (! _infoSensorRecord.equals(_existingSensorRecord)) {
          throw new IllegalStateException("Migration didn't properly handle SensorRecord(com.normezo.mdmedical.database.table.SensorRecord).\n"
                  + " Expected:\n" + _infoSensorRecord + "\n"
                  + " Found:\n" + _existingSensorRecord);
        }
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsActivityDataRecord = new HashMap<String, android.arch.b.b.b.b_2.a_2>(12);
        _columnsActivityDataRecord.put("date", new android.arch.b.b.b.b_2.a_2("date", "INTEGER", true, 1));
        _columnsActivityDataRecord.put("type", new android.arch.b.b.b.b_2.a_2("type", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("source", new android.arch.b.b.b.b_2.a_2("source", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("summary", new android.arch.b.b.b.b_2.a_2("summary", "TEXT", false, 0));
        _columnsActivityDataRecord.put("userSummary", new android.arch.b.b.b.b_2.a_2("userSummary", "TEXT", false, 0));
        _columnsActivityDataRecord.put("index", new android.arch.b.b.b.b_2.a_2("index", "TEXT", false, 0));
        _columnsActivityDataRecord.put("data", new android.arch.b.b.b.b_2.a_2("data", "BLOB", false, 0));
        _columnsActivityDataRecord.put("hrData", new android.arch.b.b.b.b_2.a_2("hrData", "BLOB", false, 0));
        _columnsActivityDataRecord.put("hrSummary", new android.arch.b.b.b.b_2.a_2("hrSummary", "TEXT", false, 0));
        _columnsActivityDataRecord.put("sync", new android.arch.b.b.b.b_2.a_2("sync", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("timeZone", new android.arch.b.b.b.b_2.a_2("timeZone", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("deviceId", new android.arch.b.b.b.b_2.a_2("deviceId", "TEXT", false, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysActivityDataRecord = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d_2> _indicesActivityDataRecord = new HashSet<android.arch.b.b.b.b_2.d_2>(0);
        final android.arch.b.b.b.b_2 _infoActivityDataRecord = new android.arch.b.b.b.b_2("ActivityDataRecord", _columnsActivityDataRecord, _foreignKeysActivityDataRecord, _indicesActivityDataRecord);
        final android.arch.b.b.b.b_2 _existingActivityDataRecord = android.arch.b.b.b.b_2.a(_db, "ActivityDataRecord");
        if (! _infoActivityDataRecord.equals(_existingActivityDataRecord)) {
          throw new IllegalStateException("Migration didn't properly handle ActivityDataRecord(com.normezo.mdmedical.database.table.ActivityDataRecord).\n"
                  + " Expected:\n" + _infoActivityDataRecord + "\n"
                  + " Found:\n" + _existingActivityDataRecord);
        }
      }
    }, "530b454d3ae3bba85c9c8d9fba6e10c8", "cabc12ea923fab3aea657a7c002b34e1");
    // _openHelper goes into the configuration that configuration.a turns into the returned helper.
    final android.arch.b.a.c_2.b_2 _sqliteConfig = android.arch.b.a.c_2.b_2.a(configuration.b)
        .a(configuration.c)
        .a(_openHelper)
        .a();
    final android.arch.b.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.c_2 c() {
    // Lists the same three tables created in b; a new table must be added here too.
    return new android.arch.b.b.c_2(this, "DataRecord","SensorRecord","ActivityDataRecord");
  }
}
