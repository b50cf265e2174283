/*
 * Defines the concrete schema behind StanfordDatabase: three tables, DataRecord, SensorRecord and
 * ActivityDataRecord, at schema version 4. createOpenHelper wraps an anonymous RoomOpenHelper
 * delegate in the SQLite helper made by the configuration's factory, and that delegate creates,
 * drops and checks the tables. On each open the delegate stores the connection in the inherited
 * mDatabase and starts invalidation tracking, and only then runs the registered callbacks.
 * createInvalidationTracker names the tables whose changes are observed, and clearAllTables
 * empties all three inside one transaction.
 */
package com.normezo.mdmedical.database;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The SQL in createAllTables, the column lists in validateMigration, the table names in
 * createInvalidationTracker() and the entity classes must all
 * agree column for column.
 */
public class StanfordDatabase_Impl extends StanfordDatabase {
  /**
   * Builds the helper without opening anything; the delegate methods run later, when the returned
   * helper first opens the database file.
   */
  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
    // The first string after the callback must equal the value inserted into room_master_table in
    // createAllTables; change both together or they disagree.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      // Drops each table this schema owns; IF EXISTS keeps a statement from failing when its table
      // was never created, so this can also run over a partial schema.
      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `DataRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `SensorRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `ActivityDataRecord`");
      }

      // Each CREATE uses IF NOT EXISTS, so running it over tables that already exist leaves their
      // rows and layout untouched instead of failing.
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // startTime alone is the primary key, so a second DataRecord row with the same startTime
        // conflicts with the first; Java long and int fields become INTEGER NOT NULL and String
        // fields nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DataRecord` (`startTime` INTEGER NOT NULL, `stopTime` INTEGER NOT NULL, `tag` TEXT, `userId` TEXT, `protocolVersion` INTEGER NOT NULL, `deviceId` TEXT, `deviceSource` INTEGER NOT NULL, `behaviorName` TEXT, `customBehaviorName` TEXT, `productVersion` INTEGER NOT NULL, `zipFileName` TEXT, `timeZone` INTEGER NOT NULL, `uploadStatus` INTEGER NOT NULL, PRIMARY KEY(`startTime`))");
        // SensorRecord is also keyed on startTime alone; recordId is an ordinary INTEGER with no
        // foreign key, matching the empty foreign key set checked in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SensorRecord` (`startTime` INTEGER NOT NULL, `stopTime` INTEGER NOT NULL, `fileName` TEXT, `recordId` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL, `sensorType` TEXT, `resolution` TEXT, PRIMARY KEY(`startTime`))");
        // Keyed on date alone; the backquotes matter most for `index`, an SQL keyword that would
        // not parse unquoted, and the two BLOB columns hold byte array fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ActivityDataRecord` (`date` INTEGER NOT NULL, `type` INTEGER NOT NULL, `source` INTEGER NOT NULL, `summary` TEXT, `userSummary` TEXT, `index` TEXT, `data` BLOB, `hrData` BLOB, `hrSummary` TEXT, `sync` INTEGER NOT NULL, `timeZone` INTEGER NOT NULL, `deviceId` TEXT, PRIMARY KEY(`date`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row in room_master_table,
        // overwriting the hash instead of adding a second row when this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"530b454d3ae3bba85c9c8d9fba6e10c8\")");
      }

      // _db is stored and passed to internalInitInvalidationTracker(_db) before any callback sees it.
      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        StanfordDatabase_Impl.this.mDatabase = _db;
        StanfordDatabase_Impl.this.internalInitInvalidationTracker(_db);
        // When mCallbacks is null no callback runs; otherwise each entry gets onOpen(_db) in list order.
        if (StanfordDatabase_Impl.this.mCallbacks != null) {
          // The size is read once before the loop, so a callback added to mCallbacks during the
          // loop is not run in this pass.
          for (int _i = 0, _size = StanfordDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) StanfordDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // Runs only the registered callbacks; the tables themselves come from createAllTables, not
      // from here.
      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Same null rule as in onOpen, but each entry gets onCreate(_db).
        if (StanfordDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = StanfordDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) StanfordDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      // Checks the tables in turn, DataRecord, then SensorRecord, then ActivityDataRecord: for
      // each it builds the expected TableInfo, reads the live one from _db and compares them, so
      // the first mismatch throws and the later tables go unchecked.
      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Initial capacity 13 is the DataRecord column count; every column in the CREATE statement
        // needs one put here.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsDataRecord = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(13);
        // true appears exactly for the NOT NULL columns and 1 only for the primary key, mirroring
        // the CREATE statement in createAllTables.
        _columnsDataRecord.put("startTime", new android.arch.persistence.room.util.TableInfo.Column("startTime", "INTEGER", true, 1));
        // Column arguments are name, type affinity, not-null flag and primary key position;
        // stopTime, for example, is INTEGER, not null, and position 0 because it is not part of
        // the key.
        _columnsDataRecord.put("stopTime", new android.arch.persistence.room.util.TableInfo.Column("stopTime", "INTEGER", true, 0));
        _columnsDataRecord.put("tag", new android.arch.persistence.room.util.TableInfo.Column("tag", "TEXT", false, 0));
        _columnsDataRecord.put("userId", new android.arch.persistence.room.util.TableInfo.Column("userId", "TEXT", false, 0));
        _columnsDataRecord.put("protocolVersion", new android.arch.persistence.room.util.TableInfo.Column("protocolVersion", "INTEGER", true, 0));
        _columnsDataRecord.put("deviceId", new android.arch.persistence.room.util.TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsDataRecord.put("deviceSource", new android.arch.persistence.room.util.TableInfo.Column("deviceSource", "INTEGER", true, 0));
        _columnsDataRecord.put("behaviorName", new android.arch.persistence.room.util.TableInfo.Column("behaviorName", "TEXT", false, 0));
        _columnsDataRecord.put("customBehaviorName", new android.arch.persistence.room.util.TableInfo.Column("customBehaviorName", "TEXT", false, 0));
        _columnsDataRecord.put("productVersion", new android.arch.persistence.room.util.TableInfo.Column("productVersion", "INTEGER", true, 0));
        _columnsDataRecord.put("zipFileName", new android.arch.persistence.room.util.TableInfo.Column("zipFileName", "TEXT", false, 0));
        _columnsDataRecord.put("timeZone", new android.arch.persistence.room.util.TableInfo.Column("timeZone", "INTEGER", true, 0));
        _columnsDataRecord.put("uploadStatus", new android.arch.persistence.room.util.TableInfo.Column("uploadStatus", "INTEGER", true, 0));
        // Both sets stay empty because the CREATE statement declares no foreign keys or indices;
        // adding either to the table without listing it here makes the comparison fail.
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysDataRecord = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesDataRecord = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoDataRecord = new android.arch.persistence.room.util.TableInfo("DataRecord", _columnsDataRecord, _foreignKeysDataRecord, _indicesDataRecord);
        // Reads the table as it exists in _db; a missing table yields no columns and so cannot
        // equal the expected info.
        final android.arch.persistence.room.util.TableInfo _existingDataRecord = android.arch.persistence.room.util.TableInfo.read(_db, "DataRecord");
        if (! _infoDataRecord.equals(_existingDataRecord)) {
          // The message prints both layouts, so a failed migration shows which column, type or
          // nullability differs.
          throw new IllegalStateException("Migration didn't properly handle DataRecord(com.normezo.mdmedical.database.table.DataRecord).\n"
                  + " Expected:\n" + _infoDataRecord + "\n"
                  + " Found:\n" + _existingDataRecord);
        }
        // Seven entries, one per SensorRecord column; startTime holds key position 1 as the only
        // key column.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsSensorRecord = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(7);
        _columnsSensorRecord.put("startTime", new android.arch.persistence.room.util.TableInfo.Column("startTime", "INTEGER", true, 1));
        _columnsSensorRecord.put("stopTime", new android.arch.persistence.room.util.TableInfo.Column("stopTime", "INTEGER", true, 0));
        _columnsSensorRecord.put("fileName", new android.arch.persistence.room.util.TableInfo.Column("fileName", "TEXT", false, 0));
        _columnsSensorRecord.put("recordId", new android.arch.persistence.room.util.TableInfo.Column("recordId", "INTEGER", true, 0));
        _columnsSensorRecord.put("sampleRate", new android.arch.persistence.room.util.TableInfo.Column("sampleRate", "INTEGER", true, 0));
        _columnsSensorRecord.put("sensorType", new android.arch.persistence.room.util.TableInfo.Column("sensorType", "TEXT", false, 0));
        _columnsSensorRecord.put("resolution", new android.arch.persistence.room.util.TableInfo.Column("resolution", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysSensorRecord = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesSensorRecord = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoSensorRecord = new android.arch.persistence.room.util.TableInfo("SensorRecord", _columnsSensorRecord, _foreignKeysSensorRecord, _indicesSensorRecord);
        final android.arch.persistence.room.util.TableInfo _existingSensorRecord = android.arch.persistence.room.util.TableInfo.read(_db, "SensorRecord");
        if (! _infoSensorRecord.equals(_existingSensorRecord)) {
          throw new IllegalStateException("Migration didn't properly handle SensorRecord(com.normezo.mdmedical.database.table.SensorRecord).\n"
                  + " Expected:\n" + _infoSensorRecord + "\n"
                  + " Found:\n" + _existingSensorRecord);
        }
        // Twelve entries for ActivityDataRecord; date holds key position 1 and every other column
        // 0.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsActivityDataRecord = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(12);
        _columnsActivityDataRecord.put("date", new android.arch.persistence.room.util.TableInfo.Column("date", "INTEGER", true, 1));
        _columnsActivityDataRecord.put("type", new android.arch.persistence.room.util.TableInfo.Column("type", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("source", new android.arch.persistence.room.util.TableInfo.Column("source", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("summary", new android.arch.persistence.room.util.TableInfo.Column("summary", "TEXT", false, 0));
        _columnsActivityDataRecord.put("userSummary", new android.arch.persistence.room.util.TableInfo.Column("userSummary", "TEXT", false, 0));
        // The map key and column name are the bare word index; the backquotes appear only in the
        // SQL text.
        _columnsActivityDataRecord.put("index", new android.arch.persistence.room.util.TableInfo.Column("index", "TEXT", false, 0));
        // BLOB columns are nullable (false), matching the unconstrained data and hrData columns in
        // the CREATE statement.
        _columnsActivityDataRecord.put("data", new android.arch.persistence.room.util.TableInfo.Column("data", "BLOB", false, 0));
        _columnsActivityDataRecord.put("hrData", new android.arch.persistence.room.util.TableInfo.Column("hrData", "BLOB", false, 0));
        _columnsActivityDataRecord.put("hrSummary", new android.arch.persistence.room.util.TableInfo.Column("hrSummary", "TEXT", false, 0));
        _columnsActivityDataRecord.put("sync", new android.arch.persistence.room.util.TableInfo.Column("sync", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("timeZone", new android.arch.persistence.room.util.TableInfo.Column("timeZone", "INTEGER", true, 0));
        _columnsActivityDataRecord.put("deviceId", new android.arch.persistence.room.util.TableInfo.Column("deviceId", "TEXT", false, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysActivityDataRecord = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesActivityDataRecord = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoActivityDataRecord = new android.arch.persistence.room.util.TableInfo("ActivityDataRecord", _columnsActivityDataRecord, _foreignKeysActivityDataRecord, _indicesActivityDataRecord);
        final android.arch.persistence.room.util.TableInfo _existingActivityDataRecord = android.arch.persistence.room.util.TableInfo.read(_db, "ActivityDataRecord");
        if (! _infoActivityDataRecord.equals(_existingActivityDataRecord)) {
          throw new IllegalStateException("Migration didn't properly handle ActivityDataRecord(com.normezo.mdmedical.database.table.ActivityDataRecord).\n"
                  + " Expected:\n" + _infoActivityDataRecord + "\n"
                  + " Found:\n" + _existingActivityDataRecord);
        }
      }
    }, "530b454d3ae3bba85c9c8d9fba6e10c8", "cabc12ea923fab3aea657a7c002b34e1");
    // _openHelper goes into the configuration that configuration.sqliteOpenHelperFactory turns into the returned helper.
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The factory decides the concrete SQLite helper, which calls back into _openHelper when the
    // database is created, upgraded or opened.
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    // Lists the same three tables created in createAllTables; a new table must be added here too.
    return new android.arch.persistence.room.InvalidationTracker(this, "DataRecord","SensorRecord","ActivityDataRecord");
  }

  /**
   * Deletes rows but keeps the tables and room_master_table, so the schema and identity hash
   * survive.
   */
  @Override
  public void clearAllTables() {
    // Rejects a call made on the main thread before any database work starts.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Beginning inside try pairs it with endTransaction in finally; if any DELETE throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back, so either all three
      // tables are emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DataRecord`");
      _db.execSQL("DELETE FROM `SensorRecord`");
      _db.execSQL("DELETE FROM `ActivityDataRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }
}
