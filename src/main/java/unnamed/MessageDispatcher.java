/*
 * Runs a thread, started by the constructor, that passes queued elements to the listener one at a
 * time in arrival order. enqueue may be called from other threads, as Vector methods are
 * synchronized. While the queue is empty the thread polls every 100 ms.
 */
package unnamed;

import java.util.Vector;

public final class MessageDispatcher extends Thread {

	public MessageHub listener = null;
	private Vector pending = new Vector();
	private Vector queue = new Vector();
	private boolean running;

	public MessageDispatcher() {
		this.start();
	}

	public final void enqueue(XmlElement element) {
		queue.addElement(element);
	}

	public final void run() {
		running = true;

		while (running) {
   			while (queue.size() == 0) {
   				try {
   					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
			}

	    	XmlElement element = (XmlElement)queue.elementAt(0);
      		queue.removeElementAt(0);

  			try {
      			synchronized(pending) {

      				// Stops at the first entry whose count is 1, or removes the first entry whose
      				// count is 2 and then stops.
      				for(int i = 0; i < pending.size(); ++i) {
      					int code = ((Counted)pending.elementAt(i)).getCount();
      					if (code == 1) {
							break;
						}
						if (code == 2) {
        					pending.removeElementAt(i);
        					break;
       					}
      				}
      			}

      			// With no listener set, the element is dropped.
      			if (this.listener != null) {
        			this.listener.handleMessage(element);
      			}
    		} catch (Exception e) {
			}
		}

	}

	private void stopRunning() {
		this.running = false;
  	}

	public final void handleError(Exception e) {
		this.stopRunning();
		if (this.listener != null) {
			this.listener.onError(e);
		}
	}

}
