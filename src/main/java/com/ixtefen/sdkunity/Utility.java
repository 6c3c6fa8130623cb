/*
 * Maps integer provider codes to Session.UserType. The codes 1, 3, 4, 5, 8 and 11 map to six
 * types, and any other code returns null, which callers must handle.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.Session;

public class Utility {
    public static Session.UserType getProvider(int type){
        switch (type){
            case 1:
                return Session.UserType.GARENA;
            case 3:
                return Session.UserType.FACEBOOK;
            case 8:
                return Session.UserType.GOOGLE;
            case 11:
                return Session.UserType.TWITTER;
            case 5:
                return Session.UserType.VK;
            case 4:
                return Session.UserType.GUEST;

        }
        return null;
    }
}
