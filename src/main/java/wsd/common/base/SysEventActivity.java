/*
 * Activity base that listens for app-wide events sent as broadcasts. Static senders build an
 * intent for login, logout, user change, authorization failure or any custom intent, limit it to
 * this app's package, and attach the user as a JSON string when one is given. Each instance
 * registers up to two receivers in onCreate, one for the system list and one for the custom list,
 * and unregisters them in onDestroy. Received intents go to onCusSysEvent, which calls one hook
 * per event, or to onCusNotiEvent; by default logout and authorization failure finish the
 * activity.
 */
package wsd.common.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import wsd.common.base.auth.UserInfo;
import wsd.common.base.uti.MyDebug;

/**
 * 应用整体Activity事件监控， 可以通过Super类对相关事件进行拦截处理
 */
public class SysEventActivity extends Activity {
	public static final String SYS_EVENT_LOGIN = "wsd.common.base.sys.event.LOGIN";
	public static final String SYS_EVENT_LOGOUT = "wsd.common.base.sys.event.LOGOUT";
	public static final String SYS_EVENT_USER_MODIFY = "wsd.common.base.sys.event.U_MODIFY";
	public static final String SYS_EVENT_NETWORK_AUTHOR_FAILED = "wsd.common.base.sys.event.author.failed";

	public static final String PARA_USER_INFO = "user_info";

	/**
	 * All four events are watched unless a subclass overrides getAwaredSysEventList.
	 */
	private static String[] sDefaultSysEvent = new String[]{SYS_EVENT_LOGIN, SYS_EVENT_LOGOUT,
			SYS_EVENT_USER_MODIFY, SYS_EVENT_NETWORK_AUTHOR_FAILED};


	//User Login
	public static void sendCusSysLogIn(Context context, UserInfo ui) {
		final Intent i = new Intent(SYS_EVENT_LOGIN);
		// setPackage keeps delivery inside this app.
		i.setPackage(context.getPackageName());

		if (ui != null) {
			// Receivers read the user back from this extra as a JSON string; when ui is null the
			// extra is absent.
			i.putExtra(PARA_USER_INFO, JSON.toJSONString(ui));

		}
		context.sendBroadcast(i);
	}

	public static void sendCusNoti(Context context, Intent intent){
		// Copying keeps the caller's intent unchanged by setPackage.
		final Intent i = new Intent(intent);
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

	//User LogOut
	public static void sendCusSysLogOut(Context context, UserInfo ui) {
		final Intent i = new Intent(SYS_EVENT_LOGOUT);
		i.setPackage(context.getPackageName());
		if (ui != null) {
			i.putExtra(PARA_USER_INFO, JSON.toJSONString(ui));

		}
		context.sendBroadcast(i);
	}

	// network Authoor Failed
	public static void sendCusSysAuthorFailed(Context context, UserInfo ui) {
		final Intent i = new Intent(SYS_EVENT_NETWORK_AUTHOR_FAILED);
		i.setPackage(context.getPackageName());
		if (ui != null) {
			i.putExtra(PARA_USER_INFO, JSON.toJSONString(ui));
		}
		context.sendBroadcast(i);
	}


	public static void sendCusSysUserModify(Context context, UserInfo newUser) {
		final Intent i = new Intent(SYS_EVENT_USER_MODIFY);
		i.setPackage(context.getPackageName());
		if (newUser != null) {
			i.putExtra(PARA_USER_INFO, JSON.toJSONString(newUser));
		}
		context.sendBroadcast(i);
	}


	private BroadcastReceiver mSysEventHandler;
	private BroadcastReceiver mCusEventHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] eventSysList = getAwaredSysEventList();
		// A null or empty list registers nothing and leaves the field null, which onDestroy checks
		// before unregistering.
		if (eventSysList != null && eventSysList.length > 0){
			mSysEventHandler = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onCusSysEvent(intent.getAction(), intent);
				}
			};
			IntentFilter filter = new IntentFilter();
			for (String ev : eventSysList) {
				filter.addAction(ev);
			}
			// Registered from onCreate until onDestroy, so events still arrive while the activity
			// is stopped.
			registerReceiver(mSysEventHandler, filter);
		}else{
			mSysEventHandler = null;
		}

		String[] eventCusList = getAwaredCusEventList();
		// Custom events are off by default, since getAwaredCusEventList returns null.
		if (eventCusList != null && eventCusList.length > 0){
			mCusEventHandler = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onCusNotiEvent(intent.getAction(), intent);
				}
			};
			IntentFilter filter = new IntentFilter();
			for (String ev : eventCusList) {
				filter.addAction(ev);
			}
			registerReceiver(mCusEventHandler, filter);
		}else{
			mCusEventHandler = null;
		}


	}

	@Override
	protected void onDestroy() {
		if(mSysEventHandler != null){
			unregisterReceiver(mSysEventHandler);
			mSysEventHandler = null;
		}

		if(mCusEventHandler != null){
			unregisterReceiver(mCusEventHandler);
			mCusEventHandler = null;
		}
		// Receivers are removed before the platform teardown runs.
		super.onDestroy();
	}


	protected String[] getAwaredSysEventList(){
		return sDefaultSysEvent;
	}

	protected String[] getAwaredCusEventList(){
		return null;
	}

	protected void onCusSysEvent(String event, Intent intent) {
		if (TextUtils.equals(SYS_EVENT_LOGIN, event)) {
			onCusSysEventLogin(intent);

		} else if (TextUtils.equals(SYS_EVENT_LOGOUT, event)) {
			onCusSysEventLogout(intent);

		} else if (TextUtils.equals(SYS_EVENT_USER_MODIFY, event)) {
			onCusSysEventUModify(intent);
		} else if (TextUtils.equals(SYS_EVENT_NETWORK_AUTHOR_FAILED, event)) {
			onCusSysEventAuthorFailed(intent);
		} else {
			// Reached only when a subclass adds other actions to getAwaredSysEventList; such
			// events are logged and otherwise dropped.
			MyDebug.e("onCusSysEvent::Unknow event: " + event);
		}
	}

	protected void onCusNotiEvent(String event, Intent intent) {

	}

	protected void onCusSysEventLogin(Intent intent) {
		MyDebug.invoked();
	}

	protected void onCusSysEventLogout(Intent intent) {
		MyDebug.invoked();
		finish();
	}

	protected void onCusSysEventUModify(Intent intent) {
		MyDebug.invoked();
	}

	protected void onCusSysEventAuthorFailed(Intent intent) {
		MyDebug.invoked();
		finish();
	}
}
