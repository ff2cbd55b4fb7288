package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Wraps one StreamConnection, buffers up to 512 input bytes and records the times of the last read
 * and write.
 */
public final class ConnectionStream implements Runnable, Channel {

	private StreamConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	public static long readCount;
	public static long bytesWritten;
	public long lastReadTime = System.currentTimeMillis();
	public long lastWriteTime = System.currentTimeMillis();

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

	/**
	 * The write and flush run under a lock on the output stream, so concurrent senders do not
	 * interleave bytes.
	 */
	public final void writeText(String s, boolean flag) throws IOException {
		lastWriteTime = System.currentTimeMillis();
		synchronized (outputStream) {
			encodeUtf8(s);
			outputStream.write(encodeUtf8(s));
			outputStream.flush();
		}
	}

	/**
	 * Character 0 is written as two bytes (0xC0 0x80), so the output never contains a zero byte. A
	 * character such as 233 becomes 0xC3 0xA9.
	 */
	private static byte[] encodeUtf8(String s) {
		StringBuffer stringBuffer = new StringBuffer();
		int i = s.length();
		for (int j = 0; j < i; j++) {
			int k;
			if ((k = s.charAt(j)) >= 1 && k <= 127) {
				stringBuffer.append((char) k);
			}
			if (k >= 128 && k <= 2047 || k == 0) {
				stringBuffer.append((char) (192 | 31 & k >> 6));
				stringBuffer.append((char) (128 | 63 & k));
			}
			if (k >= 2048 && k <= 65535) {
				stringBuffer.append((char) (224 | 15 & k >> 12));
				stringBuffer.append((char) (128 | 63 & k >> 6));
				stringBuffer.append((char) (128 | 63 & k));
			}
		}

		byte bytes[] = new byte[i = stringBuffer.length()];
		for (int l = 0; l < i; l++) {
			bytes[l] = (byte) stringBuffer.charAt(l);
		}

		// This is a static count, shared by every instance.
		bytesWritten += i;
		return bytes;
	}

	/**
	 * Buffered bytes come back signed, so callers mask with 255. With fewer than two bytes
	 * available, a single blocking read is done instead.
	 */
	private int readBufferedByte() throws IOException {
		if (bufferLength > bufferPos) {
			return buffer[bufferPos++];
		}
		int bytesAvailable;
		if ((bytesAvailable = inputStream.available()) < 2) {
			return inputStream.read() & 255;
		}
		bufferLength = inputStream.read(buffer, 0, (bytesAvailable < 512 ? bytesAvailable : 512));
		bufferPos = 1;
		return buffer[0];
	}

	/**
	 * Returns -1 when a byte reads as 255, which includes end of stream. It also returns -1 for
	 * lead bytes of 240 and above, since only sequences of up to three bytes are decoded.
	 */
	public final int readChar() throws IOException {
		readCount += 1;
		lastReadTime = System.currentTimeMillis();
		int j;
		if ((j = readBufferedByte() & 255) == 255) {
			return -1;
		}
		if (j < 128) {
			return j;
		}
		if (j < 192) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		}
		int k;
		if ((k = readBufferedByte() & 255) == 255) {
			return -1;
		}
		if (k < 128) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		}
		if (j < 224) {
			return (j & 31) << 6 | k & 63;
		}
		if (j < 240) {
			int l;
			if ((l = readBufferedByte() & 255) == 255) {
				return -1;
			}
			if (l < 128) {
				throw new IOException("Bad UTF-8 Encoding encountered");
			}
			return (j & 15) << 12 | (k & 63) << 6 | l & 63;
		} else {
			return -1;
		}
	}

	/**
	 * Buffered bytes are used first; the rest is read until all i bytes are in. A read error, or
	 * the end of the stream before then, throws.
	 */
	public final byte[] readBytes(int i) throws IOException {
		lastReadTime = System.currentTimeMillis();
		byte bytes[] = new byte[i];
		int j = 0;
		if (bufferLength > bufferPos) {
			int l;
			if ((l = bufferLength - bufferPos) > i) {
				System.arraycopy(buffer, bufferPos, bytes, 0, i);
				bufferPos += i;
				j = i;
			} else {
				System.arraycopy(buffer, bufferPos, bytes, 0, bufferLength - bufferPos);
				j = bufferLength - bufferPos;
				bufferPos = bufferLength;
			}
		}
		
		while (j < i) {
			int k;
			if ((k = inputStream.read(bytes, j, i - j)) < 0) {
				throw new IOException("Connection closed");
			}
			j += k;
		}
        return bytes;
    }
    /**
     * Stream close errors are ignored, and the connection itself is closed on a new thread.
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
