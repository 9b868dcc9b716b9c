/*
 * Start.restart leaves startedFor set, so delivery keeps working after a simulated restart.
 */
package cn.bmob.push;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's push service on this device: once started for an app, it hands this
 * app's receiver each message pushed to this device's installation of that app.
 */
public class BmobPush {

	private static String startedFor;

	public static void startWork(Context context, String appId) {
		startedFor = appId;
	}

	/** Delivers a message of the app as the JSON {"alert": message}, if the service runs for it. */
	public static void deliver(Context context, String appId, String message) {
		if (appId.equals(startedFor)) {
			context.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(context.getPackageName())
					.putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, "{\"alert\":" + JSONObject.quote(message) + "}"));
		}
	}

}
