package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SurvivalDao_Impl(
  __db: RoomDatabase,
) : SurvivalDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWaypoint: EntityInsertAdapter<Waypoint>

  private val __insertAdapterOfBreadcrumbPoint: EntityInsertAdapter<BreadcrumbPoint>

  private val __insertAdapterOfRescueLog: EntityInsertAdapter<RescueLog>
  init {
    this.__db = __db
    this.__insertAdapterOfWaypoint = object : EntityInsertAdapter<Waypoint>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `waypoints` (`id`,`title`,`category`,`latitude`,`longitude`,`altitudeMeters`,`notes`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Waypoint) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, __WaypointCategory_enumToString(entity.category))
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        statement.bindDouble(6, entity.altitudeMeters)
        statement.bindText(7, entity.notes)
        statement.bindLong(8, entity.timestamp)
      }
    }
    this.__insertAdapterOfBreadcrumbPoint = object : EntityInsertAdapter<BreadcrumbPoint>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `breadcrumb_points` (`id`,`latitude`,`longitude`,`altitudeMeters`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BreadcrumbPoint) {
        statement.bindLong(1, entity.id)
        statement.bindDouble(2, entity.latitude)
        statement.bindDouble(3, entity.longitude)
        statement.bindDouble(4, entity.altitudeMeters)
        statement.bindLong(5, entity.timestamp)
      }
    }
    this.__insertAdapterOfRescueLog = object : EntityInsertAdapter<RescueLog>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `rescue_logs` (`id`,`messageText`,`latitude`,`longitude`,`altitudeMeters`,`timestamp`,`channel`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RescueLog) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.messageText)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindDouble(5, entity.altitudeMeters)
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.channel)
      }
    }
  }

  public override suspend fun insertWaypoint(waypoint: Waypoint): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfWaypoint.insertAndReturnId(_connection, waypoint)
  }

  public override suspend fun insertBreadcrumb(point: BreadcrumbPoint): Long =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBreadcrumbPoint.insertAndReturnId(_connection, point)
  }

  public override suspend fun insertRescueLog(log: RescueLog): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfRescueLog.insertAndReturnId(_connection, log)
  }

  public override fun getAllWaypoints(): Flow<List<Waypoint>> {
    val _sql: String = "SELECT * FROM waypoints ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("waypoints")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<Waypoint> = mutableListOf()
        while (_stmt.step()) {
          _result.add(Waypoint(
            id = _stmt.getLong(_columnIndexOfId),
            title = _stmt.getText(_columnIndexOfTitle),
            category = __WaypointCategory_stringToEnum(_stmt.getText(_columnIndexOfCategory)),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            altitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters),
            notes = _stmt.getText(_columnIndexOfNotes),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllBreadcrumbs(): Flow<List<BreadcrumbPoint>> {
    val _sql: String = "SELECT * FROM breadcrumb_points ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("breadcrumb_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<BreadcrumbPoint> = mutableListOf()
        while (_stmt.step()) {
          _result.add(BreadcrumbPoint(
            id = _stmt.getLong(_columnIndexOfId),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            altitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllRescueLogs(): Flow<List<RescueLog>> {
    val _sql: String = "SELECT * FROM rescue_logs ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("rescue_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMeters: Int = getColumnIndexOrThrow(_stmt, "altitudeMeters")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _result: MutableList<RescueLog> = mutableListOf()
        while (_stmt.step()) {
          _result.add(RescueLog(
            id = _stmt.getLong(_columnIndexOfId),
            messageText = _stmt.getText(_columnIndexOfMessageText),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            altitudeMeters = _stmt.getDouble(_columnIndexOfAltitudeMeters),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            channel = _stmt.getText(_columnIndexOfChannel),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWaypoint(id: Long) {
    val _sql: String = "DELETE FROM waypoints WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearBreadcrumbs() {
    val _sql: String = "DELETE FROM breadcrumb_points"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __WaypointCategory_enumToString(_value: WaypointCategory): String = _value.name

  private fun __WaypointCategory_stringToEnum(_value: String): WaypointCategory =
      WaypointCategory.valueOf(_value)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
