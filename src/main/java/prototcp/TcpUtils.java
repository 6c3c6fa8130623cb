/*
 * Empty abstract class with no members; it cannot be instantiated.
 */
package prototcp;

public abstract class TcpUtils {
}
