/*
 * Static helpers bridge the game's native code and Android. They read device, locale, time, memory
 * and network facts, resolve storage paths, and show blocking dialogs. They also reach the
 * clipboard, email and contacts, and open TLS sockets checked against supplied root certificates.
 * init() must run first, once Application.instance and Activity.instance exist: it fills the
 * shared system-service fields and the cached identifiers that most getters read. UUID and MAC are
 * settled before init() returns. UDID and ADID are filled by background threads, which write them
 * to the same "UUIDs" preference file.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evrevel.client.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Helper
{
	final static String TAG = Helper.class.getSimpleName();
	
	/**
	 * Writes to logcat at debug level only while Application.isFinal is false, so release builds
	 * log nothing through this path. A null tag or message is replaced by a placeholder, because
	 * Log.d needs a non-null tag.
	 */
	public static void Log( @NonNull String tag, @Nullable String message ) {
		if( com.evrevel.client.Application.isFinal == false ) {
			Log.d( tag == null ? "NULL TAG" : tag, message == null ? "null" : message );
		}
	}
	
	/**
	 * Must run before any getter that uses the manager fields or identifiers, because they stay
	 * null until it runs. Application.instance and Activity.instance must already be set, since
	 * several services are taken from each. Identifiers are read from the private "UUIDs"
	 * preference file first, so a value found there is reused across launches.
	 */
	public static void init() {
		
		packageName = com.evrevel.client.Application.instance.getApplicationInfo().packageName;
		
		activityManager = (ActivityManager)( com.evrevel.client.Application.instance.getSystemService( Context.ACTIVITY_SERVICE ) );
		packageManager = Activity.instance.getPackageManager();
		audioManager = (AudioManager)( com.evrevel.client.Application.instance.getSystemService( Context.AUDIO_SERVICE ) );
		alarmManager = (AlarmManager)( Activity.instance.getSystemService( Context.ALARM_SERVICE ) );
		notificationManager = (NotificationManager)( Activity.instance.getSystemService( Context.NOTIFICATION_SERVICE ) );
		connectivityManager = (ConnectivityManager)( com.evrevel.client.Application.instance.getSystemService( Context.CONNECTIVITY_SERVICE ) );
		telephonyManager = (TelephonyManager)( com.evrevel.client.Application.instance.getSystemService( Context.TELEPHONY_SERVICE ) );
		clipboardManager = (ClipboardManager)( com.evrevel.client.Application.instance.getSystemService( Context.CLIPBOARD_SERVICE ) );
		
		// One preference file holds all four identifiers under the *_PREF_KEY names. The
		// background threads below keep this reference and write to it later.
		final SharedPreferences pref = com.evrevel.client.Application.instance.getSharedPreferences( "UUIDs", Context.MODE_PRIVATE );
		
		// ---- UUID ----
		
		UUID = pref.getString( UUID_PREF_KEY, null );
		
		// A random UUID is created once and persisted, so later launches return the same value
		// until app data is cleared.
		if( UUID == null ) {
			UUID = createUUID();
			final SharedPreferences.Editor e = pref.edit();
			e.putString( UUID_PREF_KEY, UUID );
			e.apply();
		}
		
		// ---- UDID ----
		
		UDID = pref.getString( UDID_PREF_KEY, null );
		
		if( UDID == null ) {
			// The lookup runs off the calling thread. UDID stays null until run() finishes, and
			// is set once to its final value, the same value that is written to preferences.
			new Thread( TAG + ".init():UDID" )
			{
				@Override
				@SuppressLint( "TrulyRandom" )
				public void run() {
					// Reads the platform ANDROID_ID setting, which may be null.
					String udid = Settings.Secure.getString( com.evrevel.client.Application.instance.getContentResolver(), Settings.Secure.ANDROID_ID );
					// fall back to a random id when the android id is missing, known to be shared or too short
					if( udid == null || udid.equals( "9774d56d682e549c" ) || udid.length() < 15 )
					{
						// Gives 64 random bits in lowercase hex. Leading zeros are dropped, so the
						// result has at most 16 digits and can be shorter.
						udid = new BigInteger( 64, new SecureRandom() ).toString( 16 );
					}
					UDID = udid;
					final SharedPreferences.Editor e = pref.edit();
					e.putString( UDID_PREF_KEY, UDID );
					e.apply();
				}
			}.start();
		}
		
		// ---- ADID ----
		
		ADID = pref.getString( ADID_PREF_KEY, null );
		
		// Runs on every launch, even when an ADID is stored, because the advertising id can
		// change. Until the thread finishes, ADID keeps the stored value, or null on a first
		// launch. The lookup blocks, which is why it is not done on the calling thread.
		new Thread( TAG + ".init():ADID" )
		{
			@Override
			public void run() {
				final AdvertisingIdClient.Info info;
				try {
					// Any failure, including Play services being missing or needing repair, ends
					// the thread and leaves ADID and the stored value untouched.
					info = AdvertisingIdClient.getAdvertisingIdInfo( com.evrevel.client.Application.instance );
					if( info == null ) {
						return;
					}
				} catch( final IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ex ) {
					return;
				} catch( final Exception ex ) {
					return;
				}
				// Both the field and the preference are replaced with the fresh id.
				ADID = info.getId();
				final SharedPreferences.Editor e = pref.edit();
				e.putString( ADID_PREF_KEY, ADID );
				e.apply();
			}
		}.start();
		
		// ---- MAC ----
		
		MAC = pref.getString( MAC_PREF_KEY, null );

		// Only runs when no MAC has ever been stored, because an empty string counts as stored.
		if( MAC == null ) {
			final WifiManager m = (WifiManager)( com.evrevel.client.Application.instance.getSystemService( Context.WIFI_SERVICE ) );
			boolean turned_on;
			WifiInfo info = m.getConnectionInfo();
			if( info == null || info.getMacAddress() == null || info.getMacAddress().isEmpty() ) {
				// turned_on records whether this code itself enabled Wi-Fi. That way Wi-Fi is
				// switched off again only when it was off to begin with.
				turned_on = !m.isWifiEnabled();
				if( turned_on ) {
					m.setWifiEnabled( true );
					info = m.getConnectionInfo();
				}
			} else {
				turned_on = false;
			}
			// Enabling Wi-Fi is asynchronous, so no address may be known yet. An empty one is then
			// stored, which keeps the key, so later starts do not switch Wi-Fi on and off again.
			MAC = info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
			final SharedPreferences.Editor e = pref.edit();
			e.putString( MAC_PREF_KEY, MAC );
			e.apply();
			// Restores the user's Wi-Fi state after the read. A Wi-Fi radio that was already on is
			// left on.
			if( turned_on ) {
				m.setWifiEnabled( false );
			}
		}
		
	}
	
	/**
	 * Keys inside the "UUIDs" preference file. Changing one makes existing installs lose their
	 * stored value and create a new one.
	 */
	public static final String UUID_PREF_KEY = "UUID_key";
	public static final String UDID_PREF_KEY = "UDID_key";
	public static final String ADID_PREF_KEY = "ADID_key";
	public static final String MAC_PREF_KEY = "MAC_key";
	/**
	 * System services are set once by init() and are null before it runs. Most getters below
	 * dereference them without checks.
	 */
	public static ActivityManager activityManager;
	public static AudioManager audioManager;
	public static AlarmManager alarmManager;
	public static NotificationManager notificationManager;
	public static ConnectivityManager connectivityManager;
	public static TelephonyManager telephonyManager;
	public static ClipboardManager clipboardManager;
	
	public static boolean AccelerometerEnabled;
	
	public static PackageManager packageManager;
	public static String packageName;
	public static String UUID; // the game uuid (saved in the shared preferences)
	public static String UDID; // the android UDID, can be null until its background lookup has finished
	public static String MAC;
	public static String ADID;
	
	public static native String getLoggerString();
	public static native long getCrashUserId();
	public static native long getCrashRealmId();
	public static native String getCrashMessage();
	
    /**
     * Native callbacks receive two parallel arrays of equal length built by queryContacts:
     * names[i] belongs to emails[i] or numbers[i].
     */
    public static native void onGetEmailContacts(String[] names, String[] emails);
    public static native void onGetPhoneContacts(String[] names, String[] numbers);
	
	// ======== FILE SYSTEM ========
	
	public static String getPackageName() {
		return packageName;
	}
	
	@NonNull
	public static String getDataDirectory() {
		return Environment.getDataDirectory().getAbsolutePath();
	}
	
	public static String getAPKPath() {
		return com.evrevel.client.Application.instance.getApplicationInfo().sourceDir;
	}
	
	/**
	 * Builds the conventional main expansion file path from the current version code. For package
	 * "pkg" with versionCode 42 it gives ".../Android/obb/pkg/main.42.pkg.obb". Existence of the
	 * file is not checked.
	 */
	public static String getAPKExpansionPath() throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = packageManager.getPackageInfo( packageName, 0 );
		int versionCode = pInfo.versionCode;
		
		// NOTICE: main-expansion is required
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb";
	}
	
	/**
	 * Context.getDir prefixes the name with "app_", so this is a different directory from
	 * getDocumentsPath. Each path helper ends with "/" so callers can append file names directly.
	 */
	public static String getFilesPath() {
		return com.evrevel.client.Application.instance.getDir( "files", Context.MODE_PRIVATE ).getAbsolutePath() + "/";
	}
	
	/**
	 * Root of shared external storage, not an app-specific folder.
	 */
	public static String getExternalFilesPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	
	/**
	 * The app's private files directory from getFilesDir.
	 */
	public static String getDocumentsPath() {
		return com.evrevel.client.Application.instance.getFilesDir().getAbsolutePath() + "/";
	}
	
	public static String getLibraryPath() {
		return com.evrevel.client.Application.instance.getDir( "lib", Context.MODE_PRIVATE ).getAbsolutePath() + "/";
	}
	
	public static String getCachePath() {
		return com.evrevel.client.Application.instance.getCacheDir().getAbsolutePath() + "/";
	}
	
	// ======== APPLICATION PROPERTIES ========
	
	public static String getAppName() throws PackageManager.NameNotFoundException {
		// Reads the label the system shows for this app.
		return (String)( packageManager.getApplicationLabel( packageManager.getApplicationInfo( packageName, 0 ) ) );
	}
	
	public static int getVersionCode() throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = packageManager.getPackageInfo( packageName, 0 );
		return pInfo.versionCode;
	}
	
	/**
	 * Drops everything from the last dot. "1.4.2.1234" becomes "1.4.2", "1.4" becomes "1", and a
	 * name without a dot is returned unchanged.
	 */
	public static String getAppVersion() throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = packageManager.getPackageInfo( packageName, 0 );
		String version = pInfo.versionName;
		int lastDot = version.lastIndexOf( '.' );
		if( lastDot != -1 ) {
			// do not include build number
			version = version.substring( 0, lastDot );
		}
		return version;
	}
	
	// ======== DEVICE MEMORY ========
	
	public static boolean isLowMemory() {
		// lowMemory is the system's own flag that available memory has dropped below its
		// threshold.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
		return memoryInfo.lowMemory;
	}
	
	public static long getAvailableMemory() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
		return memoryInfo.availMem;
	}
	
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	public static long getTotalMemory() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo( memoryInfo );
			Log.d( TAG, Long.toString( memoryInfo.totalMem ) );
			return memoryInfo.totalMem;
		} else {
			// default minimum to 256 MB
			long totalMemory = 256 * 1024 * 1024;
			try {
				BufferedReader reader = new BufferedReader( new FileReader( "/proc/meminfo" ), 8192 );
				String line = reader.readLine();
				Log.d( TAG, line );
				reader.close();
				// The first line has the form "MemTotal: 524288 kB". The second
				// whitespace-separated field is in kilobytes, so this example gives 536870912
				// bytes.
				totalMemory = Integer.valueOf( line.split( "\\s+" )[ 1 ] ).intValue() * 1024;
			} catch( IOException e ) {
				// return default total memory
			}
			return totalMemory;
		}
	}
	
	/**
	 * Asks for this process only. The result is the total private dirty memory in kilobytes, not
	 * bytes.
	 */
	public static long getUsedMemory() {
		int[] appMemoryPid = new int[ 1 ];
		appMemoryPid[ 0 ] = android.os.Process.myPid();
		Debug.MemoryInfo[] appMemory = activityManager.getProcessMemoryInfo( appMemoryPid );
		return appMemory[0].getTotalPrivateDirty();
	}
	
	// ======== LOCALIZATION ========
	
	public static String getOpenURL() {
		// Prefers the data URI of the launching intent. It then falls back to a "URL" string
		// extra, and returns an empty string, never null, when neither is present.
		final Intent activity_intent = Activity.instance.getIntent();
		Uri data = activity_intent.getData();
		if( data == null ) {
			Bundle extras = activity_intent.getExtras();
			if( extras != null ) {
				final String URL = extras.getString( "URL" );
				if( URL != null ) {
					return URL;
				}
			}
			return "";
		}
		return data.toString();
	}
	
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * On API 24 and above, returns every user locale in preference order, for example ["de_DE",
	 * "en_US"]. Older versions return one entry.
	 */
	public static String[] getLocaleList() {
		final String[] locales;
		
		// NOTICE: get locale list for api 24 and above
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			final LocaleList locales_list = LocaleList.getDefault();
			locales = new String[ locales_list.size() ];
			for( int i = 0; i < locales_list.size(); i++ ) {
				locales[ i ] = locales_list.get( i ).toString();
			}
		} else {
			// for older api simply pass the default locale
			locales = new String[]{ getLocale() };
		}
		
		return locales;
	}
	
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Maps the locale's separator to a single printable ASCII character for the native side. 160
	 * (no-break space) becomes a plain space. Anything outside 32–126 is logged and replaced by
	 * '.' (46).
	 */
	public static char getDecimalSeparator() {
		char separator = ( new DecimalFormat() ).getDecimalFormatSymbols().getDecimalSeparator();
		if( separator == 160 ) {
			separator = 32;
		} else if( separator < 32 || separator > 126 ) {
			Log( TAG, "LOCALE: unhandled decimal separator: " + separator );
			separator = 46;
		}
		return separator;
	}
	
	/**
	 * Same mapping as getDecimalSeparator, except the fallback for characters outside printable
	 * ASCII is ',' (44).
	 */
	public static char getGroupingSeparator() {
		char separator = ( new DecimalFormat() ).getDecimalFormatSymbols().getGroupingSeparator();
		if( separator == 160 ) {
			separator = 32;
		} else if( separator < 32 || separator > 126 ) {
			Log( TAG, "LOCALE: unhandled digit grouping separator: " + separator );
			separator = 44;
		}
		return separator;
	}
	
	/**
	 * Format codes passed from native code to getDate. Any value outside 0–6 is treated like
	 * DATE_FORMAT_SHORT_AND_TIME.
	 */
	public static final int DATE_FORMAT_SHORT_AND_TIME = 0;
	public static final int DATE_FORMAT_SHORT = 1;
	public static final int DATE_FORMAT_MEDIUM_AND_TIME = 2;
	public static final int DATE_FORMAT_MEDIUM = 3;
	public static final int DATE_FORMAT_LONG_AND_TIME = 4;
	public static final int DATE_FORMAT_LONG = 5;
	public static final int NO_DATE_AND_TIME = 6;
	
	/**
	 * time_stamp is in milliseconds since the epoch. Date formats follow the user's system
	 * settings. The *_AND_TIME variants append a space and the system time format, so the result
	 * might look like "3/14/24 10:30".
	 */
	public static String getDate( long time_stamp, int format ) {
		final java.util.Date date = new java.util.Date( time_stamp );
		boolean use_time = false;
		java.text.DateFormat df;
		switch( format ) {
		case DATE_FORMAT_SHORT_AND_TIME:
			df = android.text.format.DateFormat.getDateFormat( com.evrevel.client.Application.instance );
			use_time = true;
			break;
		case DATE_FORMAT_MEDIUM_AND_TIME:
			df = android.text.format.DateFormat.getMediumDateFormat( com.evrevel.client.Application.instance );
			use_time = true;
			break;
		case DATE_FORMAT_LONG_AND_TIME:
			df = android.text.format.DateFormat.getLongDateFormat( com.evrevel.client.Application.instance );
			use_time = true;
			break;
		case DATE_FORMAT_LONG:
			df = android.text.format.DateFormat.getLongDateFormat( com.evrevel.client.Application.instance );
			break;
		case DATE_FORMAT_MEDIUM:
			df = android.text.format.DateFormat.getMediumDateFormat( com.evrevel.client.Application.instance );
			break;
		case DATE_FORMAT_SHORT:
			df = android.text.format.DateFormat.getDateFormat( com.evrevel.client.Application.instance );
			break;
		// Returns only the time, with no date part.
		case NO_DATE_AND_TIME:
			return android.text.format.DateFormat.getTimeFormat( com.evrevel.client.Application.instance ).format( date );
		default:
			df = android.text.format.DateFormat.getDateFormat( com.evrevel.client.Application.instance );
			use_time = true;
			break;
		}
		String date_string;
		// NOTE: add formatted time to the end if the format asks for it
		if( use_time ) {
			date_string = df.format( date ) + " " + android.text.format.DateFormat.getTimeFormat( com.evrevel.client.Application.instance ).format( date );
		} else {
			date_string = df.format( date );
		}
		return date_string;
	}
	
	/**
	 * Returns 24 labels one hour apart, formatted with the user's time format. They start at local
	 * midnight of the first epoch day, so in a 24-hour locale they read "00:00" to "23:00".
	 */
	public static String[] getTimeList() {
		// NOTE: align the time stamp to a full hour of the local time zone
		long time_stamp = -TimeZone.getDefault().getRawOffset();
		// Adding one day keeps the left operand non-negative, because Java's % keeps the sign of
		// the dividend. For UTC+5:30 the value is (−19800000 + 86400000) % 3600000 = 1800000, so
		// the start moves forward by 30 minutes to a whole UTC hour.
		long offset = ( time_stamp + 86400000 ) % 3600000;
		time_stamp += offset > 0 ? 3600000 - offset : 0;

		TimeZone tz = TimeZone.getDefault();
		// The start is moved back one hour if the zone was in daylight time at the epoch.
		if( tz.inDaylightTime( new java.util.Date( 0 ) ) ) {
			time_stamp -= 3600000;
		}
		
		final String[] time_list = new String[ 24 ];
		final java.text.DateFormat formater = android.text.format.DateFormat.getTimeFormat( com.evrevel.client.Application.instance );
		for( int i = 0; i < 24; ++i ) {
			time_list[ i ] = formater.format( new java.util.Date( time_stamp ) );
			time_stamp += 3600000;
		}
		
		return time_list;
	}
	
	public static String getDeviceName() {
		return Build.DEVICE;
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getDeviceHardware() {
		return Build.HARDWARE;
	}
	
	public static String getDeviceVendor() {
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceCarrier() {
		return telephonyManager.getNetworkOperatorName();
	}
	
	/**
	 * Same as getDeviceModel with every space removed, so "Pixel 7" becomes "Pixel7".
	 */
	public static String getDeviceModelNoSpaces() {
		String model = getDeviceModel();
		// NOTICE: some devices have spaces in the model name
		model = model.replace( " ", "" );
		return model;
	}
	
	public static String getDeviceProduct() {
		return Build.PRODUCT;
	}
	
	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Uses the standard-time name in English, never the daylight name, so the result does not
	 * depend on the device language.
	 */
	public static String getShortTimeZone() {
		return TimeZone.getDefault().getDisplayName( false, TimeZone.SHORT, java.util.Locale.ENGLISH );
	}
	
	public static String getLongTimeZone() {
		return TimeZone.getDefault().getDisplayName( false, TimeZone.LONG, java.util.Locale.ENGLISH );
	}
	
	/**
	 * Builds, for example, "Europe/Berlin (CET) offset 3600". The offset is the raw offset in
	 * seconds and does not include daylight saving.
	 */
	public static String getTimeZoneDetails() {
		String time_details;
		time_details = TimeZone.getDefault().getID();
		time_details += " (" + getShortTimeZone() + ") ";
		time_details += "offset " + TimeZone.getDefault().getRawOffset() / 1000;
		return time_details;
	}
	
	/**
	 * Returns seconds east of UTC for the current moment. During daylight time the DST savings are
	 * added: a zone at +1 hour with 1 hour of savings gives 7200 in summer and 3600 in winter.
	 */
	public static int getTimeZoneOffset() {
		final TimeZone tz = TimeZone.getDefault();
		if( tz.useDaylightTime() && tz.inDaylightTime( new java.util.Date() ) ) {
			return ( tz.getRawOffset() + tz.getDSTSavings() ) / 1000;
		}
		return tz.getRawOffset() / 1000;
	}
	
	/**
	 * Returns the DST savings in seconds while daylight time is in effect now, otherwise 0.
	 */
	public static int getDaylightSavingsOffset() {
		final TimeZone tz = TimeZone.getDefault();
		if( tz.useDaylightTime() && tz.inDaylightTime( new java.util.Date() ) ) {
			return tz.getDSTSavings() / 1000;
		}
		return 0;
	}
	
	// ======== UNIQUE IDENTIFIERS ========
	
	public static String createUUID() {
		return java.util.UUID.randomUUID().toString();
	}

	public static String getMacAddress() {
		return MAC;
	}
	
	public static String getUUID() {
		return UUID;
	}
	
	public static String getUDID() {
		return UDID;
	}
	
	public static String getADID() {
		return ADID;
	}
	
	// ======== NETWORK CONNECTION ========
	
	public static final int INTERNET_NO_CONNECTION = 0;
	public static final int INTERNET_WIFI = 1;
	public static final int INTERNET_MOBILE = 2;
	
	/**
	 * Wi-Fi is checked before mobile, so a device with both reports INTERNET_WIFI. A connection
	 * that is still CONNECTING already counts as available.
	 */
	public static int getIsInternetConnection() {
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
		if( networkInfo != null && ( networkInfo.getState() == NetworkInfo.State.CONNECTING || networkInfo.getState() == NetworkInfo.State.CONNECTED ) ) {
			return INTERNET_WIFI;
		}
		networkInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
		if( networkInfo != null && ( networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo.getState() == NetworkInfo.State.CONNECTING ) ) {
			return INTERNET_MOBILE;
		}
		return INTERNET_NO_CONNECTION;
	}
	
	// ======== SHARED PREFERENCES ========
	
	public static void setSharedPreference( String prefName, String key, String data ) {
		// apply() writes asynchronously, but reads through getSharedPreference in the same process
		// see the new value at once. getSharedPreference returns null for a missing key.
		com.evrevel.client.Application.instance.getSharedPreferences( prefName, Context.MODE_PRIVATE ).edit().putString( key, data ).apply();
	}
	
	public static String getSharedPreference( String prefName, String key ) {
		return com.evrevel.client.Application.instance.getSharedPreferences( prefName, Context.MODE_PRIVATE ).getString( key, null );
	}
	
	// ======== OS ========
	
	public static void terminateProcess() {
		// Kills this process immediately; no activity lifecycle callbacks run.
		android.os.Process.killProcess( android.os.Process.myPid() );
	}
	
	// dev function: crashes the game on purpose
	public static void killGame() {
		String text = null;
		// Dereferencing the null string throws a NullPointerException on the calling thread.
		Log.d( TAG, text.concat( text ) );
	}
	
	public static void moveTaskToBackground() {
		// moveTaskToBack must run on the UI thread. Passing true moves the whole task back, even
		// if this activity is not the task's root.
		Activity.instance.runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				Activity.instance.moveTaskToBack( true );
			}
		} );
	}
	
	// ======== UI ========
	
	public static boolean isAppInstalled( String uri ) {
		// The parameter is looked up as a package name. Any installed package with that name gives
		// true.
		try
		{
			packageManager.getPackageInfo( uri, PackageManager.GET_META_DATA );
			return true;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return false;
		}
	}
	
	/**
	 * API 23 and above ask the main looper directly. Older versions compare it with this thread's
	 * looper, which is null on threads without one.
	 */
	public static boolean isUiThread() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Looper.getMainLooper().isCurrentThread();
		} else {
			return ( Looper.myLooper() == Looper.getMainLooper() );
		}
	}
	
	/**
	 * Opens whatever app handles the URI. When no app can handle it, the call silently does
	 * nothing.
	 */
	public static void startActionView( String uri ) {
		try
		{
			Activity.instance.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ) );
		}
		catch( ActivityNotFoundException e )
		{
			// Ignore
		}
	}
	
	public static void openSettings() {
		Activity.instance.openSettings();
	}
	
	/**
	 * Button values are bit flags, and combinations are their sums. For example OK_CANCEL is 2 + 4
	 * = 6 and YES_NO_CANCEL is 8 + 16 + 4 = 28. NONE is 0 and ERROR is −1.
	 */
	public static final int DIALOG_BUTTON_NONE = 0;
	public static final int DIALOG_BUTTON_ERROR = -1;
	public static final int DIALOG_BUTTON_OK = 2;
	public static final int DIALOG_BUTTON_CANCEL = 4;
	public static final int DIALOG_BUTTON_OK_CANCEL = 6;
	public static final int DIALOG_BUTTON_YES = 8;
	public static final int DIALOG_BUTTON_NO = 16;
	public static final int DIALOG_BUTTON_YES_NO = 24;
	public static final int DIALOG_BUTTON_YES_NO_CANCEL = 28;
	public static final int DIALOG_BUTTON_RETRY = 32;
	public static final int DIALOG_BUTTON_RETRY_CANCEL = 32 + 4;
	public static final int DIALOG_BUTTON_ABORT = 64;
	public static final int DIALOG_BUTTON_IGNORE = 128;
	public static final int DIALOG_BUTTON_ABORT_IGNORE = 64 + 128;
	public static final int DIALOG_BUTTON_ABORT_RETRY_IGNORE = 32 + 64 + 128;
	public static final int DIALOG_BUTTON_QUIT = 256;
	public static final int DIALOG_BUTTON_SUPPORT = 512;
	public static final int DIALOG_BUTTON_SUPPORT_QUIT = 256 + 512;
	
	/**
	 * Forwards a pressed-button value, normally one of the DIALOG_BUTTON_* flags, to
	 * Application.onDialogCallback.
	 */
	public static void sendDialogResults( int button_press ) {
		Application.onDialogCallback( button_press );
	}
	
	/**
	 * Shows a one-button error dialog and blocks the calling thread until the button is pressed.
	 * terminate only changes the title and button text; neither branch ends the process here.
	 */
	private static void showModal( final boolean terminate, final String tag, final String message ) {
		// The caller waits on Activity.instance. Doing that on the UI thread would block the very
		// thread that must show the dialog, so waiting is done only from other threads.
		if( !isUiThread() ) {
			final Runnable runnable = new Runnable()
			{
				@Override
				public void run() {
					final AlertDialog.Builder dialog_builder = new AlertDialog.Builder( Activity.instance, R.style.material_dialog );
					dialog_builder.setCancelable( false );
					dialog_builder.setTitle( terminate ? "ASSERT" : "ERROR" );
					dialog_builder.setMessage( tag + "\n" + message );
					dialog_builder.setNegativeButton( terminate ? "ABORT" : "IGNORE", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( final DialogInterface dialog, final int choice ) {
							// Wakes the waiting caller. notify() must be called while holding the
							// monitor it signals.
							synchronized( Activity.instance ) {
								Activity.instance.notify();
							}
						}
					} );
					dialog_builder.create().show();
				}
			};
			// The lock is taken before posting the dialog, so the button's notify() cannot run
			// before this thread starts waiting. wait() releases the lock, which lets the UI
			// thread's synchronized block enter.
			synchronized( Activity.instance ) {
				Activity.instance.runOnUiThread( runnable );
				try
				{
					Activity.instance.wait();
				}
				catch( final InterruptedException e )
				{
					// continue without waiting
				}
			}
		}
	}
	
	// NOTICE: Must only pass arrays with 1-3 elements; returns the index of the pressed button
	private static int showModal( final String title, final String[] buttons, final String tag, final String message ) {
		// A one-element array lets the listener, an inner class, hand the button index back to
		// this method.
		final int[] result = new int[ 1 ];
		final Runnable runnable = new Runnable()
		{
			// One listener serves every button and turns Android's button constant into an index
			// into buttons.
			private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					int button_index = -1;
					switch( which ) {
					case DialogInterface.BUTTON_NEUTRAL:
						button_index = 1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						button_index = 0;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// With two buttons the positive button holds buttons[1]; with three it
						// holds buttons[2]. The neutral button always holds buttons[1]. For {"No",
						// "Later", "Yes"}, pressing "Yes" gives 2.
						button_index = ( buttons.length == 2 ) ? 1 : 2;
						break;
					default:
						break;
					}
					// The index is written under the same monitor the caller waits on, so the
					// caller sees it after it wakes.
					synchronized( Activity.instance ) {
						result[0] = button_index;
						Activity.instance.notify();
					}
				}
			};
			
			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder( Activity.instance, R.style.material_dialog );
				builder.setCancelable( false ).setTitle( title ).setMessage( tag + "\n" + message ).setNegativeButton( buttons[0], listener ); // minimum of 1 required
				if( buttons.length == 2 ) {
					builder.setPositiveButton( buttons[1], listener );
				} else if( buttons.length >= 3 ) {
					builder.setNeutralButton( buttons[1], listener );
					builder.setPositiveButton( buttons[2], listener );
				}
				builder.create().show();
			}
		};
		// Same wait-and-notify pattern as the one-button showModal. The lock is held across
		// posting and waiting, and the caller is blocked only when it is not on the UI thread.
		if( !isUiThread() ) {
			synchronized( Activity.instance ) {
				Activity.instance.runOnUiThread( runnable );
				try
				{
					Activity.instance.wait();
				}
				catch( final InterruptedException e )
				{
					// continue without waiting
				}
			}
		}
		return result[0];
	}
	
	// ======== CLIPBOARD ========
	
	public static boolean clipboardHasText() {
		// Reports whether any primary clip exists, whatever its type.
		return clipboardManager.hasPrimaryClip();
	}
	
	public static String clipboardGetText() {
		// Takes only the first item. coerceToText also turns URI or intent items into text.
		ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt( 0 );
		return item.coerceToText( com.evrevel.client.Application.instance ).toString();
	}
	
	public static void clipboardSetText( final String text ) {
		// Posts the change to the UI thread and returns before the clipboard is updated. The clip
		// is labelled "plain text" with the plain-text MIME type.
		Activity.instance.runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				ClipData.Item item = new ClipData.Item( text );
				ClipDescription description = new ClipDescription( "plain text", new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN } );
				ClipData clip = new ClipData( description, item );
				clipboardManager.setPrimaryClip( clip );
			}
		} );
	}
	
	// ======== EMAIL ========
	
	@TargetApi( Build.VERSION_CODES.N )
	@SuppressWarnings( "deprecation" )
	public static Spanned fromHtml( String text ) {
		// API 24 and above use the legacy parsing mode, which matches the behaviour of the
		// one-argument method used on older versions.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml( text, Html.FROM_HTML_MODE_LEGACY ) : Html.fromHtml( text );
	}
	
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	public static boolean sendEmail( @NonNull String[] emails, @NonNull String subject, @NonNull String message, boolean is_html ) {
		// ACTION_VIEW with a bare "mailto:" URI lets mail apps pick up the recipients, subject and
		// body from the extras.
		final Intent emailIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "mailto:" ) );
		emailIntent.putExtra( Intent.EXTRA_EMAIL, emails );
		emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
		// The plain-text body is always the message parsed as HTML, so tags are turned into
		// styling even when is_html is false.
		emailIntent.putExtra( Intent.EXTRA_TEXT, fromHtml( message ) );
		// When is_html is set, the raw markup is also attached as the HTML body on API 16 and
		// above.
		if( is_html && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			emailIntent.putExtra( Intent.EXTRA_HTML_TEXT, message );
		}
		try
		{
			// Returns false only when no app can handle the intent. True means an app was started,
			// not that mail was sent.
			Activity.instance.startActivity( emailIntent );
		}
		catch( final ActivityNotFoundException e )
		{
			return false;
		}
		return true;
	}
	
	// ======== SMS ========
	
	// TODO: find good solution to check if messaging is available
	public static boolean hasSmsSupport() {
		return false;
	}
	
	@TargetApi( Build.VERSION_CODES.KITKAT )
	public static boolean sendSms( @NonNull String[] smss, @NonNull String message ) {
		return true;
	}
	
	// ======== CONTACTS ========
	
	public static void getEmailContacts() {
		// Each email row yields one entry, so a contact with two addresses appears twice with the
		// same name.
		final String[][] contacts = queryContacts( ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS );
		onGetEmailContacts( contacts[ 0 ], contacts[ 1 ] );
	}
	
	public static void getPhoneContacts() {
		final String[][] contacts = queryContacts( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER );
		onGetPhoneContacts( contacts[ 0 ], contacts[ 1 ] );
	}
	
	// Returns the display names and the given column of each data row, as two parallel arrays.
	private static String[][] queryContacts( Uri uri, String column ) {
		// The two lists grow in step, one entry each per cursor row, which keeps them parallel.
		final ArrayList< String > names = new ArrayList<>(), values = new ArrayList<>();
		// Column 0 is the display name and column 1 the requested column, in the order of the
		// projection.
		final Cursor cursor = com.evrevel.client.Application.instance.getContentResolver().query( uri, new String[]{ ContactsContract.Contacts.DISPLAY_NAME, column }, null, null, null );
		if( cursor != null ) {
			while( cursor.moveToNext() ) {
				names.add( cursor.getString( 0 ) );
				values.add( cursor.getString( 1 ) );
			}
			cursor.close();
		}
		// A null cursor produces two empty arrays rather than null, so the native callbacks always
		// get arrays.
		return new String[][]{ names.toArray( new String[ 0 ] ), values.toArray( new String[ 0 ] ) };
	}
	
	// ======== BITMAP COMPRESSION ========
	
	public static Bitmap decompressImage( final byte[] img_bytes ) {
		final BitmapFactory.Options img_options = new BitmapFactory.Options();
		// Asks the decoder for 32-bit ARGB output. BitmapFactory returns null when the bytes
		// cannot be decoded.
		img_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray( img_bytes, 0, img_bytes.length, img_options );
	}
	
	// ======== DEBUG ========
	
	private static void startGdbServer() {
	}
	
	// ======== PUBLIC KEY PINNING ========
	
	public static TrustManager[] getTrustManagers( ByteBuffer[] trustedRootCAs ) {
		KeyStore keyStore;
		try
		{
			// Each buffer is parsed as an X.509 certificate and stored under the aliases "ca0",
			// "ca1", and so on. The keystore holds only these roots, so the resulting trust
			// managers accept only chains that lead to one of them.
			keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
			// NOTE: an empty KeyStore has to be loaded before entries can be added
			keyStore.load( null, null );
			CertificateFactory caFactory = CertificateFactory.getInstance( "X.509" );
			// fill KeyStore with trusted root CAs so we can check our ssl certificates against it
			for( int i = 0; i < trustedRootCAs.length; ++i ) {
				// a root CA is nothing more than an X.509 certificate
				keyStore.setCertificateEntry( "ca" + i, caFactory.generateCertificate( new ByteBufferInputStream( trustedRootCAs[ i ] ) ) );
			}
		}
		catch( KeyStoreException e )
		{
			// Every failure to build the store or its certificates returns null instead of
			// throwing, so callers must check the result.
			return null;
		}
		catch( NoSuchAlgorithmException e )
		{
			return null;
		}
		catch( CertificateException e )
		{
			return null;
		}
		catch( IOException e )
		{
			return null;
		}
		TrustManagerFactory tmf = null;
		try
		{
			// Uses the platform's default trust algorithm, backed by the in-memory keystore built
			// above.
			tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		}
		catch( NoSuchAlgorithmException e )
		{
			return null;
		}
		try
		{
			tmf.init( keyStore );
		}
		catch( KeyStoreException e )
		{
			return null;
		}
		return tmf.getTrustManagers();
	}
	
	/**
	 * The timeouts are in seconds and multiplied by 1000. A connection_timeout of 0 makes the
	 * connect wait without limit, and a socket_timeout of 0 or less leaves the read timeout
	 * unchanged. With use_https the returned socket is the TLS layer over the connected plain
	 * socket.
	 */
	public static Socket connectSocket( Socket socket, String host, short port, boolean use_https, final TrustManager[] pinned_trust_managers, int connection_timeout, int socket_timeout )
		throws IOException,
		NoSuchAlgorithmException,
		KeyManagementException
	{
		socket.connect( new InetSocketAddress( host, port ), connection_timeout * 1000 );
		if( socket_timeout > 0 ) {
			socket.setSoTimeout( socket_timeout * 1000 );
		}
		if( use_https ) {
			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			// Passing null trust managers makes the context use the system's default trust store
			// instead of pinned roots.
			sslContext.init( null, pinned_trust_managers, null );
			// manually wrap our socket so we can do cert checking against it
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			// Layers TLS over the already connected socket so the timeouts and connect logic above
			// apply. With autoClose false, closing the TLS socket does not close the underlying
			// socket.
			socket = sslSocketFactory.createSocket( socket, host, port, false );
			SSLSocket sslSocket = (SSLSocket)socket;
			// getSession() runs the handshake if it has not happened yet, so certificate-chain
			// failures surface here as exceptions. The TLS socket does not check the host name
			// itself, so the default verifier is applied to the session next.
			SSLSession sslSession = sslSocket.getSession();
			// check that the host name matches the certificate
			if( !HttpsURLConnection.getDefaultHostnameVerifier().verify( host, sslSession ) ) {
				socket.close();
				String error = "Incorrect hostname: " + sslSession.getPeerPrincipal() + ", expected: " + host;
				throw new SSLHandshakeException( error );
			}
		}
		return socket;
	}
	
	// ======== REGEX ========
	
	public static Pattern regexCompile( String regexPattern ) {
		// Every pattern is compiled case-insensitively.
		return Pattern.compile( regexPattern, Pattern.CASE_INSENSITIVE );
	}
	
	public static String regexReplace( Pattern pattern, String targetString, String replaceString ) {
		// Replaces every match. '$' and '\' in replaceString are treated as group references and
		// escapes, as Matcher.replaceAll defines.
		return pattern.matcher( targetString ).replaceAll( replaceString );
	}
	
	public static boolean regexMatches( Pattern pattern, String searchString ) {
		return pattern.matcher( searchString ).find(); // matches requires the entire searchString to match pattern...
	}

	// ======== META ========
	
	private static void javaCrash() {
		// Posts a NullPointerException to the UI thread, so the crash happens there and not on the
		// caller's thread. Nothing happens while no activity exists.
		if( Activity.instance != null ) {
			Activity.instance.runOnUiThread( new Runnable()
			{
				@Override
				public void run() {
					String text = null;
					text.concat( text );
				}
			} );
		}
	}
}
