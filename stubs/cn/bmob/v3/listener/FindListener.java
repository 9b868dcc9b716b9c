/*
 * Subclass with a concrete T; findObjects reads it.
 */
package cn.bmob.v3.listener;

import java.util.List;

/**
 * Stand-in for the SDK's query callback; T is the type the rows are made into.
 */
public abstract class FindListener<T> {

	public abstract void onSuccess(List<T> objects);

	public abstract void onError(int code, String msg);

}
