package unnamed;

import java.util.Vector;

public final class TaskQueue
  implements Runnable
{
  // Keeps the servicing thread running.
  private volatile boolean running = true;

  // Task queue, executed in FIFO order.
  private Vector q = new Vector();

  //------------------------------- public ----------------------------------

  public TaskQueue()
  {
    // The servicing thread starts as soon as the queue is constructed.
    new Thread(this).start(); // Start the servicing thread.
  }

  public final void enqueue(Task action)
  {
    // The task is added before notify, so the woken thread finds it in the queue.
    q.addElement(action);
    synchronized (this)
    {
      this.notify();
    }
  }

  //------------------------------ callbacks --------------------------------

  public final void run()
  {
    while (running)
    {
      for ( ; q.size() > 0; )
      {
        // Don't care if an exception occurs in execute().
        try { ((Task)q.firstElement()).execute(); }
        catch (Exception e) { }
        // A task stays at the head until execute returns. Tasks enqueued meanwhile run after it,
        // in order.
        q.removeElementAt(0);
      }

      // Wait for new actions coming in, unless one came since the queue was last seen empty.
      synchronized (this)
      {
        try { if (q.size() == 0) this.wait(); }
        catch (InterruptedException e) { }
      }
    }
  }
}
