/*
 * Stores image edit records in a local SQLite database, in five tables that share one schema: a
 * path, nine matrix floats and a brightness value, keyed by an autoincrement idx. Building the
 * object opens a writable database at once through the nested helper, which creates all five
 * tables on first use and drops and recreates them when the version changes. Callers name the
 * table on each getAll, insert and deleteAll call. ItemRow carries one row in either direction,
 * and makeRowFromCursor depends on the column order from EditImageTable.getColumns.
 */
package com.telredex.app.themebot.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class EditImageDB 
{
	public static final String TABLE_SPLSH = "table_splash";
	public static final String TABLE_CHATTINGLIST = "table_chattinglist";
	public static final String TABLE_CHATTINGROOM = "table_chattingroom";
	public static final String TABLE_FRIENDLIST = "table_friendlist";
	
	public static final String TABLE_PASSCODE = "table_passcode";

	/**
	 * Raising this value makes onUpgrade drop and recreate every table, so all saved rows are lost
	 * on upgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "edit_item_db";

	private final Context mContext;
	private SQLiteDatabase mDB;
	private DatabaseHelper mDBHelper;


	public EditImageDB(Context context) 
	{
		mContext = context;
		// Opening in the constructor means the handle is ready as soon as the object exists; a
		// failure to open surfaces here as an exception.
		open();
	}

	/**
	 * Each call builds a new helper and replaces both mDBHelper and mDB; returning this allows
	 * chained calls.
	 */
	public EditImageDB open() throws SQLException 
	{
		mDBHelper = new DatabaseHelper(mContext);
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		mDBHelper.close();
	}

	/**
	 * Reads by column position, which must match getColumns: index 0 is idx, 1 is path, 2 to 10
	 * are matrix1 to matrix9, and 11 is brightness.
	 */
	private ItemRow makeRowFromCursor(Cursor c)
	{
		ItemRow row = new ItemRow();
		row.idx = c.getLong(0); 
		row.path = c.getString(1); 
		// For example, i=0 reads column 2 into matrix[0], and i=8 reads column 10 into matrix[8].
		for( int i=0; i<9; i++ )
			row.matrix[i] = c.getFloat(2+i); 
		row.brightness = c.getFloat(11); 
		return row;
	}


	public ArrayList<ItemRow> getAll( String tableName )
	{
		ArrayList<ItemRow> list = null;
		
		// Sorting by idx ascending returns rows in insertion order, because autoincrement keys
		// only grow.
		Cursor c = mDB.query(tableName, EditImageTable.getColumns(), null, null, null, null, EditImageTable.KEY_IDX + " ASC", null );
		if( c != null )
		{
			list = new ArrayList<EditImageDB.ItemRow>();
			
			// On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned; the result is null only when the cursor is
			// null.
			c.moveToFirst();
			while( c.isAfterLast() == false )
			{
				list.add( makeRowFromCursor(c) );
				c.moveToNext();
			}
			c.close();
		}
		
		return list;
	}


	public long insert(ItemRow row, String tableName) 
	{
        // getContentValues leaves out idx, so SQLite assigns a new one; the return value is the
        // new row id, or -1 if the insert fails.
        ContentValues values = row.getContentValues();
        return mDB.insert(tableName, null, values);
	}

	public void deleteAll(String tableName) 
	{
        // A null where clause removes every row but keeps the table itself.
        mDB.delete(tableName, null, null);
	}

	
	// Column names and SQL for the edit image tables
	public static class EditImageTable
	{
		/**
		 * Static, so each new EditImageTable overwrites this one shared value.
		 */
		public static String mTableName = null;
		
		public static final String KEY_IDX = "idx";
		public static final String KEY_PATH = "path";
		public static final String KEY_MATRIX1 = "matrix1";
		public static final String KEY_MATRIX2 = "matrix2";
		public static final String KEY_MATRIX3 = "matrix3";
		public static final String KEY_MATRIX4 = "matrix4";
		public static final String KEY_MATRIX5 = "matrix5";
		public static final String KEY_MATRIX6 = "matrix6";
		public static final String KEY_MATRIX7 = "matrix7";
		public static final String KEY_MATRIX8 = "matrix8";
		public static final String KEY_MATRIX9 = "matrix9";
		public static final String KEY_BRIGHTNESS = "brightness";
		
		
		
		public EditImageTable( String tableName ) { mTableName = tableName; }

		/**
		 * Every table is built from this one statement, so all five have identical columns, and
		 * any column not given on insert defaults to 0.
		 */
		public static String getCreateString( String tableName )
		{
			return "create table " + tableName + " (" +
			KEY_IDX + " integer primary key autoincrement, " +
			KEY_PATH + " TEXT , " +
			KEY_MATRIX1 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX2 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX3 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX4 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX5 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX6 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX7 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX8 + " FLOAT DEFAULT 0, " +
			KEY_MATRIX9 + " FLOAT DEFAULT 0, " +
			KEY_BRIGHTNESS + " FLOAT DEFAULT 0 );";
		}
		public static String getDropString( String tableName ) { return "DROP TABLE IF EXISTS " + tableName; }
		
		/**
		 * This order defines the cursor indexes that makeRowFromCursor reads.
		 */
		public static String[] getColumns() 
		{
			return new String[] { KEY_IDX, KEY_PATH, KEY_MATRIX1, KEY_MATRIX2, KEY_MATRIX3, KEY_MATRIX4, KEY_MATRIX5, KEY_MATRIX6, KEY_MATRIX7, KEY_MATRIX8, KEY_MATRIX9, KEY_BRIGHTNESS };
		}
	}

	/**
	 * An inner, non-static class, so each ItemRow needs an enclosing EditImageDB instance to be
	 * created.
	 */
	public class ItemRow 
	{
		public long idx;
		public String path;
		/**
		 * Holds the nine values in matrix1 to matrix9 order.
		 */
		public float matrix[] = new float[9];
		public float brightness;
		
		public ContentValues getContentValues() 
		{
			ContentValues values = new ContentValues();

			values.put( EditImageTable.KEY_PATH, path );
			values.put( EditImageTable.KEY_MATRIX1, matrix[0] );
			values.put( EditImageTable.KEY_MATRIX2, matrix[1] );
			values.put( EditImageTable.KEY_MATRIX3, matrix[2] );
			values.put( EditImageTable.KEY_MATRIX4, matrix[3] );
			values.put( EditImageTable.KEY_MATRIX5, matrix[4] );
			values.put( EditImageTable.KEY_MATRIX6, matrix[5] );
			values.put( EditImageTable.KEY_MATRIX7, matrix[6] );
			values.put( EditImageTable.KEY_MATRIX8, matrix[7] );
			values.put( EditImageTable.KEY_MATRIX9, matrix[8] );
			values.put( EditImageTable.KEY_BRIGHTNESS, brightness );
			
			return values;
		}

	}
	
	
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// SQLiteOpenHelper calls this only when the database file does not exist yet.
			db.execSQL(EditImageTable.getCreateString(TABLE_SPLSH));
			db.execSQL(EditImageTable.getCreateString(TABLE_CHATTINGLIST));
			db.execSQL(EditImageTable.getCreateString(TABLE_CHATTINGROOM));
			db.execSQL(EditImageTable.getCreateString(TABLE_FRIENDLIST));
			db.execSQL(EditImageTable.getCreateString(TABLE_PASSCODE));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Drops all five tables whatever oldVersion is, then recreates them empty.
			db.execSQL(EditImageTable.getDropString(TABLE_SPLSH));
			db.execSQL(EditImageTable.getDropString(TABLE_CHATTINGLIST));
			db.execSQL(EditImageTable.getDropString(TABLE_CHATTINGROOM));
			db.execSQL(EditImageTable.getDropString(TABLE_FRIENDLIST));
			db.execSQL(EditImageTable.getDropString(TABLE_PASSCODE));
			onCreate(db);
		}
	}
}
