/*
 * Emulates a folder picker and a documents provider so the app's Storage Access Framework code can
 * run under Robolectric. install registers the provider and the picker activity once per
 * Application and starts recording every activity created, in order; that list is what routes
 * results back, each finished activity to the nearest earlier one still running. The picker
 * delivers its own result the moment it is created, while returnResults handles every other
 * activity that has finished, sending results for the first recorded activity through
 * SdkUnity.onActivityResult. The provider keeps every document as a flat file in a temporary
 * folder that files() lists.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;


import com.ixtefen.sdkunity.SdkUnity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays what Robolectric leaves out of the Storage Access Framework, as a device and its user would: the user's
 * storage (a documents provider over a folder) and the system's folder picker, which answers
 * ACTION_OPEN_DOCUMENT_TREE with the folder's tree, granted for reading and writing, or is cancelled when the user
 * denies it. A finished activity's result goes back to the activity that started it for one; the game activity's
 * results go to SdkUnity.onActivityResult, as FFMainActivity passes them on.
 */
public final class DocumentTree {
    /**
     * Used both when the provider is created and in the tree URI the picker hands back, so the
     * app's document calls reach Provider.
     */
    public static final String AUTHORITY = "host.documents";
    /**
     * A new temporary folder for each Application; document ids are plain file names inside it,
     * apart from "root", which is the folder itself.
     */
    static File root;
    /**
     * Read by Picker.onCreate, so the answer can be changed with another install call without
     * setting anything up again.
     */
    static boolean grant;
    /**
     * The Application the setup belongs to; a new test brings a new Application, which causes a
     * fresh setup.
     */
    private static Application installed;
    /**
     * Activities in creation order; index 0 is the activity current at install, and each later
     * entry was created after it.
     */
    private static final List<Activity> activities = new ArrayList<>();
    /**
     * Finished activities whose result has already been delivered, so neither returnResults nor
     * the picker delivers one twice.
     */
    private static final List<Activity> returned = new ArrayList<>();

    /** Sets up the storage (once) and what the user answers in the picker. */
    public static void install(boolean grantAccess) throws IOException {
        // The answer is stored before the early return, so a repeat call within the same test
        // still changes it.
        grant = grantAccess;
        if (installed == RuntimeEnvironment.getApplication()) return;
        installed = RuntimeEnvironment.getApplication();
        activities.clear();
        returned.clear();
        // Each setup gets a new temporary folder, so files from an earlier test do not show up.
        root = Files.createTempDirectory("documents").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // The provider requires MANAGE_DOCUMENTS, and grantUriPermissions lets the picker's read
        // and write flags give the app access to the tree.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Creating the provider with this info registers it under AUTHORITY for the application's
        // content resolver.
        Robolectric.buildContentProvider(Provider.class).create(info);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName picker = new ComponentName(app, Picker.class);
        // The picker is added as an activity of the package, and its filter answers
        // ACTION_OPEN_DOCUMENT_TREE with the default category, so the app's implicit intent
        // resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        // The current activity was created before the callbacks were registered, so it is added
        // here by hand to become the root of the result chain.
        activities.add(UnityPlayer.currentActivity);
        // Every later activity is appended when it is created; nothing is ever removed, so indexes
        // stay stable.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The files the storage holds, with their contents. */
    public static String files() throws IOException {
        StringBuilder out = new StringBuilder();
        // One line per file as "name: contents", with contents decoded using the platform charset;
        // the order is whatever listFiles gives.
        for (File f : root.listFiles()) out.append(f.getName()).append(": ").append(new String(Files.readAllBytes(f.toPath()))).append('\n');
        // Trimming drops the last newline, so a single file gives "a: x" and an empty folder gives
        // "".
        return out.toString().trim();
    }

    /** Returns each finished activity's result to the activity that started it. */
    public static void returnResults() throws Exception {
        // Walks from the newest activity down to index 1; index 0 never returns a result because
        // nothing recorded started it.
        for (int i = activities.size() - 1; i > 0; i--) {
            Activity done = activities.get(i);
            // Only finished activities are handled, and each of them only once.
            if (!done.isFinishing() || returned.contains(done)) continue;
            returned.add(done);
            // Looks for the nearest earlier activity that is still running, stopping at index 0.
            // With [game, A, B] where B is finishing, B's result goes to A; if A is finishing as
            // well, B's result goes to the game activity and then A's result does too.
            int c = i - 1;
            while (c > 0 && activities.get(c).isFinishing()) c--;
            Activity caller = activities.get(c);
            // The code and data come from what the finished activity passed to setResult.
            int resultCode = shadowOf(done).getResultCode();
            Intent data = shadowOf(done).getResultIntent();
            // Results for the game activity are passed to SdkUnity directly, with the request code
            // found for the intent it started.
            if (caller == UnityPlayer.currentActivity) {
                SdkUnity.onActivityResult(caller, requestCode(done.getIntent()), resultCode, data);
            } else {
                // Other callers have the result matched to their pending request by the intent
                // they started.
                shadowOf(caller).receiveResult(done.getIntent(), resultCode, data);
            }
        }
    }

    private static int requestCode(Intent intent) throws Exception {
        // The request code is kept only inside Robolectric's instrumentation, keyed by the started
        // intent, so it is read through reflection.
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Method find = ShadowInstrumentation.class.getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
        find.setAccessible(true);
        Object found = find.invoke(instrumentation, intent);
        // The returned object's requestCode field holds the code the caller passed to
        // startActivityForResult for that intent.
        Field code = found.getClass().getDeclaredField("requestCode");
        code.setAccessible(true);
        return code.getInt(found);
    }

    /** The system's folder picker, answered as the user would. */
    public static class Picker extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (grant) {
                // The tree URI names the document "root", which Provider maps to the folder
                // itself.
                Intent data = new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"));
                // Read, write and persistable flags let the app take a lasting permission on the
                // tree, as it would after a real grant.
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            // finish() comes before the result is sent, so the activity is already finishing when
            // it is delivered.
            finish();
            // The picker's caller is taken to be the activity created just before it.
            Activity caller = activities.get(activities.indexOf(this) - 1);
            // Marked as returned so a later returnResults does not deliver this result a second
            // time.
            returned.add(this);
            Intent request = getIntent().setComponent(null); // as the caller made it, before the launcher resolved it
            // The code and data are read back from setResult, so the caller gets exactly what a
            // later returnResults would have sent.
            shadowOf(caller).receiveResult(request, shadowOf(this).getResultCode(),
                    shadowOf(this).getResultIntent());
        }
    }

    /**
     * The user's storage: one folder ("root") of files, answering the document calls DocumentFile makes (Robolectric
     * passes queries on in the form DocumentsProvider refuses, so this is a plain provider).
     */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // MatrixCursor's add by column name skips columns that are not in the projection, so
            // every row can offer all four values.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The document id of the requested URI; for a children query it is the parent's id,
            // which goes unused because the storage is flat.
            String id = DocumentsContract.getDocumentId(uri);
            // A children query lists every file in root; any other query returns one row for the
            // id itself.
            for (String name : uri.getPath().endsWith("/children") ? root.list() : new String[]{id}) {
                // "root" is the folder; any other id is a file name inside it.
                File f = name.equals("root") ? root : new File(root, name);
                // Every row reports write support and child creation, whether it is the folder or
                // a file.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, name).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/dat")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
            }
            return cursor;
        }

        /** Creates a document: the one call DocumentFile makes here. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The parent's URI is used only to build the new document's URI; every file is created
            // directly in root.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                // createNewFile leaves an existing file as it is, so creating the same name twice
                // gives the same document.
                new File(root, name).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
            // The new document id is its file name, resolved under the parent's tree.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "r", "w" or "rw", becomes ParcelFileDescriptor flags; the
            // id is used as a file name under root.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported through getType; query supplies the type column instead.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update are not supported and throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
