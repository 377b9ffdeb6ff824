/*
 * Tests crash-report handling at game start. Each test puts dump or stacktrace files in the
 * HockeyApp files folder and starts the game. The resulting uploads go to a local HTTP server. The
 * tests then check the engine calls made about the crash and which files remain. The static port,
 * status and body are shared with the server's handler thread: a test sets status before
 * Game.start(), while body holds the last request and uploads every one. Uploads run on threads
 * named HOCKEYAPP_LOG., which joinUploads waits for before anything is checked.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;

import com.evrevel.igl.Game;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.hockeyapp.android.Constants;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Crash reports. */
@RunWith(RobolectricTestRunner.class)
public class HockeyTest {
  /**
   * port changes with each setUp's server; the URL handler reads it when a connection opens, so
   * redirects follow the current server.
   */
  static int port, status;
  static String body;
  static boolean routed;
  /**
   * Synchronized because the server's handler thread appends while the test thread reads.
   */
  static final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
  HttpServer server;
  File dir;

  /**
   * Every https URL (the upload names a fixed host) goes to a local crash server on 127.0.0.1 (the factory
   * can be set once a JVM), which keeps the names of each upload's parts and answers with status.
   * A first run sets up the HockeyApp folder; the files are then left for the next start.
   */
  @Before public void setUp() throws Exception {
    if (!routed) {
      routed = true;
      // Returning null for other protocols leaves their default handlers in place.
      URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL u) throws IOException {
          // Keeps path and query (getFile) but swaps scheme, host and port for plain HTTP to the
          // local server.
          return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
        }
      });
    }
    // Port 0 lets the system pick a free port; backlog 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      // Collects each part's name in order after the request path, e.g. "userID contact
      // attachment0 description log".
      Matcher m = Pattern.compile("form-data; name=\"(\\w+)\"").matcher(body);
      StringBuilder names = new StringBuilder(exchange.getRequestURI().getPath());
      while (m.find()) names.append(' ').append(m.group(1));
      uploads.add(names.toString());
      // The declared length 2 matches the "ok" body written below.
      exchange.sendResponseHeaders(status, 2);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("ok".getBytes());
      }
    });
    server.start();
    port = server.getAddress().getPort();
    // Cleared before Game.start(), so only uploads from this test's starts are counted.
    uploads.clear();
    Game.start();
    dir = new File(Constants.FILES_PATH);
    ShadowLog.clear();
  }

  @After public void tearDown() {
    server.stop(0);
  }

  static File put(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes());
    // The fixed time of 1500000000000 ms appears in setCrash as 1500000000 seconds.
    f.setLastModified(1500000000000L);
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  static void joinUploads() throws Exception {
    // Waits up to 20 seconds for each upload thread still running.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("HOCKEYAPP_LOG.")) t.join(20000);
  }

  static String ident() {
    // A null identifier is matched as an empty field in the setCrash line.
    return Constants.CRASH_IDENTIFIER == null ? "" : Constants.CRASH_IDENTIFIER;
  }

  static boolean logged(String text) {
    // Matches by prefix, so messages with trailing detail still count.
    return ShadowLog.getLogsForTag("HOCKEYAPP_LOG").stream().anyMatch(i -> i.msg.startsWith(text));
  }

  static File[] files(String suffix) {
    return new File(Constants.FILES_PATH).listFiles((d, n) -> n.endsWith(suffix));
  }

  /** A failed upload keeps the dump for the next start; its log and description are made anew then. */
  @Test public void nativeDumpIsReportedAndKeptWhenUploadFails() throws Exception {
    // A 500 reply makes the upload fail.
    status = 500;
    File dump = put(dir, "abc.dmp", "MDMP");
    Game.start();
    assertTrue(Game.engine().contains("setupBreakpad " + Constants.FILES_PATH));
    // setCrash carries the dump's base name "abc", the identifier and the file time in seconds.
    assertTrue(Game.engine().contains("setCrash abc " + ident() + " 1500000000"));
    joinUploads();
    assertEquals(1, uploads.size());
    assertTrue(logged("Uploading crash report to HockeyApp"));
    assertFalse(logged("Finished uploading"));
    assertTrue(dump.exists());
    assertTrue(body, body.contains("\r\n\r\nPackage: com.wb.shadowofwar\nVersion Code: " + Constants.APP_VERSION + "\n"));
    assertTrue(body, body.contains("\n\nMinidumpContainer\r\n"));
    assertTrue(body, body.contains("\r\n\r\nUserId: 1\nRealmId: 2\nMessage: stand-in crash message\n\nstand-in engine log\r\n"));
    // Temporary .faketrace and .description files are removed even when the upload fails.
    assertEquals(0, files(".faketrace").length);
    assertEquals(0, files(".description").length);
    // hockey.version is rewritten with the current version on start.
    assertEquals(Constants.APP_VERSION, read(new File(dir, "hockey.version")));
  }

  /** Uploads run at once, each with a description of its own; one upload's clean-up leaves the others' files. */
  @Test public void severalDumpsUploadAndAreDeleted() throws Exception {
    // 201 counts as a successful upload, so the dumps are deleted.
    status = 201;
    put(dir, "abc.dmp", "MDMP");
    put(dir, "def.dmp", "MDMP");
    Game.start();
    joinUploads();
    String fields = "/api/2/apps/0123456789abcdef0123456789abcdef/crashes/upload userID contact attachment0 description log"; // the engine's id
    // Both dumps must be uploaded, each with the same five fields in the same order.
    assertEquals(List.of(fields, fields), uploads);
    assertEquals(0, files(".dmp").length);
    assertEquals(0, files(".faketrace").length);
    assertEquals(0, files(".description").length);
  }

  @Test public void dumpFromAnotherVersionIsDropped() throws Exception {
    // A recorded version of "1" differs from the current one, so the dump is logged as ignored and
    // deleted.
    put(dir, "hockey.version", "1");
    File old = put(dir, "old.dmp", "MDMP");
    Game.start();
    joinUploads();
    assertTrue(logged("Device had a crash from a past version 1. Crash ignored."));
    assertFalse("not blamed on this version at the next start", old.exists());
    assertEquals(0, files(".faketrace").length);
    assertEquals(0, files(".description").length);
    assertEquals(Constants.APP_VERSION, read(new File(dir, "hockey.version")));
  }

  @Test public void javaCrashIsReportedToTheEngine() throws Exception {
    // A .stacktrace file is also reported as setCrash, with its base name "def".
    put(dir, "def.stacktrace", "Package: com.wb.shadowofwar\n\njava.lang.RuntimeException: x\n");
    Game.start();
    assertTrue(Game.engine().toString(), Game.engine().contains("setCrash def " + ident() + " 1500000000"));
  }
}
