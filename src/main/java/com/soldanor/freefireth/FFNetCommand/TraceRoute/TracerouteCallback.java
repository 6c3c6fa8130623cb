/*
 * Receives the single outcome of a Traceroute run, with SUCCESSFUL status exactly when the result
 * is not null.
 */
package com.soldanor.freefireth.FFNetCommand.TraceRoute;

import com.soldanor.freefireth.FFNetCommand.UCommandStatus;

public interface TracerouteCallback
{
	/** Called once on the tracing thread; the result is null when the trace could not run. */
	void onTracerouteFinish(TracerouteResult result, UCommandStatus status);
}
