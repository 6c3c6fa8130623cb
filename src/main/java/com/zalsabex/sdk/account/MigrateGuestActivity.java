/*
 * Runs one guest-account file operation inside a storage directory the user has granted, then
 * finishes with a result intent. onCreate reads an operation code from the intent. If a persisted
 * read-write grant exists on the last saved tree URI, workWithPermission runs at once; otherwise
 * codes 3001 and 4001 fail with code 2, and the other codes open the directory picker, whose
 * answer arrives in onActivityResult. The chosen operation either loads stored credentials into
 * AccountCredentialCache, writes the cache's current credentials into the file, or strips them
 * from it. The file holds a JSON object whose "guest_account_info" member is a flat string map,
 * built and parsed by the two helpers at the end.
 */
package com.zalsabex.sdk.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.cache.AccountCredentialCache;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrateGuestActivity extends Activity {
    /**
     * Operation code taken from the launching intent's "RequestCode" extra, or restored from saved
     * state; 0 means none was given. workWithPermission dispatches on this field because
     * onActivityResult's own parameter of the same name is the picker's code, not this one.
     */
    private int requestCode = 0;

    /**
     * True only when the app holds a persisted grant whose URI string equals coreUri exactly and
     * that includes both read and write access. A null coreUri, as when no tree was ever saved, is
     * replaced by a fixed default document URI, the same one the picker opens at.
     */
    private boolean checkSafPermission(String coreUri) {
        if(coreUri == null) {
            coreUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:com.example.guestsdk").toString();
        }

        Logger.debug("checkSAFPermission: guest: " + coreUri);
        ContentResolver resolver = getContentResolver();
        List<UriPermission> list = resolver.getPersistedUriPermissions();
        for(UriPermission permission: list) {
            Logger.debug("checkSAFPermission: " + permission.getUri().toString());
            // The comparison is by string, so a grant on a parent or child URI of the same folder
            // does not count.
            if(permission.getUri().toString().equals(coreUri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the tree URI back from preferences, so it must run after saveLastGuestUri when the
     * picker has supplied a new one. 1001 migrates, 2001 and 3001 back up, and 4001 resets; any
     * other code does nothing and leaves whatever result was already set.
     */
    private void workWithPermission() {
        Uri uri = Uri.parse(getLastGuestUri());
        Logger.debug("workWithPermission: " + uri.toString());
        switch (requestCode) {
            case 1001: {
                doMigrateGuest(uri);
            } break;
            case 2001:
            case 3001: {
                doBackupGuest(uri);
            } break;
            case 4001: {
                doResetGuest(uri);
            } break;
            default: break;
        }
    }

    /**
     * Only picker code 1000 with RESULT_OK and non-null data continues; a cancel, another code or
     * missing data falls through to result code 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000: request code of the directory picker
        if(1000 == requestCode && resultCode == RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if(treeUri == null) {
                Logger.error("treeUri is null");
                setResultCode(2);
                finish();
                return;
            }

            int takeFlags = data.getFlags();
            // Keeps the read bit from the returned flags and adds the write bit: returned flags
            // holding read and write give read|write, while flags holding only write give just
            // write. takePersistableUriPermission then records the grant so later launches can
            // skip the picker.
            takeFlags = ((takeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            // Re-checks with the same test onCreate uses; if the grant lacks read or write, the
            // run ends with code 2 and the URI is not saved.
            if(!checkSafPermission(treeUri.toString())) {
                Logger.error("onActivityResult take persistable permission failed: " + treeUri);
                setResultCode(2);
                finish();
                return;
            }

            // remember the granted tree uri
            saveLastGuestUri(treeUri.toString());

            // The tree URI is saved just above, before this task starts, so workWithPermission
            // reads the new value from preferences. continueWith runs finish on the UI thread
            // executor whether the work returned or threw, so the activity closes with the last
            // result that was set.
            Task.call(new Callable<Void>() {
                @Override
                public Void call() {
                    workWithPermission();
                    return null;
                }
            }).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) {
                    finish();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
            return;
        }

        Logger.error("onActivityResult do not grant SAF permission from user");
        setResultCode(2);
        finish();
    }

    /**
     * A recreated activity only restores its code and returns, so a picker already on screen is
     * not launched again; its answer still reaches onActivityResult, which then dispatches on the
     * restored code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey("RequestCode")) {
            this.requestCode = savedInstanceState.getInt("RequestCode");
            return;
        }

        Intent intent = getIntent();
        if(intent != null) {
            this.requestCode = intent.getIntExtra("RequestCode", 0);
        }

        // With no intent or no extra, the run ends with exception code 3 before any storage
        // access.
        if(this.requestCode == 0) {
            setExceptionResult("onCreate no intent");
            finish();
            return;
        }

        // check SAF permission
        if(checkSafPermission(getLastGuestUri())) {
            // Same hand-off as after the picker: the work runs, then finish follows on the UI
            // thread executor.
            Task.call(new Callable<Void>() {
                @Override
                public Void call() {
                    workWithPermission();
                    return null;
                }
            }).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) {
                    finish();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
            return;
        }

        // Equivalent to the code being 3001 or 4001. These codes never prompt the user and end
        // with code 2 when no usable grant exists, while codes such as 1001 and 2001 open the
        // picker.
        if(0 == (this.requestCode - 3001) || 0 == (this.requestCode - 4001)) {
            setResultCode(2);
            finish();
            return;
        }
        else {
            requestSafPermission();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Stored so onCreate can restore the operation when the activity is recreated while
            // the picker is open.
            outState.putInt("RequestCode", this.requestCode);
        }
    }

    /**
     * Scans the tree's files for the first one whose name contains the decimal app id or equals
     * getGuestFileName, reads it as JSON and saves the values under the cache's primary and
     * secondary keys. A file that yields both values ends the loop with code 0 and the tree URI. A
     * matching file missing either value stops the scan with code 1 without trying further files.
     * If no file succeeded, the final check sets code 1, replacing any exception result written
     * for a failing file.
     */
    private void doMigrateGuest(Uri uri) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
        if(documentFile == null) {
            Logger.error("documentFile is null");
            setResultCode(1);
            return;
        }

        DocumentFile[] members = documentFile.listFiles();
        // An empty directory ends with code 1 before the app id is looked up.
        if (members.length <= 0) {
            Logger.error("documentFiles do not contain element");
            setResultCode(1);
            return;
        }
        boolean processed = false;

        // With app id 42, a name such as guest42.dat matches the contains test; the equals test
        // also admits guest.dat when getGuestFileName returns that name.
        String suffix = String.valueOf(AccountUtils.getAppId(this));
        for(DocumentFile docFile: members) {
            BufferedReader reader = null;
            try {
                if(!docFile.isFile()) {
                    continue;
                }
                String displayName = docFile.getName();

                if(displayName != null && (displayName.contains(suffix) || displayName.equals(getGuestFileName()))) {
                    Uri fileUri = docFile.getUri();
                    ParcelFileDescriptor readFileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
                    FileDescriptor fd = readFileDescriptor.getFileDescriptor();
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(fd)));

                    try {
                        StringBuilder jsonString = new StringBuilder();
                        String thisLine;
                        // readLine drops line breaks, so lines are joined with nothing between
                        // them; in valid JSON raw line breaks fall only between tokens.
                        while((thisLine = reader.readLine()) != null) {
                            jsonString.append(thisLine);
                        }

                        Map map = parseGuestAccountMap(jsonString.toString());
                        String uidKey = AccountCredentialCache.getInstance().getPrimaryKey();
                        String pwdKey = AccountCredentialCache.getInstance().getSecondaryKey();

                        // parseGuestAccountMap returns an empty map, not null, on bad JSON, so a
                        // malformed file arrives here as empty values rather than as an exception.
                        String strUid = (String)map.get(uidKey);
                        String strPwd = (String)map.get(pwdKey);
                        if(TextUtils.isEmpty(strUid) || TextUtils.isEmpty(strPwd)) {
                            Logger.error("strUid or strPwd is null");
                            setResultCode(1);
                            return;
                        }

                        AccountCredentialCache.getInstance().save(strUid, strPwd);
                        processed = true;
                        Logger.debug("doMigrateGuest success");
                        setActivityResult(0, uri.toString());
                        break;
                    } catch (IOException e) {
                        setExceptionResult("migrate IO: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any other failure on this file, such as an open error, also records code 3 and
                // moves on; the finally block closes the reader either way.
                setExceptionResult("migrate: " + e.getMessage());
                Logger.exception(e);
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.exception(e);
                    }
                }
            }
        }

        if(processed == false) {
            setResultCode(1);
        }
    }

    /**
     * Finds the same file migrate would use, or creates one named by getGuestFileName if none
     * matches. It then reads the file, puts the cache's current user id and session id under the
     * primary and secondary keys while keeping every other key, and rewrites the file. Create and
     * read failures return with code 3, but a failed write ends with code 1 even after an
     * exception result was recorded.
     */
    private void doBackupGuest(Uri uri) {
        ParcelFileDescriptor writeFileDescriptor = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        DocumentFile documentFile = null;
        // Stays 1 until the write succeeds and is checked at the end.
        int result = 1;
        DocumentFile dir = DocumentFile.fromTreeUri(this, uri);
        if(dir == null) {
            Logger.error("documentFile is null");
            setResultCode(1);
            return;
        }

        DocumentFile[] members = dir.listFiles();
        String suffix = String.valueOf(AccountUtils.getAppId(this));
        for(DocumentFile docFile: members) {
            try {
                if(!docFile.isFile()) {
                    continue;
                }
                String displayName = docFile.getName();

                if(displayName != null && (displayName.contains(suffix) || displayName.equals(getGuestFileName()))) {
                    documentFile = docFile;
                    break;
                }
            } catch (Throwable t) {
                // A failure while inspecting a file records code 3 and stops the scan; if nothing
                // had matched yet, the method goes on to create a file.
                setExceptionResult("backup visit file: " + t.getMessage());
                break;
            }
        }

        if(documentFile == null) {
            try {
                // A newly created file is empty, so the read below yields an empty string and the
                // map starts empty.
                documentFile = dir.createFile("application/dat", getGuestFileName());
            } catch (Throwable t) {
                Logger.error("guestFile create exception: " + t.getMessage());
                setExceptionResult("backup create exception: " + t.getMessage());
                return;
            }
        }

        /* read original msg */
        String jsonString = null;
        try {
            writeFileDescriptor = getContentResolver().openFileDescriptor(documentFile.getUri(), "r");
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(writeFileDescriptor.getFileDescriptor())));
            try {
                StringBuilder jsonStringBuilder = new StringBuilder();
                String thisLine;
                while((thisLine = reader.readLine()) != null) {
                    jsonStringBuilder.append(thisLine);
                }
                jsonString = jsonStringBuilder.toString();
            } catch (IOException e) {
                setExceptionResult("backup read IO: " + e.getMessage());
                e.printStackTrace();
                return;
            }

        } catch (Exception e) {
            setExceptionResult("backup read: " + e.getMessage());
            Logger.exception(e);
            return;
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
            if(writeFileDescriptor != null) {
                try {
                    writeFileDescriptor.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }

        try {
            Map map = parseGuestAccountMap(jsonString);
            // The credentials come from the cache's current session rather than from the file; if
            // either is empty, nothing is written and the result is code 1.
            String strUid = AccountCredentialCache.getInstance().getUserId();
            String strPwd = AccountCredentialCache.getInstance().getSessionId();
            if(TextUtils.isEmpty(strUid) || TextUtils.isEmpty(strPwd)) {
                Logger.error("strUid or strPwd is null");
                setResultCode(1);
                return;
            }

            String uidKey = AccountCredentialCache.getInstance().getPrimaryKey();
            String pwdKey = AccountCredentialCache.getInstance().getSecondaryKey();
            // put replaces existing values under these two keys and leaves other entries, so
            // entries under other keys survive the rewrite.
            map.put(uidKey, strUid);
            map.put(pwdKey, strPwd);

            jsonString = buildGuestAccountJson(map);
        } catch (Throwable e) {
            setExceptionResult("backup mod: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        try {
            // Mode "wt" opens for writing and truncates, so no old bytes remain when the new JSON
            // is shorter than the old.
            writeFileDescriptor = getContentResolver().openFileDescriptor(documentFile.getUri(), "wt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(writeFileDescriptor.getFileDescriptor())));
            try {
                writer.write(jsonString);
                writer.flush();
                Logger.debug("doBackupeGuest success");
                result = 0;
                // Success reports code 0 and the tree URI under KEY_SAF_REQ_URI.
                setActivityResult(0, uri.toString());
            } catch (IOException e) {
                setExceptionResult("backup write IO: " + e.getMessage());
                e.printStackTrace();
            }

        } catch (Exception e) {
            setExceptionResult("backup write: " + e.getMessage());
            Logger.exception(e);
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
            if(writeFileDescriptor != null) {
                try {
                    writeFileDescriptor.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }
        if(result == 1) {
            setResultCode(1);
            return;
        }
    }

    /**
     * Locates the file the way backup does, removes the primary and secondary keys from its JSON
     * map and rewrites the rest. Unlike backup, a missing file is created empty and reported as
     * code 1 without writing. A scan failure also records code 3 but keeps scanning.
     */
    private void doResetGuest(Uri uri) {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        ParcelFileDescriptor writeFileDescriptor = null;
        DocumentFile documentFile = null;
        boolean processed = false;
        DocumentFile dir = DocumentFile.fromTreeUri(this, uri);
        if(dir == null) {
            Logger.error("documentFile is null");
            setResultCode(1);
            return;
        }

        DocumentFile[] members = dir.listFiles();
        String suffix = String.valueOf(AccountUtils.getAppId(this));
        for(DocumentFile docFile: members) {
            try {
                if(!docFile.isFile()) {
                    continue;
                }
                String displayName = docFile.getName();
                if(displayName != null && (displayName.contains(suffix) || displayName.equals(getGuestFileName()))) {
                    documentFile = docFile;
                    break;
                }
            } catch (Throwable t) {
                setExceptionResult("reset visit file: " + t.getMessage());
            }
        }
        if(documentFile == null) {
            try {
                // The created file is not used here; the run still reports code 1 because there
                // was nothing to reset.
                dir.createFile("application/dat", getGuestFileName());
                Logger.error("guestFile does not exist.");
                setResultCode(1);
            } catch (Throwable t) {
                try {
                    Logger.error("guestFile create exception: " + t.getMessage());
                    setExceptionResult("reset create exception: " + t.getMessage());
                } catch (Throwable t1) {
                    // nothing more can be reported
                }
            }
            // Both branches return, so documentFile is non-null below.
            return;
        }

        /* read original msg */
        String jsonString = null;
        try {
            writeFileDescriptor = getContentResolver().openFileDescriptor(documentFile.getUri(), "r");
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(writeFileDescriptor.getFileDescriptor())));
            try {
                StringBuilder jsonStringBuilder = new StringBuilder();
                String thisLine;
                while((thisLine = reader.readLine()) != null) {
                    jsonStringBuilder.append(thisLine);
                }
                jsonString = jsonStringBuilder.toString();
            } catch (IOException e) {
                setExceptionResult("reset read IO: " + e.getMessage());
                e.printStackTrace();
            }

        } catch (Exception e) {
            setExceptionResult("reset read: " + e.getMessage());
            Logger.exception(e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
            if(writeFileDescriptor != null) {
                try {
                    writeFileDescriptor.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }

        // An empty or unreadable file returns without setting a result of its own, so whatever was
        // recorded earlier, such as code 3 from a read failure, stands.
        if(jsonString == null || jsonString.length() <= 0) {
            return;
        }

        try {
            Map map = parseGuestAccountMap(jsonString);
            if(map == null) {
                return;
            }

            String uidKey = AccountCredentialCache.getInstance().getPrimaryKey();
            String pwdKey = AccountCredentialCache.getInstance().getSecondaryKey();
            // Removing an absent key does nothing, so a file that never held credentials is still
            // rewritten and reported as success.
            map.remove(uidKey);
            map.remove(pwdKey);

            jsonString = buildGuestAccountJson(map);
        } catch (Throwable e) {
            setExceptionResult("reset mod: " + e.getMessage());
            e.printStackTrace();
            return;
        }

        try {
            writeFileDescriptor = getContentResolver().openFileDescriptor(documentFile.getUri(), "wt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(writeFileDescriptor.getFileDescriptor())));
            try {
                writer.write(jsonString);
                writer.flush();
            } catch (IOException e) {
                setExceptionResult("reset write IO: " + e.getMessage());
                e.printStackTrace();
                // This early return skips the final check, so a write IO failure ends with code 3.
                // An exception from opening the file instead falls to the outer catch, and the
                // final check then changes the result to code 1.
                return;
            }
            Logger.debug("doResetGuest success");
            processed = true;
            setActivityResult(0, uri.toString());

        } catch (Exception e) {
            setExceptionResult("reset write: " + e.getMessage());
            Logger.exception(e);
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
            if(writeFileDescriptor != null) {
                try {
                    writeFileDescriptor.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }

        if(processed == false) {
            setResultCode(1);
        }
    }

    /**
     * Opens the directory picker under code 1000 and returns with the activity still open,
     * awaiting onActivityResult. Only when no picker app exists does it record code 3 and finish.
     */
    private void requestSafPermission() {
        try {
            startActivityForResult(createOpenDocumentTreeIntent(), 1000);
            return;
        } catch (ActivityNotFoundException e) {
            setExceptionResult("request: " + e.getMessage());
        }

        finish();
    }

    // result codes: 0 success, 1 operation failed, 2 no SAF permission, 3 exception
    private void setResultCode(int returnCode) {
        setActivityResult(returnCode, null);
    }

    /**
     * Both this method and setExceptionResult pass RESULT_OK even for failures, so callers must
     * read KEY_SAF_PERMISSION_RET for the outcome. The URI extra is added only when non-empty.
     * Each call replaces the previous result, so the last one before finish is what the caller
     * receives.
     */
    private void setActivityResult(int returnCode, String uri) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SAF_PERMISSION_RET", returnCode);
        if(!TextUtils.isEmpty(uri)) {
            intent.putExtra("KEY_SAF_REQ_URI", uri);
        }
        Logger.debug("@MigrateGuestActivity.setActivityResult: " + returnCode);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Records code 3 with the message under KEY_SAF_EXCEPTION; a later setResultCode in the same
     * run can override it.
     */
    private void setExceptionResult(String exception) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SAF_PERMISSION_RET", 3);
        if(!TextUtils.isEmpty(exception)) {
            intent.putExtra("KEY_SAF_EXCEPTION", exception);
        }
        Logger.debug("@MigrateGuestActivity.setExceptionResult: " + exception);
        setResult(Activity.RESULT_OK, intent);
    }

    private String getLastGuestUri() {
        // getPreferences uses a file private to this activity class, so the saved URI is not
        // shared with other activities.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        return prefs.getString("last_guest_uri", null);
    }

    private void saveLastGuestUri(String uri) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // commit blocks until the value is written to disk.
        prefs.edit().putString("last_guest_uri", uri).commit();
    }
    
    /**
     * Returns "guest.dat" when the app id is -1 or 100006; otherwise the id is embedded in the
     * name, so id 42 gives "guest42.dat". The id is read through SdkFacade's application context
     * rather than this activity.
     */
    private String getGuestFileName() {
        int accountId = AccountUtils.getAppId(SdkFacade.getAppContext());
        if(accountId == -1 || accountId == 100006) {
            return "guest.dat";
        }
        return "guest" + AccountUtils.getAppId(SdkFacade.getAppContext()) + ".dat";
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT_TREE intent whose EXTRA_INITIAL_URI is the fixed default
     * location that checkSafPermission falls back to. The initial URI is only a starting point,
     * and the user may pick any folder.
     */
    public static Intent createOpenDocumentTreeIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:com.example.guestsdk"));
        return intent;
    }

    /**
     * Wraps the map under "guest_account_info", so {k: "v"} becomes
     * {"guest_account_info":{"k":"v"}}. A put error is only logged, and the outer object is still
     * returned.
     */
    private String buildGuestAccountJson(Map map) {
        JSONObject jdata = new JSONObject();
        JSONObject content = new JSONObject(map);

        try {
            jdata.put("guest_account_info", content);
        } catch (JSONException e) {
            Logger.exception(e);
        }

        return jdata.toString();
    }

    /**
     * Reverse of buildGuestAccountJson: copies each member of "guest_account_info" into a HashMap
     * as a string. Null, empty or invalid JSON, or a missing member, only logs and yields the
     * entries read so far, so callers get a map and never null.
     */
    private Map parseGuestAccountMap(String jsonString) {
        Map result = new HashMap<String, String>();
        if(jsonString != null && jsonString.length() > 0) {
            try {
                JSONObject jdata = new JSONObject(jsonString);
                JSONObject content = jdata.getJSONObject("guest_account_info");
                Iterator<String> keys = content.keys();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    result.put(key, content.getString(key));
                }
            } catch (JSONException e) {
                Logger.exception(e);
            }
        }
        return result;
    }
}
