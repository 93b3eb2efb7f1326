/*
 * Reads frame layout data from a theme's SQLite file, which it opens read-only from a given path.
 * Five frame tables hold rows of id, sx, sy, width and height. Each frame table has a matching
 * _point table whose rows link to a frame through idx and carry px and py. getImagePositionInfo
 * queries one frame table; for each row, makeRowFromCursor picks the point table and
 * getFramePoints loads that frame's points. openDataBase must succeed before any query, and close
 * releases the handle.
 */
package com.telredex.app.themebot.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

import com.telredex.app.themebot.gallery.FrameControlView;

public class ThemeDB 
{
	public static final String TABLE_SPLASH = "splash";
	public static final String TABLE_FRIENDLIST = "friendlist";
	public static final String TABLE_CHATTINGLIST = "chattinglist";
	public static final String TABLE_CHATROOM = "chatroom";
	public static final String TABLE_PASSCODE = "passcode";
	
	public static final String TABLE_SPLASH_POINT = "splash_point";
	public static final String TABLE_FRIENDLIST_POINT = "friendlist_point";
	public static final String TABLE_CHATTINGLIST_POINT = "chattinglist_point";
	public static final String TABLE_CHATROOM_POINT = "chatroom_point";
	public static final String TABLE_PASSCODE_POINT = "passcode_point";

	
	
	private Context mContext;
	private SQLiteDatabase mDB;
	private String KEY_ID = "id";
	private String KEY_SX = "sx";
	private String KEY_SY = "sy";
	private String KEY_WIDTH = "width";
	private String KEY_HEIGHT = "height";
	private String KEY_IDX = "idx";
	private String KEY_PX = "px";
	private String KEY_PY = "py";

	public ThemeDB( Context context )	{ mContext = context; }

	
	public boolean openDataBase(String themePath) 
	{
		try
		{
			// OPEN_READONLY prevents writes to the theme file, and NO_LOCALIZED_COLLATORS skips
			// locale collator setup, so the file needs no android_metadata table.
			mDB = SQLiteDatabase.openDatabase(themePath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			return true;
		}
		catch( Exception e )
		{
			// On failure, for example a missing file, false is returned and mDB keeps its previous
			// value.
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void close()
	{
		// Does nothing if the database was never opened or is already closed.
		if( mDB != null && mDB.isOpen() )
			mDB.close();
	}

	private String[] getColumns()
	{
		return new String[] { KEY_ID, KEY_SX, KEY_SY, KEY_WIDTH, KEY_HEIGHT };
	}
	
	private String[] getPointColumns()
	{
		return new String[] { KEY_IDX, KEY_PX, KEY_PY };
	}

	
	public FrameControlView.FrameInfo[] getImagePositionInfo( String tableName )
	{
		FrameControlView.FrameInfo[] infos = null;
		
		try
		{
			// Frames are ordered by id. Any exception here or in the point queries, such as a
			// missing table, makes the method return null instead of throwing.
			Cursor c = mDB.query( tableName, getColumns(), null, null, null, null, KEY_ID + " ASC" );
			if( c != null )
			{
				int nCount = 0;
				// The array is sized to the row count, so an empty table gives a zero-length
				// array, not null.
				infos = new FrameControlView.FrameInfo[ c.getCount() ];

				c.moveToFirst();

				while( c.isAfterLast() == false )
				{
					infos[nCount] = new FrameControlView.FrameInfo();
					infos[nCount] = makeRowFromCursor( c, tableName );

					c.moveToNext();
					nCount++;
				}
				c.close();
			}
	
		}
		catch( Exception e )
		{
			infos = null;
		}
		
		return infos;
	}
	
	
	/**
	 * Reads by position in getColumns order: 0 is id, 1 is sx, 2 is sy, 3 is width and 4 is
	 * height.
	 */
	private FrameControlView.FrameInfo makeRowFromCursor( Cursor c, String tableName )
	{
		FrameControlView.FrameInfo frameInfo = new FrameControlView.FrameInfo();
		
		int idx = c.getInt(0);
		frameInfo.sx = c.getInt(1);
		frameInfo.sy = c.getInt(2);
		frameInfo.width = c.getInt(3);
		frameInfo.height = c.getInt(4);
	 
		// Each frame table has a matching table with its points
		String subTableName = null;
		// A table name not listed here leaves subTableName null.
		if( TABLE_SPLASH.equals( tableName ))
			subTableName = TABLE_SPLASH_POINT;
		else if( TABLE_FRIENDLIST.equals( tableName ))
			subTableName = TABLE_FRIENDLIST_POINT;
		else if( TABLE_CHATTINGLIST.equals( tableName ))
			subTableName = TABLE_CHATTINGLIST_POINT;
		else if( TABLE_CHATROOM.equals( tableName ))
			subTableName = TABLE_CHATROOM_POINT;
		else if( TABLE_PASSCODE.equals( tableName ))
			subTableName = TABLE_PASSCODE_POINT;
		
		// The frame's id is matched against idx in the point table; for example, frame id 3 gets
		// every point row whose idx is 3.
		frameInfo.pt = getFramePoints( subTableName, idx );
		return frameInfo;
	}
	
	private Point makePointFromCursor( Cursor c )
	{
		Point pt = new Point();
		
		// Index 0 is idx and is skipped; 1 is px and 2 is py, in getPointColumns order.
		pt.x = c.getInt(1);
		pt.y = c.getInt(2);
		
		return pt;
	}

	private Point[] getFramePoints( String tablename, int id)
	{
		Point[] pt = null;

		// No ORDER BY is given, so the query does not fix the order of the points.
		Cursor c = mDB.query( tablename, getPointColumns(), KEY_IDX + "=?", new String[] { String.valueOf(id) }, null, null, null );

		if( c != null )
		{
			int nCount = 0;
			// A frame with no matching points gets an empty array.
			pt = new Point[ c.getCount() ];

			c.moveToFirst();

			while( c.isAfterLast() == false )
			{
				pt[nCount] = makePointFromCursor( c );
				c.moveToNext();
				nCount++;
			}
			c.close();
		}

		return pt;
	}

}
