/*
 * Builds a multipart/form-data POST by hand. The constructor configures the connection, and
 * addHeaderField sets request headers. addFormField and addFilePart append parts framed by the
 * boundary, and finish writes the closing boundary and returns the reply line by line. Header
 * fields must come before the first part, because writer() opens the output stream on first use
 * and request properties can't be set after that. Text goes through the PrintWriter while file
 * bytes go straight to the raw stream, so the writer is flushed before the raw bytes follow.
 */
package com.evrevel.igl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST over HttpURLConnection: header fields, form fields and file parts,
 * then finish() reads the reply.
 */
public class MultipartUtility
{
  private static final String LINE_FEED = "\r\n";
  private final String boundary;
  private final String charset;
  private final HttpURLConnection httpConn;
  private OutputStream stream;
  private PrintWriter body;

  public MultipartUtility(String requestURL, String charset) throws IOException
  {
    this.charset = charset;
    // The same boundary value goes into the Content-Type header and frames every part, e.g.
    // "===1500000000000===".
    boundary = "===" + System.currentTimeMillis() + "===";
    httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
    httpConn.setUseCaches(false);
    httpConn.setDoOutput(true);
    httpConn.setDoInput(true);
    httpConn.setRequestMethod("POST");
    httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
  }

  public void addHeaderField(String name, String value)
  {
    httpConn.setRequestProperty(name, value);
  }

  // The body is opened on the first part, after the header fields are set.
  private PrintWriter writer() throws IOException
  {
    if(body == null)
    {
      stream = httpConn.getOutputStream();
      // With autoflush, PrintWriter flushes only on println, printf and format, none of which are
      // used, so every part ends with an explicit flush().
      body = new PrintWriter(new OutputStreamWriter(stream, charset), true);
    }
    return body;
  }
  public void addFormField(String name, String value) throws IOException
  {
    writer().append("--").append(boundary).append(LINE_FEED)
      .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
      .append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
      .append(LINE_FEED).append(value).append(LINE_FEED).flush();
  }

  public void addFilePart(String fieldName, File uploadFile) throws IOException
  {
    PrintWriter w = writer();
    // The header block must reach the stream before the file bytes, which is why it is flushed at
    // its end.
    w.append("--").append(boundary).append(LINE_FEED)
      .append("Content-Disposition: form-data; name=\"").append(fieldName)
      .append("\"; filename=\"").append(uploadFile.getName()).append("\"").append(LINE_FEED)
      .append("Content-Type: application/octet-stream").append(LINE_FEED)
      .append("Content-Transfer-Encoding: binary").append(LINE_FEED)
      .append(LINE_FEED).flush();
    InputStream in = new FileInputStream(uploadFile);
    try
    {
      byte[] buffer = new byte[4096];
      // Copies in 4096-byte chunks; a 10000-byte file takes writes of 4096, 4096 and 1808 bytes.
      for(int read; (read = in.read(buffer)) != -1; )
        stream.write(buffer, 0, read);
      stream.flush();
    }
    finally
    {
      in.close();
    }
    // The CRLF closes the file's content before the next boundary line.
    w.append(LINE_FEED).flush();
  }

  public List<String> finish() throws IOException
  {
    // The closing delimiter is the boundary plus a trailing "--". close() also closes the
    // connection's output stream, so no part can be added after this.
    writer().append("--").append(boundary).append("--").append(LINE_FEED).close();
    int status = httpConn.getResponseCode();
    // Any status outside 200–299 disconnects and throws: 500 fails, 201 passes.
    if(status < 200 || status >= 300)
    {
      httpConn.disconnect();
      throw new IOException("Server returned non-OK status: " + status);
    }
    List<String> response = new ArrayList<String>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
    try
    {
      // readLine strips the line terminators, so the lines are joined back without them.
      for(String line; (line = reader.readLine()) != null; )
        response.add(line);
    }
    finally
    {
      reader.close();
      // Disconnects in finally, so a failed read still releases the connection.
      httpConn.disconnect();
    }
    return response;
  }
}
