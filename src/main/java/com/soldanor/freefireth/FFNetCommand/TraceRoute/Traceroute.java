/*
 * Runs a traceroute by starting the system ping once per time to live and parsing each output into
 * a hop. run() resolves the address and submits hops in batches of threadSize to a fixed pool. It
 * collects the results in hop order and stops after the first hop that reached the address or
 * reported it unreachable. It then hands the result, or null on any failure, to the callback.
 */
package com.soldanor.freefireth.FFNetCommand.TraceRoute;

import android.util.Log;

import com.soldanor.freefireth.FFNetCommand.UCommandStatus;
import com.soldanor.freefireth.FFNetCommand.TraceRoute.TracerouteResult.TracerouteNodeResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to an address hop by hop: hop N is one ping whose time to live is N, answered by the router
 * where it ran out or by the address itself, which ends the trace, as does a router's answer that the address
 * cannot be reached. Up to threadSize hops are probed at once.
 */
public class Traceroute implements Runnable
{
	public static class Config
	{
		final String address;
		/**
		 * Only threadSize has a setter; maxHops and timeoutSeconds keep these defaults unless set
		 * from within the package.
		 */
		int threadSize = 1;
		int maxHops = 30;
		int timeoutSeconds = 1;

		public Config(String address)
		{
			this.address = address;
		}

		public Config setThreadSize(int threadSize)
		{
			// Kept at 1 or more because the outer loop steps by threadSize. With 0 that loop would
			// never advance, and newFixedThreadPool would throw.
			this.threadSize = Math.max(1, threadSize);
			return this;
		}
	}

	private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]+?):? ");
	/**
	 * Matches "time=12.3 ms", "time=12.3ms" or "time<1 ms" and takes the number.
	 */
	private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+) ?ms");

	private final Config config;
	private final TracerouteCallback callback;

	public Traceroute(Config config, TracerouteCallback callback)
	{
		if (config == null || config.address == null || callback == null)
			throw new IllegalArgumentException("config, address and callback are required");
		this.config = config;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		TracerouteResult result = null;
		ExecutorService pool = Executors.newFixedThreadPool(config.threadSize);
		try
		{
			// Resolved once so that every probe pings the same IP and parse can compare reply
			// sources with it. An unknown host throws, which leaves the result null.
			final String target = InetAddress.getByName(config.address).getHostAddress();
			List<TracerouteNodeResult> hops = new ArrayList<>();
			boolean reached = false;
			// With threadSize 4 and maxHops 30, batches cover hops 1-4, 5-8 and so on; the inner
			// bound cuts the last batch to 29-30.
			for (int first = 1; first <= config.maxHops && !reached; first += config.threadSize)
			{
				List<Future<TracerouteNodeResult>> batch = new ArrayList<>();
				for (int ttl = first; ttl < first + config.threadSize && ttl <= config.maxHops; ttl++)
				{
					final int hop = ttl;
					// The copy is needed because the lambda can only capture an effectively final
					// value.
					batch.add(pool.submit(() -> probe(target, hop)));
				}
				// Hops past the one where the address answered, or was found unreachable, are dropped.
				for (Future<TracerouteNodeResult> f : batch)
				{
					if (reached) break;
					// get() waits in submission order, so hops stay in order even when a later
					// probe finishes first.
					TracerouteNodeResult node = f.get();
					hops.add(node);
					reached = node.reached || node.unreachable;
				}
			}
			result = new TracerouteResult(target, hops);
		}
		catch (Exception e)
		{
			// Any failure, including a ping that cannot start or an interrupted get, leaves the
			// result null, so the callback gets the error status.
			Log.e("Unity", "<Tracert> " + e);
		}
		finally
		{
			// Runs on every path. It stops queued probes and interrupts running ones for hops past
			// the end.
			pool.shutdownNow();
		}
		// Called outside the try, so it runs exactly once whether the trace succeeded or not.
		callback.onTracerouteFinish(result, result == null ? UCommandStatus.CMD_STATUS_ERROE_NULL_RESULT : UCommandStatus.CMD_STATUS_SUCCESSFUL);
	}

	TracerouteNodeResult probe(String target, int hop) throws Exception
	{
		long start = System.nanoTime();
		// -n prints numeric addresses, -c 1 sends one packet, -W sets the reply timeout in
		// seconds, and -t sets the time to live to the hop number.
		Process ping = new ProcessBuilder("ping", "-n", "-c", "1", "-W", String.valueOf(config.timeoutSeconds), "-t", String.valueOf(hop), target)
				.redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(ping.getInputStream())))
		{
			// The output is read to the end before waitFor, so the process cannot block on a full
			// pipe; stderr lines are merged into it.
			for (String line; (line = reader.readLine()) != null; ) output.append(line).append('\n');
		}
		ping.waitFor();
		// The elapsed time covers the whole process; for example, 250,000,000 ns gives 250.0 ms.
		return parse(hop, target, output.toString(), (System.nanoTime() - start) / 1e6f);
	}

	/**
	 * One ping's output: an echo reply is the address itself, "From X ... exceeded" is router X at this hop,
	 * "From X ... Unreachable" is X telling that the address cannot be reached, and no answer within the
	 * timeout is "*". The delay is ping's own time when it gives one.
	 */
	static TracerouteNodeResult parse(int hop, String target, String output, float elapsedMs)
	{
		for (String line : output.split("\n"))
		{
			// Only an echo reply contains "bytes from"; router answers start with "From".
			boolean echo = line.contains("bytes from");
			if (!echo && !line.startsWith("From") && !line.startsWith("from")) continue;
			Matcher from = FROM.matcher(line);
			if (!from.find()) continue;
			Matcher time = TIME.matcher(line);
			// Uses ping's own reported time when present, otherwise the process time.
			float delay = time.find() ? Float.parseFloat(time.group(1)) : elapsedMs;
			// reached needs an echo from the target itself, so an echo from another address is
			// neither reached nor unreachable and the trace goes on.
			return new TracerouteNodeResult(hop, from.group(1), delay, echo && from.group(1).equals(target), !echo && line.contains("Unreachable"));
		}
		// No reply line within the output means no answer, recorded as "*".
		return new TracerouteNodeResult(hop, "*", elapsedMs, false, false);
	}
}
