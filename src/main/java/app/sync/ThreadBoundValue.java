/*
 * Holds a value together with the thread that created it, and hands the value out only on that
 * same thread.
 */
package app.sync;

class ThreadBoundValue
{
  private final Object value;
  private final Thread ownerThread;
  
  
  ThreadBoundValue(Object value)
  {
    this.value = value;
    this.ownerThread = Thread.currentThread();
  }
  
  public Object getValue()
  {
    // Callers on other threads must check isOwnerThread first; otherwise they get an
    // IllegalStateException.
    if(!this.isOwnerThread())
    {
      throw new IllegalStateException("No value in this thread (hasValue should be checked before)");
    }
    else
    {
      return this.value;
    }
  }
  
  public boolean isOwnerThread()
  {
    return this.ownerThread == Thread.currentThread();
  }
}
