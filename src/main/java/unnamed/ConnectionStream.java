/*
 * Sends text and reads characters or fixed byte counts over a StreamConnection. Both read paths
 * share a 512-byte buffer, so buffered bytes are used before the stream is read again. Static
 * counters tally readChar calls and encoded bytes across all instances, and each call stamps its
 * last read or write time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class ConnectionStream implements Runnable, Channel {

	private StreamConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	public static long readCount;
	public static long bytesWritten;
	public long lastReadTime = System.currentTimeMillis();
	public long lastWriteTime = System.currentTimeMillis();

	/**
	 * Bytes from bufferPos up to bufferLength are read but not yet consumed; both start at zero,
	 * which means empty.
	 */
	public byte[] buffer = new byte[512];
	public int bufferLength;
	public int bufferPos;

	public ConnectionStream(StreamConnection streamConnection) throws IOException {
		connection = streamConnection;
		inputStream = streamConnection.openInputStream();
		outputStream = streamConnection.openOutputStream();
		bufferPos = 0;
		bufferLength = 0;
	}

	public final long getLastReadTime() {
		return lastReadTime;
	}

	public final long getLastWriteTime() {
		return lastWriteTime;
	}

	public final void writeText(String s, boolean ping) throws IOException {
		lastWriteTime = System.currentTimeMillis();
		// Locking the stream keeps concurrent writeText calls from interleaving their bytes.
		synchronized (outputStream) {
			encodeUtf8(s);
			outputStream.write(encodeUtf8(s));
			outputStream.flush();
		}
	}

	/**
	 * Each char becomes one to three bytes, and code point 0 takes the two-byte form 192, 128; for
	 * example 'é' (233) becomes 192|3 = 195 and 128|41 = 169.
	 */
	private static byte[] encodeUtf8(String s) {
		StringBuffer stringBuffer = new StringBuffer();
		int length = s.length();
		for (int i = 0; i < length; i++) {
			int ch;
			if ((ch = s.charAt(i)) >= 1 && ch <= 127) {
				stringBuffer.append((char) ch);
			}
			if (ch >= 128 && ch <= 2047 || ch == 0) {
				stringBuffer.append((char) (192 | 31 & ch >> 6));
				stringBuffer.append((char) (128 | 63 & ch));
			}
			if (ch >= 2048 && ch <= 65535) {
				stringBuffer.append((char) (224 | 15 & ch >> 12));
				stringBuffer.append((char) (128 | 63 & ch >> 6));
				stringBuffer.append((char) (128 | 63 & ch));
			}
		}

		byte bytes[] = new byte[length = stringBuffer.length()];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) stringBuffer.charAt(i);
		}

		bytesWritten += length;
		return bytes;
	}

	private int readBufferedByte() throws IOException {
		if (bufferLength > bufferPos) {
			return buffer[bufferPos++];
		}
		int bytesAvailable;
		// With fewer than two bytes waiting, one blocking read is done; masking turns end of
		// stream (-1) into 255, which readChar treats as end.
		if ((bytesAvailable = inputStream.available()) < 2) {
			return inputStream.read() & 255;
		}
		// The first byte is returned now, so bufferPos starts at 1.
		bufferLength = inputStream.read(buffer, 0, (bytesAvailable < 512 ? bytesAvailable : 512));
		bufferPos = 1;
		return buffer[0];
	}

	public final int readChar() throws IOException {
		readCount += 1;
		lastReadTime = System.currentTimeMillis();
		int c1;
		// After masking, 255 stands for end of stream and yields -1.
		if ((c1 = readBufferedByte() & 255) == 255) {
			return -1;
		}
		if (c1 < 128) {
			return c1;
		}
		// A lead byte from 128 to 191 is a continuation byte and cannot start a character.
		if (c1 < 192) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		}
		int c2;
		if ((c2 = readBufferedByte() & 255) == 255) {
			return -1;
		}
		if (c2 < 128) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		}
		// Example: 195, 169 gives (3 << 6) | 41 = 233.
		if (c1 < 224) {
			return (c1 & 31) << 6 | c2 & 63;
		}
		if (c1 < 240) {
			int c3;
			if ((c3 = readBufferedByte() & 255) == 255) {
				return -1;
			}
			if (c3 < 128) {
				throw new IOException("Bad UTF-8 Encoding encountered");
			}
			return (c1 & 15) << 12 | (c2 & 63) << 6 | c3 & 63;
		} else {
			// Lead bytes of 240 and above return -1.
			return -1;
		}
	}

	/**
	 * Buffered bytes are used first; the rest is read until all length bytes are in. A read error,
	 * or the end of the stream before then, throws.
	 */
	public final byte[] readBytes(int length) throws IOException {
		lastReadTime = System.currentTimeMillis();
		byte bytes[] = new byte[length];
		int filled = 0;
		if (bufferLength > bufferPos) {
			if (bufferLength - bufferPos > length) {
				System.arraycopy(buffer, bufferPos, bytes, 0, length);
				bufferPos += length;
				filled = length;
			} else {
				// With length or fewer bytes buffered, all of them are copied and the buffer is
				// emptied.
				System.arraycopy(buffer, bufferPos, bytes, 0, bufferLength - bufferPos);
				filled = bufferLength - bufferPos;
				bufferPos = bufferLength;
			}
		}
		
		while (filled < length) {
			int count;
			if ((count = inputStream.read(bytes, filled, length - filled)) < 0) {
				throw new IOException("Connection closed");
			}
			filled += count;
		}
        return bytes;
    }
    /**
     * Errors closing the streams are ignored; run closes the connection on a new thread, so close
     * does not wait for it.
     */
    public final void close() 
    {
        try
        {
            inputStream.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			outputStream.close();
		}
		catch (Exception e)
		{
		}
		(new Thread(this)).start();
	}

	public final void run() {
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
	}
}
