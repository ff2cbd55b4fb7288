package unnamed;

import java.util.Vector;

/**
 * Starts itself from the constructor. It polls every 100 ms for queued contacts.
 */
public final class MessageQueue extends Thread {

	public Connection listener = null;
	private Vector handlers = new Vector();
	private Vector queue = new Vector();

	private boolean running;

	// Constructor
	public MessageQueue() {
		start();
	}

	public final void enqueue(Contact ct) {
		queue.addElement(ct);
	}

	public final void run() {
		running = true;
		while (running) {
			// Retrieve next element from queue
			while (queue.size() == 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// shall not occur
				}
			}
            Contact ct = (Contact) queue.elementAt(0);
			queue.removeElementAt(0);
			try {
				// check monitor handlers
				int i = 0;
				// The first handler that returns 1 ends the scan, and 2 also removes that handler.
				// The message is passed on in either case.
				synchronized (handlers) {
					while (i < handlers.size()) {
						MessageFilter h = (MessageFilter) handlers.elementAt(i);
						int rc = h.check();
						if (rc == 2) {
							handlers.removeElementAt(i);
							break;
						} else if (rc == 1) {
							break;
						}
						i++;
					}
				}
				// pass the message on to the listener, if one is set
				if(this.listener!=null)
				this.listener.handleMessage(ct);
			} catch (Exception e) {
				/* swallow all*/
			}
		} // end while running
	}
	private void stopRunning() {
		running = false;
	}
	/**
	 * Clears running. The outer loop checks it only after handing on a message.
	 */
	public final void reportError(Exception e) {
		 stopRunning();
		 if(listener!=null)
		 	this.listener.handleError(e);
	}
}
