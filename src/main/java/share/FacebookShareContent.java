package share;

/**
 * Content shared to Facebook; the Facebook share plugin reads its kinds.
 */
public class FacebookShareContent {
}
