/*
 * Zero-argument function type for actions without cancellation support.
 */
package app.sync;

import functions.NullaryFunction;

public abstract interface PlainAction extends NullaryFunction
{
}
