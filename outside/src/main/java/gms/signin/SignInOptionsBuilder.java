/*
 * Collects account, account name, flags and session options through chained setters, then build
 * passes them with fixed values into a new SignInOptions; ClientBuilder uses a default-built
 * instance when it gets none.
 */
package gms.signin;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import client.SessionOptions;
import common.Checks;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class SignInOptionsBuilder {
    private static final AtomicInteger sCounter = new AtomicInteger(0);
    /**
     * Default flags value; setFlags replaces it entirely rather than adding bits.
     */
    int flags = 4368;
    final ArrayList scopes = new ArrayList<>();
    GoogleSignInAccount account = null;
    String accountName = null;
    SessionOptions options = SessionOptions.DEFAULT;

    SignInOptionsBuilder() {}

    public final SignInOptionsBuilder setAccountName(String account) {
        this.accountName = account;
        return this;
    }

    public final SignInOptionsBuilder setOptions(SessionOptions options) {
        // Null is rejected here, unlike the other setters, so ClientBuilder can call isEnabled on
        // the built options.
        this.options = Checks.checkNotNull(options);
        return this;
    }

    public final SignInOptionsBuilder setAccount(@NonNull GoogleSignInAccount account) {
        this.account = account;
        return this;
    }

    public final SignInOptionsBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public final SignInOptions build() {
        return new SignInOptions(false, true, 17, false, this.flags, null, this.scopes, false, false, false, this.account, null, 0, 9, this.accountName, this.options, null);
    }
}
