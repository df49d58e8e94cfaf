/*
 * Independent static helpers. They cover scaling of layout and text units, dp/px conversion, float
 * comparison with a fixed tolerance, random demo image addresses and random strings, and UUIDs.
 * They also cover app version lookup, Calendar day and week boundary resets, and an external
 * storage check. Apart from the shared RDM generator behind the random pickers and randmString, no
 * method depends on another or keeps state.
 */
package wsd.common.base.uti;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class Util {
    // 缩放比例
    private static final float   S_SCALE_FACTOR    = 15.0f;
    /**
     * Ten fixed image addresses, one of which randomPortrait() returns.
     */
    private static final String[] DEMO_PORTRAIT = {
            "http://img.woyaogexing.com/2015/02/24/bb6f415024bdfd52!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/b5bba28f4f36283f!200x200.png",
            "http://img.woyaogexing.com/2015/02/24/92f8d4d664482b45!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/498e40fb4df24f20!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/d67f766edaed22ef!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/91ab7be7e2bbfd6a!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/f37a26eced732d96!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/c0c097eeb55c70dd!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/644d4c3eb804041e!200x200.jpg",
            "http://img.woyaogexing.com/2015/02/24/71568bf92464355c!200x200.jpg"
    };
    /**
     * Thirty fixed image addresses, one of which randomDemoFarm() returns.
     */
    private static final String[] DEMO_FARM_PIC = {
            "http://img0.ph.126.net/hcHnryYpz98oASeZdim3ug==/1161928703879563356.jpg",
            "http://img0.ph.126.net/-N67aJWi5UJ47W24czovYw==/1171217378111013372.jpg",
            "http://img0.ph.126.net/fGqH4qClzxtsTXmghipWAg==/2406329575917352230.jpg",
            "http://img1.ph.126.net/LdFpbvvmpdkV-VPWEkPNHw==/2443484272843173832.jpg",
            "http://img0.ph.126.net/Ms09BURmZC4XWhfH9Zi0ng==/2771684095687774431.jpg",
            "http://img0.ph.126.net/aQ4YNYr6Ad8IztxOzbzqag==/3108328167833864670.jpg",
            "http://img0.ph.126.net/dI6buf9eQUAz04fCj-9C-w==/3192489185952877728.jpg",
            "http://img0.ph.126.net/nu8wK9iYUNmtclR0lyMbpw==/3365314821654842487.jpg",
            "http://img2.ph.126.net/_CbFQmxMdcc5getEIfwiFA==/3666493046733619562.jpg",
            "http://img1.ph.126.net/EDS9Lmmsolmg27p70XNz7Q==/3842977857131171218.jpg",
            "http://img2.ph.126.net/ov29CCBn5_F9eRAFmodK9A==/639792622081272191.jpg",
            "http://img0.ph.126.net/X3sjimsCvKyaREq1M7i75Q==/6608927999562571041.jpg",
            "http://img1.ph.126.net/7vPU5NIZy_HR5p3jAr7-ZA==/6619191940607954260.jpg",
            "http://img0.ph.126.net/lFnxo2DuxFiQeNSFmILl8A==/6619394250747465261.jpg",
            "http://img1.ph.126.net/Z0IDLcooDyAmbGrzpuE7eg==/6619587764793951046.jpg",
            "http://img1.ph.126.net/JacU-4OB_E1X6uFZ-UMlug==/6630294809024650102.jpg",
            "http://img0.ph.126.net/d_Rermw8IaeN_bhHkmgwmA==/6630594975699205032.jpg",
            "http://img2.ph.126.net/y8Aii7DD0Jy4kq59sPYNOg==/6630638956164316664.jpg",
            "http://img2.ph.126.net/9M7EPoYhPN8TX-7aWXAIIw==/6630679638094540253.jpg",
            "http://img2.ph.126.net/SzpWi6p358ZjxyJPFAdT1Q==/6630680737606168031.jpg",
            "http://img0.ph.126.net/DtehIBqDuyWf-NpC-bzkBw==/975029319343743774.jpg",
            "http://img2.ph.126.net/e1IctIpvX1E-QIQvGpWeFg==/6630566388396881507.jpg",
            "http://img0.ph.126.net/K8Uu_SlSMZiVruI2yzsbmQ==/653584895940093087.jpg",
            "http://img1.ph.126.net/owHAx9jn5JhUMqhj5r-A6Q==/643451796778504537.jpg",
            "http://img2.ph.126.net/O7MQRJoM5W7k4k3bLLt5OA==/6630679638094540331.jpg",
            "http://img0.ph.126.net/jPrCbnFD9Kku4yKSgKVy2A==/2442076897959719949.jpg",
            "http://img1.ph.126.net/NubFB5a-sF_vElJjnBDpaA==/6630481726001373244.jpg",
            "http://img1.ph.126.net/PvOmH75l5b8CRUh5sivjUg==/3361655646958131607.jpg",
            "http://img0.ph.126.net/sp_4PZ4-BRUBdiSjZXXv3Q==/652458996033253539.jpg",
            "http://img2.ph.126.net/1uexNMrLWMcVScHY6ZYf0Q==/2397885326616171653.jpg"
    };

    /**
     * Multiplies by the fixed factor of 15, so mapUnit(2) returns 30.0.
     */
    public static float mapUnit(float tUnit) {
        return S_SCALE_FACTOR * tUnit;
    }

    /**
     * Divides by the factor and rescales to 17, so mapTextSizeUnit(15) returns 17.0 and
     * mapTextSizeUnit(30) returns 34.0.
     */
    public static float mapTextSizeUnit(float tUnit) {
        return (tUnit / S_SCALE_FACTOR) * 17.0f;
    }

    /**
     * Holds 63 characters: both letter cases plus the digit string 01234567890, in which '0'
     * appears twice. randmString therefore draws '0' with probability 2/63 and every other
     * character with 1/63.
     */
    public static final String CHARDM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234567890";
    /**
     * One Random created at class load and shared by randomPortrait, randomDemoFarm and
     * randmString.
     */
    public static final Random RDM = new Random();

    public static String randomPortrait() {
        // nextInt(n) returns a value from 0 to n-1, so the index always falls inside the array.
        return DEMO_PORTRAIT[RDM.nextInt(DEMO_PORTRAIT.length)];
    }

    public static String randomDemoFarm() {
        return DEMO_FARM_PIC[RDM.nextInt(DEMO_FARM_PIC.length)];
    }

    /**
     * 格式化输入框输入的手机号码（尚未实现）
     *
     * @param phoneNumOri 输入的手机号码
     * @return 始终返回null
     */
    public static String formatPhoneNum(String phoneNumOri) {
        return null;
    }

    /**
     * 格式化输入框输入的邮箱（尚未实现）
     *
     * @param emailOri 输入的邮箱
     * @return 始终返回null
     */
    public static String formatEmail(String emailOri) {
        return null;
    }

    /**
     * 格式化输入框输入的身份证号码（尚未实现）
     *
     * @param numOri 输入的身份证号码
     * @return 始终返回null
     */
    public static String formatNumericID(String numOri) {
        return null;
    }

    /**
     * 将传入的倍率放大处理为实际使用的dp值
     *
     * @param tUnit 传入的倍率
     * @param tScale 伸缩倍率因子
     * @return 实际使用的dp值
     */
    public static float mapUnit(float tUnit, float tScale) {
        // Unlike the one-argument mapUnit, the caller supplies the factor, so mapUnit(2, 15)
        // equals mapUnit(2).
        return tUnit * tScale;
    }

    /**
     * 将传入的字体大小放大处理为实际使用的sp值
     *
     * @param tUnit 传入的字体大小倍率
     * @param tScale 伸缩倍率因子
     * @return 实际使用的sp值
     */
    public static float mapTextSizeUnit(float tUnit, float tScale) {
        // This is float division, so a tScale of 0 yields Infinity or NaN instead of throwing.
        return (tUnit / tScale) * 17.0f;
    }

    /**
     * Generate a UUID
     *
     * @return UUID {without - }
     */
    public static String getUUID() {
        // randomUUID gives a random (version 4) UUID; removing its four hyphens leaves 32
        // lowercase hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to the nearest integer: 3 dp
        // at density 1.5 is 4.5 + 0.5 = 5.0, which becomes 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding in reverse: 45 px at density 2.0 is 22.5 + 0.5 = 23.0, which
        // becomes 23.
        return (int) (pxValue / scale + 0.5f);
    }

    public static boolean floatEqual(float f1, float f2) {
        // The tolerance is absolute, whatever the magnitude. From 16 upward, adjacent floats
        // differ by more than 1e-6, so there the test amounts to exact equality.
        return Math.abs(f2 - f1) < 1.0e-6f;
    }

    public static boolean floatZero(float f1) {
        return Math.abs(f1) < 1.0e-6f;
    }

    /**
     * 获取应用的版本号，失败时返回-1
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = -1;
        try {
            // Flag 0 asks for no optional package details; only the version fields are read.
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return versionCode;
    }

    /**
     * 获取应用的版本号名称，失败时返回"unknown"
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionCodeDesc = "unknown";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the manifest declares none, so this result can be null as
            // well as "unknown".
            versionCodeDesc = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCodeDesc;
    }


    /**
     * 将设定日期设为一天的开始时间
     */
    public static void resetDayStart(Calendar currentDate) {
        // Milliseconds are left as they were, so a time of 14:03:12.734 becomes 00:00:00.734.
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
    }

    /**
     * 将设定日期设为一天的结束时间
     */
    public static void resetDayEnd(Calendar currentDate) {
        // As in resetDayStart, milliseconds are kept, giving for example 23:59:59.734.
        currentDate.set(Calendar.HOUR_OF_DAY, 23);
        currentDate.set(Calendar.MINUTE, 59);
        currentDate.set(Calendar.SECOND, 59);
    }

    /**
     * 将设定日期设为一周的开始时间（周一）
     */
    public static void resetWeekStart(Calendar currentDate) {
        // With Monday as the first day, the DAY_OF_WEEK set below resolves within the
        // Monday-to-Sunday week that contains the date.
        currentDate.setFirstDayOfWeek(Calendar.MONDAY);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        // A Sunday therefore moves back six days.
        currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    }

    /**
     * 将设定日期设为一周的结束时间（周日）
     */
    public static void resetWeekEnd(Calendar currentDate) {
        currentDate.setFirstDayOfWeek(Calendar.MONDAY);
        currentDate.set(Calendar.HOUR_OF_DAY, 23);
        currentDate.set(Calendar.MINUTE, 59);
        currentDate.set(Calendar.SECOND, 59);
        // With weeks starting on Monday, SUNDAY resolves to the last day of the current week, so a
        // Wednesday moves forward four days.
        currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
    }

    /**
     * 判断是否存在外部SD卡
     */
    public static boolean checkSDCardExit() {
        // This is true only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts
        // as absent.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
    }

    /**
     * Each of the len characters is drawn independently from CHARDM; a len of 0 or less returns an
     * empty string.
     */
    public static String randmString(final int len) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            sb.append(CHARDM.charAt(RDM.nextInt(CHARDM.length())));
        }
        return sb.toString();
    }
}
