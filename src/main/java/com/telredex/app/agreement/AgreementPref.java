/*
 * Keeps two boolean flags in the private "pref_agreement" shared preferences file: one for the
 * new-permission setting and one for privacy-policy agreement. The typed getters and setters all
 * go through save and load, which handle only these two keys. Both flags read as false until they
 * are first saved.
 */
package com.telredex.app.agreement;

import android.content.Context;
import android.content.SharedPreferences;

public class AgreementPref {

    public static final String KEY_PREF = "pref_agreement";

    /** 신규 권한 사용 여부.*/
    public static final String KEY_BOOL_PERMISSION = "pref_bool_permission";
    /** 정보제공 방침 동의 여부.*/
    public static final String KEY_BOOL_AGREEMENT = "pref_bool_agreement";

    /**
     * Returns the stored flag unchanged, so it is false until setPermissionAgree stores true.
     */
    public static boolean isNeedToPermission(Context context) {
        return (Boolean) load(context, KEY_BOOL_PERMISSION);
    }

    public static void setPermissionAgree(Context context, boolean bSet) {
        save(context, KEY_BOOL_PERMISSION, bSet);
    }

    public static boolean isNeedToAgreementPrivacy(Context context) {
        return (Boolean)load(context, KEY_BOOL_AGREEMENT);
    }

    public static void setAgreementPrivacy(Context context, boolean bSet) {
        save(context, KEY_BOOL_AGREEMENT, bSet);
    }

    /**
     * Any key other than the two flag keys writes nothing, though commit still runs. For the flag
     * keys, value must be a Boolean or the cast throws ClassCastException.
     */
    public static void save(Context context, String key, Object value) {
        SharedPreferences pref = context.getSharedPreferences(AgreementPref.KEY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = pref.edit();

        if(key.equals(KEY_BOOL_AGREEMENT)) {
            pe.putBoolean(key, (Boolean) value);
        } else if(key.equals(KEY_BOOL_PERMISSION)) {
            pe.putBoolean(key, (Boolean) value);
        }
        pe.commit();
    }

    /**
     * Returns null for any other key; the getters above pass only the two known keys, so unboxing
     * their result never sees null.
     */
    public static Object load(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(AgreementPref.KEY_PREF, Context.MODE_PRIVATE);

        if(key.equals(KEY_BOOL_AGREEMENT)) {
            return pref.getBoolean(key, false);
        } else if(key.equals(KEY_BOOL_PERMISSION)) {
            return pref.getBoolean(key, false);
        }
        return null;
    }
}
