/*
 * Declares an asynchronous, cancellable, cloneable request call and a factory that creates calls.
 */
package http.call;

public interface Call extends Cloneable {
	void enqueue(Callback callback);
	void cancel();
	boolean isCanceled();
	Request request();
	Response timeout();
	Call clone();

	interface CallFactory {
		Call newCall(Request request);
	}
}
