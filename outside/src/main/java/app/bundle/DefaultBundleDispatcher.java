/*
 * Turns an incoming Android Bundle into a typed request or result object and passes it to a
 * listener, chosen by an integer API id. Each branch builds its object from the bundle and
 * validates it before the listener sees it. A null bundle or listener, an invalid object or an
 * unknown id all return false.
 */
package app.bundle;

import android.os.Bundle;

import dispatch.BundleDispatcher;
import dispatch.ResultListener;
import params.ResultParams;
import share.ShareParams;
import share.ShareResult;

public class DefaultBundleDispatcher implements BundleDispatcher {
    @Override
    public boolean handle(int apiId, Bundle bundle, ResultListener listener) {
        if (bundle == null || listener == null) {
            return false;
        }

        // Only id 1 (share request) and id 2 (share result) are handled. True means the object
        // reached the listener.
        if (apiId == 1) {
            ShareParams params = new ShareParams(bundle);
            if (!params.isValid()) {
                return false;
            }
            // Strip spaces from the string fields
            if (params.firstToken != null) {
                // String.replace removes every plain space but leaves tabs and other whitespace,
                // so "ab cd" becomes "abcd". Null tokens are left null.
                params.firstToken = params.firstToken.replace(" ", "");
            }
            if (params.thirdToken != null) {
                params.thirdToken = params.thirdToken.replace(" ", "");
            }
            if (params.secondToken != null) {
                params.secondToken = params.secondToken.replace(" ", "");
            }
            listener.onRequest(params);
            return true;
        } else if (apiId == 2) {
            ResultParams result = new ShareResult(bundle);
            if (!result.isValid()) {
                return false;
            }

            listener.onResult(result);
            return true;
        }
        return false;
    }
}
