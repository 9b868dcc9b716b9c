/*
 * Exposes Bmob push features to JavaScript through the UZModule bridge: initialization, reading
 * the installation id, sending pushes to a chosen audience, saving the device location, and
 * subscribing to or leaving channels. Each JS method answers through its UZModuleContext using the
 * shared success and error helpers, which wrap the outcome in a JSON object with a result field.
 * Initialization state lives in static fields shared by every module instance. The appid is also
 * cached in shared preferences, so the push, location and channel methods re-initialize from that
 * cache after the static state is lost. jsmethod_init must have run with an appid at least once
 * before those methods can do anything but report an error.
 */
package cn.bmob.apicloud;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.bmob.push.BmobPush;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobPushManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BmobModule extends UZModule {

	/**
	 * Empty string used as the default for optString, so any missing or empty JS argument compares
	 * equal to it and is treated as absent.
	 */
	private final static String NULL = "";
	/**
	 * Sentinel default for optDouble that marks a missing coordinate; a caller who actually passes
	 * this value is treated the same as one who omits it.
	 */
	private static final double ERROR_NUMBER = -77777;
	
	/**
	 * Static, so the init state is shared by all module instances but lost with the process; the
	 * push, location and channel methods then fall back to the appid cached in preferences.
	 */
	private static boolean isInited = false;
	private static String appid = null;
	
	private static final String KEY_APPID = "appid";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CHANNEL = "channel";
	private static final String KEY_IOS_DEVICETOKEN = "ios_deviceToken";
	private static final String KEY_ANDROID_INSTALLATIONID = "android_installationId";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_DISTANCE = "distance";
	private static final String KEY_TIME = "time";

	public BmobModule(UZWebView webView) {
		super(webView);
		
	}
	
	/**
	 * init bmob with appid key
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_init(final UZModuleContext moduleContext){
		String appid = moduleContext.optString(KEY_APPID,NULL);
		if (appid.equals(NULL)) {
			error(moduleContext, "appid is null");
			return ;
		}else {
			Bmob.initialize(getContext().getApplicationContext(), appid);
			// Registering this context with PushReceiver makes it the target for every later
			// incoming push, so init's JS callback receives messages rather than a one-off result;
			// no success is sent here.
			PushReceiver.setCallback(moduleContext);
			BmobInstallation.getCurrentInstallation(getContext()).save();
			BmobPush.startWork(getContext().getApplicationContext(), appid);
			isInited = true;
			BmobModule.appid = appid;
			/**
			 * cache appid
			 */
			getContext().getSharedPreferences("bmob", Activity.MODE_PRIVATE).edit().putString("appid", appid).commit();
		}
	}
	
	/**
	 * get installationId
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_getId(final UZModuleContext moduleContext){
		// Unlike the other methods, this reads the id without the init check and does not consult
		// the cached appid.
		moduleContext.success(BmobInstallation.getInstallationId(getContext()), false,true);
	}
	
	/**
	 * Same setup as jsmethod_init minus the push callback registration and the preference write.
	 * After a recovery through here, incoming pushes are not forwarded to JS until init runs again
	 * in this process, because PushReceiver's callback stays unset.
	 */
	private void initBmob(Context context,String appid){
		Bmob.initialize(context, appid);
		BmobInstallation.getCurrentInstallation(context).save();
		BmobPush.startWork(context, appid);
		isInited = true;
		BmobModule.appid = appid;
	}
	
	/**
	 * push
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_push(final UZModuleContext moduleContext){
		// init 
		if (!isInited || TextUtils.isEmpty(appid)) {
			// A false flag or an empty appid counts as uninitialized; the appid written by
			// jsmethod_init is restored from preferences, and with nothing cached the call ends
			// with an error.
			String id = getContext().getSharedPreferences("bmob", Activity.MODE_PRIVATE).getString("appid", NULL);
			if (id.equals(NULL)) {
				error(moduleContext, "you forget to init!");
				return;
			}else {
				initBmob(getContext().getApplicationContext(), id);
			}
		}
		
		// The query starts unfiltered and each push type below narrows it; the ALL type bypasses
		// it entirely with pushMessageAll.
		BmobPushManager<BmobInstallation> bmobPush = new BmobPushManager<BmobInstallation>(getContext());
		BmobQuery<BmobInstallation> query = BmobInstallation.getQuery();
		// One listener reports the outcome of whichever push call is made, passing true for
		// deleteJsFunction on success.
		PushListener listener = new PushListener() {
			
			@Override
			public void onSuccess() {
				success(moduleContext, true);
			}
			
			@Override
			public void onFailure(int code, String msg) {
				error(moduleContext,"error code is "+code+",reason is "+msg);
			}
		};
		// content
		String content = moduleContext.optString(KEY_CONTENT, NULL);
		// Content is checked before the type, so missing content reports content is null whatever
		// the type.
		if (content.equals(NULL)) {
			error(moduleContext, "content is null");
		}else {
			// push type
			String type = moduleContext.optString(KEY_TYPE, NULL).toUpperCase(Locale.ENGLISH);
			// push type = ALL
			if (type.equals("ALL")) {
				// The type was upper-cased with an English locale, so any casing of all, channel
				// and so on matches; a missing type becomes empty and ends in the undefine type
				// error.
				bmobPush.pushMessageAll(content,listener);
				return;
			}
			// push type = CHANNEL
			else if (type.equals("CHANNEL")) {
				List<String> channels = new ArrayList<String>();
				// Channels are separated by semicolons: "a;b" gives [a, b], and "a;" gives [a]
				// because split drops trailing empty strings. An empty value splits to [""], and
				// ";a" yields an empty first entry; both fail the check below.
				String[] channelNames = moduleContext.optString(KEY_CHANNEL, NULL).split(";");
				if (channelNames.length==0 || channelNames[0].equals(NULL)) {
					error(moduleContext, "channel is null");
					return;
				}else {
					for (String channel : channelNames) {
						channels.add(channel);
					}
					// The whole list is passed as the value to match against the channels column.
					query.addWhereEqualTo("channels", channels);
				}
			}
			// push type = IOS
			else if (type.equals("IOS")) {
				// Without a device token the query selects every iOS device; with one it selects
				// that device only.
				String deviceToken = moduleContext.optString(KEY_IOS_DEVICETOKEN,NULL);
				if (deviceToken.equals(NULL)) {
					query.addWhereEqualTo("deviceType", "ios");
				}else {
					query.addWhereEqualTo("deviceToken", deviceToken);
				}
			}
			// push type = ANDROID
			else if (type.equals("ANDROID")) {
				// Likewise an empty installation id widens the query to all Android devices.
				String installationId = moduleContext.optString(KEY_ANDROID_INSTALLATIONID, NULL);
				if (installationId.equals(NULL)) {
					query.addWhereEqualTo("deviceType", "android");
				}else {
					query.addWhereEqualTo("installationId", installationId);
				}
			}
			// push type = LOCATION
			else if (type.equals("LOCATION")) {
				double latitude  = moduleContext.optDouble(KEY_LATITUDE, ERROR_NUMBER);
				double longitude = moduleContext.optDouble(KEY_LONGITUDE, ERROR_NUMBER);
				// Distance defaults to 1 when omitted and is passed as kilometers to the radius
				// filter.
				double distance = moduleContext.optDouble(KEY_DISTANCE, 1);
				if (latitude == ERROR_NUMBER || longitude == ERROR_NUMBER) {
					error(moduleContext, "latitude or longitude is null");
					return;
				}else {
					try {
						// BmobGeoPoint takes longitude first, then latitude, the reverse of the
						// order read above. Exceptions from building the filter are reported to JS
						// instead of escaping.
						query.addWhereWithinKilometers("location", new BmobGeoPoint(longitude, latitude), distance);
					} catch (Exception e) {
						error(moduleContext,e.toString());
						return;
					}
				}
			}
			// push type = TIME
			else if (type.equals("TIME")) {
				String dateStr = moduleContext.optString(KEY_TIME, NULL);
				Date date = null;
				if (dateStr.equals(NULL)) {
					error(moduleContext, "time is null");
					return;
				}else{
					try {
						// The full pattern is tried first, and the date-only pattern only if it
						// throws: the date-only one would read the time as part of the day.
						date = new SimpleDateFormat("yyyyMMddHHmmss",Locale.CHINA).parse(dateStr);
					} catch (ParseException e) {
						try {
							// An eight-digit value leaves no digits for the hour field, so the
							// first pattern throws and this one parses it as midnight of that day
							// in the default time zone.
							date = new SimpleDateFormat("yyyyMMdd",Locale.CHINA).parse(dateStr);
						} catch (ParseException ex) {
							error(moduleContext, "time format is wrong,only \"yyyyMMdd\" or \"yyyyMMddhhmmss\"");
							return;
						}
					}
					if (date != null) {
						// Selects installations whose updatedAt is earlier than the parsed moment.
						query.addWhereLessThan("updatedAt",new BmobDate(date));
					}else{
						error(moduleContext,"date cast exception,please check your date format");
						return ;
					}
				}
			}else {
				error(moduleContext, "undefine type");
				return;
			}
			// Reached only by the filtered types; every failed check above returns first, so no
			// push is sent with a partial filter.
			bmobPush.setQuery(query);
			bmobPush.pushMessage(content,listener);
		}
	}
	
	/**
	 * save location
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_saveLocation(final UZModuleContext moduleContext){
		// init
		if (!isInited || TextUtils.isEmpty(appid)) {
			String id = getContext().getSharedPreferences("bmob", Activity.MODE_PRIVATE).getString("appid", NULL);
			if (id.equals(NULL)) {
				error(moduleContext, "you forget to init!");
				return;
			}else {
				initBmob(getContext().getApplicationContext(), id);
			}
		}
		// Looks up this device's own row through the subclass, so the result carries the location
		// field that can be set and updated.
		BmobQuery<BmobApiCloudInstallation> query = new BmobQuery<BmobApiCloudInstallation>();
		query.addWhereEqualTo("installationId", BmobInstallation.getInstallationId(getContext()));
		query.findObjects(getContext(),new FindListener<BmobApiCloudInstallation>() {
			
			@Override
			public void onSuccess(List<BmobApiCloudInstallation> installations) {
				// Coordinates are read only after the lookup returns, so a missing coordinate
				// still costs one query; an empty result is reported with the same coordinate
				// message.
				double latitude  = moduleContext.optDouble(KEY_LATITUDE, ERROR_NUMBER);
				double longitude = moduleContext.optDouble(KEY_LONGITUDE, ERROR_NUMBER);
				if (latitude == ERROR_NUMBER || longitude == ERROR_NUMBER || installations == null || installations.size() == 0) {
					error(moduleContext, "latitude or longitude is null");
					return;
				}else{
					// Valid ranges are -90 to 90 for latitude and -180 to 180 for longitude,
					// bounds included; a latitude of 91 is rejected here.
					if (latitude<-90 || latitude>90 || longitude <-180 || longitude >180) {
						error(moduleContext, "latitude or longitude is beyond the specification range");
					}else{
						// Only the first match is updated when several rows share the installation
						// id.
						BmobApiCloudInstallation installation = installations.get(0);
						installation.setLocation(new BmobGeoPoint(longitude, latitude));
						installation.update(getContext(),new UpdateListener() {
							
							@Override
							public void onSuccess() {
								success(moduleContext, true);
							}
							
							@Override
							public void onFailure(int code, String msg) {
								error(moduleContext,"error code is "+code+",reason is "+msg);
							}
						});
					}
				}
			}
			
			@Override
			public void onError(int code, String msg) {
				error(moduleContext,"error code is "+code+",reason is "+msg);
			}
		});

	}
	
	@UzJavascriptMethod
	public void jsmethod_addChannel(final UZModuleContext moduleContext){
		if (!isInited || TextUtils.isEmpty(appid)) {
			String id = getContext().getSharedPreferences("bmob", Activity.MODE_PRIVATE).getString("appid", NULL);
			if (id.equals(NULL)) {
				error(moduleContext, "you forget to init!");
				return;
			}else{
				initBmob(getContext().getApplicationContext(), id);
			}
		}
		// Same semicolon parsing as the CHANNEL push type. Each name is subscribed on the current
		// installation and one save stores them all; no callback follows the save, so JS hears
		// back only when init or the channel check fails.
		String[] channels = moduleContext.optString(KEY_CHANNEL, NULL).split(";");
		if (channels.length == 0 || channels[0].equals(NULL)) {
			error(moduleContext, "channel is null");
		}else{
			BmobInstallation installation = BmobInstallation.getCurrentInstallation(getContext());
			for (String channel : channels) {
				installation.subscribe(channel);
			}
			installation.save();
		}
	}
	
	@UzJavascriptMethod
	public void jsmethod_removeChannel(final UZModuleContext moduleContext){
		if (!isInited || TextUtils.isEmpty(appid)) {
			String id = getContext().getSharedPreferences("bmob", Activity.MODE_PRIVATE).getString("appid", NULL);
			if (id.equals(NULL)) {
				error(moduleContext, "you forget to init!");
				return;
			}else{
				initBmob(getContext().getApplicationContext(), id);
			}
		}
		// Mirror of addChannel using unsubscribe; likewise no result reaches JS after the save.
		String[] channels = moduleContext.optString(KEY_CHANNEL, NULL).split(";");
		if (channels.length == 0 || channels[0].equals(NULL)) {
			error(moduleContext, "channel is null");
		}else{
			BmobInstallation installation = BmobInstallation.getCurrentInstallation(getContext());
			for (String channel : channels) {
				installation.unsubscribe(channel);
			}
			installation.save();
		}
	}
	
	/**
	 * Builds {"result":"succeed"}; put cannot fail with a literal key and string value, so the
	 * empty catch only satisfies the checked exception.
	 */
	private void success(UZModuleContext moduleContext, boolean deleteJsFunction) {
		JSONObject json = new JSONObject();
		try {
			json.put("result", "succeed");
		} catch (JSONException e) {
		}
		moduleContext.success(json, deleteJsFunction);
	}

	/**
	 * Sends {"result":"error"} plus a separate object whose error field holds the message; every
	 * failure path in this module reports through here.
	 */
	private void error(UZModuleContext moduleContext, String msg) {
		JSONObject json = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			json.put("result", "error");
			err.put("error", msg);
		} catch (JSONException e) {
		}
		moduleContext.error(json, err, true);
	}
	
}
