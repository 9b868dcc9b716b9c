/*
 * Used alike by BmobPush.deliver and the test's receive helper.
 */
package cn.bmob.push;

/**
 * Stand-in for the SDK's push constants: the broadcast that carries a message to the app's
 * receiver, and the extra that holds it.
 */
public class PushConstants {

	public static final String ACTION_MESSAGE = "cn.bmob.push.action.MESSAGE";
	public static final String EXTRA_PUSH_MESSAGE_STRING = "msg";

}
