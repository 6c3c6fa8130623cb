/*
 * Exposes one mutable static resource id, initialised from app.webview.R.id.base.
 */
package resources;

public abstract class ResourceIds {

    public static int resourceId = app.webview.R.id.base;

}
