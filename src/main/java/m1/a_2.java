/*
 * Plain public fields, all null until set; which of b to e apply depends on a.
 */
package m1;

/**
 * What LineSharePlugin shares: a text and link (b, c), an image file (d) or a video file (e), as a says.
 */
public class a_2 {
    public enum Type {
        TEXT_LINK, IMAGE, VIDEO
    }

    public Type a;
    public String b;
    public String c;
    public String d;
    public String e;
}
