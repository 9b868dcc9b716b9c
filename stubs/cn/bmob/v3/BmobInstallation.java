/*
 * Takes its id from preferences when built and fills its fields from any stored row. save writes
 * all fields with a fresh updatedAt. update calls back at once, with no network request, unlike
 * the SDK.
 */
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.UpdateListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the SDK's installation record: this device's row in the app's installation table.
 * Its fields, and those of a subclass, are the row's columns.
 */
public class BmobInstallation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String installationId;
	private String deviceType = "android";
	private List<String> channels = new ArrayList<String>();
	private BmobDate updatedAt;

	public BmobInstallation(Context context) {
		installationId = getInstallationId(context);
	}

	/** This device's id, made once and kept in the app's preferences. */
	public static String getInstallationId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bmob_installation", Context.MODE_PRIVATE);
		if (!preferences.contains("installationId")) {
			preferences.edit().putString("installationId", UUID.randomUUID().toString()).commit();
		}
		return preferences.getString("installationId", null);
	}

	/** This device's record as the table holds it, else a new one. */
	public static BmobInstallation getCurrentInstallation(Context context) {
		BmobInstallation installation = new BmobInstallation(context);
		if (Bmob.table().containsKey(installation.installationId)) {
			Bmob.read(Bmob.table().get(installation.installationId), installation);
		}
		return installation;
	}

	public static BmobQuery<BmobInstallation> getQuery() {
		return new BmobQuery<BmobInstallation>();
	}

	public void save() {
		updatedAt = new BmobDate(new Date());
		Bmob.write(installationId, this);
	}

	public void update(Context context, UpdateListener listener) {
		save();
		listener.onSuccess();
	}

	public void subscribe(String channel) {
		if (!channels.contains(channel)) {
			channels.add(channel);
		}
	}

	public void unsubscribe(String channel) {
		channels.remove(channel);
	}

}
