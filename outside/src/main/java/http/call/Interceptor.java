/*
 * Intercepts requests; Chain exposes the call, connection and request, and can proceed.
 */
package http.call;

public interface Interceptor {
	Response intercept(Chain chain);

	interface Chain {

		Call call();

		Connection connection();

		Request request();

		Response proceed(Request request);
	}
}
