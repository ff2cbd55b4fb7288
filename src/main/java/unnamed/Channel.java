/*
 * Read and write operations of a connection, with its last read and write times.
 */
package unnamed;

import java.io.IOException;

public interface Channel {

	public long getLastReadTime();
	public long getLastWriteTime();
	public void writeText(String text, boolean ping) throws IOException;
	public int readChar() throws IOException;
	public byte[] readBytes(int length) throws IOException;
	public void close();

}
