package migrations

import datastore.DataMigration
import datastore.DataRecord

/**
 * Produces new data of type [T] from a [DataRecord] by calling the given lambda.
 *
 * @property produceNewData A lambda that builds new data of type [T] from a [DataRecord].
 */
internal class TransformMigration<T>(private val produceNewData: (record: DataRecord) -> T) : DataMigration<T> {
    /**
     * The lambda runs on every call, so repeated migrations rebuild the data.
     */
    override suspend fun migrate(record: DataRecord): T {
        return produceNewData(record)
    }
}
