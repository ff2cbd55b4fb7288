/*
 * Thread holding the name and byte array given to its constructor.
 */
package unnamed;

public final class DataSender extends Thread {
	public String name;
	public byte[] data;

	public DataSender(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public final void run() {
	}
}
