/*
 * Receives push broadcasts and forwards each message to the JS callback that jsmethod_init stored
 * in the static pushCallback field. If the payload is JSON with a non-empty alert field, only that
 * text is sent; otherwise the raw string goes through unchanged. Nothing is forwarded until init
 * has registered a callback.
 */
package cn.bmob.apicloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.bmob.push.PushConstants;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver{
	
	private static UZModuleContext pushCallback;

	@Override
	public void onReceive(Context context, Intent intent) {
		String result = intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING);
		if (pushCallback != null && !TextUtils.isEmpty(result)) {
			try {
				JSONObject json = new JSONObject(result);
				String msg = json.optString("alert", "");
				if (!msg.equals("")) {
					result = msg;
				}
			} catch (JSONException e) {
				
			}
			pushCallback.success(result, false,false);
		}
		
	}
	
	public static void setCallback(UZModuleContext moduleContext){
		pushCallback = moduleContext;
	}

}
