/*
 * Turns SDK results into JSON with Gson and sends them to a Unity scene object through
 * UnityPlayer.UnitySendMessage. One instance, created when the class loads, holds a Gson that has
 * custom serializers for two account security model types. The Object overload flattens a
 * PluginResult into a map, serializes it and hands off to the String overload. The JSONObject
 * overload hands off there too, so every send is logged and then delivered to the same fixed
 * receiver.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo;
import com.zalsabex.sdk.account.security.model.SwapTokenInfo;
import com.zalsabex.sdk.plugin.PluginResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

public class UnityMessage {
    /**
     * The constructor is private, so this eager instance is the only one; getInstance always
     * returns it.
     */
    private static final UnityMessage instance = new UnityMessage();
    /**
     * Unity routes the message to a scene GameObject with exactly this name, so the Unity side
     * must use the same name.
     */
    final private String unityObjectName = "GarenaMSDK";

    private Gson gson;

    private UnityMessage() {
        // These serializers write explicit property lists, so only the listed getters reach Unity,
        // under fixed keys.
        gson = new GsonBuilder().registerTypeAdapter(
                SecurityVerifierBindInfo.class, new JsonSerializer<SecurityVerifierBindInfo>() {
                    public JsonElement serialize(SecurityVerifierBindInfo src, Type typeOfSrc, JsonSerializationContext context) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("mobile", src.getMobile());
                        jsonObj.addProperty("email", src.getEmail());
                        jsonObj.addProperty("mobileToBe", src.getMobileToBe());
                        jsonObj.addProperty("emailToBe", src.getEmailToBe());
                        jsonObj.addProperty("remainingCoolDownTime", src.getRemainingCoolDownTime());
                        jsonObj.addProperty("isInCoolDown", src.isInCoolDown());
                        return jsonObj;
                    }
                }
        ).registerTypeAdapter(
                SwapTokenInfo.class, new JsonSerializer<SwapTokenInfo>() {
                    // Only token and openId are emitted for a SwapTokenInfo.
                    public JsonElement serialize(SwapTokenInfo info, Type typeOfSrc, JsonSerializationContext context) {
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty("token", info.getToken());
                        jsonObj.addProperty("openId", info.getOpenId());
                        return jsonObj;
                    }
                }
        ).create();
    }

    public static UnityMessage getInstance() {
        return instance;
    }

    public void sendToUnity(String method, Object valueObj) {

        // PluginResult is flattened to four public fields, so Unity receives only flag, status,
        // message and source.
        if (valueObj instanceof PluginResult) {
            Hashtable<String, Object> plugContext = new Hashtable<String, Object>();
            PluginResult context = (PluginResult) valueObj;
            // Hashtable rejects null values, so if any of these four fields is null, put throws a
            // NullPointerException.
            plugContext.put("flag", context.flag);
            plugContext.put("status", context.status);
            plugContext.put("message", context.message);
            plugContext.put("source", context.source);
            valueObj = plugContext;
        }
        sendToUnity(method, gson.toJson(valueObj));
    }

    /**
     * Uses the same configured Gson, so callers get JSON in the same shape as what is sent,
     * without sending it.
     */
    public String toJson(Object valueObj)
    {
        return gson.toJson(valueObj);
    }

    public void sendToUnity(String method, JSONObject value) {
        sendToUnity(method, value.toString());
    }

    public void sendToUnity(String method, String value) {
        // Logs the method name and the full payload before dispatch.
        SdkUnity.Log("@UnityMessage.sendToUnity(): " + method + ": " + value);
        UnityPlayer.UnitySendMessage(unityObjectName, method, value);
    }
}
