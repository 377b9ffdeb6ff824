/*
 * Turns a ByteBuffer into an InputStream that consumes it. Each read advances the buffer's
 * position, and available() reports exactly the bytes still left.
 */
package com.evrevel.igl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a ByteBuffer, advancing its position.
 */
public class ByteBufferInputStream extends InputStream
{
  private final ByteBuffer buffer;

  public ByteBufferInputStream(ByteBuffer buffer)
  {
    this.buffer = buffer;
  }

  @Override
  public int read()
  {
    // Masking with 0xFF turns a signed byte such as -1 into 255, so -1 stays reserved for end of
    // stream.
    return buffer.hasRemaining() ? (buffer.get() & 0xFF) : -1;
  }

  @Override
  public int read(byte[] bytes, int offset, int length)
  {
    // A zero-length request returns 0 before the end check, so an empty read at the end never
    // reports -1.
    if(length == 0)
      return 0;
    if(!buffer.hasRemaining())
      return -1;
    length = Math.min(length, buffer.remaining());
    buffer.get(bytes, offset, length);
    return length;
  }

  @Override
  public int available()
  {
    return buffer.remaining();
  }
}
