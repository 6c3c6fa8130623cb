/*
 * A no-argument form of SocialProfile: every field starts as null, 0 or false, and the response's
 * JSON keys are the ones SocialProfile declares.
 */
package com.zalsabex.sdk.sns.networking.model;

import profilemodel.SocialProfile;

/**
 * The data of /game/social-profile:create: the profile just linked.
 */
public class SocialMediaProfileResponse extends SocialProfile {
    public SocialMediaProfileResponse() {
        super(null, null, 0, null, null, null, 0, false);
    }
}
