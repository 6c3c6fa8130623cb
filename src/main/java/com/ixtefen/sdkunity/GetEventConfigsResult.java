/*
 * Holds an int result, exception text and an event config list as public mutable fields.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.networking.model.LessIsMoreEventConfig;

import java.util.List;

public class GetEventConfigsResult {
    public int result;
    public String exception;
    public List<LessIsMoreEventConfig> configs;
}
