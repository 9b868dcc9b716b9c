/*
 * Each call line names a method, and its JSON becomes a UZModuleContext for a reflective invoke.
 * Every callback of every call adds to one shared list, so late answers, such as pushes reaching
 * init's callback, appear under the call that was running. After each line the main looper is
 * idled so broadcasts finish.
 */
package cn.bmob.apicloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the engine that loads the module, on the stand-ins in stubs/. Run it as
 * mvn -q test -Dtest=Start -Dcalls=calls.txt
 * Each line of the calls file is NAME {json}, a call of jsmethod_NAME; the line "restart" drops the
 * module's static state, as a new process would. Every callback prints NAME and what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	final BmobModule module = new BmobModule(new UZWebView(RuntimeEnvironment.getApplication()));
	final List<String> out = new ArrayList<String>();

	@Test
	public void run() throws Exception {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			System.out.println("> " + line);
			for (String result : call(line)) {
				System.out.println(result);
			}
		}
	}

	/** Makes one call and lets the main looper run; gives the callbacks that came meanwhile. */
	List<String> call(String line) throws Exception {
		// Splits at the first space only, so the JSON may hold spaces; a bare name gets {}.
		final String[] call = line.split(" ", 2);
		// The answer is sliced from here, which keeps earlier callbacks out of it.
		int from = out.size();
		if (call[0].equals("restart")) {
			restart();
		} else {
			// An unknown name throws NoSuchMethodException, and the assert rejects methods not
			// marked for JavaScript.
			Method method = BmobModule.class.getMethod("jsmethod_" + call[0], UZModuleContext.class);
			assertTrue(method.isAnnotationPresent(UzJavascriptMethod.class));
			method.invoke(module, new UZModuleContext(new JSONObject(call.length > 1 ? call[1] : "{}"),
					(ret, err) -> out.add(call[0] + " " + ret + (err == null ? "" : " " + err))));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// subList is a view, so copying keeps the result valid as out grows.
		return new ArrayList<String>(out.subList(from, out.size()));
	}

	/** Resets the module's static fields, as a new process starts them. */
	static void restart() throws IllegalAccessException {
		for (Class<?> type : new Class<?>[] { BmobModule.class, PushReceiver.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					// Final statics keep their values; booleans go to false and other fields to
					// null.
					field.set(null, field.getType() == boolean.class ? false : null);
				}
			}
		}
	}

}
