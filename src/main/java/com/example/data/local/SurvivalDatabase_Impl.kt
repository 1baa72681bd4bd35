/*
 * Implements the schema behind SurvivalDatabase. The open delegate creates the three entity tables
 * plus Room's master table, checks on each open that the live columns match the entities, and
 * drops the tables when they must be rebuilt. onOpen then starts change tracking for the same
 * three table names that createInvalidationTracker lists. The DAO is built on the first
 * survivalDao() call and reused after that. Table names, column lists and the identity hash must
 * stay in step with the entity classes, or validation fails on open.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SurvivalDatabase_Impl : SurvivalDatabase() {
  /**
   * lazy is synchronized by default, so concurrent first calls still share one DAO built against
   * this database.
   */
  private val _survivalDao: Lazy<SurvivalDao> = lazy {
    SurvivalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version and must equal the @Database version. The first
    // hash is also written into the master table, so an on-disk schema built from different
    // entities can be detected.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "4b5328f9404b1bc736d7fbd8ff715a6c", "5807cb35a00c169278f71216a98b8d34") {
      // Runs for a new file or after the tables are dropped; IF NOT EXISTS keeps a repeated call
      // from failing. AUTOINCREMENT ids pair with the entities' default id of 0, which Room treats
      // as unset.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `waypoints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMeters` REAL NOT NULL, `notes` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `breadcrumb_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMeters` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rescue_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `messageText` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMeters` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `channel` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single master row, so recreating the tables overwrites the
        // stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b5328f9404b1bc736d7fbd8ff715a6c')")
      }

      // Drops only the three entity tables; the master row stays in place and is rewritten by
      // createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `waypoints`")
        connection.execSQL("DROP TABLE IF EXISTS `breadcrumb_points`")
        connection.execSQL("DROP TABLE IF EXISTS `rescue_logs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Connects the invalidation tracker to this connection so the DAO's Flow queries hear about
      // writes to these tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Part of Room's pre-migration step; no table in this schema is declared as FTS.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and reads the actual one from the connection.
      // It returns a failure at the first table that differs, naming that table and giving both
      // descriptions, so later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsWaypoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type affinity, not-null flag, 1-based primary-key
        // position (0 for non-key columns), default value and origin. Only id holds key position
        // 1.
        _columnsWaypoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("altitudeMeters", TableInfo.Column("altitudeMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaypoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaypoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWaypoints: TableInfo = TableInfo("waypoints", _columnsWaypoints, _foreignKeysWaypoints, _indicesWaypoints)
        // read queries the live table's columns, foreign keys and indices through the same
        // connection.
        val _existingWaypoints: TableInfo = read(connection, "waypoints")
        // Any difference in a column's name, type, nullability or key position fails the check.
        // For example, a nullable notes column on disk would not equal the NOT NULL column
        // expected here.
        if (!_infoWaypoints.equals(_existingWaypoints)) {
          // The text lists the expected schema and then the one found, so the differing columns
          // can be read side by side.
          return RoomOpenDelegate.ValidationResult(false, """
              |waypoints(com.example.data.local.Waypoint).
              | Expected:
              |""".trimMargin() + _infoWaypoints + """
              |
              | Found:
              |""".trimMargin() + _existingWaypoints)
        }
        val _columnsBreadcrumbPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBreadcrumbPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBreadcrumbPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBreadcrumbPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBreadcrumbPoints.put("altitudeMeters", TableInfo.Column("altitudeMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBreadcrumbPoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBreadcrumbPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBreadcrumbPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBreadcrumbPoints: TableInfo = TableInfo("breadcrumb_points", _columnsBreadcrumbPoints,
            _foreignKeysBreadcrumbPoints, _indicesBreadcrumbPoints)
        val _existingBreadcrumbPoints: TableInfo = read(connection, "breadcrumb_points")
        if (!_infoBreadcrumbPoints.equals(_existingBreadcrumbPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |breadcrumb_points(com.example.data.local.BreadcrumbPoint).
              | Expected:
              |""".trimMargin() + _infoBreadcrumbPoints + """
              |
              | Found:
              |""".trimMargin() + _existingBreadcrumbPoints)
        }
        // Same check for rescue logs. channel is NOT NULL with no SQL default, so the entity's
        // default string must be filled in on the Kotlin side before insert.
        val _columnsRescueLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRescueLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRescueLogs.put("messageText", TableInfo.Column("messageText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRescueLogs.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRescueLogs.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRescueLogs.put("altitudeMeters", TableInfo.Column("altitudeMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRescueLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRescueLogs.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRescueLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRescueLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRescueLogs: TableInfo = TableInfo("rescue_logs", _columnsRescueLogs, _foreignKeysRescueLogs,
            _indicesRescueLogs)
        val _existingRescueLogs: TableInfo = read(connection, "rescue_logs")
        if (!_infoRescueLogs.equals(_existingRescueLogs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rescue_logs(com.example.data.local.RescueLog).
              | Expected:
              |""".trimMargin() + _infoRescueLogs + """
              |
              | Found:
              |""".trimMargin() + _existingRescueLogs)
        }
        // Reached only when all three tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists each table whose writes should notify observers; the shadow-table and view maps are
   * empty because no FTS tables or views are declared.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "waypoints", "breadcrumb_points",
        "rescue_logs")
  }

  /**
   * The false flag tells performClear that the tables have no foreign keys; it then empties all
   * three listed tables.
   */
  public override fun clearAllTables() {
    super.performClear(false, "waypoints", "breadcrumb_points", "rescue_logs")
  }

  protected override
      /**
       * Reports which converter classes the DAO requires so that Room can check they were supplied
       * when the database was built.
       */
      fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SurvivalDao::class, SurvivalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override
      /**
       * No auto-migrations are declared on the database, so both this set and the migration list
       * below are empty.
       */
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call after the first returns the same DAO instance.
   */
  public override fun survivalDao(): SurvivalDao = _survivalDao.value
}
