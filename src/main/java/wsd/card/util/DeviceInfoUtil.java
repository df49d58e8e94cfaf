/*
 * Collects app version, build, telephony and screen details, either as a JSON object or as a
 * comma-separated user-agent string. The version code and name, the screen size, its printed form
 * and the UA string are read once into static fields. They are then reused for the rest of the
 * process. Cell lookups are not cached and report NONE when there is no value.
 */
package wsd.card.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUtil {
	// 应用版本信息,设备信息
	private static int sVersionCode = -1;
	private static String sVersionName = null;
	private static String sUA = null;

	private static Point sResolution = null;
	private static String sPrintableResolution = null;

	/**
	 * Built fresh on each call from the getters. org.json drops a key whose value is null, so a
	 * null IMEI or IMSI leaves that field out.
	 */
	public static JSONObject getJSONUA(Context ctx) {
		JSONObject jRes = new JSONObject();
		try {
			jRes.put("platform", getPlatform()) //
					.put("versionCode", getVersionCode(ctx))//
					.put("versionName", getVersionName(ctx))//
					.put("imei", getIMEI(ctx))//
					.put("imsi", getIMSI(ctx))//
					.put("bResolution", getPrintableResolution(ctx))//
					.put("model", getDeviceModel())//
					.put("bBoard", getBuildBoard())//
					.put("bDevice", getBuildDevice())//
					.put("bDisplay", getBuildDisplay())//
					.put("bHardware", getBuildHardware())//
					.put("bBuildid", getBuildId())//
					.put("bProduct", getBuildProduct());//
			;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jRes;
	}

	/**
	 * 创建一个UA，包含各种环境信息
	 * */
	public static String getUA(Context ctx) {
		if (sUA == null) {
			// Cached on first call. For example, version 12 named 1.2 gives 12/1.2 followed by
			// model, platform, IMEI, IMSI and resolution, comma separated; a null part prints as
			// the text null.
			sUA = String.format("%d/%s,%s,%s,%s,%s,%s", getVersionCode(ctx), getVersionName(ctx), getDeviceModel(),
					getPlatform(), getIMEI(ctx), getIMSI(ctx), getPrintableResolution(ctx));
		}
		return sUA;
	}

	public static TelephonyManager getTelephonyManager(Context ctx) {
		return (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The size is read once, so later rotation or display changes are not reflected.
	 */
	public static Point getScreenResolution(Context ctx) {
		if (sResolution == null) {
			WindowManager manager = (WindowManager) ctx.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			sResolution = new Point();
			// Display.getSize exists from API 13; older devices use the deprecated width and
			// height getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(sResolution);
			} else {
				sResolution.x = display.getWidth();
				sResolution.y = display.getHeight();
			}
		}
		return sResolution;
	}

	public static String getPrintableResolution(Context ctx) {
		if (TextUtils.isEmpty(sPrintableResolution)) {
			Point pt = getScreenResolution(ctx);
			// e.g. 1080 by 1920 gives 1080X1920.
			sPrintableResolution = String.format("%dX%d", pt.x, pt.y);
		}
		return sPrintableResolution;
	}

	public static String getBuildBoard() {
		return Build.BOARD;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getBuildDevice() {
		return Build.DEVICE;
	}

	public static String getBuildDisplay() {
		return Build.DISPLAY;
	}

	public static String getBuildHardware() {
		return Build.HARDWARE;
	}

	public static String getBuildId() {
		return Build.ID;
	}

	public static String getBuildProduct() {
		return Build.PRODUCT;
	}

	/**
	 * Without the phone-state permission the SecurityException is swallowed and an empty string is
	 * returned; otherwise the manager's value is passed through as is and may be null.
	 */
	public static String getIMEI(Context ctx) {
		String imei = "";
		try {
			TelephonyManager tm = DeviceInfoUtil.getTelephonyManager(ctx);
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
		}
		return imei;
	}

	public static String getIMSI(Context ctx) {
		String subscriberId = "";
		try {
			TelephonyManager tm = DeviceInfoUtil.getTelephonyManager(ctx);
			subscriberId = tm.getSubscriberId();
		} catch (SecurityException e) {
		}
		return subscriberId;
	}

	public static String getCellID(Context ctx) {
		int cellID = -1;
		TelephonyManager tm = DeviceInfoUtil.getTelephonyManager(ctx);
		CellLocation location = tm.getCellLocation();
		if (location != null) {
			// GSM gives the cell ID, while on CDMA the system ID is returned in its place; other
			// phone types and a missing location leave -1, reported as NONE.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				GsmCellLocation loc = (GsmCellLocation) location;
				cellID = loc.getCid();
			} else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				CdmaCellLocation loc = (CdmaCellLocation) location;
				cellID = loc.getSystemId();
			}
		}
		return cellID != -1 ? Integer.toString(cellID) : "NONE";
	}

	public static String getLAC(Context ctx) {
		int lac = -1;
		TelephonyManager tm = DeviceInfoUtil.getTelephonyManager(ctx);
		CellLocation location = tm.getCellLocation();
		if (location != null) {
			// On CDMA the base station ID stands in for the location area code.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				GsmCellLocation loc = (GsmCellLocation) location;
				lac = loc.getLac();
			} else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				CdmaCellLocation loc = (CdmaCellLocation) location;
				lac = loc.getBaseStationId();
			}
		}
		return lac != -1 ? Integer.toString(lac) : "NONE";
	}

	public static String getNetworkID(Context ctx) {
		int networkID = -1;
		TelephonyManager tm = DeviceInfoUtil.getTelephonyManager(ctx);
		CellLocation location = tm.getCellLocation();
		if (location != null) {
			// Only CDMA phones yield a network ID; every other case gives NONE.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				CdmaCellLocation loc = (CdmaCellLocation) location;
				networkID = loc.getNetworkId();
			}
		}
		return networkID != -1 ? Integer.toString(networkID) : "NONE";
	}

	public static String getPlatform() {
		// e.g. release 9 gives Android_9.
		return "Android_" + Build.VERSION.RELEASE;
	}

	/**
	 * 获取当前应用的版本名称
	 * */
	public static String getVersionName(Context ctx) {
		if (TextUtils.isEmpty(sVersionName)) {
			initPackageInfo(ctx);
		}
		return sVersionName;
	}

	/**
	 * 获取当前应用的版本号
	 * */
	public static int getVersionCode(Context ctx) {
		// A failed package lookup leaves the code at -1, so each later call retries the lookup.
		if (sVersionCode < 0) {
			initPackageInfo(ctx);
		}
		return sVersionCode;
	}

	private static void initPackageInfo(Context ctx) {
		PackageInfo pinfo = null;
		try {
			pinfo = ctx.getApplicationContext().getPackageManager()
					.getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// On failure the name becomes unknown, which is not empty, so getVersionName stops
		// retrying even though the code stays -1.
		sVersionCode = (pinfo != null) ? pinfo.versionCode : -1;
		sVersionName = (pinfo != null) ? pinfo.versionName : "unknown";
	}
}
