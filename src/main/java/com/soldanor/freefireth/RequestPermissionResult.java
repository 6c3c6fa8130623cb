/*
 * A plain data holder pairing a request code with a map from permission to result.
 */
package com.soldanor.freefireth;

import java.util.HashMap;

/**
 * Sent to Unity as JSON by onRequestPermissionsResult: each permission with its grant result.
 */
public class RequestPermissionResult {
    public int RequestCode;
    /**
     * Created empty so that entries can be put in without a null check.
     */
    public HashMap<String, Integer> Results = new HashMap<>();
}
