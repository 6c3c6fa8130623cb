/*
 * Three public fields with no logic; data's type is not fixed here.
 */
package model;

/**
 * The result of a share, as the game receives it.
 */
public class ShareResult {
    public int type;
    public Object data;
    public String message;
}
