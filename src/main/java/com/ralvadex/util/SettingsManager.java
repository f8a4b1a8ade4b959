/*
 * Gives static access to one private SharedPreferences file that holds app settings and saved
 * account data. Plain values go through typed getters and setters, and the integer, long and
 * string readers fall back to the SP_DEFAULTS table filled when the class loads. Object values
 * implement JsonBundle: secure ones become JSON bytes, are encrypted by CryptoUtil and are stored
 * as Base64 text, while plain bundles are stored as JSON text. Most writes use apply, but remove
 * uses commit and reports the result. Per-user values live in a separate file named after the
 * username.
 */
package com.ralvadex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.CloakFileKeyType;
import com.ralvadex.crypto.CryptoUtil;
import com.ralvadex.data.JsonBundle;
import com.ralvadex.fcm.RegTokenInfo;
import com.ralvadex.gateway.GatewayToken;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CSRInfo;
import com.ralvadex.ws.client.model.user.UserProfileInfo;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SettingsManager {

    /**
     * Name of the file behind every accessor here except the per-user files from
     * getUserPreferences.
     */
    public static final String SP_FILE = "ralvadex.prefs";
    /**
     * Appended to a username to name that user's own file, so user1 maps to user1_prefs.
     */
    private static final String USER_PREFS_SUFFIX = "_prefs";
    /**
     * Maps a key to the value returned when that key is absent. Each value must match the cast in
     * its reader: getInteger expects Integer, getLong expects Long and getString expects String,
     * or the read throws ClassCastException.
     */
    private static final Map< Object, Object > SP_DEFAULTS = new HashMap<>();

    /**
     * Stored in the per-user file, not in SP_FILE.
     */
    private static final String PREF_LAST_VERIF_MAIL = "last_verif_mail_at";

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences getSharedPreferences( final Context ctx ) {
        return ctx.getSharedPreferences( SP_FILE, Context.MODE_PRIVATE );
    }

    /**
     * Falls back to the SP_DEFAULTS entry, else 0. An unset SETTING_CLOAK_QUOTA reads as 5.
     */
    public static int getInteger( final Context ctx, final String key ) {
        final Integer def = ( Integer ) SP_DEFAULTS.get( key );
        return getSharedPreferences( ctx ).getInt( key, def == null ? 0 : def );
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, so no success
     * result is available.
     */
    public static void setInteger( final Context ctx, final String key, final int value ) {
        getSharedPreferences( ctx ).edit().putInt( key, value ).apply();
    }

    public static void setLong( final Context ctx, final String key, final long value ) {
        getSharedPreferences( ctx ).edit().putLong( key, value ).apply();
    }

    /**
     * Uses the same fallback as getInteger, with 0 when there is no entry. The default must be
     * stored boxed as a Long.
     */
    public static long getLong( final Context ctx, final String key ) {
        final Long def = ( Long ) SP_DEFAULTS.get( key );
        return getSharedPreferences( ctx ).getLong( key, def == null ? 0 : def );
    }

    /**
     * When the value is absent and createIfNotPresent is true, a random UUID is generated and
     * stored, so later calls return that same value. When createIfNotPresent is false, an absent
     * value comes back null.
     */
    public static String getUUID( final Context ctx, final boolean createIfNotPresent ) {
        String uuid = getSharedPreferences( ctx ).getString( SETTING_UUID, null );
        if ( TextUtils.isEmpty( uuid ) && createIfNotPresent ) {
            uuid = UUID.randomUUID().toString();
            setString( ctx, SETTING_UUID, uuid );
        }
        return uuid;
    }

    /**
     * Unlike the other readers, this ignores SP_DEFAULTS and uses the caller's default.
     */
    public static boolean getBoolean( final Context ctx, final String key, final boolean defaultVal ) {
        return getSharedPreferences( ctx ).getBoolean( key, defaultVal );
    }

    public static void setBoolean( final Context ctx, final String key, final boolean value ) {
        getSharedPreferences( ctx ).edit().putBoolean( key, value ).apply();
    }

    /**
     * Falls back to the SP_DEFAULTS entry, or null if there is none. A key whose default is not a
     * String makes the cast throw.
     */
    public static String getString( final Context ctx, final String key ) {
        return getSharedPreferences( ctx ).getString( key, ( String ) SP_DEFAULTS.get( key ) );
    }

    /**
     * An empty or null key or value throws IllegalArgumentException, so a value cannot be cleared
     * by writing an empty string; use remove instead. Every string setter below inherits this
     * rule.
     */
    public static void setString( final Context ctx, final String key, final String value ) {
        if ( TextUtils.isEmpty( key ) || TextUtils.isEmpty( value ) )
            throw new IllegalArgumentException( "Illegal Argument: <" + key + "> value <" + value + ">" );
        getSharedPreferences( ctx ).edit().putString( key, value ).apply();
    }

    /**
     * Dates are stored as epoch milliseconds. An absent key reads as 0 and gives null, as does any
     * stored time at or before the epoch.
     */
    public static Date getDate( final Context ctx, final String key ) {
        final long time = getLong( ctx, key );
        if ( time <= 0 )
            return null;
        return new Date( time );
    }

    /**
     * A null date removes the key, which getDate then reports as null.
     */
    public static void setDate( final Context ctx, final String key, final Date date ) {
        if ( date == null )
            remove( ctx, key );
        else
            setLong( ctx, key, date.getTime() );
    }

    /**
     * All keys are removed in one edit, and commit writes synchronously and returns whether it
     * succeeded. Null or empty keys return false without opening an editor.
     */
    public static boolean remove( final Context ctx, final String... keys ) {
        if ( keys != null && keys.length > 0 ) {
            final SharedPreferences sp = getSharedPreferences( ctx );
            if ( sp == null )
                return false;
            SharedPreferences.Editor editor = sp.edit();
            for ( String key : keys )
                editor.remove( key );
            return editor.commit();
        }
        return false;
    }

    /**
     * Commits an editor that holds no changes and discards the boolean result.
     */
    public static void commit( final Context ctx ) {
        final SharedPreferences sp = getSharedPreferences( ctx );
        if ( sp == null )
            return;
        sp.edit().commit();
    }

    public static boolean exists( final Context ctx, final String key ) {
        return getSharedPreferences( ctx ).contains( key );
    }

    /**
     * Null or empty data removes the key and returns the result of remove. Otherwise CryptoUtil
     * encrypts the bytes and the result is stored as Base64 text. An empty encryption result
     * returns false and leaves the stored value as it was.
     */
    public static boolean setSecureData( final Context ctx, final String key, final byte[] rawData ) {
        if ( rawData == null || rawData.length <= 0 ) {
            return remove( ctx, key );
        }
        final byte[] data = CryptoUtil.encrypt( ctx, rawData );
        if ( TextUtil.isEmpty( data ) ) {
            Log.w( LogUtil.getTag(), "Unable to encrypt data." );
            return false;
        }
        final String str = TextUtil.asBase64( data );
        Log.d( LogUtil.getTag(), "Writing secure data: " + str );
        setString( ctx, key, str );
        return true;
    }

    public static byte[] getSecureData( final Context ctx, final String key ) {
        // Reverses setSecureData: it reads the stored string, decodes the Base64, then decrypts.
        final byte[] data = TextUtil.fromBase64( getString( ctx, key ) );
        // Empty decoded data is returned as it is, without decrypting, so callers test the result
        // with TextUtil.isEmpty, as getSecure does.
        if ( TextUtil.isEmpty( data ) )
            return data;
        return CryptoUtil.decrypt( ctx, data );
    }

    /**
     * A null bundle reaches setSecureData as null data, which removes the key.
     */
    public static boolean setSecure( final Context ctx, final String key, final JsonBundle bundle ) {
        return setSecureData( ctx, key, bundle == null ? null : bundle.toJson() );
    }

    /**
     * type needs an accessible no-argument constructor. An absent key, a failed construction and a
     * failed parse all return null, so callers cannot tell these cases apart.
     */
    public static < T extends JsonBundle > T getSecure( final Context ctx, final String key, final Class< T > type ) {
        final byte[] data = getSecureData( ctx, key );
        if ( TextUtil.isEmpty( data ) )
            return null;
        try {
            final T bundle = type.newInstance();
            bundle.fromJson( data );
            return bundle;
        }
        catch ( Exception e ) {
            Log.w( LogUtil.getTag(), "Unable to instantiate object.", e );
            return null;
        }
    }

    public static UserCredential getCredential( final Context ctx ) {
        Log.d( LogUtil.getTag(), "Loading user credential from settings." );
        // Reads through the application context. The result is never null, because an absent or
        // unreadable credential becomes a new empty UserCredential.
        UserCredential cred = SettingsManager.getSecure( ctx.getApplicationContext(), SETTING_CREDENTIAL, UserCredential.class );
        if ( cred == null ) {
            Log.d( LogUtil.getTag(), "User credential not found in settings." );
            cred = new UserCredential();
        }
        return cred;
    }

    public static boolean setCredential( final Context ctx, UserCredential cred ) {
        final Context appCtx = ctx.getApplicationContext();
        boolean saved;
        Log.d( LogUtil.getTag(), "Setting user credential in settings." );
        if ( cred != null ) {
            // The password is cleared before serializing and put back afterwards, so the caller's
            // object ends as it started.
            String password = cred.password.get();
            cred.password.clear();
            saved = SettingsManager.setSecure( appCtx, SETTING_CREDENTIAL, cred );
            cred.password.set( password );
            Log.i( LogUtil.getTag(), "Saved user credential in settings: " + saved );
        }
        else {
            // A null credential removes the stored entry.
            saved = SettingsManager.setSecure( appCtx, SETTING_CREDENTIAL, null );
            Log.i( LogUtil.getTag(), "Cleared user credential in settings: " + saved );
        }
        return saved;
    }

    public static UserProfileInfo getUserProfile( final Context ctx ) {
        Log.d( LogUtil.getTag(), "Loading user profile from settings." );
        // Never returns null: absent or unreadable data gives a new empty UserProfileInfo.
        UserProfileInfo profile = SettingsManager.getSecure( ctx.getApplicationContext(), SETTING_USER_PROFILE, UserProfileInfo.class );
        if ( profile == null ) {
            Log.d( LogUtil.getTag(), "User profile not found in settings." );
            profile = new UserProfileInfo();
        }
        return profile;
    }

    /**
     * Passing null clears the stored profile. Returns whether the write or the removal succeeded.
     */
    public static boolean setUserProfile( final Context ctx, UserProfileInfo up ) {
        final Context appCtx = ctx.getApplicationContext();
        boolean saved;
        Log.d( LogUtil.getTag(), "Setting user profile in settings." );
        if ( up != null ) {
            saved = SettingsManager.setSecure( appCtx, SETTING_USER_PROFILE, up );
            Log.i( LogUtil.getTag(), "Saved user profile in settings: " + saved );
        }
        else {
            saved = SettingsManager.setSecure( appCtx, SETTING_USER_PROFILE, null );
            Log.i( LogUtil.getTag(), "Cleared user profile in settings: " + saved );
        }
        return saved;
    }

    /**
     * Same effect as setUserProfile with null, but returns nothing.
     */
    public static void removeUserProfile( final Context ctx ) {
        remove( ctx, SETTING_USER_PROFILE );
    }

    /**
     * Unlike the credential and profile readers, this returns null when no CSR is stored or it
     * cannot be read.
     */
    public static CSRInfo getCSR( final Context ctx ) {
        Log.d( LogUtil.getTag(), "Loading CSR from settings." );
        return SettingsManager.getSecure( ctx.getApplicationContext(), SETTING_CSR, CSRInfo.class );
    }

    /**
     * Null clears the stored CSR.
     */
    public static boolean setCSR( final Context ctx, final CSRInfo csrInfo ) {
        final Context appCtx = ctx.getApplicationContext();
        boolean saved;
        Log.d( LogUtil.getTag(), "Setting CSR in settings." );
        if ( csrInfo != null ) {
            saved = SettingsManager.setSecure( appCtx, SETTING_CSR, csrInfo );
            Log.i( LogUtil.getTag(), "Saved CSR in settings: " + saved );
        }
        else {
            saved = SettingsManager.setSecure( appCtx, SETTING_CSR, null );
            Log.i( LogUtil.getTag(), "Cleared CSR in settings: " + saved );
        }
        return saved;
    }

    public static void removeCSR( final Context ctx ) {
        remove( ctx, SETTING_CSR );
    }

    /**
     * Stored as plain JSON text rather than encrypted, and null removes the key. Returns true
     * after any write, because apply reports no outcome.
     */
    public static boolean setBundle( final Context ctx, final String key, final JsonBundle bundle ) {
        if ( bundle == null )
            return remove( ctx, key );
        setString( ctx, key, bundle.toJsonString() );
        return true;
    }

    public static < T extends JsonBundle > T getBundle( final Context ctx, final String key, final Class< T > type ) {
        final String raw = getString( ctx, key );
        if ( TextUtil.isEmpty( raw ) )
            return null;
        try {
            final T bundle = type.newInstance();
            // The text is turned back into UTF-8 bytes for fromJson. Parse failures, like a
            // missing no-argument constructor, give null.
            bundle.fromJson( raw.getBytes( Charset.forName( "UTF-8" ) ) );
            return bundle;
        }
        catch ( Exception e ) {
            Log.w( LogUtil.getTag(), "Failed to read saved bundle.", e );
            return null;
        }
    }


    /**
     * Stored through setBundle, so a null token removes the entry.
     */
    public static boolean setFcmToken( final Context ctx, final RegTokenInfo regToken ) {
        return setBundle( ctx, SETTING_FCM_TOKEN, regToken );
    }

    public static RegTokenInfo getFcmToken( final Context ctx ) {
        // Never null: an absent token gives a new empty RegTokenInfo.
        final RegTokenInfo tokenInfo = getBundle( ctx, SETTING_FCM_TOKEN, RegTokenInfo.class );
        return tokenInfo == null ? new RegTokenInfo() : tokenInfo;
    }

    public static long getVerificationEmailTimestamp( final Context ctx, final String username ) {
        // Reads from the per-user file, and gives 0 when no time has been stored for that
        // username.
        return getUserPreferences( ctx, username ).getLong( PREF_LAST_VERIF_MAIL, 0 );
    }

    public static SharedPreferences getUserPreferences( final Context ctx, final String username ) {
        // Each username gets its own file, separate from SP_FILE.
        return ctx.getSharedPreferences( username + USER_PREFS_SUFFIX, Context.MODE_PRIVATE );
    }

    public static Optional< GatewayToken > getGatewayToken( final Context ctx ) {
        // Empty when no token is stored or it cannot be decrypted or parsed.
        return Optional.ofNullable( getSecure( ctx, SETTING_GATEWAY_TOKEN, GatewayToken.class ) );
    }

    public static void setGatewyToken( final Context ctx, final GatewayToken token ) {
        // Encrypted like the other secure values; null removes the token.
        setSecure( ctx, SETTING_GATEWAY_TOKEN, token );
    }

    public static String getUserLocalStorageKeyId( final Context ctx ) {
        // Reads null when absent, because SP_DEFAULTS has no entry for this key.
        return getString( ctx, SETTING_USER_LOCAL_STORAGE_KEY_ID );
    }

    public static void setUserLocalStorageKeyId( final Context ctx, final String localStorageKeyId ) {
        // Goes through setString, so an empty id throws instead of clearing; removing it needs
        // remove with its key.
        setString( ctx, SETTING_USER_LOCAL_STORAGE_KEY_ID, localStorageKeyId );
    }

    public static String getUserLocalStorageKey( final Context ctx ) {
        return getString( ctx, SETTING_USER_LOCAL_STORAGE_KEY );
    }

    public static void setUserLocalStorageKey( final Context ctx, final String localStorageKey ) {
        // An empty key throws here; removeUserLocalStorageKey is the way to clear it.
        setString( ctx, SETTING_USER_LOCAL_STORAGE_KEY, localStorageKey );
    }

    public static void removeUserLocalStorageKey( final Context ctx ) {
        remove( ctx, SETTING_USER_LOCAL_STORAGE_KEY );
    }

    public static Boolean getHideCloakWebMain( final Context ctx ) {
        // Defaults to false when never set.
        return getBoolean( ctx, SETTING_HIDE_CLOAK_WEB_MAIN, false  );
    }

    public static void setHideCloakWebMain( final Context ctx, final Boolean hide ) {
        setBoolean( ctx, SETTING_HIDE_CLOAK_WEB_MAIN, hide );
    }

    public static Boolean getShowInAppGuide1( final Context ctx ) {
        // Both guides default to shown until set otherwise.
        return getBoolean( ctx, SETTING_SHOW_IN_APP_GUIDE1, true  );
    }

    public static void setShowInAppGuide1( final Context ctx, final Boolean show ) {
        setBoolean( ctx, SETTING_SHOW_IN_APP_GUIDE1, show );
    }

    public static Boolean getShowInAppGuide2( final Context ctx ) {
        return getBoolean( ctx, SETTING_SHOW_IN_APP_GUIDE2, true  );
    }

    public static void setShowInAppGuide2( final Context ctx, final Boolean show ) {
        setBoolean( ctx, SETTING_SHOW_IN_APP_GUIDE2, show );
    }

    public static Optional< String > getPin( final Context ctx ) {
        // Decrypts the stored bytes and converts them with TextUtil.forUtf8. The Optional is empty
        // when that conversion gives null.
        return Optional.ofNullable( TextUtil.forUtf8( getSecureData( ctx, SETTING_PIN ) ) );
    }

    public static void setPin( final Context ctx, final String pin ) {
        // Encrypted like the other secrets; a null or empty pin removes it.
        setSecureData( ctx, SETTING_PIN, TextUtil.asUtf8( pin ) );
    }

    public static Integer getCloakQuota( final Context ctx ) {
        // Reads 5 until set, from SP_DEFAULTS.
        return getInteger( ctx, SETTING_CLOAK_QUOTA );
    }

    public static void setCloakQuota( final Context ctx, final Integer quota ) {
        setInteger( ctx, SETTING_CLOAK_QUOTA, quota );
    }



    public static long getScreenLockTimeout( final Context ctx ) {
        // Reads 0 until set, from the Long default in SP_DEFAULTS.
        return getLong( ctx, SETTING_SCREEN_LOCK_TIMEOUT );
    }

    public static void setScreenLockTimeout( final Context ctx, final long d ) {
        setLong( ctx, SETTING_SCREEN_LOCK_TIMEOUT, d );
    }

    public static CloakCertType getCloakCertType( final Context ctx ) {
        // An unset key reads as the RSA name from SP_DEFAULTS.
        final String certType = getString( ctx, SETTING_CLOAK_CERT_TYPE );
        Log.d( LogUtil.getTag(), "In SettingsManager getCloakCertType " + certType );
        // valueOf throws IllegalArgumentException for a stored string that names no constant.
        return CloakCertType.valueOf( certType );
    }

    public static void setCloakCertType( final Context ctx, final CloakCertType cloakCertType ) {
        // Stored as toString, which must give the constant name so that getCloakCertType's valueOf
        // can read it back.
        setString( ctx, SETTING_CLOAK_CERT_TYPE, cloakCertType.toString() );
    }

    public static CloakFileKeyType getCloakFileKeyType( final Context ctx ) {
        // An unset key reads as the AESCBC name, and the same valueOf rules apply as in
        // getCloakCertType.
        return CloakFileKeyType.valueOf( getString( ctx, SETTING_CLOAK_FILE_KEY_TYPE ) );
    }

    public static void setCloakFileKeyType( final Context ctx, final CloakFileKeyType cloakFileKeyType ) {
        setString( ctx, SETTING_CLOAK_FILE_KEY_TYPE, cloakFileKeyType.toString() );
    }

    public static Integer getCloakCertExpiry( final Context ctx ) {
        // Reads 0 until set.
        return getInteger( ctx, SETTING_CLOAK_CERT_EXPIRY );
    }

    public static void setCloakCertExpiry( final Context ctx, final Integer expiry ) {
        setInteger( ctx, SETTING_CLOAK_CERT_EXPIRY, expiry );
    }

    public static Integer getCacheSize( final Context ctx ) {
        // Reads 50 until set.
        return getInteger( ctx, SETTING_CACHE_SIZE );
    }

    public static void setCacheSize( final Context ctx, final Integer size ) {
        setInteger( ctx, SETTING_CACHE_SIZE, size );
    }

    public static Integer getPeriodicRefreshSol( final Context ctx ) {
        // Reads 300 until set.
        return getInteger( ctx, SETTING_PERIODIC_REFRESH_SOL );
    }

    public static void setPeriodicRefreshSol( final Context ctx, final Integer refresh ) {
        setInteger( ctx, SETTING_PERIODIC_REFRESH_SOL, refresh );
    }

    public static Boolean getUseArchivedCloakCert( final Context ctx ) {
        // The default true comes from the literal passed here, because getBoolean does not read
        // SP_DEFAULTS.
        return getBoolean( ctx, SETTING_USE_ARCHIVED_CLOAK_CERT, true );
    }

    public static void setUseArchivedCloakCert( final Context ctx, final Boolean archive ) {
        setBoolean( ctx, SETTING_USE_ARCHIVED_CLOAK_CERT, archive );
    }

    public static void setUseArchivedCloakCert( final Context ctx, final Integer archive ) {
        // Maps 0 to false and 1 to true. Any other number leaves the stored setting unchanged.
        if ( archive == 0 )
            setBoolean( ctx, SETTING_USE_ARCHIVED_CLOAK_CERT, false );
        else if ( archive == 1 )
            setBoolean( ctx, SETTING_USE_ARCHIVED_CLOAK_CERT, true );
    }

    public static Boolean getShareViaChat( final Context ctx ) {
        // Defaults to true when never set.
        return getBoolean( ctx, SETTING_SHARE_VIA_CHAT, true );
    }

    public static void setShareViaChat( final Context ctx, final Boolean shareViaChat ) {
        setBoolean( ctx, SETTING_SHARE_VIA_CHAT, shareViaChat );
    }

    /**
     * These strings are the keys on disk, so changing one leaves values already saved under the
     * old key unreachable through these accessors.
     */
    public static final String SETTING_USER_PROFILE = "user_profile";
    public static final String SETTING_CREDENTIAL = "credential";
    public static final String SETTING_CSR = "csr";                     // Certificate Signing Request
    public static final String SETTING_JOIN_OAUTH_PROVIDER = "join_oauth_provider";
    public static final String SETTING_FCM_TOKEN = "fcm_token";
    public static final String SETTING_GATEWAY_TOKEN = "gateway_token";
    public static final String SETTING_UUID = "uuid";
    public static final String SETTING_USER_LOCAL_STORAGE_KEY = "user_localstorage_key";
    public static final String SETTING_USER_LOCAL_STORAGE_KEY_ID = "user_localstorage_keyid";
    public static final String SETTING_PIN = "pin";
    public static final String SETTING_HIDE_CLOAK_WEB_MAIN = "hide_cloak_web_main";
    public static final String SETTING_API = "ralvadex_api";
    public static final String SETTING_SHOW_IN_APP_GUIDE1 = "show_in_app_guide1";
    public static final String SETTING_SHOW_IN_APP_GUIDE2 = "show_in_app_guide2";
    public static final String SETTING_SCREEN_LOCK_TIMEOUT = "screen_lock_timeout";
    /**
     * The key stored on disk differs from the constant's name, and it is the string that counts.
     */
    public static final String SETTING_CLOAK_QUOTA = "max_cloak_per_mth";
    private static final Integer DEFAULT_CLOAK_QUOTA = 5;
    public static final String SETTING_CLOAK_CERT_TYPE = "cloak_cert_type";
    /**
     * Defaults for string settings are kept as enum names, so the String cast in getString
     * succeeds.
     */
    private static final String DEFAULT_CLOAK_CERT_TYPE = CloakCertType.RSA.toString();
    public static final String SETTING_CLOAK_FILE_KEY_TYPE = "cloak_file_key_type";
    private static final String DEFAULT_CLOAK_FILE_KEY_TYPE = CloakFileKeyType.AESCBC.toString();
    public static final String SETTING_CLOAK_CERT_EXPIRY = "cloak_cert_expiry";
    private static final Integer DEFAULT_SETTING_CLOAK_CERT_EXPIRY = 0;
    public static final String SETTING_CACHE_SIZE = "cache_size";
    private static final Integer DEFAULT_CACHE_SIZE = 50;
    public static final String SETTING_PERIODIC_REFRESH_SOL = "periodic_refresh_sol";
    private static final Integer DEFAULT_SETTING_PERIODIC_REFRESH_SOL = 300;
    public static final String SETTING_USE_ARCHIVED_CLOAK_CERT = "use_archived_cloak_cert";
    private static final Boolean DEFAULT_USE_ARCHIVED_CLOAK_CERT = true;
    public static final String SETTING_SHARE_VIA_CHAT = "share_via_chat";
    /**
     * Uses the same Boolean value, true, as the archived cert default.
     */
    private static final Boolean DEFAULT_SHARE_VIA_CHAT = DEFAULT_USE_ARCHIVED_CLOAK_CERT;

    /**
     * A primitive long, boxed to Long when it is put into SP_DEFAULTS, which matches the cast in
     * getLong.
     */
    private static final long DEFAULT_SCREEN_LOCK_TIMEOUT = 0L;

    static {
        // This block runs after the field initializers above it in source order, so every default
        // is already set. Moving it above those fields would put null into the table for the boxed
        // defaults.
        SP_DEFAULTS.put( SETTING_CLOAK_QUOTA, DEFAULT_CLOAK_QUOTA );
        SP_DEFAULTS.put( SETTING_SCREEN_LOCK_TIMEOUT, DEFAULT_SCREEN_LOCK_TIMEOUT );
        SP_DEFAULTS.put( SETTING_SHARE_VIA_CHAT, DEFAULT_SHARE_VIA_CHAT );
        SP_DEFAULTS.put( SETTING_CLOAK_CERT_TYPE, DEFAULT_CLOAK_CERT_TYPE );
        SP_DEFAULTS.put( SETTING_CLOAK_FILE_KEY_TYPE, DEFAULT_CLOAK_FILE_KEY_TYPE );
        SP_DEFAULTS.put( SETTING_CLOAK_CERT_EXPIRY, DEFAULT_SETTING_CLOAK_CERT_EXPIRY );
        SP_DEFAULTS.put( SETTING_CACHE_SIZE, DEFAULT_CACHE_SIZE );
        SP_DEFAULTS.put( SETTING_PERIODIC_REFRESH_SOL, DEFAULT_SETTING_PERIODIC_REFRESH_SOL );
        SP_DEFAULTS.put( SETTING_USE_ARCHIVED_CLOAK_CERT, DEFAULT_USE_ARCHIVED_CLOAK_CERT );
    }
}
