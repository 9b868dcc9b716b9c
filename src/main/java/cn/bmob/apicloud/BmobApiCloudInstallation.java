/*
 * Extends the SDK installation record with a location geo point, so the module can query this
 * device's row and update its location field.
 */
package cn.bmob.apicloud;

import android.content.Context;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.datatype.BmobGeoPoint;

class BmobApiCloudInstallation extends BmobInstallation {

	private static final long serialVersionUID = 1L;
	
	public BmobApiCloudInstallation(Context context) {
		super(context);
	}
	
	private BmobGeoPoint location;

	public BmobGeoPoint getLocation() {
		return location;
	}

	public void setLocation(BmobGeoPoint location) {
		this.location = location;
	}
	
}
