/*
 * Locker that forwards lock and unlock directly to a wrapped java.util.concurrent Lock; subclasses
 * reach that lock through getLock to change how lock waits.
 */
package app.sync;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import runtime.ConstructorMarker;

public class LockWrapper implements Locker
{
  private final Lock lock;
  
  
	public LockWrapper(Lock lock)
	{
		this.lock = lock;
	}
  
  
  protected final Lock getLock()
  {
    return this.lock;
  }
  
  @Override
  public void lock()
  {
    getLock().lock();
  }
  
  @Override
  public void unlock()
  {
    getLock().unlock();
  }
	
	// Bit 0 of mask selects a new ReentrantLock instead of the given lock
	public LockWrapper(Lock lock, int mask, ConstructorMarker marker)
	{
		// Example: mask 1 yields a fresh ReentrantLock even when lock is non-null, while mask 0
		// keeps the given lock.
		this((mask & 1) != 0 ? new ReentrantLock() : lock);
	}
}
