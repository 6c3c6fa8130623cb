/*
 * Exposes the route that a connection uses.
 */
package http.call;

public interface Connection {
	Route route();
}
