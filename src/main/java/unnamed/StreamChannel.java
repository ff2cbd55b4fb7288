package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public final class StreamChannel implements Runnable, Channel {

	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;
	public static long readCount = 0L;
	public static long bytesWritten = 0L;
	public long lastReadTime;
	public long lastWriteTime;
	public byte[] buffer;
	public int bufferLength;
	public int bufferPos;

	public StreamChannel(StreamConnection connection) throws IOException {
		this.lastReadTime = System.currentTimeMillis();
		this.lastWriteTime = System.currentTimeMillis();
		this.buffer = new byte[512];
		this.connection = connection;
		this.input = connection.openInputStream();
		this.output = connection.openOutputStream();
		this.bufferPos = 0;
		this.bufferLength = 0;
	}

	public final long getLastReadTime() {
		return this.lastReadTime;
	}

	public final long getLastWriteTime() {
		return this.lastWriteTime;
	}

	public final void writeText(String text, boolean ping) throws IOException {
		this.lastWriteTime = System.currentTimeMillis();

		synchronized(this.output) {		
			encodeUtf8(text);
			output.write(encodeUtf8(text));
			output.flush();
		}
	}

	private static final byte[] encodeUtf8(String text) {
		StringBuffer out = new StringBuffer();
		int length = text.length();
		for(int i = 0; i < length; ++i) {
			char ch = text.charAt(i);
			if (ch >= 1 && ch <= 127) {
				out.append(ch);
			}
			if (ch >= 128 && ch <= 2047 || ch == '\u0000') {
				out.append((char)(0xc0 | 0x1f & ch >> 6));
				out.append((char)(0x80 | 0x3f & ch));
			}
			if (ch >= '\u0800' && ch <= '\uffff') {
				out.append((char)(0xe0 | 0xf & ch >> 12));
				out.append((char)(0x80 | 0x3f & ch >> 6));
				out.append((char)(0x80 | 0x3f & ch));
			}
		}
		int size = out.length();
		byte[] data = new byte[size];
		for(int i = 0; i < size; ++i) {
			data[i] = (byte)out.charAt(i);
		}
		bytesWritten += size;
		return data;
	}

	private final int readByte() throws IOException {
		if (bufferLength > bufferPos) {
			return buffer[bufferPos++];
		}

		int available = input.available();
		if (available < 2) { // less than 2 bytes to read
			return input.read() & 255; // read single byte
		}
		bufferLength = input.read(buffer, 0, available < 512 ? available : 512);
		bufferPos = 1;
		return buffer[0];
	}

	public final int readChar() throws IOException {
		readCount++;
		lastReadTime = System.currentTimeMillis();

		int c1 = readByte() & 255;

		if (c1 == 255) {
			return -1;
		}

		if (c1 < 128) {
			return c1;
		}

		if (c1 < 192) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		}

		int c2;

		if ((c2 = readByte() & 255) == 255) {
			return -1;
		}

		if (c2 < 128) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		}

		if (c1 < 224) {
			return (c1 & 31) << 6 | c2 & 63;
		}

		if (c1 < 240) {
			int c3;

			if ((c3 = readByte() & 255) == 255) {
				return -1;
			}

			if (c3 < 128) {
				throw new IOException("Bad UTF-8 Encoding encountered");
			}

			return (c1 & 15) << 12 | (c2 & 63) << 6 | c3 & 63;
		}

		return -1;
	}

	public final byte[] readBytes(int length) throws IOException {
		this.lastReadTime = System.currentTimeMillis();
		byte[] result = new byte[length];
		int filled = 0;
		int count = 0;
		if (this.bufferLength > this.bufferPos) {
			if (this.bufferLength - this.bufferPos > length) {
				System.arraycopy(this.buffer, this.bufferPos, result, 0, length);
				this.bufferPos += length;
				filled += length;
			} else {
				System.arraycopy(this.buffer, this.bufferPos, result, 0, this.bufferLength - this.bufferPos);
				filled += this.bufferLength - this.bufferPos;
				this.bufferPos = this.bufferLength;
			}
		}
		while (filled < length) {
			if ((count = this.input.read(result, filled, length - filled)) < 0) {
				throw new IOException("Connection closed");
			}
			filled += count;
		}
		return result;
	}

	public final void close() {
		try {
			this.input.close();
		} catch (Exception e) {
		}

		try {
			this.output.close();
		} catch (Exception e) {
		}

		(new Thread(this)).start();
	}

	public final void run() {
		try {
			this.connection.close();
		} catch (Exception e) {
		}

	}
	
}
