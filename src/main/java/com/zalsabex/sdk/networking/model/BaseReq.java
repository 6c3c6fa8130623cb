package com.zalsabex.sdk.networking.model;

/** The common type of the payment request builders. */
public class BaseReq {
}
