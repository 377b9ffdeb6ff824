/*
 * Tests the Helper services that native code calls, against Robolectric shadows of memory, Wi-Fi,
 * connectivity, clipboard, activities and content providers, and against a local TLS server. setUp
 * starts the game activity through Game.start(), and Helper reads its system services through
 * static fields such as activityManager and connectivityManager, which the tests reach through
 * shadowOf. Tests that change the JVM-wide locale or time zone rely on tearDown to restore the
 * values saved when the instance was created. Contacts is a fake contacts provider that is
 * registered only inside the test that uses it.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Helper services native code calls. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
  /**
   * Base64 DER certificates for a CA and a server, used only by the TLS test. The test expects the
   * server certificate to verify against CA and to match the host name localhost but not
   * 127.0.0.1.
   */
  static final String CA = "MIIBcDCCARegAwIBAgIUCeiPvUmjDrwxsiIowp9SjfuFgqIwCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCQ0EwIBcNMjYxMjE3MjEwNjMyWhgPMjEyNjExMjMyMTA2MzJaMA0xCzAJBgNVBAMMAkNBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEdFLwu7MFdd3F2C2JgeyaTdv/FTNiBKhTscTY2uKfpiJbgxImhHZ+ai2GAQuCjExHmtlZo9uCxfOP4bd+0XdtP6NTMFEwHQYDVR0OBBYEFDuNlmNsQT4u9DgJTzfEsrHNj0CHMB8GA1UdIwQYMBaAFDuNlmNsQT4u9DgJTzfEsrHNj0CHMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgUb5DHBf9Rbv3bPUGot1PFI+K2btv2lQQ38j7P/Zo/QACIH1ugXt4RYno5nikcWqsILq+VUlJiuufdEpYvWptbYAx";
  static final String SERVER = "MIIBfTCCASOgAwIBAgIUBS14nkU2uRVXOGyS3BgCpwKgj2IwCgYIKoZIzj0EAwIwDTELMAkGA1UEAwwCQ0EwIBcNMjYxMjE3MjEwNjMzWhgPMjEyNjExMjMyMTA2MzNaMBQxEjAQBgNVBAMMCWxvY2FsaG9zdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHZctRZ1nR+UnSnHxtd/MetNMi/OChVenmTm2h2FN//dSThnuA3WW3+8zPZJiI66dvoeazTzf9nb0vdxeB76He6jWDBWMBQGA1UdEQQNMAuCCWxvY2FsaG9zdDAdBgNVHQ4EFgQUDcbRVGiNMcp3bId+PPch8w2BKvIwHwYDVR0jBBgwFoAUO42WY2xBPi70OAlPN8Sysc2PQIcwCgYIKoZIzj0EAwIDSAAwRQIhAIQzE/AiDpusjnqRmCz0GqIWESGTd8h+KspIYxYhZKn6AiAYrPzMo8trH26EqVctjjxYESJnVkGyIwuJVApa33Rztw==";
  /**
   * Base64 PKCS#8 EC private key for the server certificate, loaded through PKCS8EncodedKeySpec.
   */
  static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQghl3As0QOXuFpPykMckEeTm5VXmKvAgktKblPbOWGDrKhRANCAAR2XLUWdZ0flJ0px8bXfzHrTTIvzgoVXp5k5todhTf/3Uk4Z7gN1lt/vMz2SYiOunb6Hms083/Z29L3cXge+h3u";

  Activity activity;
  /**
   * The defaults are captured when the test instance is created, so tearDown can undo
   * Locale.setDefault and TimeZone.setDefault calls that would otherwise leak into later tests.
   */
  Locale locale = Locale.getDefault();
  TimeZone zone = TimeZone.getDefault();

  @Before public void setUp() throws Exception { activity = Game.start().get(); }

  @After public void tearDown() {
    Locale.setDefault(locale);
    TimeZone.setDefault(zone);
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void appPathsMemoryAndIds() throws Exception {
    // Each path must end with a slash and already exist as a directory.
    for (String path : new String[] {Helper.getFilesPath(), Helper.getDocumentsPath(), Helper.getCachePath()})
      assertTrue(path, path.endsWith("/") && new java.io.File(path).isDirectory());
    assertEquals(Game.obb().getAbsolutePath(), Helper.getAPKExpansionPath());
    assertEquals("Game", Helper.getAppName());
    assertEquals("1.8.2", Helper.getAppVersion());
    assertEquals(53863, Helper.getVersionCode());
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // 300L << 20 is 314572800 bytes (300 MiB), and 2L << 30 is 2147483648 bytes (2 GiB). Helper
    // must report these values exactly as the shadow returns them.
    info.availMem = 300L << 20;
    info.totalMem = 2L << 30;
    info.lowMemory = true;
    shadowOf(Helper.activityManager).setMemoryInfo(info);
    assertTrue(Helper.isLowMemory());
    assertEquals(300L << 20, Helper.getAvailableMemory());
    assertEquals(2L << 30, Helper.getTotalMemory());
    ShadowBuild.setModel("Pixel 7 Pro");
    // The spaces are removed from the model name rather than replaced.
    assertEquals("Pixel7Pro", Helper.getDeviceModelNoSpaces());
    String uuid = Helper.getUUID();
    // The UUID is persisted in the "UUIDs" preferences under UUID_PREF_KEY, so a second init()
    // reads it back instead of creating a new one.
    assertEquals(uuid, activity.getSharedPreferences("UUIDs", Context.MODE_PRIVATE).getString(Helper.UUID_PREF_KEY, null));
    Helper.init();
    assertEquals("kept across starts", uuid, Helper.getUUID());
    Helper.setSharedPreference("game", "k", "v");
    assertEquals("v", Helper.getSharedPreference("game", "k"));
    assertNull(Helper.getSharedPreference("game", "none"));
  }

  /** Wi-Fi off at the first start and, switched on, no address yet: it is switched off again, once only. */
  @Test public void wifiWithoutAddressIsToggledOnce() {
    WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setMacAddress(null);
    shadowOf(wifi).setConnectionInfo(info);
    wifi.setWifiEnabled(false);
    // Clearing the "UUIDs" preferences makes init() treat this as the first start.
    activity.getSharedPreferences("UUIDs", Context.MODE_PRIVATE).edit().clear().commit();
    Helper.init();
    // init() leaves Wi-Fi disabled, as it was, after finding no address.
    assertFalse(wifi.isWifiEnabled());
    // A null MAC address is reported as an empty string.
    assertEquals("", Helper.getMacAddress());
    assertTrue("the next start does not switch it on", activity.getSharedPreferences("UUIDs", Context.MODE_PRIVATE).contains(Helper.MAC_PREF_KEY));
  }

  @Test public void localeSeparatorsDatesAndTimeZone() {
    Locale.setDefault(Locale.GERMANY);
    assertEquals("de_DE", Helper.getLocale());
    assertEquals("de", Helper.getCurrentLanguage());
    assertEquals("DE", Helper.getCountryCode());
    assertEquals("de_DE", Helper.getLocaleList()[0]);
    // The German locale uses a comma as the decimal mark and a dot for grouping.
    assertEquals(',', Helper.getDecimalSeparator());
    assertEquals('.', Helper.getGroupingSeparator());
    Locale.setDefault(new Locale("ru", "RU"));
    assertEquals("no-break space becomes space", ' ', Helper.getGroupingSeparator());
    Locale.setDefault(Locale.US);
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    long t = 1700000000000L; // 2023-11-14 22:13 UTC, 17:13 in New York
    // DATE_FORMAT_SHORT_AND_TIME must equal the short date, a space, and the output of
    // NO_DATE_AND_TIME.
    assertEquals(Helper.getDate(t, Helper.DATE_FORMAT_SHORT) + " " + Helper.getDate(t, Helper.NO_DATE_AND_TIME),
        Helper.getDate(t, Helper.DATE_FORMAT_SHORT_AND_TIME));
    // Format code 99 is not a known constant, and it gives the same output as
    // DATE_FORMAT_SHORT_AND_TIME.
    assertEquals(Helper.getDate(t, Helper.DATE_FORMAT_SHORT_AND_TIME), Helper.getDate(t, 99));
    assertTrue(Helper.getDate(t, Helper.DATE_FORMAT_LONG).contains("2023"));
    assertTrue(Helper.getDate(t, Helper.NO_DATE_AND_TIME).startsWith("5:13"));
    String[] hours = Helper.getTimeList();
    assertEquals(24, hours.length);
    // With the US locale the list uses a 12-hour clock: index 0 is midnight, shown as 12:00, and
    // index 13 is 1 p.m., shown as 1:00.
    assertTrue(hours[0] + " " + hours[13], hours[0].startsWith("12:00") && hours[13].startsWith("1:00"));
    assertEquals("EST", Helper.getShortTimeZone());
    // The details string is the zone ID, its short name in parentheses, and the raw offset in
    // seconds: -5 h × 3600 = -18000.
    assertEquals("America/New_York (EST) offset -18000", Helper.getTimeZoneDetails());
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
    // GMT+05:00 gives 5 × 3600 = 18000 seconds, and a fixed-offset zone has no daylight saving
    // time, so that offset is 0.
    assertEquals(18000, Helper.getTimeZoneOffset());
    assertEquals(0, Helper.getDaylightSavingsOffset());
  }

  private static void net(int type, NetworkInfo.State state) {
    // A null state removes the entry for that network type. Otherwise the entry is an available
    // network in the given state.
    shadowOf(Helper.connectivityManager).setNetworkInfo(type, state == null ? null : ShadowNetworkInfo.newInstance(null, type, 0, true, state));
  }

  @Test public void networkClipboardRegexAndScreens() throws Exception {
    net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
    net(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
    // Wi-Fi is disconnected while mobile is connected, so the result is INTERNET_MOBILE.
    assertEquals(Helper.INTERNET_MOBILE, Helper.getIsInternetConnection());
    net(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
    // Wi-Fi that is still connecting counts as Wi-Fi and is chosen even though mobile stays
    // connected.
    assertEquals(Helper.INTERNET_WIFI, Helper.getIsInternetConnection());
    net(ConnectivityManager.TYPE_WIFI, null);
    net(ConnectivityManager.TYPE_MOBILE, null);
    assertEquals(Helper.INTERNET_NO_CONNECTION, Helper.getIsInternetConnection());

    Game.onGameThread(() -> Helper.clipboardSetText("copied"));
    assertTrue(Helper.clipboardHasText());
    assertEquals("copied", Helper.clipboardGetText());

    java.util.regex.Pattern p = Helper.regexCompile("a+b");
    // "xxAAB!" matches "a+b" anywhere in the text and regardless of case. "ba" fails because no
    // "a" is followed by a "b".
    assertTrue(Helper.regexMatches(p, "xxAAB!"));
    assertFalse(Helper.regexMatches(p, "ba"));
    // In "abxAaB", "ab" and "AaB" each become "-" and the "x" between them stays, giving "-x-".
    assertEquals("-x-", Helper.regexReplace(p, "abxAaB", "-"));

    assertTrue(Helper.isAppInstalled(activity.getPackageName()));
    assertFalse(Helper.isAppInstalled("no.such.app"));

    // With the HTML flag set, the mail intent gets the tag-stripped text as EXTRA_TEXT and the raw
    // markup as EXTRA_HTML_TEXT.
    assertTrue(Helper.sendEmail(new String[] {"a@x"}, "Subject", "<b>Hi</b>", true));
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals("mailto:", mail.getDataString());
    assertArrayEquals(new String[] {"a@x"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    assertEquals("<b>Hi</b>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
    Helper.startActionView("https://example.com/x");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://example.com/x", view.getAction() + " " + view.getDataString());
    Helper.openSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + activity.getPackageName(), settings.getAction() + " " + settings.getDataString());
    // From here on, an intent that no activity resolves fails to start. sendEmail must then return
    // false, and startActionView must return without throwing.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse("no mail app", Helper.sendEmail(new String[] {"a@x"}, "S", "m", false));
    Helper.startActionView("nothing://handles");
    Game.onGameThread(Helper::moveTaskToBackground);
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  /** The device's contacts app: one data row per address or number. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Returns two fixed rows and picks email or phone values by whether the path ends in "emails".
     * The caller's projection must have exactly two columns, name first, or addRow throws.
     */
    @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(columns);
      boolean mail = uri.getPath().endsWith("emails");
      c.addRow(new Object[] {"Ann", mail ? "ann@x" : "555-1"});
      c.addRow(new Object[] {"Bob", mail ? "bob@x" : "555-2"});
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test public void contactsAndBitmapsReachEngine() throws Exception {
    // With no provider registered yet, both lists reach the engine empty.
    Helper.getEmailContacts();
    assertTrue(Game.engine().contains("onGetEmailContacts [] []"));
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    Game.onGameThread(() -> { Helper.getEmailContacts(); Helper.getPhoneContacts(); });
    assertTrue(Game.engine().contains("onGetEmailContacts [Ann, Bob] [ann@x, bob@x]"));
    assertTrue(Game.engine().contains("onGetPhoneContacts [Ann, Bob] [555-1, 555-2]"));

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Encodes a 3×2 PNG so that decompressImage can be checked to restore the exact dimensions.
    Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    Bitmap img = Helper.decompressImage(png.toByteArray());
    assertEquals(3, img.getWidth());
    assertEquals(2, img.getHeight());
  }

  @Test public void tlsChecksCertificateAndHostName() throws Exception {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    Certificate server = cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(SERVER)));
    Certificate ca = cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CA)));
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    // The chain is server then CA, stored under an empty password that kmf.init uses to unlock the
    // key.
    ks.setKeyEntry("s", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))), new char[0], new Certificate[] {server, ca});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, new char[0]);
    SSLContext ctx = SSLContext.getInstance("TLS");
    // The server needs only key managers. The default trust managers and random source are enough
    // for it.
    ctx.init(kmf.getKeyManagers(), null, null);
    SSLServerSocket listener = null;
    for (int port = 20000; listener == null; port++) // the engine passes the port as a short
      try { listener = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1")); } catch (java.io.IOException e) { }
    SSLServerSocket l = listener;
    // Each accepted client gets a handshake and then the single byte 7. Failed handshakes from
    // rejected clients are ignored, and the loop ends only once the listener is closed.
    Thread accept = new Thread(() -> { while (true) try (SSLSocket s = (SSLSocket) l.accept()) { s.startHandshake(); s.getOutputStream().write(7); } catch (Exception e) { if (l.isClosed()) return; } });
    accept.start();
    try {
      TrustManager[] tms = Helper.getTrustManagers(new ByteBuffer[] {ByteBuffer.wrap(Base64.getDecoder().decode(CA))});
      short port = (short) l.getLocalPort();
      // A correct host name and a trust store built from CA let the handshake finish, so the byte
      // 7 can be read.
      Socket s = Helper.connectSocket(new Socket(), "localhost", port, true, tms, 5, 5);
      assertEquals(7, s.getInputStream().read());
      s.close();
      try {
        Helper.connectSocket(new Socket(), "127.0.0.1", port, true, tms, 5, 5);
        fail("wrong host name accepted");
      } catch (SSLHandshakeException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Incorrect hostname"));
      }
      try {
        // With null trust managers the platform roots are used, they do not know this CA, and
        // reading fails with an IOException.
        Helper.connectSocket(new Socket(), "localhost", port, true, null, 5, 5).getInputStream().read();
        fail("root unknown to the platform accepted");
      } catch (java.io.IOException e) { }
      // Bytes that do not parse as a certificate give null instead of an exception.
      assertNull(Helper.getTrustManagers(new ByteBuffer[] {ByteBuffer.wrap(new byte[] {1, 2})}));
    } finally {
      // Closing the listener makes accept throw while isClosed() is true, which ends the accept
      // thread.
      l.close();
    }
  }
}
