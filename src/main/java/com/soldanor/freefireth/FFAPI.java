/*
 * Bridges a Unity game to Android: static methods, called with plain strings, numbers and arrays,
 * read device state (memory, CPU, storage, display, battery, packages, permissions) or start
 * platform flows (dialogs, share intents, image picking, in-app review, advertising ID, relaunch).
 * Many methods read the static MainActivity, which onMainActivityCreate sets and
 * onMainActivityDestroy clears, so calls belong between those two hooks. Asynchronous outcomes go
 * back as FFSendToUnity messages to the object named by UnitySendMessageGameObjectName, mostly as
 * JSON from one shared Gson instance. Activity results come back in through onActivityResult by
 * request code, and the pause and resume hooks keep a running total of paused time.
 */
package com.soldanor.freefireth;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;
import com.google.common.util.concurrent.ListenableFuture;

import com.soldanor.freefireth.network.FFNetworkAPI;
import com.soldanor.freefireth.variant.FreeFireBuildVariant;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFAPI
{
    /**
     * Tag under which every log line written by this class appears in logcat.
     */
    public static final String LOG_TAG = "FreeFire";

    /**
     * Activity shared by the whole class: null before the first onMainActivityCreate and after
     * onMainActivityDestroy. Several methods dereference it without a check and throw when it is
     * null, so they must only run while an activity is live.
     */
    public static FFMainActivity MainActivity;
    public static String MetaDataGarenaAppId;
    /**
     * Receiver object for every FFSendToUnity message sent here. It has to be set through
     * setUnitySendMessageGameObjectName before any dialog, picker or async callback can fire, or
     * those messages go to a null name.
     */
    public static String UnitySendMessageGameObjectName;
    /**
     * Launch context reported by getOpenedWith; the initial values of this field and the next two
     * are the same ones clearOpenedWith restores.
     */
    public static HashMap<String, String> OpenedWithParams = new HashMap<>();
    public static int OpenedByNotifyType = -1;
    public static String OpenedByUrl = "";

    /**
     * Created on first use by gson() and then reused; requestPermissions is the only place here
     * that builds its own Gson instead.
     */
    private static Gson GsonInstance;
    /**
     * Kept so onMainActivityDestroy can unregister the very instance onMainActivityCreate
     * registered.
     */
    private static DisplayManager.DisplayListener _DisplayListener = null;

    /**
     * Values accepted as the type argument of isComponentAvailableInPackage; each picks which
     * PackageManager component list is searched, and any other value yields
     * ComponentCheckResult.Error.
     */
    public static class ComponentType
    {
        public static final int Activity = 0;
        public static final int Service = 1;
        public static final int Receiver = 2;
        public static final int Provider = 3;
    }

    /**
     * Return codes of isComponentAvailableInPackage: Found is the only positive value, the two
     * negatives tell a missing package apart from a package that lacks the class, and Error (0)
     * covers null input, an unknown type and runtime failures.
     */
    public static class ComponentCheckResult
    {
        public static final int Error = 0;
        public static final int Found = 1;
        public static final int PackageNotFound = -1;
        public static final int ComponentNotFound = -2;
    }

    /**
     * All three hold System.nanoTime() divided by 1,000,000, a monotonic millisecond clock
     * unaffected by wall-clock changes. Zero means "not set": no create seen yet, no pause in
     * progress, or no pause accumulated.
     */
    private static long _MainActivityCreateTimeMS = 0;
    private static long _MainActivityTotalPausedTimeMS = 0;
    private static long _MainActivityPauseTimeMS = 0;

    static Gson gson()
    {
        // Built once and returned on every later call.
        if(GsonInstance == null) GsonInstance = new Gson();
        return GsonInstance;
    }

    /**
     * Returns 1 when the package is installed, -1 when PackageManager reports
     * NameNotFoundException, and 0 for a null name or any other RuntimeException, so callers can
     * tell "absent" from "could not tell".
     */
    public static int isPackageInstalled(String packageName)
    {
        if(packageName == null) return 0;
        PackageManager packageManager = MainActivity.getPackageManager();
        try
        {
            // Only whether the lookup throws matters; the returned PackageInfo is discarded.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return 1;
        }
        catch(PackageManager.NameNotFoundException error)
        {
            return -1;
        }
        catch(RuntimeException error)
        {
            return 0;
        }
    }

    public static boolean shouldShowRequestPermissionRationale(String permissionName) {
        boolean result = false;

        // BLUETOOTH_CONNECT is a runtime permission only from API 31; on 23 to 30 no rationale can
        // apply, so false comes back at once, matching checkPermission, which reports it as
        // granted on those versions.
        if((Build.VERSION.SDK_INT >= 23)
            && (Build.VERSION.SDK_INT < 31)
            && (Manifest.permission.BLUETOOTH_CONNECT.equals(permissionName)))
        {
            return false;
        }

        // Below API 23 permissions are granted at install time, so no rationale exists and result
        // stays false.
        if(Build.VERSION.SDK_INT >= 23) {
            result = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity, permissionName);
        }
        return result;
    }

    public static boolean isBatteryCharging() {
        // BatteryStatus changes only in updateBattery; before its first call it is
        // BATTERY_STATUS_UNKNOWN, so this returns false.
        return (FFAPI.BatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING);
    }

    public static float getBatteryLevel() {
        // Fraction between 0 and 1 as computed in updateBattery, or -1 before the first update or
        // when the reported level or scale is unusable.
        return FFAPI.BatteryLevel;
    }

    public static String getBuildVariantPackageName() {
        return FreeFireBuildVariant.GetPackageName();
    }

    public static int getBuild_VERSION_SDK_INT() {
        return Build.VERSION.SDK_INT;
    }

    public static String[] getCodecsForMediaFormat_MimeType(
        String mime_type,
        boolean encoder,
        boolean logging
    ) {
        // A null type becomes the empty string, which the filter below treats as "match every
        // type".
        String type = (mime_type != null) ? mime_type : "";
        ArrayList<String> output = new ArrayList<String>();

        // ALL_CODECS lists every codec on the device, not just the regular-playback subset.
        MediaCodecList infoList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] infos = infoList.getCodecInfos();

        if(logging) {
            nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: infos: %s",
                    (infos != null) ? infos.length : "null"));
        }

        // Only codecs whose direction matches the encoder argument are examined; the rest are
        // skipped entirely.
        for(MediaCodecInfo info : infos) {
            if(encoder == info.isEncoder()) {
                String[] types = info.getSupportedTypes();

                if(logging) {
                    nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: info: %s supports %s types",
                        info.getName(),
                        info.getSupportedTypes().length));
                }

                for(String t : types)
                {
                    if(logging) {
                        nativeLog(String.format("@FFAPI.supportMediaFormat_MimeType: type: %s", t));
                    }

                    // With an empty filter every supported type matches, so a codec is added once
                    // per type: a decoder listing "video/avc" and "video/hevc" appears twice. With
                    // a filter the match is exact and case-sensitive, so "VIDEO/AVC" finds nothing
                    // for a codec that lists "video/avc".
                    if((type.equals("")) || (t.equals(type))) {
                        output.add(info.getName());
                    }
                }
            }
        }

        // An empty array when nothing matches; this method does not return null.
        return output.toArray(new String[output.size()]);
    }

    /**
     * The display-mode wrappers here and below delegate to the activity and fall back to null, 0,
     * 0, 0 or false when no activity is set.
     */
    public static int[] getSupportedRefreshRates() {
        return (MainActivity != null)
            ? MainActivity.getSupportedRefreshRates()
            : null;
    }

    public static int getSupportedModeCount() {
        return (MainActivity != null)
            ? MainActivity.getSupportedModeCount()
            : 0;
    }

    public static int getCurrentDisplayModeId() {
        return (MainActivity != null)
            ? MainActivity.getCurrentDisplayModeId()
            : 0;
    }

    public static float getCurrentRefreshRate() {
        return (MainActivity != null)
            ? MainActivity.getCurrentRefreshRate()
            : 0;
    }

    public static boolean setRefreshRate(float refresh_rate) {
        return (MainActivity != null)
            ? MainActivity.setRefreshRate(refresh_rate)
            : false;
    }

    /**
     * Memory page size in bytes from the POSIX sysconf call; 0 if the call throws anything.
     */
    public static long getPageSize() {

        long result = 0;
        try {
            result = Os.sysconf(OsConstants._SC_PAGE_SIZE);
        } catch (Throwable e) {
            result = 0;
        }
        return result;
    }

    /**
     * Directory holding the app's extracted native libraries; any failure, including a null
     * activity, logs a warning and returns "".
     */
    public static String getNativeLibraryDir() {
        String StrResult = "";
        try {
            StrResult = MainActivity.getApplicationInfo().nativeLibraryDir;
        } catch (Exception e) {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.getNativeLibraryDir(): " + e.getMessage());
        }
        return StrResult;
    }

    /**
     * Returns getPackageResourcePath(), the full path of the app's own package file, or "" with a
     * warning when it cannot be read.
     */
    public static String getNativeDir() {
        String StrResult = "";
        try {
            Context context = MainActivity.getApplicationContext();
            StrResult = context.getPackageResourcePath();
        } catch (Exception e) {
            Log.w(FFAPI.LOG_TAG, "@FFAPI.getNativeDir(): " + e.getMessage());
        }
        return StrResult;
    }

    public static int getNativeThreadId()
    {
        // Linux thread id of the calling thread, not the Java Thread id.
        return android.os.Process.myTid();
    }

    /**
     * FileProvider maps the file to a content URI under the given authority; a file outside the
     * provider's configured roots makes getUriForFile throw to the caller.
     */
    public static String convertFilePathToUri(String strPath, String authority) {
        File path = new File(strPath);
        Uri uri = FileProvider.getUriForFile(MainActivity, authority, path);
        if (uri == null)
            return "";
        else
            return uri.toString();
    }

    /**
     * Null or empty paths return false without touching the file system.
     */
    public static boolean checkFileExists(String path) {
        if (path == null || path.length() == 0)
            return false;
        return new File(path).exists();
    }

    public static String getCacheDir() {
        if (MainActivity == null)
            return "";
        return MainActivity.getCacheDir().getAbsolutePath();
    }

    /**
     * Reads /proc/<fileName>, for example "meminfo" reads /proc/meminfo, ending each line with
     * "\n". Errors do not throw; they are appended as "[EXCEPTION]<class>: <message>", possibly
     * after partial content, so callers must check for that marker.
     */
    public static String readSystemProc(String fileName) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader("/proc/" + fileName));
            for (String line; (line = br.readLine()) != null;)
                sb.append(line).append("\n");
        } catch (IOException e) {
            sb.append("[EXCEPTION]")
                    .append(e.getClass().getName())
                    .append(": ")
                    .append(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    sb.append("[EXCEPTION]")
                            .append(e.getClass().getName())
                            .append(": ")
                            .append(e.getMessage());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same as readSystemProc but under this process's own directory: with pid 1234, "status" reads
     * /proc/1234/status. Errors are appended with the same "[EXCEPTION]" marker.
     */
    public static String readProc(String fileName) {
        int pid = android.os.Process.myPid();
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader("/proc/" + pid + "/" + fileName));
            for (String line; (line = br.readLine()) != null;)
                sb.append(line).append("\n");
        } catch (IOException e) {
            sb.append("[EXCEPTION]")
                    .append(e.getClass().getName())
                    .append(": ")
                    .append(e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    sb.append("[EXCEPTION]")
                            .append(e.getClass().getName())
                            .append(": ")
                            .append(e.getMessage());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Parses the first line of a file as a long. A missing file, an empty file (readLine gives
     * null and parseLong throws) or non-numeric text all return 0, since every Throwable is
     * caught.
     */
    private static long readSystemFileAsLong(String fileName) {
        long result = 0;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(fileName, "r");
            // readLine drops the line terminator, so a file holding "1804800\n" parses to 1804800;
            // leading or trailing spaces would still fail and give 0.
            result = Long.parseLong(f.readLine());
            f.close();
        } catch (Throwable e) {
            result = 0;
            try {
                if (f != null)
                    f.close();
            } catch (Throwable e1) {
            }
        }
        return result;
    }

    /**
     * Reads the cpufreq value for the core with this index, in kHz as the kernel reports it; 0
     * when the file is missing or unreadable. The max and min variants below work the same way.
     */
    public static long getCpuCurrentFrequency(int cpu) {
        return readSystemFileAsLong("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
    }

    public static long getCpuMaxFrequency(int cpu) {
        return readSystemFileAsLong("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
    }

    public static long getCpuMinFrequency(int cpu) {
        return readSystemFileAsLong("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_min_freq");
    }

    /**
     * Number of processors currently available to the VM, or 0 if the query throws.
     */
    public static int getCpus() {
        int result = 0;
        try {
            result = Runtime.getRuntime().availableProcessors();
        } catch (Throwable e) {
            result = 0;
        }
        return result;
    }

    public static String getCpuArchitecture() {
        try {
            // The VM's "os.arch" property, such as "aarch64"; null if the property is unset, ""
            // only if reading it throws.
            return System.getProperty("os.arch");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Serializes the whole ActivityManager.MemoryInfo through Gson reflection, so the JSON keys
     * are its field names such as availMem, totalMem, threshold and lowMemory; "" on any failure.
     */
    public static String getMemoryInfo()
    {
        try
        {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo miOut = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(miOut);
            return FFAPI.gson().toJson(miOut);
        }
        catch(Exception ex)
        {
            return "";
        }
    }

    /**
     * Flat holder so Gson can emit Debug.MemoryInfo values as plain JSON; the total* fields are
     * filled from getter methods because they are computed, not stored, in Debug.MemoryInfo.
     * Values are in kB.
     */
    private static class ProcessMemoryInfo
    {
        public int totalPrivateDirty;
        public int totalPss;
        public int totalSharedDirty;
        public int totalPrivateClean;
        public int totalSharedClean;
        public int totalSwappablePss;
        public int dalvikPrivateDirty;
        public int dalvikPss;
        public int dalvikSharedDirty;
        public int nativePrivateDirty;
        public int nativePss;
        public int nativeSharedDirty;
        public int otherPrivateDirty;
        public int otherPss;
        public int otherSharedDirty;
    }

    public static String getProcessMemoryInfo()
    {
        try
        {
            // getProcessMemoryInfo takes an array of pids; only our own pid is passed, so info[0]
            // is always this process.
            int pids[] = new int[1];
            pids[0] = android.os.Process.myPid();

            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo info[] = am.getProcessMemoryInfo(pids);

            ProcessMemoryInfo pmi = new ProcessMemoryInfo();
            pmi.dalvikPrivateDirty = info[0].dalvikPrivateDirty;
            pmi.dalvikPss = info[0].dalvikPss;
            pmi.dalvikSharedDirty = info[0].dalvikSharedDirty;
            pmi.nativePrivateDirty = info[0].nativePrivateDirty;
            pmi.nativePss = info[0].nativePss;
            pmi.nativeSharedDirty = info[0].nativeSharedDirty;
            pmi.otherPrivateDirty = info[0].otherPrivateDirty;
            pmi.otherPss = info[0].otherPss;
            pmi.otherSharedDirty = info[0].otherSharedDirty;
            pmi.totalPrivateDirty = info[0].getTotalPrivateDirty();
            pmi.totalPss = info[0].getTotalPss();
            pmi.totalSharedDirty = info[0].getTotalSharedDirty();
            pmi.totalPrivateClean = info[0].getTotalPrivateClean();
            pmi.totalSharedClean = info[0].getTotalSharedClean();
            pmi.totalSwappablePss = info[0].getTotalSwappablePss();
            return gson().toJson(pmi);
        }
        catch(Exception ex)
        {
            return "";
        }
    }

    /**
     * Same query as getMemoryInfo but returned positionally as [availMem, lowMemory as 1 or 0,
     * threshold, totalMem], byte counts except the flag; null on failure, so callers must check
     * before indexing.
     */
    public static long[] getMemoryInfo_1()
    {
        try
        {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo miOut = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(miOut);
            return new long[]{
                    miOut.availMem,
                    (miOut.lowMemory) ? 1 : 0,
                    miOut.threshold,
                    miOut.totalMem
            };
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public static float getAvailMemory() {
        try {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo miOut = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(miOut);
            // Long division truncates before the float conversion: 2,049 bytes gives 2, not
            // 2.0009. Any failure returns -1.
            return miOut.availMem / 1024;
        } catch(Exception ex) {
            return -1;
        }
    }

    public static float getLowMemoryThreshold() {
        try {
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo miOut = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(miOut);
            // Same byte-to-KiB truncation as getAvailMemory, with -1 on failure.
            return miOut.threshold / 1024;
        } catch (Exception ex) {
            return -1;
        }
    }

    public static float getAppMemory() {
        try {
            int pids[] = new int[1];
            pids[0] = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo info[] = am.getProcessMemoryInfo(pids);
            // Total private dirty memory in kB divided in floating point, so 153,600 kB becomes
            // 150.0 and fractions survive; -1 on failure.
            return info[0].getTotalPrivateDirty() / 1024.0f;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Plain stored flag: this getter and the setter below only read and write canHandleLowMemroy,
     * which starts false.
     */
    public static boolean getCanHandleLowMemory() {
        return canHandleLowMemroy;
    }

    public static void setCanHandleLowMemory(boolean value) {
        canHandleLowMemroy = value;
    }

    /**
     * Checks through the androidx ads-identifier library; false without an activity or when the
     * check throws.
     */
    public static boolean isAdvertisingIdProviderAvailable() {
        if (MainActivity == null)
            return false;
        try {
            return AdvertisingIdClient.isAdvertisingIdProviderAvailable(MainActivity);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "@FFAPI.isAdIdProviderAvailable", e);
            return false;
        }
    }

    /**
     * Synchronous lookup through the Play services client, returning JSON with AdvertisingId and
     * IsLimitAdTrackingEnabled on success or the Exception message on failure. The call blocks,
     * and Play services refuses it on the main thread, which would show up here as the Exception
     * text.
     */
    public static String getGoogleAdvertisingId() {
        if (MainActivity == null)
            return "";
        GetAdvertisingIdResult result = new GetAdvertisingIdResult();
        try {
            com.google.android.gms.ads.identifier.AdvertisingIdClient.Info aaresult = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(MainActivity);
            result.AdvertisingId = aaresult.getId();
            result.IsLimitAdTrackingEnabled = aaresult.isLimitAdTrackingEnabled();
        } catch (Exception ex) {
            result.Exception = ex.getMessage();
        }
        return gson().toJson(result);
    }

    /**
     * getRealMetrics reports the full physical display size, including areas covered by system
     * bars; the JSON carries DisplayMetrics fields such as widthPixels, heightPixels and density.
     */
    public static String getDefaultDisplayRealMetrics() {
        if (MainActivity == null)
            return "";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        return gson().toJson(displayMetrics);
    }

    /**
     * The cutout methods delegate to DisplayCutoutAPI; getDisplayCutout serializes whatever it
     * returns through the shared Gson.
     */
    public static boolean hasDisplayCutout() {
        return DisplayCutoutAPI.HasDisplayCutout();
    }

    public static String getDisplayCutout() {
        return gson().toJson(DisplayCutoutAPI.GetDisplayCutout());
    }

    public static void setDebugDisplayCutout(boolean value) {
        DisplayCutoutAPI.SetDebug(value);
    }

    /**
     * Resource helpers resolve ids by name at runtime. getIdentifier returns 0 for an unknown
     * name, and R_toString then throws Resources.NotFoundException, so every name passed in must
     * exist in the resources.
     */
    static int R_drawable(Context context, String name) {
        return R(context, "drawable", name);
    }

    static int R_string(Context context, String name) {
        return R(context, "string", name);
    }

    static String R_string_toString(Context context, String name) {
        return R_toString(context, R_string(context, name));
    }

    // Resolves a resource id by name in the build variant's package
    static int R(Context context, String type, String name) {
        return context
                .getResources()
                .getIdentifier(name, type, FreeFireBuildVariant.GetPackageName());
    }

    static String R_toString(Context context, int id) {
        return context.getResources().getString(id);
    }

    /**
     * Builds a dialog on MainActivity whose buttons report back to Unity as
     * onAlertDialogPositiveButtonClick, onAlertDialogNegativeButtonClick or
     * onAlertDialogNeutralButtonClick, each carrying the identifier so the game can match the
     * click to the dialog it asked for. Null or empty title, message or button text leaves that
     * part out.
     */
    public static void showAlertDialog(
        final String title,
        final String message,
        final String positiveButtonText,
        final String negativeButtonText,
        final String neutralButtonText,
        final String identifier)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity);

        if(title != null && title.length() > 0)
            alertDialogBuilder.setTitle(title);
        
        if(message != null && message.length() > 0)
            alertDialogBuilder.setMessage(message);
        
        // Always shows the platform's built-in alert icon, whatever the content.
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        if(positiveButtonText != null && positiveButtonText.length() > 0)
        {
            alertDialogBuilder.setPositiveButton(
                positiveButtonText, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // identifier + "" turns a null identifier into the text "null" rather than
                        // failing.
                        FFMainActivity.FFSendToUnity(
                            UnitySendMessageGameObjectName,
                            "onAlertDialogPositiveButtonClick",
                            identifier + "");
                    }
                }
            );
        }
        
        if(negativeButtonText != null && negativeButtonText.length() > 0)
        {
            alertDialogBuilder.setNegativeButton(
                negativeButtonText, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FFMainActivity.FFSendToUnity(
                            UnitySendMessageGameObjectName,
                            "onAlertDialogNegativeButtonClick",
                            identifier + "");
                    }
                }
            );
        }
        
        if(neutralButtonText != null && neutralButtonText.length() > 0)
        {
            alertDialogBuilder.setNeutralButton(
                neutralButtonText, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FFMainActivity.FFSendToUnity(
                            UnitySendMessageGameObjectName,
                            "onAlertDialogNeutralButtonClick",
                            identifier + "");
                    }
                }
            );
        }
        
        // Back presses and outside touches cannot dismiss it, so the dialog closes only through a
        // button, whose click is then reported.
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Maps a permission to the name of the string resource holding its rationale; both storage
     * permissions share one text and both calendar permissions share another. Permissions absent
     * from this table get no dialog.
     */
    private static final Hashtable<String, String> PermissionRationales;

    static {
        PermissionRationales = new Hashtable<String, String>();
        PermissionRationales.put(Manifest.permission.READ_EXTERNAL_STORAGE, "permission_rationale_external_storage");
        PermissionRationales.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "permission_rationale_external_storage");
        PermissionRationales.put(Manifest.permission.READ_PHONE_STATE, "permission_rationale_phone_state");
        PermissionRationales.put(Manifest.permission.RECORD_AUDIO, "permission_rationale_record_audio");
        PermissionRationales.put(Manifest.permission.BLUETOOTH_CONNECT, "permission_rationale_bluetooth_connect");
        PermissionRationales.put(Manifest.permission.POST_NOTIFICATIONS, "permission_rationale_post_notifications");
        PermissionRationales.put(Manifest.permission.CAMERA, "permission_rationale_camera");
        PermissionRationales.put(Manifest.permission.ACCESS_FINE_LOCATION, "permission_rationale_location");
        PermissionRationales.put(Manifest.permission.READ_CALENDAR, "permission_rationale_calendar");
        PermissionRationales.put(Manifest.permission.WRITE_CALENDAR, "permission_rationale_calendar");
    }

    public static void showRequestPermissionRationaleAlertDialog(
        final String permission,
        final boolean critical,
        final String identifier,
        final boolean allowManual
    ) {
        // Permissions without a rationale text are reported as declined
        if(!PermissionRationales.containsKey(permission)) {
            FFMainActivity.FFSendToUnity(
                UnitySendMessageGameObjectName,
                "onAlertDialogNegativeButtonClick",
                identifier + "");
            return;
        }

        // With allowManual, a yes/no pair is shown whose wording depends on critical; otherwise a
        // single button with the neutral text sits in the positive slot, so the acknowledgement
        // arrives as a positive click.
        if(allowManual)
            showAlertDialog(
                    R_string_toString(MainActivity, "permission_rationale_title"),
                    R_string_toString(MainActivity, PermissionRationales.get(permission)),
                    R_string_toString(MainActivity, (critical) ? "permission_rationale_critical_yes" : "permission_rationale_trivial_yes"),
                    R_string_toString(MainActivity, (critical) ? "permission_rationale_critical_no" : "permission_rationale_trivial_no"),
                    null,
                    identifier);
        else
            showAlertDialog(
                R_string_toString(MainActivity, "permission_rationale_title"),
                R_string_toString(MainActivity, PermissionRationales.get(permission)),
                R_string_toString(MainActivity, "permission_rationale_neutral"),
                null,
                null,
                identifier);
    }

    /**
     * Shows the general rationale text with one button, reported as a positive click.
     */
    public static void showRequestPermissionRationalesAlertDialog(final String identifier) {
        showAlertDialog(
            R_string_toString(MainActivity, "permission_rationale_title"),
            R_string_toString(MainActivity, "permission_rationales"),
            R_string_toString(MainActivity, "permission_rationale_neutral"),
            null,
            null,
            identifier);
    }

    public static void showGotoApplicationDetailsSettingsAlertDialog(final String permissionName, final String identifier, final boolean short_version) {

        if(short_version) {
            // Stays "?" when any lookup below fails, for example an unknown permission name or a
            // permission without a group.
            String permissionDescription = "?";

            try {
                PermissionInfo pi = MainActivity.getPackageManager().getPermissionInfo(permissionName, 0);

                // From API 29 the permission's own label is used; before that its group's label,
                // obtained through pi.group, which throws into the catch when the group is null.
                if(Build.VERSION.SDK_INT >= 29) {
                    permissionDescription = pi.loadLabel(MainActivity.getPackageManager()).toString();
                } else {
                    String permissionGroupName = pi.group;
                    PermissionGroupInfo pgi = MainActivity.getPackageManager().getPermissionGroupInfo(permissionGroupName, 0);
                    permissionDescription = pgi.loadLabel(MainActivity.getPackageManager()).toString();
                }
            } catch (Exception e) {

            }

            // The resource is a format string whose single %s receives the label found above.
            String message = String.format(
                    R_string_toString(MainActivity, "permission_goto_application_details_settings"),
                    permissionDescription);

            showAlertDialog(
                R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                message,
                R_string_toString(MainActivity, "permission_goto_application_details_settings_yes"),
                R_string_toString(MainActivity, "permission_goto_application_details_settings_no"),
                null,
                identifier);
        }
        else
        {
            // The long form uses fixed text that names no permission.
            showAlertDialog(
                R_string_toString(MainActivity, "permission_goto_application_details_settings_title"),
                R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later"),
                R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_yes"),
                R_string_toString(MainActivity, "permission_goto_application_details_settings_or_later_no"),
                null,
                identifier);
        }
    }

    /**
     * Opens the system settings page for this app; the package:<name> URI selects the app, and
     * FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
     */
    public static void gotoApplicationDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", MainActivity.getPackageName(), null);
        intent.setData(uri);
        MainActivity.startActivity(intent);
    }

    /**
     * Includes a pause still in progress: with 2,000 ms already accumulated and a pause started
     * 1,000 ms ago, this returns 3,000.
     */
    public static long getMainActivityTotalPausedTime_MS()
    {
        return (_MainActivityPauseTimeMS == 0)
            ? _MainActivityTotalPausedTimeMS
            : _MainActivityTotalPausedTimeMS + (System.nanoTime() / 1000000 - _MainActivityPauseTimeMS);
    }

    /**
     * 0 until the first create; afterwards milliseconds since that create, paused time included.
     */
    public static long getTimeSinceMainActivityCreate_MS()
    {
        return (_MainActivityCreateTimeMS == 0)
            ? 0
            : ((System.nanoTime() / 1000000) - _MainActivityCreateTimeMS);
    }

    public static void onMainActivityCreate(FFMainActivity mainActivity)
    {
        // Only the first create sets the start time, so a recreated activity does not restart the
        // clock.
        if(_MainActivityCreateTimeMS == 0)
            _MainActivityCreateTimeMS = System.nanoTime() / 1000000;
            
        MainActivity = mainActivity;

        // The network API receives the same activity, so both components work against one
        // instance.
        FFNetworkAPI.I().SetMainActivity(mainActivity);

        // Each create builds and registers a fresh listener and overwrites the field; destroy
        // unregisters only the one held here, so create and destroy calls must alternate.
        _DisplayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Any change on any display reports with an empty payload; no display id or
                // details are passed along.
                FFMainActivity.FFSendToUnity(
                    UnitySendMessageGameObjectName,
                    "onMainActivityDisplayChanged",
                    "");
            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }
        };

        DisplayManager dm = (DisplayManager) MainActivity.getSystemService(Context.DISPLAY_SERVICE);
        // Callbacks are delivered through a Handler on the main looper, so onDisplayChanged runs
        // on the main thread.
        dm.registerDisplayListener(_DisplayListener, new Handler(MainActivity.getMainLooper()));
    }

    public static void onMainActivityDestroy()
    {
        // Needs MainActivity to reach DisplayManager, which is why unregistering comes before
        // MainActivity is cleared.
        DisplayManager dm = (DisplayManager) MainActivity.getSystemService(Context.DISPLAY_SERVICE);
        dm.unregisterDisplayListener(_DisplayListener);

        MainActivity = null;
    }

    public static void onMainActivityPause()
    {
        // A second pause without a resume overwrites the start, so only the latest pause is
        // counted.
        _MainActivityPauseTimeMS = System.nanoTime() / 1000000;
    }
    
    public static void onMainActivityResume()
    {
        // Skipped when no pause is pending, so a resume that follows no pause, such as the first
        // start, adds nothing.
        if(_MainActivityPauseTimeMS > 0)
        {
            long pauseTime = _MainActivityPauseTimeMS;

            _MainActivityPauseTimeMS = 0;

            long currentTimeMS = System.nanoTime() / 1000000;

            // Clamped at 0 so the total can never shrink. Example: paused at 10,000 and resumed at
            // 12,500 adds 2,500 ms.
            long pausedTimeMS = Math.max(
                0,
                currentTimeMS - pauseTime
            );

            _MainActivityTotalPausedTimeMS += pausedTimeMS;
        }
    }

    /**
     * Bytes available to the app: block size times available blocks, for example 4,096 × 250,000 =
     * 1,024,000,000. StatFs throws IllegalArgumentException for a path that cannot be examined,
     * and nothing here catches it.
     */
    public static long getAvailbleStorageByPath(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return blockSize * availableBlocks;
    }

    /**
     * Total bytes of the file system holding the path: block size times the full block count.
     */
    public static long getTotalStorageByPath(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return blockSize * totalBlocks;
    }

    /**
     * Returns 0 unless the state is exactly MEDIA_MOUNTED, so a read-only mount
     * (MEDIA_MOUNTED_READ_ONLY) also gives 0. The available-space variant below follows the same
     * rule.
     */
    public static long getSDCardTotalStorage() {
        File sdcardDir = null;
        String sdcard = Environment.getExternalStorageState();
        if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getBlockCountLong();
            return blockSize * blockCount;
        }
        return 0;
    }

    public static long getSDCardAvailStorage() {
        File sdcardDir = null;
        String sdcard = Environment.getExternalStorageState();
        if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getAvailableBlocksLong();
            return blockSize * blockCount;
        }
        return 0;
    }

    /**
     * Measures the system partition returned by getRootDirectory, not the app's data area; 0 on
     * failure. The available-space variant below works the same way.
     */
    public static long getSystemInnerTotalStorage() {
        try {
            File root = Environment.getRootDirectory();
            StatFs sf = new StatFs(root.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getBlockCountLong();
            return blockSize * blockCount;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static long getSystemInnerAvailStorage() {
        try {
            File root = Environment.getRootDirectory();
            StatFs sf = new StatFs(root.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getAvailableBlocksLong();
            return blockSize * blockCount;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * The network API gets the same name, so its messages reach the same Unity object as this
     * class's.
     */
    public static void setUnitySendMessageGameObjectName(String value)
    {
        UnitySendMessageGameObjectName = value;
        FFNetworkAPI.I().SetUnityHandler(value);
    }

    /**
     * Ignored when no activity is set.
     */
    public static void setUseScreenCaptureCallback(boolean value)
    {
        if(MainActivity != null)
        {
            MainActivity.setUseScreenCaptureCallback(value);
        }
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED; the BLUETOOTH_CONNECT case
     * mirrors shouldShowRequestPermissionRationale, and every permission counts as granted below
     * API 23.
     */
    public static int checkPermission(String permissionName) {
        if((Build.VERSION.SDK_INT >= 23)
            && (Build.VERSION.SDK_INT < 31)
            && (Manifest.permission.BLUETOOTH_CONNECT.equals(permissionName)))
        {
            return PackageManager.PERMISSION_GRANTED;
        }

        if(Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.checkSelfPermission(MainActivity, permissionName);
        } else {
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * From API 23 the system permission dialog is shown and its outcome arrives asynchronously,
     * not through this method.
     */
    public static void requestPermissions(String[] permissions, int requestCode) {
        if(Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(MainActivity, permissions, requestCode);
        } else {
            // Permissions are granted at install time before API 23
            RequestPermissionResult result = new RequestPermissionResult();
            // The synthesized result carries the request code and maps each requested permission
            // to PERMISSION_GRANTED; it is sent to Unity at once, during this call.
            result.RequestCode = requestCode;
            for(int i = 0; i < permissions.length; i++) {
                result.Results.put(permissions[i], PackageManager.PERMISSION_GRANTED);
            }
            // A separate Gson instance serializes this result; the JSON is the same as gson()
            // would produce.
            String json = new Gson().toJson(result);
            FFMainActivity.FFSendToUnity(
                UnitySendMessageGameObjectName,
                "onRequestPermissionsResult",
                json);
        }
    }

    /**
     * Dispatches activity results by request code; codes other than the two below are ignored.
     */
    public static void onActivityResult(
        int requestCode,
        int resultCode,
        final Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_CODE_SEND_INTENT: {
                onSentIntent(resultCode, data);
                break;
            }
            case REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM: {
                // Handles the result only if a picker started by this class is pending; clearing
                // the flag first means a repeated delivery is dropped.
                if(_PendingSelectImageFromAlbum) {
                    _PendingSelectImageFromAlbum = false;
                    onSelectedImageFromAlbum(resultCode, data);
                }
                break;
            }
        }
    }

    /**
     * Distinct request codes let onActivityResult tell the share flow from the image-picker flow.
     */
    public static final int REQUEST_CODE_SEND_INTENT = 6615207;
    public static final int REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM = 67136091;

    /**
     * True from the moment a picker is started until its result is consumed in onActivityResult.
     */
    private static boolean _PendingSelectImageFromAlbum = false;

    private static final String IN_APP_REVIEW_CALLBACK = "onInAppReviewCallback";
    private static final String ON_GET_ADVERTISING_ID = "onGetAdvertisingId";

    /**
     * True only for ConnectionResult.SUCCESS; every other status, and any Throwable from the
     * check, gives false.
     */
    public static boolean IsGooglePlayServicesAvailable() {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Asynchronous lookup through the androidx client. Each path sends one onGetAdvertisingId
     * JSON: provider missing (Exception set to a fixed text), success (AdvertisingId,
     * ProviderPackageName, IsLimitAdTrackingEnabled), failure while reading the result, or failure
     * while starting the request.
     */
    public static void getAdvertisingId() {
        if (!FFAPI.isAdvertisingIdProviderAvailable())
        {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = "!FFAPI.isAdvertisingIdProviderAvailable()";

            FFMainActivity.FFSendToUnity(
                    UnitySendMessageGameObjectName,
                    ON_GET_ADVERTISING_ID,
                    gson().toJson(result));
            return;
        }

        try {

            final ListenableFuture infoFuture = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getApplicationContext());
            infoFuture.addListener(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The listener runs only after the future completes, so get()
                                // returns at once; a failed lookup surfaces as an
                                // ExecutionException caught below.
                                AdvertisingIdInfo aaInfo = (AdvertisingIdInfo) infoFuture.get();
                                GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                                result.AdvertisingId = aaInfo.getId();
                                result.ProviderPackageName = aaInfo.getProviderPackageName();
                                result.IsLimitAdTrackingEnabled = aaInfo.isLimitAdTrackingEnabled();

                                FFMainActivity.FFSendToUnity(
                                        UnitySendMessageGameObjectName,
                                        ON_GET_ADVERTISING_ID,
                                        gson().toJson(result));
                            } catch (Exception e) {
                                GetAdvertisingIdResult result = new GetAdvertisingIdResult();
                                result.Exception = e.getMessage();
                                FFMainActivity.FFSendToUnity(
                                        UnitySendMessageGameObjectName,
                                        ON_GET_ADVERTISING_ID,
                                        gson().toJson(result));
                            }
                        }
                    },
                    ContextCompat.getMainExecutor(MainActivity));
        } catch (Exception ex) {
            GetAdvertisingIdResult result = new GetAdvertisingIdResult();
            result.Exception = ex.getMessage();
            FFMainActivity.FFSendToUnity(
                    UnitySendMessageGameObjectName,
                    ON_GET_ADVERTISING_ID,
                    gson().toJson(result));
        }

    }

    /**
     * Two stages: request a ReviewInfo, then launch the review flow with it. Each outcome sends
     * onInAppReviewCallback JSON: RequestFailure set if the request failed, LaunchFailure if the
     * launch failed, neither on success, plus exception type and message when available. With no
     * activity nothing is sent.
     */
    public static void doInAppReview() {
        if (MainActivity == null) return;
        final ReviewManager manager = ReviewManagerFactory.create(MainActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(MainActivity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                InAppReviewResult result = new InAppReviewResult();

                                FFMainActivity.FFSendToUnity(
                                    UnitySendMessageGameObjectName,
                                    IN_APP_REVIEW_CALLBACK,
                                    gson().toJson(result));
                            } else {
                                InAppReviewResult result = new InAppReviewResult();
                                result.LaunchFailure = true;
                                if (task.getException() != null) {
                                    result.ExceptionType = task.getException().getClass().getCanonicalName();
                                    result.ExceptionMessage = task.getException().getMessage();
                                }
                                FFMainActivity.FFSendToUnity(
                                    UnitySendMessageGameObjectName,
                                    IN_APP_REVIEW_CALLBACK,
                                    gson().toJson(result));
                            }
                        }
                    });
                } else {
                    InAppReviewResult result = new InAppReviewResult();
                    result.RequestFailure = true;
                    if (task.getException() != null) {
                        result.ExceptionType = task.getException().getClass().getCanonicalName();
                        result.ExceptionMessage = task.getException().getMessage();
                    }
                    FFMainActivity.FFSendToUnity(
                        UnitySendMessageGameObjectName,
                            IN_APP_REVIEW_CALLBACK,
                        gson().toJson(result));
                }
            }
        });
    }

    /**
     * Result code and data are ignored; Unity only learns that the share activity returned.
     */
    private static void onSentIntent(int resultCode, final Intent data) {
        FFMainActivity.FFSendToUnity(
            UnitySendMessageGameObjectName,
            "OnSentIntent",
            "");
    }

    /**
     * Builds an ACTION_SEND intent and returns whether an activity was started. With package_name
     * it targets that app directly and applies the extras; without it, it goes through the system
     * chooser and the extras are not applied.
     */
    public static boolean sendIntent(
        String title,
        String type,
        String post_extra_key,
        boolean post_extra_value_is_uri,
        String post_extra_value,
        String package_name,
        String class_name,
        String extras)
    {
        Hashtable<String, String> extraData = new Hashtable<String, String>();
        // extras is a JSON object of string pairs; a null or empty string leaves the table empty.
        if(extras != null && extras.length() > 0)
            extraData = FFAPI.gson().fromJson(extras, extraData.getClass());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);

        // In URI mode the extra holds a Uri and the same Uri goes into ClipData, because
        // FLAG_GRANT_READ_URI_PERMISSION covers URIs in the data and ClipData, not those in
        // extras; that is what lets the receiver read a content URI.
        if(post_extra_value_is_uri) {
            Uri uri = Uri.parse(post_extra_value);

            intent.putExtra(post_extra_key, uri);

            intent.setClipData(ClipData.newUri(MainActivity.getContentResolver(), title, uri));

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(post_extra_key, post_extra_value);
        }

        // A class name makes the intent explicit for that component; without one, the intent is
        // only restricted to the package.
        if(package_name != null && package_name.length() > 0)
        {
            if(class_name != null && class_name.length() > 0)
                intent.setComponent(new ComponentName(package_name, class_name));
            else
                intent.setPackage(package_name);

            if(extraData != null)
            {
                Enumeration<String> keys = extraData.keys();
                while(keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = extraData.get(key);
                    intent.putExtra(key, value);
                }
            }

            try {
                // Checks that something in the target package handles the intent; an empty or null
                // list falls through and returns false.
                List<ResolveInfo> resInfoList = MainActivity.getPackageManager().queryIntentActivities(intent, 0);

                if (resInfoList != null && resInfoList.size() > 0){
                    // Grants read access explicitly to every package that resolved, on top of the
                    // flag on the intent.
                    if(post_extra_value_is_uri) {
                        Uri uri = Uri.parse(post_extra_value);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                MainActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                    }

                    // The result returns with REQUEST_CODE_SEND_INTENT, which onActivityResult
                    // routes to onSentIntent.
                    MainActivity.startActivityForResult(
                        intent,
                        REQUEST_CODE_SEND_INTENT);
                    return true;
                }
            } catch (Throwable ex) {

            }

            return false;
        }
        else
        {
            Intent chooserIntent = Intent.createChooser(intent, title);
            // FLAG_ACTIVITY_NEW_TASK is kept off the chooser's existing flags, so the result
            // returns to this activity when the share activity finishes.
            chooserIntent.setFlags(chooserIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starts the chooser only if it resolves; otherwise returns false without starting
            // anything.
            if(chooserIntent.resolveActivity(MainActivity.getPackageManager()) != null)
            {
                MainActivity.startActivityForResult(
                    chooserIntent,
                    REQUEST_CODE_SEND_INTENT);
                return true;
            }

            return false;
        }
    }

    private static final String ON_SELECTED_IMAGE_FROM_ALBUM = "OnSelectedImageFromAlbum";

    /**
     * Opens the media store image picker; the result comes back with
     * REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM.
     */
    public static void selectImageFromAlbum() {
        if(MainActivity == null) return;
        Intent intent = new Intent(
            Intent.ACTION_PICK, 
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");

        // The pending flag is set only when a picker actually starts; with no picker, an empty
        // result is reported at once, so Unity always gets a reply.
        if(intent.resolveActivity(MainActivity.getPackageManager()) != null)
        {
            _PendingSelectImageFromAlbum = true;
            MainActivity.startActivityForResult(
                intent,
                REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM);
        }
        else
        {
            onSelectedImageFromAlbum(Activity.RESULT_CANCELED, null);
        }
    }

    public static void selectImageFromAlbumLegacy() {
        if(MainActivity == null) return;
        Intent intent = new Intent();
        
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);

        _PendingSelectImageFromAlbum = true;
        MainActivity.startActivityForResult(
            Intent.createChooser(intent, null), 
            REQUEST_CODE_SELECT_IMAGE_FROM_ALBUM);
    }

    /**
     * A successful result with a URI is decoded on a background thread; a cancel, missing data or
     * a null URI reports an empty string at once.
     */
    private static void onSelectedImageFromAlbum(
        int resultCode, 
        final Intent data) 
    {
        if(resultCode == Activity.RESULT_OK && data != null) {
            final Uri selectedImageUri = data.getData();
            if(selectedImageUri != null) {
                // Decoding and file writing run off the main thread; shutdown() right after
                // submitting lets the queued task finish and then the thread ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        processSelectedImageInBackground(selectedImageUri);
                    }
                });
                executor.shutdown();
            } else {
                FFMainActivity.FFSendToUnity(
                    UnitySendMessageGameObjectName,
                    ON_SELECTED_IMAGE_FROM_ALBUM,
                    "");
            }
        } else {
            FFMainActivity.FFSendToUnity(
                UnitySendMessageGameObjectName,
                ON_SELECTED_IMAGE_FROM_ALBUM,
                "");
        }
    }

    // Decodes the picked image, stores it as a PNG in the external files dir and reports the path on the main thread
    private static void processSelectedImageInBackground(Uri selectedImageUri) {
        long timeStart = System.currentTimeMillis();
        try {
            Bitmap itmBitmap = null;
            // ImageDecoder from API 28, MediaStore.getBitmap before that; a decode IOException
            // leaves the bitmap null, which ends in an empty path.
            if (Build.VERSION.SDK_INT >= 28) {
                try {
                    itmBitmap = ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(
                                    MainActivity.getContentResolver(),
                                    selectedImageUri));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    itmBitmap = MediaStore.Images.Media.getBitmap(
                            MainActivity.getContentResolver(),
                            selectedImageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String path = "";
            if (itmBitmap != null) {
                String tag = "selected_temp";
                // Fixed file name in the app-specific external files directory, opened without
                // append, so each pick overwrites the previous image.
                File file = new File(MainActivity.getExternalFilesDir(null), tag + ".png");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file, false);
                    // PNG is lossless, so the quality value 100 has no effect for this format.
                    itmBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    // The path is set only after compress, flush and close all succeed; any
                    // failure leaves it "".
                    path = file.getAbsolutePath();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
            final String resultPath = path;
            // Posting to the main looper sends the Unity message from the main thread, not the
            // background one.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FFMainActivity.FFSendToUnity(
                        UnitySendMessageGameObjectName,
                        ON_SELECTED_IMAGE_FROM_ALBUM,
                        resultPath);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Any unexpected failure still reports an empty path on the main thread, so the caller
            // is never left waiting.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FFMainActivity.FFSendToUnity(
                        UnitySendMessageGameObjectName,
                        ON_SELECTED_IMAGE_FROM_ALBUM,
                        "");
                }
            });
        }
    }

    /**
     * Returns the flattened component of the default ACTION_VIEW handler, such as
     * "com.example.app/com.example.app.ViewActivity"; "" for a null or empty url, no activity, no
     * handler or any exception.
     */
    public static String canOpenUrl(final String url)
    {
        try
        {
            if (url != null && url.length() > 0) {
                if (MainActivity == null)
                    return "";
                Uri dataUri = Uri.parse(url);
                if (dataUri == null)
                    return "";
                Intent intent = new Intent(Intent.ACTION_VIEW, dataUri);
                ComponentName compName = intent.resolveActivity(MainActivity.getPackageManager());
                if (compName == null)
                    return "";
                return compName.flattenToString();
            }
            return "";
        }
        catch(Exception ex)
        {
            Log.w(LOG_TAG, String.format("canOpenUrl: %s", url), ex);
            return "";
        }
    }

    /**
     * The intent carries only the URL as data, with no action, optionally limited to one package;
     * true when startActivity returns, false when it throws, for example because nothing handles
     * it.
     */
    public static boolean openUrlWithPackage(final String url, final String packageName)
    {
        try
        {
            Intent i = new Intent();
            i.setData(Uri.parse(url));
            if(packageName != null && packageName.length() > 0)
                i.setPackage(packageName);
            MainActivity.startActivity(i);
            return true;
        }
        catch(Exception ex)
        {
            Log.w(FFAPI.LOG_TAG, ex);
            return false;
        }
    }

    /**
     * The work is posted to the UI thread, so this returns before the broadcast is sent;
     * packageName, when given, limits delivery to that app.
     */
    public static void sendBroadcast(
            final String packageName,
            final String actionName,
            final String extras)
    {
        MainActivity.runOnUiThread(new Runnable() {
                                       public void run() {

                                            Intent intent = new Intent();
                                            intent.setAction(actionName);
                                            if(packageName != null && packageName.length() > 0)
                                                intent.setPackage(packageName);

                                            if(extras != null && extras.length() > 0)
                                            {
                                                try {
                                                    Hashtable<String, String> extraData = new Hashtable<String, String>(0);
                                                    // extras is parsed as a JSON object of string pairs,
                                                    // each added to the intent as a string extra.
                                                    extraData = FFAPI.gson().fromJson(extras, extraData.getClass());

                                                    if(extraData != null)
                                                    {
                                                        for(Map.Entry entry : (Set<Map.Entry>) MapEntries.of(extraData))
                                                        {
                                                            intent.putExtra((String) entry.getKey(), (String) entry.getValue());
                                                        }
                                                    }
                                                }
                                                catch(Exception ex)
                                                {
                                                    // A parse failure is only logged; the broadcast
                                                    // still goes out without extras.
                                                    Log.w(LOG_TAG, "@FFAPI.sendBroadcast() exception while parsing JSON: " + ex.getMessage() + ": " + extras);
                                                }
                                            }

                                           MainActivity.sendBroadcast(intent);
                                       }
                                   });
    }

    /**
     * Schedules a restart and finishes the activity. Returns true once the work is posted to the
     * UI thread, before the alarm is set; false without an activity, package manager or alarm
     * service.
     */
    public static boolean relaunch(long waitTimeMS) {
        try
        {
            if(MainActivity == null)
                return false;
            if(MainActivity.getPackageManager() == null)
                return false;

            final AlarmManager alarmMgr = (AlarmManager) MainActivity.getSystemService(Context.ALARM_SERVICE);
            if(alarmMgr == null)
                return false;

            MainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Reuses the intent that launched the activity, so the relaunch repeats
                        // the original launch, extras included.
                        Intent intent = MainActivity.getIntent();

                        PendingIntent pendingIntent = null;
                        // FLAG_IMMUTABLE exists from API 23, and from API 31 every PendingIntent
                        // must state its mutability.
                        if(Build.VERSION.SDK_INT >= 23) {
                            pendingIntent = PendingIntent.getActivity(MainActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingIntent = PendingIntent.getActivity(MainActivity, 0, intent, 0);
                        }

                        // RTC is wall-clock based and does not wake the device; waitTimeMS of
                        // 1,000 sets the alarm one second after the current time.
                        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + waitTimeMS, pendingIntent);
                    }
                    catch(Exception ex) {
                        Log.w(LOG_TAG, "@FFAPI.scheduleLaunch() relaunching: ", ex);
                    } finally {
                        // Finishing sits in finally, so the activity ends whether or not the alarm
                        // could be set.
                        if(MainActivity != null)
                            MainActivity.finish();
                    }
                }
            });

            return true;
        }
        catch(Exception ex) {
            Log.w(LOG_TAG, "@FFAPI.scheduleLaunch()", ex);
            return false;
        }
    }

    /**
     * Looks up the package's declared components of the requested kind and compares className
     * exactly with each component.name, the fully qualified class name, so a short name like
     * ".MainActivity" never matches.
     */
    public static int isComponentAvailableInPackage(
        final String packageName,
        final String className,
        final int type)
    {
        if(packageName == null || className == null)
            return ComponentCheckResult.Error;

        PackageManager packageManager = MainActivity.getPackageManager();
        ComponentInfo[] components = null;

        try
        {
            switch(type) {
                case ComponentType.Activity: {
                    PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    components = info.activities;
                    break;
                }
                case ComponentType.Service: {
                    PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
                    components = info.services;
                    break;
                }
                case ComponentType.Receiver: {
                    PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
                    components = info.receivers;
                    break;
                }
                case ComponentType.Provider: {
                    PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
                    components = info.providers;
                    break;
                }
                default: {
                    return ComponentCheckResult.Error;
                }
            }
        } catch(PackageManager.NameNotFoundException error) {
            return ComponentCheckResult.PackageNotFound;
        } catch(RuntimeException error) {
            return ComponentCheckResult.Error;
        }

        // A null list, meaning the package declares no component of that kind, gives
        // ComponentNotFound.
        if(components != null) {
            for(ComponentInfo component : components) {
                if(className.equals(component.name))
                    return ComponentCheckResult.Found;
            }
        }

        return ComponentCheckResult.ComponentNotFound;
    }

    /**
     * False for a null or empty name, no activity, an activity being destroyed, or anything thrown
     * by the check.
     */
    public static boolean hasSystemFeature(final String featureName) {
        try
        {
            return featureName != null
                && featureName.length() > 0
                && MainActivity != null
                && !FFMainActivity.FFDestroying()
                && MainActivity.getPackageManager().hasSystemFeature(featureName);
        }
        catch(Throwable ex)
        {
            return false;
        }
    }

    /**
     * True only if the package has a launch intent that resolves with MATCH_DEFAULT_ONLY, so an
     * installed package with no launchable activity gives false, unlike isPackageInstalled.
     */
    public static boolean checkPackageName(String pkg_name) {
        PackageManager pm = MainActivity.getApplicationContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkg_name);
        if (intent != null && !pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Name of the currently registered network operator; "" when no telephony service exists, and
     * it can also be empty when not registered.
     */
    public static String getNetworkOperatorName() {
        TelephonyManager tm = (TelephonyManager) MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            return tm.getNetworkOperatorName();
        return "";
    }

    // Calls a static String method taking one String argument through reflection
    public static String getString(final String className, final String functionName, final String[] args) {
        String result = "";
        try {
            Context contexti = MainActivity.getApplicationContext();
            ClassLoader cl = contexti.getClassLoader();
            final Class<?> cls = cl.loadClass(className);

            // Only a public method with exactly one String parameter is looked up; other
            // signatures throw and give "".
            final Method method = cls.getMethod(functionName, String.class);

            String[] t_args = null;
            if (args != null) {
                t_args = new String[args.length];
                for (int i = 0; i < args.length; i++) {
                    t_args[i] = (String) args[i];
                }
            }

            try {
                // t_args is passed as invoke's whole argument array, so it must hold exactly one
                // element; a null args array means zero arguments, which fails and yields "". The
                // receiver is ignored for static methods.
                result = (String) method.invoke(cls, t_args);
            } catch (Exception ex) {
                result = "";
            }

        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    /**
     * SystemProperties is outside the public SDK, so it is reached through getString's reflection;
     * any refusal or failure returns "", and an unset property also reads as "".
     */
    public static String getSystemProperty(String name) {
        return getString("android.os.SystemProperties", "get", new String[]{name});
    }

    /**
     * Reads an integer from any package's manifest meta-data; 0 when there is no activity, the
     * package is not found, it has no meta-data, or the key is missing.
     */
    public static int getAndroidManifestMetaData_Int(String packageName, String key) {
        if (MainActivity == null)
            return 0;
        PackageManager packageManager = MainActivity.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo == null)
                return 0;
            BaseBundle metaData = applicationInfo.metaData;
            if (metaData == null)
                return 0;
            return metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Missing activity, package or meta-data gives "", but a missing key gives null, because
     * Bundle.getString returns null for an absent key.
     */
    public static String getAndroidManifestMetaData_String(String packageName, String key) {
        if (MainActivity == null)
            return "";
        PackageManager packageManager = MainActivity.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo == null)
                return "";
            BaseBundle metaData = applicationInfo.metaData;
            if (metaData == null)
                return "";
            return metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns the first clip item with non-empty text; items holding only a URI or an intent are
     * skipped, and "" comes back when none qualifies or anything throws.
     */
    public static String copyStringFromClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip())
                return "";
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (item != null) {
                        CharSequence text = item.getText();
                        if (text != null && text.length() > 0)
                            return text.toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Replaces the primary clip with plain text under the given label; failures are silently
     * ignored.
     */
    public static void copyStringToClipboard(String label, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) MainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        } catch (Exception ex) {
        }
    }

    /**
     * Only controls whether updateBattery pushes changes to Unity; the battery values are recorded
     * either way.
     */
    public static void toggleBatteryReport(boolean enabled) {
        shouldReportBattery = enabled;
    }

    /**
     * Expects a battery-status intent carrying BatteryManager extras. Level 45 with scale 100
     * gives 0.45; a level of 0, or a missing level or scale (-1), gives -1 because the test
     * requires values above zero.
     */
    static void updateBattery(Intent batteryStatus) {
        FFAPI.BatteryStatus = batteryStatus.getIntExtra(
            BatteryManager.EXTRA_STATUS,
            BatteryManager.BATTERY_STATUS_UNKNOWN);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level > 0 && scale > 0) {
            FFAPI.BatteryLevel = (float) level / (float) scale;
        } else {
            FFAPI.BatteryLevel = -1;
        }

        // Sends two messages: "true" or "false" for charging, then the level as text such as
        // "0.45" or "-1.0".
        if(shouldReportBattery) {
            FFMainActivity.FFSendToUnity(
                UnitySendMessageGameObjectName,
                "OnBatteryChargingChanged",
                isBatteryCharging() + "");

            FFMainActivity.FFSendToUnity(
                UnitySendMessageGameObjectName,
                "OnBatteryLevelChanged",
                getBatteryLevel() + "");
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo; false without an activity.
     */
    public static boolean isDebuggable() {
        if(MainActivity == null) return false;
        return 0 != ( MainActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
    }

    /**
     * Raw bytes of the first signing certificate of the build variant's package; null without an
     * activity or on any failure, and only the first certificate is returned when there are
     * several.
     */
    public static byte[] getSignature() {
        byte[] result = null;
        try
        {
            if(MainActivity == null) return null;
            PackageManager pmObject = MainActivity.getPackageManager();
            if(pmObject == null) return null;
            PackageInfo packageInfoObject = pmObject.getPackageInfo(FreeFireBuildVariant.GetPackageName(), PackageManager.GET_SIGNATURES);
            if(packageInfoObject == null) return null;
            Signature[] signatures = packageInfoObject.signatures;
            if(signatures != null && signatures.length > 0)
            {
                result = signatures[0].toByteArray();
            }
        } catch(Throwable t) {
        }
        return result;
    }

    /**
     * Restores the launch-context fields to their initial values, so getOpenedWith reports an
     * empty context afterwards.
     */
    public static void clearOpenedWith() {
        FFAPI.OpenedWithParams.clear();
        FFAPI.OpenedByNotifyType = -1;
        FFAPI.OpenedByUrl = "";
    }

    /**
     * JSON with Params, NotifyType and Url, taken from the shared fields at the moment of the
     * call.
     */
    public static String getOpenedWith() {
        OpenedWith result = new OpenedWith();
        result.Params = FFAPI.OpenedWithParams;
        result.NotifyType = FFAPI.OpenedByNotifyType;
        result.Url = FFAPI.OpenedByUrl;
        return FFAPI.gson().toJson(result);
    }

    public static void nativeLog(final String str) {
        Log.i(FFAPI.LOG_TAG, str);
    }

    /**
     * The cached-message helpers below delegate to FFFirebaseMessagingService and do nothing
     * without an activity; passing null here clears the whole cache.
     */
    public static void wipeAllCachedFcmRmtMsgs() {
        if (FFAPI.MainActivity == null)
            return;
        FFFirebaseMessagingService.setCachedMessages(FFAPI.MainActivity, null);
    }

    public static void wipeCachedFcmRmtMsgs(String[] types) {
        if (FFAPI.MainActivity == null)
            return;
        FFFirebaseMessagingService.wipeMessages(FFAPI.MainActivity, types);
    }

    public static void cacheFcmRmtMsgs(boolean overwritesLocalCache) {
        if (FFAPI.MainActivity == null)
            return;
        FFFirebaseMessagingService.cacheRmtMsg(FFAPI.MainActivity, overwritesLocalCache);
    }

    public static String getCachedFcmRmtMsgs() {
        if (FFAPI.MainActivity == null)
            return null;
        // Returns null, not "", when no activity is set.
        return FFFirebaseMessagingService.getCachedMessagesString(FFAPI.MainActivity);
    }

    /**
     * Absolute path of the app-private files directory; "" without an activity or on any Exception
     * or Error.
     */
    public static String getInternalStorageAbsolutePath()
    {
        String path = "";
        try
        {
            Context context = FFAPI.MainActivity;
            if(context != null)
                path = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        catch(Exception ex) { }
        catch(Error ex) { }
        return path;
    }

    /**
     * JSON with Free and Total bytes of the volume holding the external files directory; Free
     * comes from getFreeSpace, which counts all unallocated bytes and can exceed what the app may
     * actually use. Returns "" when that directory is unavailable or anything fails.
     */
    public static String getExternalStorageDeviceSpace()
    {
        String ret = "";
        try
        {
            File f = new File(FFAPI.MainActivity.getExternalFilesDir(null).toString());

            StorageDeviceSpace result = new StorageDeviceSpace();
            result.Free = f.getFreeSpace();
            result.Total = f.getTotalSpace();
            
            ret = FFAPI.gson().toJson(result);
        }
        catch(Exception ex) { }
        catch(Error ex) { }
        return ret;
    }

    /**
     * Same JSON as getExternalStorageDeviceSpace, measured on the volume holding the internal
     * files directory.
     */
    public static String getInternalStorageDeviceSpace()
    {
        String ret = "";
        try
        {
            File f = new File(FFAPI.MainActivity.getApplicationContext().getFilesDir().getAbsolutePath());
            StorageDeviceSpace result = new StorageDeviceSpace();
            result.Free = f.getFreeSpace();
            result.Total = f.getTotalSpace();
            ret = FFAPI.gson().toJson(result);
        }
        catch(Exception ex) { }
        catch(Error ex) { }
        return ret;
    }

    private static boolean canHandleLowMemroy = false;
    /**
     * Gates the Unity messages in updateBattery; off until toggleBatteryReport(true).
     */
    private static boolean shouldReportBattery = false;

    /**
     * Public so callers can read them directly; -1 and BATTERY_STATUS_UNKNOWN until the first
     * updateBattery.
     */
    public static float BatteryLevel = -1;
    public static int BatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

}
