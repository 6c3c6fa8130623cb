/*
 * Empty abstract class: declares no members and cannot be instantiated.
 */
package renviro;

public abstract class HttpBase {
}
