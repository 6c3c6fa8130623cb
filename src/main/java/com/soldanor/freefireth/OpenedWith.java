/*
 * A plain data holder with public fields that start null or 0; Params is not created here.
 */
package com.soldanor.freefireth;

import java.util.HashMap;

/**
 * What the main activity was opened with: the intent's extras, notify type and URL.
 */
public class OpenedWith {
    public HashMap<String, String> Params;
    public int NotifyType;
    public String Url;
}
