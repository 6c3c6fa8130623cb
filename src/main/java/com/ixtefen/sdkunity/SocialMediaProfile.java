/*
 * Instance wrapper that lets Unity fetch, link, unlink and open social media profiles through
 * SocialPlatformManager. Each operation turns the asynchronous PluginResult into a small
 * Gson-annotated result class with errorCode and errorMsg and delivers it. If a callback is set,
 * it receives the object as a JSON string; otherwise the object goes to Unity through UnityMessage
 * under a fixed message name. The callback field is read only when a result arrives, so a callback
 * set after starting an operation but before it completes still receives that result. openProfile
 * also parses JSON in the same SocialMediaProfileData shape that getProfileInfo and link produce.
 */
package com.ixtefen.sdkunity;

import profilemodel.ProfileList;
import profilemodel.SocialProfile;

import plugin.PluginResult;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.sns.SocialPlatformManager;
import com.ixtefen.pay.android.ErrorCode2;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 *  Wrapper class for unity3d sdk to access android social media profile
 */
public class SocialMediaProfile
{
    /**
     * Callbacks
     */
    public interface ICallback
    {
        /**
         * Each method receives the JSON of the matching result class: ProfileInfoResult,
         * LinkResult, UnlinkResult or OpenProfileResult.
         */
        void onGetProfileInfo(String result);

        void onLink(String result);

        void onUnlink(String result);

        void onOpenProfile(String result);
    }

    /**
     * Null until setCallback is called. While it is null, every result goes through the
     * UnityMessage fallback instead.
     */
    private ICallback callback;

    // ==================== JSON Data Classes ====================

    /**
     * Platform information
     */
    private static class SocialMediaProfileData
    {
        /**
         * These SerializedName keys fix the JSON shape in both directions. They name the fields in
         * outgoing results and are the keys openProfile expects, so renaming one breaks both the
         * results and the parsing.
         */
        @SerializedName("name")
        public String name;

        @SerializedName("platformUID")
        public String platformUID;

        @SerializedName("platform")
        public int platform;

        @SerializedName("icon")
        public String icon;

        @SerializedName("webUrl")
        public String webUrl;

        @SerializedName("deeplink")
        public String deeplink;

        @SerializedName("updateTime")
        public long updateTime;

        @SerializedName("isTokenValid")
        public boolean isTokenValid;
    }

    /**
     * Result for getProfileInfo
     */
    private static class ProfileInfoResult
    {
        /**
         * Filled in one of two ways. On success, errorCode is the SUCCESS code and both arrays are
         * set (possibly empty). On failure, only errorCode and errorMsg are set and both arrays
         * stay null.
         */
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        @SerializedName("profiles")
        public SocialMediaProfileData[] profiles;

        @SerializedName("availablePlatformsToLink")
        public int[] availablePlatformsToLink;
    }

    /**
     * Result for link
     */
    private static class LinkResult
    {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        /**
         * Set on success and explicitly null on failure.
         */
        @SerializedName("profile")
        public SocialMediaProfileData profile;
    }

    /**
     * Result for unlink
     */
    private static class UnlinkResult
    {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        /**
         * On success this comes from the plugin result's data. On failure it repeats the platform
         * that was requested.
         */
        @SerializedName("platform")
        public int platform;
    }

    /**
     * Result for openProfile
     */
    private static class OpenProfileResult
    {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        /**
         * False on any failure, including a JSON parse failure in openProfile.
         */
        @SerializedName("success")
        public boolean success;
    }

    // ==================== Unity Callable Methods ====================

    /**
     * Fetch the social profiles and the platforms available to link
     * @param refresh Whether to refresh the profiles
     */
    public void getProfileInfo(boolean refresh)
    {
        SdkUnity.Log("@SocialMediaProfile.getProfileInfo: refresh=" + refresh);

        // refresh is passed through unchanged to SocialPlatformManager; the result arrives later
        // in onPluginResult.
        SocialPlatformManager.fetchSocialProfiles(SdkUnity.getGameActivity(), refresh,
            new SdkFacade.PluginCallback<PluginResult>()
            {
                @Override
                public void onPluginResult(PluginResult result)
                {
                    ProfileInfoResult data = new ProfileInfoResult();

                    // result is used without a null check, and on success getData() is cast to
                    // ProfileList. A different data type would throw ClassCastException inside the
                    // callback.
                    if (result.isSuccess())
                    {
                        ProfileList profileList = (ProfileList) result.getData();
                        data.errorCode = ErrorCode2.SUCCESS.getCode();
                        data.errorMsg = null;

                        // Convert available platforms
                        List<Integer> availablePlatforms = profileList.getAvailablePlatforms();
                        // Each Integer is auto-unboxed on assignment, so a null element in the
                        // list would throw NullPointerException. For example, a list [3, 8]
                        // becomes the array {3, 8}.
                        data.availablePlatformsToLink = new int[availablePlatforms.size()];
                        for (int i = 0; i < availablePlatforms.size(); i++)
                        {
                            data.availablePlatformsToLink[i] = availablePlatforms.get(i);
                        }

                        // Convert profiles
                        List<SocialProfile> profiles = profileList.getProfiles();
                        // Profiles are copied field by field in list order, so index i of the
                        // array matches index i of profileList.getProfiles().
                        data.profiles = new SocialMediaProfileData[profiles.size()];
                        for (int i = 0; i < profiles.size(); i++)
                        {
                            SocialProfile profile = profiles.get(i);
                            SocialMediaProfileData profileData = new SocialMediaProfileData();
                            profileData.name = profile.getName();
                            profileData.platformUID = profile.getPlatformUID();
                            profileData.platform = profile.getPlatform();
                            profileData.icon = profile.getIcon();
                            profileData.webUrl = profile.getWebUrl();
                            profileData.deeplink = profile.getDeeplink();
                            profileData.updateTime = profile.getUpdateTime();
                            profileData.isTokenValid = profile.isTokenValid();
                            data.profiles[i] = profileData;
                        }
                    }
                    else
                    {
                        // The error code comes from result.getError(). The message falls back to
                        // "Unknown error" when there is no exception, so errorMsg is non-null on
                        // every failure.
                        data.errorCode = result.getError().getCode();
                        data.errorMsg = result.getException() != null 
                            ? result.getException().getMessage() : "Unknown error";
                    }

                    // The callback is checked when the result arrives, not when getProfileInfo was
                    // called.
                    if (callback != null)
                    {
                        // Only the callback path serializes here; the fallback hands the object
                        // itself to sendToUnity.
                        String json = UnityMessage.getInstance().toJson(data);
                        SdkUnity.Log("@SocialMediaProfile.onGetProfileInfo: " + json);
                        callback.onGetProfileInfo(json);
                    }
                    else
                    {
                        SdkUnity.Log("@SocialMediaProfile.onGetProfileInfo: using UnityMessage fallback");
                        UnityMessage.getInstance().sendToUnity("OnGetProfileInfo", data);
                    }
                }
            }
        );
    }

    /**
     * Link the profile of the given platform
     * 
     * @param platform Platform ID to link
     */
    public void link(int platform)
    {
        SdkUnity.Log("@SocialMediaProfile.link: platform=" + platform);

        // Starts the platform's authorization flow. On success the callback's data is expected to
        // be the newly linked SocialProfile.
        SocialPlatformManager.launchProfileAuth(SdkUnity.getGameActivity(), platform,
            new SdkFacade.PluginCallback<PluginResult>()
            {
                @Override
                public void onPluginResult(PluginResult result)
                {
                    LinkResult data = new LinkResult();

                    if (result.isSuccess())
                    {
                        // getData() is cast to SocialProfile, and the fields are copied exactly as
                        // in getProfileInfo so both results share one JSON shape.
                        SocialProfile profile = (SocialProfile) result.getData();
                        data.errorCode = ErrorCode2.SUCCESS.getCode();
                        data.errorMsg = null;

                        SocialMediaProfileData profileData = new SocialMediaProfileData();
                        profileData.name = profile.getName();
                        profileData.platformUID = profile.getPlatformUID();
                        profileData.platform = profile.getPlatform();
                        profileData.icon = profile.getIcon();
                        profileData.webUrl = profile.getWebUrl();
                        profileData.deeplink = profile.getDeeplink();
                        profileData.updateTime = profile.getUpdateTime();
                        profileData.isTokenValid = profile.isTokenValid();
                        data.profile = profileData;
                    }
                    else
                    {
                        data.errorCode = result.getError().getCode();
                        data.errorMsg = result.getException() != null 
                            ? result.getException().getMessage() : "Unknown error";
                        data.profile = null;
                    }

                    if (callback != null)
                    {
                        String json = UnityMessage.getInstance().toJson(data);
                        SdkUnity.Log("@SocialMediaProfile.onLink: " + json);
                        callback.onLink(json);
                    }
                    else
                    {
                        SdkUnity.Log("@SocialMediaProfile.onLink: using UnityMessage fallback");
                        UnityMessage.getInstance().sendToUnity("OnLink", data);
                    }
                }
            }
        );
    }

    /**
     * Unlink the profile of the given platform
     * 
     * @param platform Platform ID to unlink
     */
    public void unlink(int platform)
    {
        SdkUnity.Log("@SocialMediaProfile.unlink: platform=" + platform);

        // Unlinking goes through SocialPlatformManager.fetchPlatformToken with the requested
        // platform ID.
        SocialPlatformManager.fetchPlatformToken(SdkUnity.getGameActivity(), platform,
            new SdkFacade.PluginCallback<PluginResult>()
            {
                @Override
                public void onPluginResult(PluginResult result)
                {
                    UnlinkResult data = new UnlinkResult();

                    if (result.isSuccess())
                    {
                        data.errorCode = ErrorCode2.SUCCESS.getCode();
                        data.errorMsg = null;
                        // getData() is cast to Integer and then auto-unboxed, so null data here
                        // would throw NullPointerException inside the callback.
                        data.platform = (Integer) result.getData();
                    }
                    else
                    {
                        data.errorCode = result.getError().getCode();
                        data.errorMsg = result.getException() != null 
                            ? result.getException().getMessage() : "Unknown error";
                        // Echoing the requested ID lets the receiver tell which platform failed,
                        // since no data is available on failure.
                        data.platform = platform;
                    }

                    if (callback != null)
                    {
                        String json = UnityMessage.getInstance().toJson(data);
                        SdkUnity.Log("@SocialMediaProfile.onUnlink: " + json);
                        callback.onUnlink(json);
                    }
                    else
                    {
                        SdkUnity.Log("@SocialMediaProfile.onUnlink: using UnityMessage fallback");
                        UnityMessage.getInstance().sendToUnity("OnUnlink", data);
                    }
                }
            }
        );
    }

    /**
     * Open the given profile
     * 
     * @param profileJson SocialMediaProfile object as JSON string
     */
    public void openProfile(String profileJson)
    {
        SdkUnity.Log("@SocialMediaProfile.openProfile: " + profileJson);

        try
        {
            // Parse JSON to SocialMediaProfileData
            Gson gson = new Gson();
            // Gson returns null for null or empty input, and reading profileData.name then throws
            // NullPointerException. Malformed JSON throws JsonSyntaxException. Both land in the
            // catch below. Keys that are missing leave their defaults: null, 0 or false.
            SocialMediaProfileData profileData = gson.fromJson(profileJson, SocialMediaProfileData.class);

            // Convert to SocialProfile
            SocialProfile profile = new SocialProfile(
                profileData.name,
                profileData.platformUID,
                profileData.platform,
                profileData.icon,
                profileData.webUrl,
                profileData.deeplink,
                profileData.updateTime,
                profileData.isTokenValid
            );

            // This call is inside the try block, so an exception it throws directly is also
            // reported as a parse failure.
            SocialPlatformManager.connectSocialProfile(SdkUnity.getGameActivity(), profile,
                new SdkFacade.PluginCallback<PluginResult>()
                {
                    @Override
                    public void onPluginResult(PluginResult result)
                    {
                        OpenProfileResult data = new OpenProfileResult();

                        if (result.isSuccess())
                        {
                            data.errorCode = ErrorCode2.SUCCESS.getCode();
                            data.errorMsg = null;
                            // getData() is cast to Boolean and auto-unboxed into success.
                            data.success = (Boolean) result.getData();
                        }
                        else
                        {
                            data.errorCode = result.getError().getCode();
                            data.errorMsg = result.getException() != null 
                                ? result.getException().getMessage() : "Unknown error";
                            data.success = false;
                        }

                        if (callback != null)
                        {
                            String json = UnityMessage.getInstance().toJson(data);
                            SdkUnity.Log("@SocialMediaProfile.onOpenProfile: " + json);
                            callback.onOpenProfile(json);
                        }
                        else
                        {
                            SdkUnity.Log("@SocialMediaProfile.onOpenProfile: using UnityMessage fallback");
                            UnityMessage.getInstance().sendToUnity("OnOpenProfile", data);
                        }
                    }
                }
            );
        }
        catch (Exception e)
        {
            // Any exception in the try block becomes an OpenProfileResult with ErrorCode2.ERROR
            // and success false. It is delivered exactly as a plugin failure would be, so the
            // receiver sees a single result either way.
            SdkUnity.LogError("@SocialMediaProfile.openProfile: Failed to parse JSON - " + e.getMessage());
            
            // Return error result
            OpenProfileResult data = new OpenProfileResult();
            data.errorCode = ErrorCode2.ERROR.getCode();
            data.errorMsg = "Failed to parse profile JSON: " + e.getMessage();
            data.success = false;

            // The same callback-or-fallback choice as the other results, except that the JSON is
            // not logged on this path.
            if (callback != null)
            {
                String json = UnityMessage.getInstance().toJson(data);
                callback.onOpenProfile(json);
            }
            else
            {
                UnityMessage.getInstance().sendToUnity("OnOpenProfile", data);
            }
        }
    }

    /**
     * Set callback for getting results
     * 
     * @param callback Callback object
     */
    public void setCallback(ICallback callback)
    {
        // May be called at any time, even while operations are pending, because each result reads
        // this field when it arrives. Passing null restores the UnityMessage fallback.
        this.callback = callback;
    }
}
