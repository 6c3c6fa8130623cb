/*
 * Gson-mapped options for one web view, each field read from the JSON key of the same name. Fields
 * missing from the JSON keep the constructor's defaults. Cookies, media autoplay, hardware
 * acceleration and audio and video capture are on by default; scaling, deferred display and extra
 * logging are off; the game object name is null.
 */
package app.webview2;

import com.google.gson.annotations.SerializedName;

public final class WebViewOptions
{
    @SerializedName("Scaling")
    public boolean Scaling;
    @SerializedName("UseCookie")
    public boolean UseCookie;
    @SerializedName("DeferredDisplay")
    public boolean DeferredDisplay;
    @SerializedName("ExtraLog")
    public boolean ExtraLog;
    @SerializedName("AutoPlayMedia")
    public boolean AutoPlayMedia;
    @SerializedName("UnitySendMessageGameObjectName")
    public String UnitySendMessageGameObjectName;
    @SerializedName("HardwareAcceleration")
    public boolean HardwareAcceleration;
    @SerializedName("AllowAudioCapture")
    public boolean AllowAudioCapture;
    @SerializedName("AllowVideoCapture")
    public boolean AllowVideoCapture;

    /**
     * Gson calls this no-argument constructor and then sets only the keys present, so these values
     * are the defaults.
     */
    public WebViewOptions() {
        this.Scaling = false;
        this.UseCookie = true;
        this.DeferredDisplay = false;
        this.ExtraLog = false;
        this.AutoPlayMedia = true;
        this.HardwareAcceleration = true;
        this.AllowAudioCapture = true;
        this.AllowVideoCapture = true;
    }
}
