/*
 * Holds share payload fields that the nested builder fills and the getters read. The builder
 * writes straight into one instance, and build returns that same instance, so setters called after
 * build still change it.
 */
package com.zalsabex.sdk;

public class ShareContent2 {
  protected int appId = 0;
  protected byte[] data = null;
  protected String description;
  protected String image;
  protected String message = "";
  protected int size = 0;
  protected String title;
  protected int type = 0;
  protected String url;

  public int getAppId() {
    return appId;
  }

  public byte[] getData() {
    return data;
  }

  public String getImage() {
    return image;
  }

  public String getMessage() {
    return message;
  }

  public int getSize() {
    return size;
  }

  public String getTitle() {
    return title;
  }

  public int getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public static class ShareContentBuilder {
    private final ShareContent2 content;

    /**
     * data must not be null, because data.length sets size; for example, a 512-byte array gives
     * size 512.
     */
    public ShareContentBuilder(byte[] data, int appId) {
      content = new ShareContent2();

      content.type = 0;
      content.data = data;
      content.appId = appId;
      content.size = data.length;
      content.description = "";
    }

    /**
     * Leaves data null and size 0, with the type still defaulting to 0.
     */
    public ShareContentBuilder(int appId) {
      content = new ShareContent2();

      content.type = 0;
      content.appId = appId;
      content.description = "";
    }

    public ShareContent2 build() {

      return content;
    }

    public ShareContentBuilder setDescription(String description) {
      content.description = description;

      return this;
    }

    public ShareContentBuilder setUrl(String url) {
      content.url = url;

      return this;
    }

    public ShareContentBuilder setMessage(String message) {
      content.message = message;

      return this;
    }

    /**
     * Takes an Integer, so passing null throws NullPointerException when it is unboxed into the
     * int field.
     */
    public ShareContentBuilder setType(Integer type) {
      content.type = type;

      return this;
    }

    public ShareContentBuilder setImage(String image) {
      content.image = image;

      return this;
    }

    public ShareContentBuilder setTitle(String title) {
      content.title = title;

      return this;
    }
  }
}
