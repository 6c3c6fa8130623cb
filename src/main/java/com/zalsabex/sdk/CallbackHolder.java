package com.zalsabex.sdk;

public class CallbackHolder
{

    public interface PublicCallback
    {
    }

    /**
     * Package-private, unlike PublicCallback, so visible only inside com.zalsabex.sdk.
     */
    interface InternalCallback
    {
    }
}
