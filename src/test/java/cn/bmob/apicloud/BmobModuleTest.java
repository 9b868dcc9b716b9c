/*
 * Drives BmobModule through Start, which calls each jsmethod_ by name and records every callback
 * as the method name plus its answer. Each test calls init first, then checks the answers and the
 * row that thisDevice reads back from the in-process installation table. A push is judged by
 * whether this device hears it. The stub sender broadcasts to PushReceiver, and the message then
 * shows up on init's still-open callback as an extra "init m" line.
 */
package cn.bmob.apicloud;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.bmob.push.PushConstants;
import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs through BmobModule and PushReceiver, called as the engine calls them (see Start).
 * Each test runs as a newly installed app: fresh preferences, and the module's static state reset.
 */
@RunWith(RobolectricTestRunner.class)
public class BmobModuleTest {

	/**
	 * Starts with a space because Start joins the method name, a space and the answer, so "push" +
	 * SUCCEED reads push {"result":"succeed"}.
	 */
	private static final String SUCCEED = " {\"result\":\"succeed\"}";
	/**
	 * JUnit makes a new instance for every test, so each test gets its own module and an empty out
	 * list.
	 */
	private final Start engine = new Start();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		// Clears the static fields of BmobModule and PushReceiver, which would otherwise carry an
		// init over from an earlier test.
		Start.restart();
	}

	@Test
	public void initSavesThisDeviceAndCachesTheAppid() throws Exception {
		// init gives no answer right away; its callback stays open for later pushes, and
		// thisDevice asserts that exactly one row was saved.
		assertEquals(Collections.emptyList(), engine.call("init {'appid':'t'}"));
		thisDevice();
		assertEquals("t", context.getSharedPreferences("bmob", Context.MODE_PRIVATE).getString("appid", null));
	}

	@Test
	public void getIdGivesThisDevicesInstallation() throws Exception {
		engine.call("init {'appid':'t'}");
		// The answer is the bare installation id, the same one the stub keeps in preferences.
		assertEquals(asList("getId " + BmobInstallation.getInstallationId(context)), engine.call("getId {}"));
		thisDevice();
	}

	@Test
	public void pushSelectsThisDeviceWhenItsRowMatches() throws Exception {
		// Each line below is one push; the flag says whether this device is expected to hear it
		// and so print "init m".
		engine.call("init {'appid':'t'}");
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
		long now = System.currentTimeMillis();
		push("'type':'ALL'", true);
		push("'type':'ANDROID'", true);
		push("'type':'ANDROID','android_installationId':'" + BmobInstallation.getInstallationId(context) + "'", true);
		push("'type':'ANDROID','android_installationId':'other'", false);
		push("'type':'IOS'", false);
		push("'type':'IOS','ios_deviceToken':'d'", false);
		// These times sit 7200000 ms, two hours, either side of now; only the later one is
		// expected to reach this device.
		push("'type':'TIME','time':'" + time.format(new Date(now + 7200000)) + "'", true);
		push("'type':'TIME','time':'" + time.format(new Date(now - 7200000)) + "'", false);
		// The date-only form for tomorrow, now plus 86400000 ms, is expected to reach it too.
		push("'type':'TIME','time':'" + new SimpleDateFormat("yyyyMMdd").format(new Date(now + 86400000)) + "'", true);
		// The pushes below are centred 0.02 degrees north and east of this point; at latitude 39.9
		// that is about sqrt(2.22² + 1.71²) ≈ 2.8 km, inside the 5 km radius.
		engine.call("saveLocation {'latitude':39.9,'longitude':116.4}");
		push("'type':'LOCATION','latitude':39.92,'longitude':116.42,'distance':5", true);
		// The same centre without a distance is expected not to reach this device.
		push("'type':'LOCATION','latitude':39.92,'longitude':116.42", false);
	}

	@Test
	public void saveLocationStoresThePoint() throws Exception {
		engine.call("init {'appid':'t'}");
		// The ends of the ranges, latitude -90 and longitude 180, are accepted.
		assertEquals(asList("saveLocation" + SUCCEED), engine.call("saveLocation {'latitude':-90,'longitude':180}"));
		// BmobGeoPoint takes longitude first, so (180, -90) is the same point, and the distance
		// must be 0 within 1e-9.
		assertEquals(0, thisDevice().getLocation().distanceInKilometersTo(new BmobGeoPoint(180, -90)), 1e-9);
	}

	@Test
	public void channelsAreAddedAndRemoved() throws Exception {
		engine.call("init {'appid':'t'}");
		// addChannel gives no answer; the pushes that follow show which channel strings still
		// reach this device after each change.
		assertEquals(Collections.emptyList(), engine.call("addChannel {'channel':'a;b'}"));
		push("'type':'CHANNEL','channel':'a;b'", true);
		assertEquals(Collections.emptyList(), engine.call("removeChannel {'channel':'a'}"));
		push("'type':'CHANNEL','channel':'a;b'", false);
		push("'type':'CHANNEL','channel':'b'", true);
	}

	@Test
	public void receivedPushesGoToInitsCallback() throws Exception {
		// Sent before init, this message is expected to give no callback at all, because out is
		// compared whole at the end.
		receive("{\"alert\":\"before init\"}");
		engine.call("init {'appid':'t'}");
		// An alert shows as its text, other JSON shows as the whole object, and text that is not
		// JSON shows as given.
		receive("{\"alert\":\"a\"}");
		receive("{\"other\":1}");
		receive("plain");
		assertEquals(asList("init a", "init {\"other\":1}", "init plain"), engine.out);
	}

	@Test
	public void callsAfterARestartInitFromTheCachedAppid() throws Exception {
		// With no appid in memory or in preferences, each of these calls answers with the init
		// error.
		for (String call : asList("push {'content':'m','type':'ALL'}", "saveLocation {'latitude':1,'longitude':1}",
				"addChannel {'channel':'a'}", "removeChannel {'channel':'a'}")) {
			assertEquals(asList(error(call, "you forget to init!")), engine.call(call));
		}
		engine.call("init {'appid':'t'}");
		// Only static fields are cleared, so the appid that init cached in preferences lets push
		// work afterwards.
		Start.restart();
		assertEquals(asList("push" + SUCCEED), engine.call("push {'content':'m','type':'ALL'}"));
	}

	@Test
	public void mistakesAreAnswered() throws Exception {
		engine.call("init {'appid':'t'}");
		// Each pair is a call and the message its error answer must carry.
		String[][] cases = { { "init {'appid':''}", "appid is null" },
				{ "push {'type':'ALL'}", "content is null" }, { "push {'content':'m','type':'x'}", "undefine type" },
				{ "push {'content':'m','type':'CHANNEL'}", "channel is null" }, { "addChannel {}", "channel is null" },
				{ "removeChannel {'channel':''}", "channel is null" },
				{ "push {'content':'m','type':'LOCATION','latitude':1}", "latitude or longitude is null" },
				{ "saveLocation {'longitude':1}", "latitude or longitude is null" },
				{ "saveLocation {'latitude':90.1,'longitude':0}", "latitude or longitude is beyond the specification range" },
				{ "push {'content':'m','type':'TIME'}", "time is null" },
				{ "push {'content':'m','type':'TIME','time':'x'}", "time format is wrong,only \"yyyyMMdd\" or \"yyyyMMddhhmmss\"" } };
		for (String[] c : cases) {
			assertEquals(asList(error(c[0], c[1])), engine.call(c[0]));
		}
	}

	/** Pushes "m" and checks that the push answers once, and whether init's callback gets it. */
	private void push(String args, boolean delivered) throws Exception {
		// push answers before "init m" because the stub's broadcast runs only when Start.call
		// idles the main looper, after the push listener has run; args labels a failing assert.
		List<String> expected = delivered ? asList("push" + SUCCEED, "init m") : asList("push" + SUCCEED);
		assertEquals(args, expected, engine.call("push {'content':'m'," + args + "}"));
	}

	private void receive(String payload) {
		// Sends the same broadcast as BmobPush.deliver, limited to this package, so PushReceiver
		// treats test payloads like deliveries.
		context.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(context.getPackageName())
				.putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, payload));
		// Robolectric queues broadcasts on the main looper; idling it runs the receiver before
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String error(String call, String msg) throws Exception {
		// For error("addChannel {}", "channel is null") this gives addChannel {"result":"error"}
		// {"error":"channel is null"}; JSONObject escapes quotes in msg as the printed err object
		// does.
		return call.split(" ")[0] + " {\"result\":\"error\"} " + new JSONObject().put("error", msg);
	}

	/** This device's one row in the app's installation table. */
	private BmobApiCloudInstallation thisDevice() {
		// The stub's findObjects calls back before it returns, so rows is filled by the assert;
		// the anonymous subclass fixes the type the rows are built into.
		final List<BmobApiCloudInstallation> rows = new ArrayList<BmobApiCloudInstallation>();
		BmobQuery<BmobApiCloudInstallation> query = new BmobQuery<BmobApiCloudInstallation>();
		query.addWhereEqualTo("installationId", BmobInstallation.getInstallationId(context));
		query.findObjects(context, new FindListener<BmobApiCloudInstallation>() {

			@Override
			public void onSuccess(List<BmobApiCloudInstallation> objects) {
				rows.addAll(objects);
			}

			@Override
			public void onError(int code, String msg) {
				fail(msg);
			}
		});
		// Two rows would mean init saved a second installation for the same device.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

}
