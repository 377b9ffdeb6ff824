package com.evrevel.ext;

import static org.junit.Assert.*;

import com.evrevel.igl.Game;
import java.io.File;
import java.nio.file.Files;
import net.hockeyapp.android.Constants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J22 crash reports. */
@RunWith(RobolectricTestRunner.class)
public class HockeyTest {
  File dir;

  /** A first run sets up the HockeyApp folder; the files are then left for the next start. */
  @Before public void setUp() throws Exception {
    Game.start();
    dir = new File(Constants.FILES_PATH);
    ShadowLog.clear();
  }

  static File put(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes());
    f.setLastModified(1500000000000L);
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  static void joinUploads() throws Exception {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("HOCKEYAPP_LOG.")) t.join(20000);
  }

  static String ident() {
    return Constants.CRASH_IDENTIFIER == null ? "" : Constants.CRASH_IDENTIFIER;
  }

  static boolean logged(String text) {
    return ShadowLog.getLogsForTag("HOCKEYAPP_LOG").stream().anyMatch(i -> i.msg.startsWith(text));
  }

  @Test public void nativeDumpIsReportedAndKeptWhenUploadFails() throws Exception {
    File dump = put(dir, "abc.dmp", "MDMP");
    Game.start();
    assertTrue(Game.engine().contains("setupBreakpad " + Constants.FILES_PATH));
    assertTrue(Game.engine().contains("setCrash abc " + ident() + " 1500000000"));
    joinUploads();
    assertTrue(logged("Uploading crash report to HockeyApp"));
    assertFalse(logged("Finished uploading"));
    assertTrue(dump.exists());
    File[] logs = dir.listFiles((d, n) -> n.endsWith(".faketrace"));
    assertEquals(1, logs.length);
    String log = read(logs[0]);
    assertTrue(log, log.startsWith("Package: com.wb.shadowofwar\nVersion Code: " + Constants.APP_VERSION + "\n"));
    assertTrue(log, log.endsWith("\n\nMinidumpContainer"));
    assertEquals("UserId: 1\nRealmId: 2\nMessage: stand-in crash message\n\nstand-in engine log", read(new File(dir, "description")));
    assertEquals(Constants.APP_VERSION, read(new File(dir, "hockey.version")));
  }

  @Test public void dumpFromAnotherVersionIsIgnored() throws Exception {
    put(dir, "hockey.version", "1");
    put(dir, "old.dmp", "MDMP");
    Game.start();
    joinUploads();
    assertTrue(logged("Device had a crash from a past version 1. Crash ignored."));
    assertFalse(new File(dir, "description").exists());
    assertEquals(Constants.APP_VERSION, read(new File(dir, "hockey.version")));
  }

  @Test public void javaCrashIsReportedToTheEngine() throws Exception {
    put(dir, "def.stacktrace", "Package: com.wb.shadowofwar\n\njava.lang.RuntimeException: x\n");
    Game.start();
    assertTrue(Game.engine().toString(), Game.engine().contains("setCrash def " + ident() + " 1500000000"));
  }
}
