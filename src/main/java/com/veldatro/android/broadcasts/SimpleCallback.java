/*
 * Generic one-method callback that delivers one result of type T.
 */
package com.veldatro.android.broadcasts;

public interface SimpleCallback<T> {
	
	public void doGetResult(T result);

}
