/*
 * Abstract base with only a package-private constructor, so it can be extended only within its
 * package.
 */
package app.games.util;

public abstract class AbstractHelper {
  AbstractHelper() {}
}
