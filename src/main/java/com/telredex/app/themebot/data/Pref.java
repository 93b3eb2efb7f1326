/*
 * Reads and writes app settings in one private SharedPreferences file, choosing the stored type by
 * key: account fields and last-selected icon entries are strings, the login idx is an int, and
 * tutorial flags are booleans. save and load each keep a matching if-else chain over the same
 * keys. A key missing from save writes nothing, though commit still runs, and a key missing from
 * load returns null. A new key must therefore be added to both chains with the same type.
 * deleteAllAccountInfo resets the account keys by calling save.
 */
package com.telredex.app.themebot.data;

import android.content.Context;
import android.content.SharedPreferences;

// 샤에드 프레퍼런스를 제어하는 핼퍼 클래스 
public class Pref
{
	/**
	 * Name of the preferences file that both save and load open.
	 */
	public static final String KEY_SHARE_PREF = "pref_share_provider";
	
	// 사용자 계정 정보
	public static final String KEY_STR_LOGIN_TYPE = "login_type";
	public static final String KEY_STR_LOGIN_PW = "login_pw";
	public static final String KEY_STR_LOGIN_ACCOUNT = "login_account";
	public static final String KEY_STR_SESSION = "session_info";
	public static final String KEY_STR_LOGIN_NICKNAME = "login_nick_name";
	public static final String KEY_INT_LOGIN_IDX = "login_idx";
	
	
	public static final String KEY_BOOLEAN_TUTORIAL_SPLASH = "key_boolean_tutorial_splash";
	public static final String KEY_BOOLEAN_TUTORIAL_CHATINGLIST = "key_boolean_tutorial_chattinglist";
	public static final String KEY_BOOLEAN_TUTORIAL_CHATTINGROOM = "key_boolean_tutorial_chattingroom";
	public static final String KEY_BOOLEAN_TUTORIAL_PASSCODE = "key_boolean_tutorial_passcode";
	public static final String KEY_BOOLEAN_TUTORIAL_FRIENDLIST = "key_boolean_tutorial_friend";
	

	public static final String KEY_STR_LAST_SELECT_TOPTAB_ICONS = "key_str_last_select_toptab";
	public static final String KEY_STR_LAST_SELECT_BUBBLE_ICONS = "key_str_last_select_bubbles";
	public static final String KEY_STR_LAST_SELECT_PASSLOCK_ICONS = "key_str_last_select_passlock_icon";
	public static final String KEY_STR_LAST_SELECT_PASSLOCK_NUMBER_ICONS = "key_str_last_select_passlock_number";
	

	
	// 키, 값을 저장한다.
	public static void save( Context context, String key, Object value )
	{
		// MODE_PRIVATE limits the file to this app.
		SharedPreferences pref = context.getSharedPreferences( Pref.KEY_SHARE_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor pe = pref.edit();
	
		// The value is cast to the type the key expects, so a value of the wrong type throws
		// ClassCastException, and null for the int or boolean keys fails when it is unboxed. For
		// string keys, null clears the stored value, so a later load returns null.
		if( key.equals( Pref.KEY_STR_LOGIN_TYPE )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_LOGIN_PW )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_LOGIN_ACCOUNT )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_SESSION )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_LOGIN_NICKNAME )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_INT_LOGIN_IDX )) pe.putInt( key, (Integer)value );
		
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_SPLASH )) pe.putBoolean( key, (Boolean)value );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_CHATINGLIST )) pe.putBoolean( key, (Boolean)value );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_CHATTINGROOM )) pe.putBoolean( key, (Boolean)value );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_PASSCODE )) pe.putBoolean( key, (Boolean)value );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_FRIENDLIST )) pe.putBoolean( key, (Boolean)value );
		
		
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_TOPTAB_ICONS )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_BUBBLE_ICONS )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_PASSLOCK_ICONS )) pe.putString( key, (String)value );
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_PASSLOCK_NUMBER_ICONS )) pe.putString( key, (String)value );
		
		
		
		// commit writes to disk synchronously before save returns.
		pe.commit();

	}
	
	// 해당 키값에 대한 데이터를 로딩한다.
	public static Object load( Context context, String key )
	{
		// Stays null for any key not matched below.
		Object obj = null;
		SharedPreferences pref = context.getSharedPreferences( Pref.KEY_SHARE_PREF, Context.MODE_PRIVATE);
		
		// The defaults for unset keys are null for strings, 0 for the login idx and false for
		// tutorial flags, so a tutorial flag reads false until it is saved as true. Callers cast
		// the result, for example to Integer for KEY_INT_LOGIN_IDX.
		if( key.equals( Pref.KEY_STR_LOGIN_TYPE )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_LOGIN_PW )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_LOGIN_ACCOUNT )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_SESSION )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_LOGIN_NICKNAME )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_INT_LOGIN_IDX )) obj = pref.getInt( key, 0 );
		
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_SPLASH )) obj = pref.getBoolean( key, false );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_CHATINGLIST )) obj = pref.getBoolean( key, false );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_CHATTINGROOM )) obj = pref.getBoolean( key, false );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_PASSCODE )) obj = pref.getBoolean( key, false );
		else if( key.equals( Pref.KEY_BOOLEAN_TUTORIAL_FRIENDLIST )) obj = pref.getBoolean( key, false );
		
		
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_TOPTAB_ICONS )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_BUBBLE_ICONS )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_PASSLOCK_ICONS )) obj = pref.getString( key, null );
		else if( key.equals( Pref.KEY_STR_LAST_SELECT_PASSLOCK_NUMBER_ICONS )) obj = pref.getString( key, null );
		
		return obj;
	}
	
	
	// 사용자의 계정정보를 모두 날린다.
	public static void deleteAllAccountInfo( Context context )
	{
		// The string fields are cleared with null, but the login idx is reset to 0, because save
		// unboxes it as an Integer and null would fail.
		Pref.save(context, Pref.KEY_STR_LOGIN_TYPE, null );
		Pref.save(context, Pref.KEY_STR_LOGIN_PW, null );
		Pref.save(context, Pref.KEY_STR_LOGIN_ACCOUNT, null );
		Pref.save(context, Pref.KEY_STR_LOGIN_NICKNAME, null );
		Pref.save(context, Pref.KEY_STR_SESSION, null );
		Pref.save(context, Pref.KEY_INT_LOGIN_IDX, 0 );
	}
}
