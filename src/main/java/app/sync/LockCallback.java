/*
 * Unary function type returned by LockFactory.createCallback.
 */
package app.sync;

import functions.UnaryFunction;

public abstract interface LockCallback extends UnaryFunction
{
}
