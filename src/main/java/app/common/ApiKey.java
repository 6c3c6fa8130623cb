package app.common;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

/**
 * Options that hold only an optional API name. Equality and hash depend on that name alone, so two
 * keys with the same name are interchangeable.
 */
public class ApiKey implements Api.ApiOptions {
    @NonNull
    public static final ApiKey DEFAULT = builder().build();

    private final String apiName;

    /**
     * Builder for {@link ApiKey}.
     */
    public static class Builder {
        private String apiName;

        /**
         * Builds the configured {@link ApiKey} object.
         */
        @NonNull
        public ApiKey build() {
            // The constructor ignores its second argument, so null is passed.
            return new ApiKey(apiName, null);
        }

        /**
         * Sets the API name of the caller.
         */
        @NonNull
        public Builder setApiName(String apiName) {
            this.apiName = apiName;
            return this;
        }

        Builder(ApiKeyMarker marker) {

        }
    }

    /**
     * Returns a {@link Builder} for {@link ApiKey}.
     */
    @NonNull
    public static Builder builder() {
        return new Builder(null);
    }

    ApiKey(String apiName, ApiKeyMarker unused) {
        this.apiName = apiName;
    }

    /**
     * Returns the options as a Bundle; the API name is stored under "api" when set.
     */
    @NonNull
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        String apiName = this.apiName;
        // A null name leaves the "api" key out of the bundle instead of storing null under it.
        if (apiName != null) {
            bundle.putString("api", apiName);
        }
        return bundle;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ApiKey)) {
            return false;
        }

        ApiKey apiKey = (ApiKey)o;
        return Objects.equal(this.apiName, apiKey.apiName);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.apiName);
    }
}
