/*
 * Static Android helpers for copying files, removing and scanning MediaStore entries, identifying
 * the app and the hardware, reading screen metrics, checking permissions and sharing a video. Each
 * method that takes a Context queries a system service or the package manager on every call. The
 * only shared state is the fixed vendorWords table, which getHardwareName uses through
 * stripVendorWords. Most failures end in a printed stack trace and a fallback value rather than a
 * thrown exception.
 */
package media.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import listener.PermissionCallback;
import app.capture.PermissionFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class AndroidUtils {
    /**
     * Copies src into dst through a 1 KiB buffer. An IOException is printed and swallowed, so the
     * caller gets no sign of failure. createNewFile makes dst exist first, and FileOutputStream
     * then truncates any earlier contents.
     */
    public static void copyFile( File src, File dst)  {
        try {
            dst.createNewFile();
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] dataBuffer = new byte[1024];
            int length;
            while ((length = in.read(dataBuffer)) > 0) {
                out.write(dataBuffer, 0, length);
            }
            in.close();
            out.close();
        }
        catch( IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Creates every missing directory above path, but not path itself. path must name a parent,
     * since getParentFile returns null for a bare name.
     */
    public static void ensureParentDir( String path) {
        File dir = new File( path);
        dir = dir.getParentFile();
        dir.mkdirs();
    }
    static String []vendorWords = {"SAMSUNG", "QUALCOMM", "INC","TECHNOLOGIES", "MEDIATEK", "HISILICON","SNAPDRAGON"};
    /**
     * Wraps the path in a one-element list and goes through scanFiles, so both entry points end in
     * PermissionFragment.request with the same callback.
     */
    public static void scanSingleFile( Context context, String path, String mimeType, PermissionCallback callback){
        ArrayList list = new ArrayList();
        list.add( path);
        AndroidUtils.scanFiles( context, list, mimeType, callback);
    }
    public static void scanFiles(Context context, ArrayList list, String mimeType, PermissionCallback callback){
        PermissionFragment.request( context, list, callback);
    }
    public static void removeFromMediaStore( Context context, File file) {
        ContentResolver cr = context.getContentResolver();
        String path;
        // The canonical path resolves symbolic links and ".." segments. When resolving fails, the
        // absolute path is used instead.
        try{ path = file.getCanonicalPath();}catch(IOException e){ path = file.getAbsolutePath();}
        Uri tableUri = android.provider.MediaStore.Files.getContentUri("external");
        // Deletes every row of the external Files table whose DATA column equals the path; count
        // is the number of rows removed.
        int count = cr.delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        if( count == 0){ // fallback to absolute path, just for "in case"
            String absolutePath = file.getAbsolutePath();
            // The second delete runs only when the absolute path differs from the one just tried,
            // so the same query is never sent twice.
            if (!absolutePath.equals(path))
                cr.delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath});
        }
    }

    /**
     * Returns null, after logging, when the package manager cannot find this app's own package.
     */
    public static ApplicationInfo getAppInfo(Context context) {
        ApplicationInfo ai = null;
        PackageManager pm = context.getPackageManager();
        try {
            ai = pm.getApplicationInfo(getPackageName(context), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("Helper", "Package name not found!");
        }
        return ai;
    }
    public static String getAppName(Context context){
        ApplicationInfo ai = getAppInfo( context);
        PackageManager pm = context.getPackageManager();
        String appName = pm.getApplicationLabel(ai).toString();
        return appName;
    }
    /**
     * Trims and upper-cases first, then removes each vendor word wherever it occurs, so the spaces
     * around it stay. For example, "qualcomm sm8150 " becomes "QUALCOMM SM8150" and then "
     * SM8150".
     */
    public static String stripVendorWords( String name){
        name = name.trim().toUpperCase();
        for( int t=0, n = vendorWords.length; t<n; t++)name = name.replace( vendorWords[t], "");
        return name;
    }
    /**
     * Uses Build.HARDWARE when it contains a digit. Otherwise it reads /proc/cpuinfo up to the
     * first line whose key contains "Hardware". Returns "" on IOException or when no such line
     * exists.
     */
    public static String getHardwareName() {
        try {
            String name = Build.HARDWARE;
            if( hasDigit( name))return stripVendorWords( name);
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream);
            String line;
            while ((line = in.readLine()) != null) {
                // Splits "key: value" at the first colon followed by whitespace; the limit of 2
                // keeps any later colons inside the value.
                String[] tokens = line.split(":\\s+", 2);
                if( tokens != null && tokens.length >= 2 && tokens[0].contains( "Hardware")){
                    name = tokens[1];
                    // When the line holds a comma, the second comma-separated piece is used and
                    // kept only if it has a digit. Otherwise the value after the colon is returned
                    // as it is, without vendor stripping.
                    String[] parts = line.split(",");
                    if( parts != null && parts.length >= 2){
                        // tokens always holds two entries here, so this picks the second part
                        name = parts[tokens.length-1];
                        return hasDigit( name) ? stripVendorWords( name) : "";
                    }
                    return name;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }
    public static String getRecordDir( Context context, boolean external){
        // External recordings go in a folder named after the app label under the external storage
        // root. Internal ones go in a fixed subfolder of the app's private files directory.
        return external ? (Environment.getExternalStorageDirectory() + "/" + getAppName( context))
                : (context.getFilesDir() + "/TorteNia");
    }
    public static int getScreenDpi(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.densityDpi;
    }
    /**
     * Must match the authority the app declares for its FileProvider, since shareVideo passes it
     * to getUriForFile.
     */
    public static String getFileProviderAuthority( Context context){ return getPackageName( context) + ".fileprovider"; }
    public static int getOrientation(Context context){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Compares the default display's current width and height; a square display counts as
        // portrait.
        return size.x > size.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
    public static String getPackageName( Context context){
        return context.getPackageName();
    }
    public static Point getRealScreenSize( Context context){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize( size);
        return size;
    }
    /**
     * Keeps the real screen's aspect ratio at a fixed width of 300, with integer division. For
     * example, a 1080x2340 screen gives 300*2340/1080 = 650, so the result is 300x650.
     */
    public static Size getScreenSize(Context context){
        Point rp = getRealScreenSize( context);
        int x = 300; // fixed scaling
        int y = x * rp.y / rp.x;
        return new Size( x, y);
    }
    public static boolean hasDigit(String str) {
        if (isEmpty(str)) return false;
        for (int i = 0, n = str.length(); i < n; i++) {
            if (Character.isDigit(str.charAt(i))) return true;
        }
        return false;
    }
    /**
     * Returns true below API 23 and when context or permissions is null or empty. Otherwise it
     * returns false at the first permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for ( String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {return false;}
            }
        }
        return true;
    }
    public static boolean isEmpty(String str) { return str == null || str.equals(""); }
    public static boolean isLandscape(Context context){ return getOrientation( context) == Configuration.ORIENTATION_LANDSCAPE; }

    public static void notifyMediaScanner( Context context, String filePath) {
        Uri uri = Uri.fromFile(new File(filePath));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    public static void shareVideo( Context context, String outputVideoFile, String videoTitle, String videoDescription) {
        File fileOutput = new File(outputVideoFile);
        if (fileOutput.exists()) {
            Intent videoShare = new Intent(Intent.ACTION_SEND);
            videoShare.setType("video/mp4");
            if( videoTitle != null)videoShare.putExtra(Intent.EXTRA_TEXT, videoTitle);
            if( videoDescription != null)videoShare.putExtra(Intent.EXTRA_SUBJECT, videoDescription);
            // Turns the file into a content URI under this app's authority. getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths.
            Uri videoUrl = FileProvider.getUriForFile( context, AndroidUtils.getFileProviderAuthority(context), fileOutput);
            videoShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            videoShare.putExtra(Intent.EXTRA_STREAM, videoUrl);
            // context must be an Activity, or this cast throws ClassCastException. runOnUiThread
            // lets callers on worker threads start the chooser.
            Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.startActivity(Intent.createChooser(videoShare, "Share via"));
                }
            });
        }
    }
}
