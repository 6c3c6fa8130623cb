/*
 * Holds web view options deserialized by Gson. Each field maps to a JSON key of the same name, and
 * fields absent from the JSON keep the defaults set here.
 */
package app.webview;

import com.google.gson.annotations.SerializedName;

public final class WebViewSettings {
	@SerializedName("UnitySendMessageGameObjectName")
	public String UnitySendMessageGameObjectName;

	@SerializedName("Scaling")
	public boolean Scaling = false;

	@SerializedName("UseCookie")
	public boolean UseCookie = true;

	@SerializedName("DeferredDisplay")
	public boolean DeferredDisplay = false;

	@SerializedName("ExtraLog")
	public boolean ExtraLog = false;

	@SerializedName("AutoPlayMedia")
	public boolean AutoPlayMedia = true;

    @SerializedName("HardwareAcceleration")
    public boolean HardwareAcceleration = true;
}
