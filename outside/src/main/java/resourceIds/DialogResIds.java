/*
 * Exposes the dialog button id as a constant taken from R.id.image.
 */
package resourceIds;

public final class DialogResIds {
    public final static int dialogButtonId = R.id.image;
}
