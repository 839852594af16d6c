/*
 * Unary function that also offers a boolean check on a given value.
 */
package app.sync;

import functions.UnaryFunction;

public abstract interface LockHolderCheck extends UnaryFunction
{
  public abstract boolean check(Object value);
}
