/*
 * Exposes a SocialInfo's two lists directly, without copying, so changes through either view are
 * seen by the other.
 */
package profilemodel;

import socialprofile.SocialInfo;

import java.util.List;

/**
 * The linked profiles and the platforms that can still be linked.
 */
public class ProfileList {
    private final SocialInfo info;

    public ProfileList(SocialInfo info) {
        this.info = info;
    }

    public List<SocialProfile> getProfiles() {
        return info.profiles;
    }

    public List<Integer> getAvailablePlatforms() {
        return info.availablePlatforms;
    }
}
