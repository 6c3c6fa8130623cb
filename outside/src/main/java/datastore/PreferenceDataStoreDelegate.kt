/*
 * Lazily builds one preferences DataStore per delegate the first time the property is read from a
 * Context, then returns that same instance on every later read. Creation uses the application
 * context, calls the migration factory once and stores the file under the name given at
 * construction.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class PreferenceDataStoreDelegate(private val name: String,
                                           private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
                                           private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
                                           private val scope: CoroutineScope) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    @Volatile
    private var cachedDataStore: DataStore<Preferences>? = null
    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // Double-checked locking: the volatile read skips the lock once the store is set, and the
        // second null check inside the lock stops two racing threads from each creating a store
        // for the same file.
        return cachedDataStore ?: synchronized(lock) {
            if (cachedDataStore == null) {
                val context = thisRef.applicationContext
                cachedDataStore = PreferenceDataStoreFactory
                    .create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(context),
                        scope = scope
                    ) {
                        context.preferencesDataStoreFile(name)
                    }
            }
            cachedDataStore!!
        }
    }
}
