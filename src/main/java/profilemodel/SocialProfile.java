/*
 * Describes one linked social profile read from JSON. The fields are final and set only through
 * the constructor or a JSON reader.
 */
package profilemodel;

import applaunch.LaunchProfile;

import com.google.gson.annotations.SerializedName;

/**
 * A social platform profile linked to the account, as the profile server lists it.
 */
public class SocialProfile implements LaunchProfile {
    /**
     * The SerializedName keys fix the JSON names, so renaming a Java field keeps the wire format.
     */
    @SerializedName("name")
    private final String name;
    @SerializedName("platform_uid")
    private final String platformUID;
    @SerializedName("platform")
    private final int platform;
    @SerializedName("icon")
    private final String icon;
    @SerializedName("web_url")
    private final String webUrl;
    @SerializedName("deeplink")
    private final String deeplink;
    @SerializedName("update_time")
    private final long updateTime;
    @SerializedName("is_token_valid")
    private final boolean tokenValid;

    /**
     * Arguments follow the field order; SocialMediaProfileResponse passes null, 0 and false for
     * all of them.
     */
    public SocialProfile(String name, String platformUID, int platform, String icon, String webUrl, String deeplink,
                         long updateTime, boolean tokenValid) {
        this.name = name;
        this.platformUID = platformUID;
        this.platform = platform;
        this.icon = icon;
        this.webUrl = webUrl;
        this.deeplink = deeplink;
        this.updateTime = updateTime;
        this.tokenValid = tokenValid;
    }

    public String getName() { return name; }
    public String getPlatformUID() { return platformUID; }
    public int getPlatform() { return platform; }
    public String getIcon() { return icon; }
    public String getWebUrl() { return webUrl; }
    public String getDeeplink() { return deeplink; }
    public long getUpdateTime() { return updateTime; }
    public boolean isTokenValid() { return tokenValid; }

    /**
     * platform(), deeplink() and webUrl() satisfy LaunchProfile by reading the same fields as
     * getPlatform, getDeeplink and getWebUrl, so either set of accessors gives the same values.
     */
    @Override
    public int platform() { return platform; }

    @Override
    public String deeplink() { return deeplink; }

    @Override
    public String webUrl() { return webUrl; }
}
