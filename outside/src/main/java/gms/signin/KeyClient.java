package gms.signin;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

/**
 * Client that provides the {@link AccountKey}.
 */
public interface KeyClient {

    /**
     * Resolves asynchronously; the result wraps the account key string in an AccountKey.
     */
    @NonNull
    Task<AccountKey> fetchKey();
}
