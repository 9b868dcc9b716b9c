/*
 * Only onSuccess is ever called here.
 */
package cn.bmob.v3.listener;

/**
 * Stand-in for the SDK's push callback.
 */
public abstract class PushListener {

	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);

}
