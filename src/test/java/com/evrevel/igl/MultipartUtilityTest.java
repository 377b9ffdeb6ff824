/*
 * Checks MultipartUtility's multipart/form-data POST against a local HttpServer. The server
 * records the Content-Type, the User-Agent and the body decoded as UTF-8. It replies with two
 * lines, using status 500 for the path /bad and 200 for every other path. The tests compare the
 * exact body bytes and the reply lines that finish() returns.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MultipartUtility (the crash report upload) against a local server. */
@RunWith(RobolectricTestRunner.class)
public class MultipartUtilityTest {
  HttpServer server;
  String type, agent, body;

  @Before public void setUp() throws IOException {
    // Port 0 lets the system choose a free port, and url() reads the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      type = exchange.getRequestHeaders().getFirst("Content-Type");
      agent = exchange.getRequestHeaders().getFirst("User-Agent");
      body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      byte[] reply = "ok\nsecond line".getBytes();
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/bad") ? 500 : 200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
  }

  @After public void tearDown() {
    server.stop(0);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test public void postsFieldsAndFileAsMultipartAndReturnsReply() throws Exception {
    File file = File.createTempFile("crash", ".dmp");
    // The bytes include 0 and 0xff. 0xff is not valid UTF-8, so the recorded body shows it as
    // U+FFFD.
    Files.write(file.toPath(), new byte[] { 'M', 'D', 0, (byte) 0xff });
    MultipartUtility m = new MultipartUtility(url("/up"), "UTF-8");
    m.addHeaderField("User-Agent", "IUGO Agent");
    m.addFormField("userID", "1:2");
    m.addFilePart("attachment0", file);
    // finish() returns the server reply split into lines.
    assertEquals(Arrays.asList("ok", "second line"), m.finish());
    assertEquals("IUGO Agent", agent);
    assertTrue(type, type.startsWith("multipart/form-data; boundary="));
    // The boundary is taken from the header. Each part starts with "--" plus the boundary, and the
    // body ends with the boundary followed by "--".
    String b = "--" + type.substring(type.indexOf('=') + 1);
    assertEquals(b + "\r\nContent-Disposition: form-data; name=\"userID\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n1:2\r\n"
        + b + "\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"" + file.getName() + "\"\r\n"
        + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nMD\0\ufffd\r\n" + b + "--\r\n", body);
  }

  /**
   * The 500 reply from /bad makes finish() throw IOException.
   */
  @Test(expected = IOException.class) public void errorStatusThrows() throws Exception {
    MultipartUtility m = new MultipartUtility(url("/bad"), "UTF-8");
    m.addFormField("contact", "x");
    m.finish();
  }
}
