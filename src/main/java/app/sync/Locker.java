/*
 * Minimal lock and unlock contract. Its FACTORY builds either an interruptible lock wrapper or a
 * plain one, depending on which callbacks are supplied.
 */
package app.sync;

import functions.UnaryFunction;

public abstract interface Locker
{
  LockerFactory FACTORY = LockerFactory.INSTANCE;

  public abstract void lock();
  
  public abstract void unlock();
  
  
  
  static final class LockerFactory
  {
    static final LockerFactory INSTANCE = new LockerFactory();
    
    // Uses an interruptible lock only when both callbacks are given
    public final LockWrapper create(Runnable checkCancelled, UnaryFunction interruptedExceptionHandler)
    {
      // Otherwise the null lock and mask 1 make LockWrapper create its own ReentrantLock.
      return checkCancelled != null && interruptedExceptionHandler != null ? new InterruptibleLock(checkCancelled, interruptedExceptionHandler) : new LockWrapper(null, 1, null);
    }
    
    private LockerFactory()
    {
    }
  }
}
