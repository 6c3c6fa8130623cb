package datastore

internal object FlowHelpers {
    // Reads the data once, whether or not the lock was acquired.
    suspend fun <T> collectFirst(flow: DataConnection<T>): T {
        // Returns the value of a single read() call, not a stream.
        return flow.withReader { reader, _ -> reader.read() }
    }
}
