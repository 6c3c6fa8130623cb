/*
 * Empty abstract class: declares no members and cannot be instantiated.
 */
package prototcp;

public abstract class TcpBase {
}
