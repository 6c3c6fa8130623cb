/*
 * Receives a call's outcome, either an IOException failure or a response.
 */
package http.call;

import java.io.IOException;

public interface Callback {
	void onFailure(Call call, IOException e);
	void onResponse(Call call, Response response);
}
