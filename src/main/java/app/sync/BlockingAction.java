/*
 * Contract for running an action with a previous value and returning an Object result.
 */
package app.sync;

import functions.NullaryFunction;

public abstract interface BlockingAction
{
  public abstract Object runAction(Object previousValue, NullaryFunction action);
}
