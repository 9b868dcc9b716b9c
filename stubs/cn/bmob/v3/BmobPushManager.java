/*
 * Runs the query on the local table and broadcasts only for this device's row; the listener always
 * gets onSuccess, at once.
 */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.push.BmobPush;
import cn.bmob.v3.listener.PushListener;

import java.util.Map;

/**
 * Stand-in for the SDK's push sender. Of the rows a push selects, only this device's installation
 * is reached from here; the others belong to devices elsewhere.
 */
public class BmobPushManager<T> {

	private final Context context;
	private BmobQuery<T> query = new BmobQuery<T>();

	public BmobPushManager(Context context) {
		this.context = context;
	}

	public void setQuery(BmobQuery<T> query) {
		this.query = query;
	}

	public void pushMessage(String message, PushListener listener) {
		push(query, message, listener);
	}

	public void pushMessageAll(String message, PushListener listener) {
		push(new BmobQuery<T>(), message, listener);
	}

	private void push(BmobQuery<T> to, String message, PushListener listener) {
		String installationId = BmobInstallation.getInstallationId(context);
		for (Map<String, Object> row : to.rows()) {
			if (installationId.equals(row.get("installationId"))) {
				BmobPush.deliver(context, Bmob.appId, message);
			}
		}
		listener.onSuccess();
	}

}
