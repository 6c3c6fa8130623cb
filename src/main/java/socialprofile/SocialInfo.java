/*
 * Both lists start empty, so a response that omits a key leaves an empty list rather than null.
 */
package socialprofile;

import com.google.gson.annotations.SerializedName;

import profilemodel.SocialProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of /game/social-profile/info.
 */
public class SocialInfo {
    @SerializedName("profiles")
    public List<SocialProfile> profiles = new ArrayList<>();

    @SerializedName("available_platforms")
    public List<Integer> availablePlatforms = new ArrayList<>();
}
