/*
 * Lock wrapper whose lock call waits in short timed attempts. A cancellation check runs between
 * attempts, and an interruption goes to a handler instead of being thrown.
 */
package app.sync;

import functions.UnaryFunction;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class InterruptibleLock extends LockWrapper
{
	private final Runnable checkCancelled;
	private final UnaryFunction interruptHandler;
	
	
	public InterruptibleLock(Lock lock, Runnable checkCancelled, UnaryFunction interruptHandler)
	{
		super(lock);
		this.checkCancelled = checkCancelled;
		this.interruptHandler = interruptHandler;
	}
	
	public InterruptibleLock(Runnable checkCancelled, UnaryFunction interruptHandler)
	{
		this(new ReentrantLock(), checkCancelled, interruptHandler);
	}
	
	// Polls the lock so that cancellation is checked between attempts
	@Override
	public void lock()
	{
		try
		{
			// Each attempt waits up to 50 ms; checkCancelled can end the wait only by throwing.
			while(!getLock().tryLock(50L, TimeUnit.MILLISECONDS))
			{
				checkCancelled.run();
			}
		}
		catch(InterruptedException e)
		{
			// After the handler returns, lock returns without the lock being held.
			interruptHandler.invoke(e);
		}
	}
}
