package com.dorlavo.gpsonlineloc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.facebook.common.logging.FLog;
import com.dorlavo.gpsonlineloc.location.service.LocationAddress;
import com.dorlavo.gpsonlineloc.location.service.LocationResult;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Wraps one SQLite database opened at construction. When the open failed, or after close, every
 * method returns -1, false or null instead of touching the database.
 */
public class SQLitePlugin
{
  public static final String TAG = SQLitePlugin.class.getSimpleName();

  private static final Pattern FIRST_WORD = Pattern.compile("^\\s*(\\S+)", Pattern.CASE_INSENSITIVE);

  // The tables this class reads and writes, created on open when missing.
  private static final String[] SCHEMA = {
      "CREATE TABLE IF NOT EXISTS coord (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, imei TEXT,"
          + " errCode INTEGER, errInfo TEXT, source INTEGER, latitude REAL, longitude REAL,"
          + " altitude REAL, speed REAL, heading REAL, accuracy REAL, satelliteNumber INTEGER,"
          + " country TEXT, province TEXT, city TEXT, district TEXT, streetName TEXT,"
          + " streetNumber TEXT, sematic TEXT, battery INTEGER, signal INTEGER, status INTEGER,"
          + " upload TEXT)",
      "CREATE TABLE IF NOT EXISTS cache (key TEXT UNIQUE, value TEXT)"};

  // Context (saved for later use)
  protected Context mContext = null;

  // Database pointer
  protected SQLiteDatabase mDb = null;

  /**
   * Constructor.
   */
  public SQLitePlugin(Context context, String dbName, String assetFilePath)
  {
    mContext = context;
    // open turns any exception into null, so a failed open leaves mDb null rather than throwing.
    mDb = open(dbName, assetFilePath);
  }

  public void onDestroy()
  {
    close();
  }

  private SQLiteDatabase open(String dbname, String assetFilePath)
  {
    SQLiteDatabase result;
    try
    {
      result = openDatabase(dbname, assetFilePath, SQLiteDatabase.CREATE_IF_NECESSARY);
      for (String sql : SCHEMA)
      {
        result.execSQL(sql);
      }
    } catch (Exception ex)
    {
      ex.printStackTrace();
      result = null;
    }
    return result;
  }

  /**
   * Close the database.
   */
  public void close()
  {
    if (mDb != null)
    {
      mDb.close();
      mDb = null;
    }
  }

  /**
   * A failed fix (errCode != 0) stores only time, imei, errCode and errInfo. A successful fix adds
   * position, address when known, battery, signal and status 0, meaning not yet uploaded. Returns
   * the new row id, or -1.
   */
  public long insertCoord(LocationResult locResult)
  {
    long result = -1;
    if (mDb != null)
    {
      ContentValues initialValues = new ContentValues();
      initialValues.put("time", locResult.getTime());
      initialValues.put("imei", locResult.getImei());
      initialValues.put("errCode", locResult.getErrCode());
      if (locResult.getErrCode() != 0)
      {
        initialValues.put("errInfo", locResult.getErrInfo());
      } else
      {
        initialValues.put("source", locResult.getSource());
        initialValues.put("latitude", locResult.getLatitude());
        initialValues.put("longitude", locResult.getLongitude());
        initialValues.put("altitude", locResult.getAltitude());
        initialValues.put("speed", locResult.getSpeed());
        initialValues.put("heading", locResult.getHeading());
        initialValues.put("accuracy", locResult.getAccuracy());
        initialValues.put("satelliteNumber", locResult.getSatelliteNumber());
        LocationAddress address = locResult.getAddress();
        if (address != null)
        {
          initialValues.put("country", address.getCountry());
          initialValues.put("province", address.getProvince());
          initialValues.put("city", address.getCity());
          initialValues.put("district", address.getDistrict());
          initialValues.put("streetName", address.getStreetName());
          initialValues.put("streetNumber", address.getStreetNumber());
          initialValues.put("sematic", address.getSematic());
        }
        initialValues.put("battery", locResult.getBattery());
        initialValues.put("signal", locResult.getSignalStrength());
        initialValues.put("status", 0);
      }
      result = mDb.insert("coord", null, initialValues);
    }
    return result;
  }

  /**
   * Marks the row as uploaded: status 1 plus the upload time in UTC. A local 16:05:00 at UTC+8 is
   * stored as 08:05:00. Returns true only if a row with that id exists.
   */
  public boolean updateCoordStatus(long id)
  {
    boolean result = false;
    if (mDb != null)
    {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // An unknown zone id also falls back to GMT, so this always formats in UTC.
      sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
      String gmtTime = sdf.format(new Date(System.currentTimeMillis()));
      ContentValues initialValues = new ContentValues();
      initialValues.put("upload", gmtTime);
      initialValues.put("status", 1);
      result = mDb.update("coord", initialValues, "id=" + id, null) > 0;
    }
    return result;
  }

  /**
   * The row is matched by address.getId(). All seven fields are overwritten, and null values are
   * stored as NULL.
   */
  public boolean updateCoordAddress(LocationAddress address)
  {
    boolean result = false;
    if (mDb != null)
    {
      ContentValues initialValues = new ContentValues();
      initialValues.put("country", address.getCountry());
      initialValues.put("province", address.getProvince());
      initialValues.put("city", address.getCity());
      initialValues.put("district", address.getDistrict());
      initialValues.put("streetName", address.getStreetName());
      initialValues.put("streetNumber", address.getStreetNumber());
      initialValues.put("sematic", address.getSematic());
      result = mDb.update("coord", initialValues, "id=" + address.getId(), null) > 0;
    }
    return result;
  }

  /**
   * Returns the oldest successful fix still at status 0, or null when there is none. "0,1" means
   * offset 0, limit 1.
   */
  public Bundle queryUnsendCoord()
  {
    Bundle result = null;
    if (mDb != null)
    {
      Cursor cursor = mDb.query("coord", null, "errCode=0 and status=0", null, null, null, "time asc", "0,1");
      if(cursor.moveToFirst())
      {
        result = new Bundle();
        result.putLong("id", cursor.getLong(cursor.getColumnIndex("id")));
        result.putString("time", cursor.getString(cursor.getColumnIndex("time")));
        result.putString("imei", cursor.getString(cursor.getColumnIndex("imei")));
        result.putDouble("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
        result.putDouble("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
        result.putDouble("altitude", cursor.getDouble(cursor.getColumnIndex("altitude")));
        result.putDouble("speed", cursor.getDouble(cursor.getColumnIndex("speed")));
        result.putDouble("heading", cursor.getDouble(cursor.getColumnIndex("heading")));
        result.putDouble("accuracy", cursor.getDouble(cursor.getColumnIndex("accuracy")));
        result.putInt("satelliteNumber", cursor.getInt(cursor.getColumnIndex("satelliteNumber")));
        result.putInt("source", cursor.getInt(cursor.getColumnIndex("source")));
        result.putInt("battery", cursor.getInt(cursor.getColumnIndex("battery")));
        result.putInt("signal", cursor.getInt(cursor.getColumnIndex("signal")));
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Returns the oldest successful fix with no country, province, city or district. There is no
   * status filter, so rows already uploaded also qualify.
   */
  public Bundle queryUngeoCoord()
  {
    Bundle result = null;
    if (mDb != null)
    {
      Cursor cursor = mDb.query("coord", null, "errCode=0 and country is null and province is null and city is null and district is null", null, null, null, "time asc", "0,1");
      if(cursor.moveToFirst())
      {
        result = new Bundle();
        result.putLong("id", cursor.getLong(cursor.getColumnIndex("id")));
        result.putString("time", cursor.getString(cursor.getColumnIndex("time")));
        result.putDouble("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
        result.putDouble("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Reuses an address already stored for the same coordinates. The doubles are compared exactly,
   * as Java renders them to text, so a nearby fix does not match. With no ordering, which matching
   * row is returned is unspecified.
   */
  public LocationAddress queryAddress(double latitude, double longitude)
  {
    LocationAddress result = null;
    if (mDb != null)
    {
      Cursor cursor = mDb.query("coord", null,
          "latitude=" + latitude + " and longitude=" + longitude + " and (country is not null or province is not null or city is not null or district is not null)",
          null, null, null,
          null, "0,1");
      if(cursor.moveToFirst())
      {
        result = new LocationAddress();
        result.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        result.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        result.setCity(cursor.getString(cursor.getColumnIndex("city")));
        result.setDistrict(cursor.getString(cursor.getColumnIndex("district")));
        result.setStreetName(cursor.getString(cursor.getColumnIndex("streetName")));
        result.setStreetNumber(cursor.getString(cursor.getColumnIndex("streetNumber")));
        result.setSematic(cursor.getString(cursor.getColumnIndex("sematic")));
      }
      cursor.close();
    }
    return result;
  }

  public boolean updateCache(String key, String value)
  {
    boolean result = false;
    if (mDb != null)
    {
      ContentValues initialValues = new ContentValues();
      initialValues.put("key", key);
      initialValues.put("value", value);
      // replace is INSERT OR REPLACE. An existing row is overwritten only if a unique constraint
      // in the cache table covers key.
      result = mDb.replace("cache", null, initialValues) > 0;
    }
    return result;
  }

  /**
   * Open a sqlite database.
   *
   * @param dbName    The name of the database file
   * @param openFlags SQLiteDatabase.OPEN_READONLY opens a Files directory asset read-only in place
   * @return instance of SQLite database
   */
  private SQLiteDatabase openDatabase(String dbName, String assetFilePath, int openFlags) throws Exception
  {
    InputStream assetStream = null;
    File dbFile = null;
    SQLiteDatabase mydb = null;
    int openMode = SQLiteDatabase.CREATE_IF_NECESSARY;
    try
    {
      // Supported forms: "1" opens asset "www/<dbName>". "~/x" or "~x" opens asset "x". Any other
      // value opens a file under getFilesDir, with one leading "/" dropped. For example,
      // "~/data/app.db" opens asset "data/app.db".
      if (assetFilePath != null && assetFilePath.length() > 0)
      {
        File assetFile;
        if (assetFilePath.compareTo("1") == 0)
        {
          assetFilePath = "www/" + dbName;
          assetStream = mContext.getAssets().open(assetFilePath);
          FLog.v(TAG, "Located pre-populated DB asset in app bundle www subdirectory: " + assetFilePath);
        } else if (assetFilePath.charAt(0) == '~')
        {
          // app bundle relative path
          if (assetFilePath.startsWith("~/"))
          {
            assetFilePath = assetFilePath.substring(2);
          } else
          {
            assetFilePath = assetFilePath.substring(1);
          }
          assetStream = mContext.getAssets().open(assetFilePath);
          FLog.v(TAG, "Located pre-populated DB asset in app bundle subdirectory: " + assetFilePath);
        } else
        {
          // possibly from the files directory:
          File filesDir = mContext.getFilesDir();
          if (assetFilePath.startsWith("/"))
          {
            assetFilePath = assetFilePath.substring(1);
          }
          assetFile = new File(filesDir, assetFilePath);
          assetStream = new FileInputStream(assetFile);
          FLog.v(TAG, "Located pre-populated DB asset in Files subdirectory: " + assetFile.getCanonicalPath());
          if (openFlags == SQLiteDatabase.OPEN_READONLY)
          {
            dbFile = assetFile;
            openMode = SQLiteDatabase.OPEN_READONLY;
            FLog.v(TAG, "Detected read-only mode request for external asset.");
          }
        }
      }
      // Unless opened read-only in place, the database lives at getDatabasePath(dbName). The asset
      // is copied only when that file does not exist yet, so an existing database is never
      // overwritten.
      if (dbFile == null)
      {
        openMode = SQLiteDatabase.CREATE_IF_NECESSARY;
        dbFile = mContext.getDatabasePath(dbName);
        if (!dbFile.exists() && assetStream != null)
        {
          FLog.v(TAG, "Copying pre-populated db asset to destination");
          createFromAssets(dbName, dbFile, assetStream);
        }
        // create the parent directory so the open does not fail
        if (!dbFile.exists())
        {
          dbFile.getParentFile().mkdirs();
        }
      }
      FLog.v(TAG, "Opening sqlite db: " + dbFile.getAbsolutePath());
      mydb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, openMode);
    } finally
    {
      // Closes the asset stream on every path, including when the open throws.
      closeQuietly(assetStream);
    }
    return mydb;
  }

  /**
   * Create db file using assets content.
   *
   * @param dbName              The name of the database file
   * @param dbfile              The destination db file
   * @param assetFileInputStream The stream to copy the content from
   */
  private void createFromAssets(String dbName, File dbfile, InputStream assetFileInputStream)
  {
    OutputStream out = null;

    try
    {
      FLog.v(TAG, "Copying pre-populated DB content");
      String dbPath = dbfile.getAbsolutePath();
      // Keeps the trailing slash, e.g. "/x/databases/a.db" becomes "/x/databases/". The target is
      // rebuilt as that directory plus dbName.
      dbPath = dbPath.substring(0, dbPath.lastIndexOf("/") + 1);

      File dbPathFile = new File(dbPath);
      if (!dbPathFile.exists())
        dbPathFile.mkdirs();
      File newDbFile = new File(dbPath + dbName);
      out = new FileOutputStream(newDbFile);

      byte[] buf = new byte[1024];
      int len;
      while ((len = assetFileInputStream.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
      FLog.v(TAG, "Copied pre-populated DB content to: " + newDbFile.getAbsolutePath());
    } catch (IOException e)
    {
      // Logged rather than thrown. A partial copy is deleted, so openDatabase creates an empty
      // database and a later open copies the asset again.
      FLog.e(TAG, "No pre-populated DB found.", e);
      dbfile.delete();
    } finally
    {
      closeQuietly(out);
    }
  }

  /**
   * Closes a possibly null stream and ignores IOException, so a failed close in a finally block
   * cannot replace the method's result.
   */
  private void closeQuietly(Closeable closeable)
  {
    try
    {
      if (closeable != null)
      {
        closeable.close();
      }
    } catch (IOException ignored)
    {
    }
  }
}
