/*
 * Property-style accessors for the two action types: each ignores thisRef and property and returns
 * the action's own invoke result.
 */
package app.sync;

import reflect.PropertyRef;

public abstract class SyncKt
{
	public static final Object invokeCancellable(CancellableAction action, Object thisRef, PropertyRef property)
	{
		return action.invoke();
	}
	
	public static final Object invokePlain(PlainAction action, Object thisRef, PropertyRef property)
	{
		return action.invoke();
  }
}
