/*
 * Computation that can also be asked whether it has been cancelled.
 */
package app.sync;

import functions.NullaryFunction;

public abstract interface CancellableAction extends NullaryFunction
{
  public abstract boolean isCancelled();
}
