/*
 * Factory contract for this package's synchronization helpers. It builds callbacks, cancellable,
 * interruptible and plain actions, holder checks and sync contexts from caller-supplied functions.
 * It also runs a computation in blocking fashion and exposes a BlockingAction.
 */
package app.sync;

import functions.NullaryFunction;
import functions.UnaryFunction;

public abstract interface LockFactory
{
    public abstract LockCallback createCallback(UnaryFunction compute);
    
    public abstract BlockingAction getHandlerFactory();
    
    public abstract Object runBlocking(NullaryFunction computation);
    
    public abstract CancellableAction createCancellable(NullaryFunction computation);
    
    public abstract LockHolderCheck createHolderCheck(UnaryFunction compute);
    
    public abstract SyncContext newContext();
    
    public abstract CancellableAction createInterruptible(NullaryFunction computation, UnaryFunction recursionHandler, UnaryFunction postHandler);
    
    public abstract PlainAction createPlain(NullaryFunction computation);
    
    public abstract CancellableAction createWithValue(NullaryFunction computation, Object value);
}
