/*
 * Holds a finished trace: the resolved target IP and the hops in the order run() collected them,
 * and renders them as one delimited string.
 */
package com.soldanor.freefireth.FFNetCommand.TraceRoute;

import java.util.List;

/**
 * The hops towards one address, nearest first; the last one is the address itself when it answered, or the one
 * that answered it cannot be reached.
 */
public class TracerouteResult
{
	/** One hop: who answered the probe with that time to live ("*" for no answer) and after how many ms. */
	public static class TracerouteNodeResult
	{
		public final int hop;
		public final String address;
		public final float delayMs;
		/**
		 * True only for an echo reply whose source equals the target.
		 */
		public final boolean reached;
		/** The answer was that the address cannot be reached (ICMP Destination Unreachable). */
		public final boolean unreachable;

		TracerouteNodeResult(int hop, String address, float delayMs, boolean reached, boolean unreachable)
		{
			this.hop = hop;
			this.address = address;
			this.delayMs = delayMs;
			this.reached = reached;
			this.unreachable = unreachable;
		}
	}

	private final String targetIp;
	private final List<TracerouteNodeResult> nodes;

	TracerouteResult(String targetIp, List<TracerouteNodeResult> nodes)
	{
		this.targetIp = targetIp;
		// The list is kept as given. getTracerouteNodeResults returns the same object, so a
		// caller's changes to it also show in toString.
		this.nodes = nodes;
	}

	public List<TracerouteNodeResult> getTracerouteNodeResults()
	{
		return nodes;
	}

	/** "TargetIP:ip" then "|hop:address:ms" for each hop, as Unity reads it. */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("TargetIP:").append(targetIp);
		for (TracerouteNodeResult node : nodes)
			sb.append('|').append(node.hop).append(':').append(node.address).append(':').append(node.delayMs);
		return sb.toString();
	}
}
