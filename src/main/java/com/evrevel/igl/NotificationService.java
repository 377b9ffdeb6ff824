package com.evrevel.igl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrevel.client.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Background Intent Service, that
 * is capable of handling push notifications from
 * Google Cloud Messaging (GCM) and local notifications
 */
public class NotificationService extends JobIntentService
	implements
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	static final int ID = 45689;
	static final String TAG = NotificationService.class.getSimpleName();

	private static final String PREF_PUSH_NOTIFICATIONS = "push_notifications";
	public static final String PREF_SENDER_ID = "sender_id";
	private static final Object LOCK = NotificationService.class;
	public static final String PREF_REGISTRAION_ID = "registration_id";

	public static final String PREF_GROUP_TITLE = "group_title";
	public static final String PREF_GROUP_TEXT = "group_text";
	public static final int GROUP_NOTIFICATION_ID = 1337;

	public static final String IUGO_NOTIFICATION_CHANNEL = "IUGO_NotificationChannel";
	public static final String IUGO_HANDLED_NOTIFICATION = "com.evrevel";

	private static PowerManager.WakeLock sWakeLock;

	private MediaPlayer m_MediaPlayer = null;

	public static native void registerPushToken( final String token );

	/**
	 * The service runner, uses the ID and the class name
	 * to enqueue the service.
	 *
	 * @param application Application context
	 * @param intent Intent to run
	 * @param classname Class name of the service class to run
	 */
	public static void runIntentInService(
		Context application,
		Intent intent,
		String classname
	) {
		intent.setClassName( application, classname );
		// All work is enqueued for NotificationService under the fixed job ID, which
		// JobIntentService requires to stay the same for one class. The classname only sets the
		// intent's component.
		enqueueWork( application, NotificationService.class, ID, intent );
	}

	/**
	 * Picks the types of push notifications to handle
	 * @param intent Intent object
	 */
	@Override
	protected void onHandleWork( Intent intent )
	{
		if ( intent != null )
			try {
				String action = intent.getAction();
				if ( action != null ) {
					// Matches the push-message action; every other action but the local one is
					// ignored, and the wake lock is still released below.
					if ( action.equals( "com.google.android.c2dm.intent.RECEIVE" ) )
						handlePushNotification( intent );
					else if ( action.equals( R.string.notification ) ) {
						handleLocalNotification( intent );
					}

				}
			} catch ( Throwable e ) {
				// Release the power lock, so phone can get back to sleep.
				// The lock is reference counted by default, so multiple
				// messages are ok.

				// If GCM_RECEIVE Intent has not been properly handled,
				// ensure that locks are released.
				synchronized ( LOCK ) {
					if ( sWakeLock != null
					&& sWakeLock.isHeld() )
						sWakeLock.release();
				}
				// The lock is released before rethrowing so a failure does not keep the device
				// awake.
				throw e;
			}

		// releases the wake lock
		synchronized ( LOCK ) {
			// Runs for every work item, including a null intent or an unknown action. The held
			// check keeps release from being called on a lock that is no longer held.
			if ( sWakeLock != null
			&& sWakeLock.isHeld() )
				sWakeLock.release();
		}
	}

	/**
	 * Handles local notification
	 * @param intent Intent object
	 */
	protected void handleLocalNotification( Intent intent )
	{
		// Extract the local notification information
		String title = intent.getExtras().getString( "notify_title" );
		String description = intent.getExtras().getString( "notify_body" );
		String sound_path = intent.getExtras().getString( "notify_sound_path" );
		int badge_number = intent.getExtras().getInt( "notify_badge_number" );
		long time_stamp = intent.getExtras().getLong( "time_stamp" );
		int id = intent.getExtras().getInt( "notify_id" );
		boolean can_group = intent.getExtras().getBoolean( "can_group", true );
		Uri data = intent.getData();

		Helper.Log( TAG, description );

		// checks if we should group local notifications
		// and if so group notifications
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !can_group || !groupLocalNotifications( id, description ) )
		{
			// Creates and builds the notification
			NotificationCompat.Builder noti = CreateNotificationBuilder();

			// Sets the title and body text, along with the number badge
			noti.setContentTitle( title );
			noti.setContentText( description );
			if ( badge_number != 0 )
				noti.setNumber( badge_number );

			// Sets the small icon and stamps the time
			noti.setSmallIcon( R.drawable.notification );
			// Seconds to milliseconds, e.g. 90 becomes 90000.
			noti.setWhen( time_stamp * 1000 );

			noti.setStyle( new NotificationCompat.BigTextStyle().bigText( description ) );
			noti.setColor( ContextCompat.getColor( this, R.color.notification ) );

			// Create an internal intent, to launch the app when you click on the notification
			Intent resultIntent = new Intent( this, com.evrevel.client.Activity.class );
			resultIntent.setData( data );
			resultIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			noti.setContentIntent( PendingIntent.getActivity( this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT ) );

			Notification notification = noti.build();

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// Shows the notification
			NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.notify( id, notification );
		}

		// Only prepare the sound if we have a sound
		if ( !sound_path.equals( "null" ) && m_MediaPlayer == null )
		{
			m_MediaPlayer = new MediaPlayer();
			m_MediaPlayer.setAudioStreamType( AudioManager.STREAM_NOTIFICATION );

			// Attempts to set the data source for the media player, and releases if there is an
			// error
			try {
				m_MediaPlayer.setDataSource( this, Uri.parse( "file://" + sound_path ) );
			} catch ( Exception e ) {
				e.printStackTrace();
				m_MediaPlayer.release();
				m_MediaPlayer = null;
				return;
			}
			m_MediaPlayer.setOnPreparedListener( this );
			m_MediaPlayer.setOnCompletionListener( this );
			m_MediaPlayer.setOnErrorListener( this );
			m_MediaPlayer.prepareAsync();
		}
	}

	/**
	 * Handles Media Player logic once prepared
	 * @param mp Media player object
	 */
	@Override
	public void onPrepared( MediaPlayer mp )
	{
		mp.start();
	}

	/**
	 * Once the Media player has finished, release media player
	 * @param mp Media Player object
	 */
	@Override
	public void onCompletion( MediaPlayer mp )
	{
		if ( m_MediaPlayer != null )
		{
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
	}

	/**
	 * If there is an error, log that error, release the Media Player and return false
	 * @param mp Media Player object
	 * @param what Error code
	 * @param extra Error extra info
	 * @return false
	 */
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		Helper.Log( TAG, "error: " + what + ", " + extra );
		if ( m_MediaPlayer != null )
		{
			m_MediaPlayer.release();
			m_MediaPlayer = null;
		}
		// Returning false makes MediaPlayer also call onCompletion. The null check there keeps the
		// player from being released twice.
		return false;
	}

	private NotificationCompat.Builder CreateNotificationBuilder() {
		// On API 26 and above the notification is posted to the IUGO_NOTIFICATION_CHANNEL channel.
		// The constructor without a channel is used below that.
		return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
			new NotificationCompat.Builder( getApplicationContext(), IUGO_NOTIFICATION_CHANNEL ) :
			new NotificationCompat.Builder( getApplicationContext() )
		);
	}

	private boolean groupLocalNotifications( int id, String description )
	{
		final NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		final SharedPreferences pref = getSharedPreferences( PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE );
		final String title = pref.getString( PREF_GROUP_TITLE, "" );
		// An empty group title turns grouping off. The caller then posts the notification on its
		// own and group_notify.txt is left untouched.
		if ( title.isEmpty() )
			return false;

		final String text = pref.getString( PREF_GROUP_TEXT, "" );

		// A TreeMap keyed by notification ID orders the inbox lines by ascending ID and lets a
		// repeated ID replace its older text.
		Map< Integer, String > notifications = new TreeMap<>();
		try {
			File inputFile = new File( getFilesDir(), "group_notify.txt" );
			DataInputStream datain = new DataInputStream(
				new FileInputStream( inputFile )
			);
			try {
				for ( ;; ) {
					int entryId = datain.readInt();
					String entryText = datain.readUTF();

					// Each stored entry's own notification is cancelled because the summary below
					// lists it instead.
					notificationManager.cancel( entryId );

					notifications.put( entryId, entryText );
				}
			} catch ( EOFException e ) {
				// The file is deleted once fully read. It is rewritten below with the merged set,
				// including the new entry.
				inputFile.delete();
			} finally {
				datain.close();
			}
		} catch ( FileNotFoundException e ) {
			// first time just create a new file and do nothing
		} catch ( IOException e ) {
			Helper.Log( TAG, "failed to read group_notify.txt" );
		}

		// Add the new notification
		notifications.put( id, description );

		// With only the new entry, no summary is posted. The entry is still saved, so the next
		// notification folds it into the group.
		if ( notifications.size() > 1 )
		{
			final NotificationCompat.Builder noti =
				CreateNotificationBuilder();
			noti.setContentTitle( title );
			noti.setContentText( text );
			noti.setNumber( notifications.size() );
			noti.setSmallIcon( R.drawable.notification );
			noti.setColor( ContextCompat.getColor( this, R.color.notification ) );

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			for ( String entry : notifications.values() )
				inboxStyle.addLine( entry );
			inboxStyle.setSummaryText( text );

			noti.setStyle( inboxStyle );

			final Intent resultIntent = new Intent( this, com.evrevel.client.Activity.class );
			resultIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			noti.setContentIntent( PendingIntent.getActivity( this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT ) );

			final Notification notification = noti.build();

			notification.flags = Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify( GROUP_NOTIFICATION_ID, notification );
		}

		try {
			DataOutputStream dataout = new DataOutputStream(
				new FileOutputStream(
					new File( getFilesDir(), "group_notify.txt" ),
					false
				)
			);

			// Each record is a 4-byte int ID followed by writeUTF text, the same layout the read
			// loop above expects.
			try {
				for ( Map.Entry< Integer, String > entry : notifications.entrySet() ) {
					dataout.writeInt( entry.getKey() );
					dataout.writeUTF( entry.getValue() );
				}

				dataout.flush();
			} finally {
				dataout.close();
			}
		} catch ( FileNotFoundException e ) {
			Helper.Log( TAG, "failed to create/open group_notify.txt" );
		} catch ( IOException e ) {
			Helper.Log( TAG, "failed to write group_notify.txt" );
		}

		// True means the summary under GROUP_NOTIFICATION_ID replaced an individual notification.
		return notifications.size() > 1; // it's greater than 0 but it's only one we dont need to notify
	}

	/**
	 * Sets up notification grouping
	 * @param title Title of the grouped notificaitons
	 * @param text Text of the grouped notificaitons
	 */
	public static void SetupGroupNotification(
		final String title,
		final String text
	) {
		// Settings are stored only on API 16 and above, matching the version check that enables
		// grouping.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			SharedPreferences pref =
				Activity.instance.getSharedPreferences(
					PREF_PUSH_NOTIFICATIONS,
					Context.MODE_PRIVATE
				);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString( PREF_GROUP_TITLE, title );
			editor.putString( PREF_GROUP_TEXT, text );
			editor.apply();
		}
	}

	/**
	 * Sets up a local notification for the player
	 * @param id ID of the local notification
	 * @param time_stamp Time stamp that the notification should be at
	 * @param title Title string of the notification
	 * @param description Description string of the notification
	 * @param badge_number sets the badge of the notification
	 * @param sound_path Sound path of the local notification
	 * @param uri URI of the notification
	 */
	public static void ScheduleLocalNotification(
		int id,
		long time_stamp,
		String title,
		String description,
		int badge_number,
		String sound_path,
		String uri
	) {
		Intent intent = new Intent( R.string.notification );
		intent.setClass( Activity.instance, AlarmReceiver.class );

		// Sets the URI if available and sets can_group to false
		if ( !uri.equals( "null" ) ) {
			intent.setData( Uri.parse( uri ) );
			// A notification scheduled with a URI is never grouped, so its own content intent
			// keeps the URI.
			intent.putExtra( "can_group", false );
		}

		// Sets all of the extra data/information for the notification
		intent.putExtra( "notify_title", title );
		intent.putExtra( "notify_body", description );
		intent.putExtra( "notify_sound_path", sound_path );
		intent.putExtra( "notify_badge_number", badge_number );
		intent.putExtra( "notify_id", id );
		intent.putExtra( "time_stamp", time_stamp );
		intent.putExtra( IUGO_HANDLED_NOTIFICATION, 1 );

		// A PendingIntent is matched by action, data, class and request code, never by extras. Two
		// schedules with the same time stamp and URI therefore share one alarm, and
		// FLAG_UPDATE_CURRENT keeps the later extras. The cast keeps only the low 32 bits of the
		// time stamp.
		PendingIntent sender = PendingIntent.getBroadcast( Activity.instance, (int) time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		// The time stamp and URI are logged before the alarm is set, so
		// CancelAllLocalNotifications can rebuild this PendingIntent even if setting the alarm
		// fails.
		LogTimeStampAndURI( time_stamp, uri );
		try {
			// time_stamp is in seconds and RTC_WAKEUP takes milliseconds, e.g. 60 becomes 60000.
			Helper.alarmManager.set( AlarmManager.RTC_WAKEUP, time_stamp * 1000, sender );
		} catch ( Exception e ) {
			Helper.Log( TAG, e.getMessage() );
		}
	}

	/**
	 * Cancels a local notification
	 * @param id ID of local notification to cancel
	 * @param time_stamp Time stamp associated with the notification
	 * @param uri URI associated with the notification
	 * @return boolean type
	 */
	public static boolean CancelLocalNotification( int id, long time_stamp, String uri )
	{
		// This intent must match the scheduled one in action, data, class and request code, or the
		// alarm is not found. Extras play no part in the match.
		Intent intent = new Intent( R.string.notification );
		if ( !uri.equals( "null" ) ) {
			intent.setData( Uri.parse( uri ) );
			intent.putExtra( "can_group", false );
		}
		intent.setClass( Activity.instance, AlarmReceiver.class );
		PendingIntent sender = PendingIntent.getBroadcast( Activity.instance, (int)time_stamp, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		Helper.alarmManager.cancel( sender );

		sender.cancel();

		// Also removes the notification if it is already showing. The result is always true
		// whether or not anything was scheduled.
		Helper.notificationManager.cancel( id );

		RemoveTimeStamp( time_stamp );

		return true;
	}

	/**
	 * Cancels any and all local notifications
	 */
	public static void CancelAllLocalNotifications()
	{
		// The old binary file is migrated first so its time stamps are cancelled too.
		UpdateOld_local_notify();
		try {
			File datafile = new File( Activity.instance.getFilesDir(), "local_notifications.txt" );
			BufferedReader datain = new BufferedReader( new FileReader( datafile ) );
			try {
				for ( ; ; ) {
					String line = datain.readLine();

					if ( line == null )
						break;

					if ( line == "" )
						throw new EOFException();

					int commaPos = line.indexOf( ',' );
					int size = line.length();

					// Each line is "timestamp" or "timestamp,uri". Without a comma the URI is
					// empty and no data is set on the intent.
					long timeStamp = commaPos >= 0 ? Long.valueOf( line.substring( 0, commaPos ) ) : Long.valueOf( line );
					String uri = commaPos >= 0 ? line.substring( commaPos + 1, size ) : "";

					Helper.Log( TAG, "removing: " + Long.toString( timeStamp ) + ", uri: " + uri );

					Intent intent = new Intent( R.string.notification );
					intent.setClass( Activity.instance, AlarmReceiver.class );
					if ( !uri.equals( "null" ) && !uri.equals( "" ) ) {
						intent.setData( Uri.parse( uri ) );
						intent.putExtra( "can_group", false );
					}
					PendingIntent sender = PendingIntent.getBroadcast( Activity.instance, (int)timeStamp, intent, PendingIntent.FLAG_CANCEL_CURRENT );

					Helper.alarmManager.cancel( sender );

					sender.cancel();
				}
			} catch ( EOFException e ) {
				Helper.Log( TAG, "end of file reached" );
			}
			datain.close();
			// delete the file after clearing all the notifications
			datafile.delete();
		} catch ( FileNotFoundException e ) {
			// no scheduled notifications
		} catch ( IOException e ) {
			// Act: Ignore error
		}

		// Clear Grouped notifications
		Helper.notificationManager.cancelAll();
		try {
			final File group_notify = new File( Activity.instance.getFilesDir(), "group_notify.txt" );
			group_notify.delete();
		} catch ( NullPointerException e ) {
			// no local notifications to clear.
		}
	}

	/**
	 * Logs the time stamp and the URI
	 * @param time_stamp Time stamp of the notification
	 * @param uri URI of the notification
	 */
	private static void LogTimeStampAndURI( long time_stamp, String uri )
	{
		try {
			File f = new File( Activity.instance.getFilesDir(), "local_notifications.txt" );
			BufferedWriter dataout = new BufferedWriter( new FileWriter( f, true ) );
			// Appends one line in the format the cancel and remove methods parse: the time stamp,
			// then ",uri" unless the URI is the literal "null".
			try {
				dataout.write( Long.toString( time_stamp ) );
				if ( !uri.equals( "null" ) )
					dataout.write( "," + uri );
				dataout.newLine();
				dataout.flush();
			} finally {
				dataout.close();
			}
		} catch ( FileNotFoundException e ) {
			// file not found yet
			Helper.Log( TAG, "failed to create/open local_notifications.txt" );
		} catch ( IOException e ) {
			// Act: Ignore error
			Helper.Log( TAG, "failed to add int to data stream" );
		}
	}

	/**
	 * Removes the time stamp of the notification
	 * @param time_stamp Time stamp to remove
	 */
	private static void RemoveTimeStamp( long time_stamp )
	{
		try {
			File datafile = new File( Activity.instance.getFilesDir(), "local_notifications.txt" );
			BufferedReader datain = new BufferedReader( new FileReader( datafile ) );
			File newdatafile = new File( Activity.instance.getFilesDir(), "local_notifications_temp.txt" );
			BufferedWriter dataout = new BufferedWriter( new FileWriter( newdatafile ) );
			try {
				for ( ; ; ) {
					String line = datain.readLine();
					if ( line == null )
						throw new EOFException();
					int commaPos = line.indexOf( ',' );
					long timeStampIn = commaPos >= 0 ? Long.valueOf( line.substring( 0, commaPos ) ) : Long.valueOf( line );

					// Every line with this time stamp is dropped, whatever its URI.
					if ( timeStampIn != time_stamp ) {
						dataout.write( line );
						dataout.newLine();
					}
				}
			} catch ( EOFException e ) {
				// end of file reached
			} finally {
				datain.close();
				dataout.close();
			}
			// The filtered copy replaces the original file.
			newdatafile.renameTo( datafile );
		} catch ( FileNotFoundException e ) {
			// file not found yet
			Helper.Log( TAG, "failed to create/open local_notifications.txt" );
		} catch ( IOException e ) {
			// Act: Ignore error
			Helper.Log( TAG, "failed to add int to data stream" );
		}
	}

	/**
	 * Moves the time stamps of the old binary local_notify.txt
	 * into local_notifications.txt
	 */
	private static void UpdateOld_local_notify()
	{
		Helper.Log( TAG, "Updating the old notification file" );
		try {
			File datafile = new File( Activity.instance.getFilesDir(), "local_notify.txt" );
			DataInputStream datain = new DataInputStream( new FileInputStream( datafile ) );

			try {
				File f = new File( Activity.instance.getFilesDir(), "local_notifications.txt" );
				BufferedWriter dataout = new BufferedWriter( new FileWriter( f, true ) );

				try {
					for ( ; ; ) {
						// The old file holds raw 8-byte longs. They are re-written as text lines
						// with no URI, and the old file is then deleted so the migration runs only
						// once.
						long timeStamp = datain.readLong();
						Helper.Log( TAG, "removing: " + Long.toString( timeStamp ) );
						dataout.write( Long.toString( timeStamp ) );
						dataout.newLine();
					}
				} catch ( EOFException e ) {
					// delete the file after clearing all the notifications
					datafile.delete();

					// write out the file, which is closed below
					dataout.flush();
				} finally {
					dataout.close();
				}
			} catch ( FileNotFoundException e ) {
				Helper.Log( TAG, "Unable to create/open local_notifications.txt" );
			} finally {
				datain.close();
			}
		} catch ( FileNotFoundException e ) {
			Helper.Log( TAG, "Unable to create/open -> No need to update: local_notify.txt" );
		} catch ( IOException e ) {
			Helper.Log( TAG, "failed to read or write data" );
		}
	}

	/**
	 * Checks to see if the user has notifications enabled
	 * @return true if notifications are enabled
	 */
	public static boolean AreNotificationsEnabled()
	{
		NotificationManagerCompat notifManager = NotificationManagerCompat.from( Application.instance );
		return notifManager.areNotificationsEnabled();
	}

	/**
	 * Connects to Google Cloud Messaging and sets up the push
	 * @param sender_id Sender ID
	 */
	public static void RegisterForPushNotifications( final String sender_id )
	{
		Helper.Log( TAG, "## Attempting RegisterForPushNotifications" );
		SharedPreferences pref = Activity.instance.getSharedPreferences( PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE );
		String token = pref.getString( PREF_REGISTRAION_ID, null );
		String saved_sender_id = pref.getString( PREF_SENDER_ID, "" );

		// Reuses the saved registration token for the same sender
		if ( saved_sender_id.equals( sender_id ) && token != null ) {
			registerPushToken( token );
		} else {
			// GoogleCloudMessaging.register blocks on the network, so it runs on its own thread.
			// registerPushToken is then called from that thread rather than the caller's.
			new Thread( TAG + ".RegisterForPushNotifications" ) {
				@Override
				public void run() {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( Activity.instance );
					try {
						String registration_id = gcm.register( sender_id );
						SharedPreferences pref = Activity.instance.getSharedPreferences( PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE );

						SharedPreferences.Editor editor = pref.edit();
						editor.putString( PREF_REGISTRAION_ID, registration_id );
						editor.putString( PREF_SENDER_ID, sender_id );
						editor.apply();

						NotificationService.registerPushToken( registration_id );
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * GCM notification handler
	 * @param intent Received GCM intent
	 */
	private void handlePushNotification( Intent intent )
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );
		// Only the "gcm" message type with a non-empty bundle posts a notification.
		String messageType = gcm.getMessageType( intent );

		if ( !extras.isEmpty() && "gcm".equals( messageType ) )
		{
			// get data
			String title = extras.getString( "title" );
			String body = extras.getString( "alert" );

			Helper.Log( TAG, body );

			// parse out badge ( set to zero by default )
			int badge = 0;
			try {
				// A missing badge makes parseInt throw NumberFormatException, so the badge stays 0
				// and no number is shown.
				badge = Integer.parseInt( extras.getString( "badge" ) );
			} catch ( NumberFormatException e ) { }

			// if a notify id was provided, use that. IDs below 1000 are shifted up by 1000.
			// if not, use the generated one based on the seconds from 1970
			int id;
			try {
				id = Integer.parseInt( extras.getString( "notify_id" ) );
				if ( id < 1000 )
					id += 1000;
			} catch ( NumberFormatException e ) {
				// The fallback ID is seconds since 1970 cast to int.
				id = (int)( System.currentTimeMillis() / 1000 );
			}

			NotificationCompat.Builder noti = CreateNotificationBuilder();
			noti.setContentTitle( title );
			noti.setContentText( body );
			if ( badge != 0 )
				noti.setNumber( badge );
			noti.setSmallIcon( R.drawable.notification );
			noti.setStyle( new NotificationCompat.BigTextStyle().bigText( body ) );
			noti.setColor( ContextCompat.getColor( this, R.color.notification ) );

			// build notification
			Intent resultIntent;
			String action = extras.getString( "action" );
			// Only actions using the app's own scheme open as ACTION_VIEW links. Any other action
			// opens the app's main activity.
			if ( action != null && action.startsWith( R.string.notification_action_scheme ) )
				resultIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( action ) );
			else
				resultIntent = new Intent( this, com.evrevel.client.Activity.class );
			resultIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			// Request code 0 with FLAG_UPDATE_CURRENT means pushes whose intents match share one
			// PendingIntent.
			noti.setContentIntent( PendingIntent.getActivity( this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT ) );
			Notification notification = noti.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.notify( id, notification );
		}
	}
}
