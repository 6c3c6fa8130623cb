/*
 * Checks Traceroute, which probes a target hop by hop and hands a result and a status to its
 * callback. parse turns one ping's output for a hop into a node: a router's address when the time
 * to live ran out, the target when it answered, or * when nothing came back. probe can be
 * overridden so that no ping is sent.
 */
package com.soldanor.freefireth.FFNetCommand.TraceRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldanor.freefireth.FFNetCommand.TraceRoute.TracerouteResult.TracerouteNodeResult;
import com.soldanor.freefireth.FFNetCommand.UCommandStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TracerouteTest {
    @Test
    public void loopbackIsReachedAtTheFirstHop() {
        AtomicReference<TracerouteResult> got = new AtomicReference<>();
        AtomicReference<UCommandStatus> status = new AtomicReference<>();
        // Loopback answers at hop 1, so the trace ends with one node; the string form is TargetIP
        // followed by hop:address:delay.
        new Traceroute(new Traceroute.Config("127.0.0.1").setThreadSize(4), (r, s) -> { got.set(r); status.set(s); }).run();
        assertEquals(UCommandStatus.CMD_STATUS_SUCCESSFUL, status.get());
        assertEquals(1, got.get().getTracerouteNodeResults().size());
        assertTrue(got.get().toString().startsWith("TargetIP:127.0.0.1|1:127.0.0.1:"));
    }

    @Test
    public void aHopIsTheRouterWhereTheTimeToLiveRanOutOrNone() {
        // The router's line has no time= field, so the delay is the 7 ms passed in.
        TracerouteNodeResult router = Traceroute.parse(2, "127.0.0.1", "PING 127.0.0.1\nFrom 192.0.2.1 icmp_seq=1 Time to live exceeded\n", 7f);
        assertEquals("192.0.2.1", router.address);
        assertFalse(router.reached);
        assertEquals(7f, router.delayMs, 0f);
        // Here the reply's time=0.5 ms wins over the 9 ms passed in.
        TracerouteNodeResult target = Traceroute.parse(3, "127.0.0.1", "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.5 ms\n", 9f);
        assertTrue(target.reached);
        assertEquals(0.5f, target.delayMs, 0f);
        TracerouteNodeResult silent = Traceroute.parse(4, "127.0.0.1", "PING 127.0.0.1\n\n1 packets transmitted, 0 received\n", 1000f);
        assertEquals("*", silent.address);
        assertFalse(silent.reached);
    }

    @Test
    public void anAnswerThatTheAddressCannotBeReachedEndsTheTrace() {
        AtomicReference<TracerouteResult> got = new AtomicReference<>();
        // The pings are played, none is sent: hop 1 is a router, at hop 2 one answers that the address is unreachable.
        new Traceroute(new Traceroute.Config("127.0.0.2"), (r, s) -> got.set(r)) {
            @Override
            TracerouteNodeResult probe(String target, int hop) {
                // Each hop is parsed from canned output with a 1 ms delay, so both hops show 1.0
                // and the trace stops at the unreachable answer.
                return parse(hop, target, hop == 1 ? "From 127.0.0.1 icmp_seq=1 Time to live exceeded\n"
                        : "From 127.0.0.1 icmp_seq=1 Destination Host Unreachable\n", 1f);
            }
        }.run();
        assertEquals("TargetIP:127.0.0.2|1:127.0.0.1:1.0|2:127.0.0.1:1.0", got.get().toString());
    }

    @Test
    public void anAddressThatDoesNotResolveEndsWithNoResult() {
        AtomicReference<UCommandStatus> status = new AtomicReference<>();
        // The bracket never closes, so the address does not resolve; the callback keeps the status
        // only when the result is null.
        new Traceroute(new Traceroute.Config("[::1"), (r, s) -> status.set(r == null ? s : null)).run();
        assertEquals(UCommandStatus.CMD_STATUS_ERROE_NULL_RESULT, status.get());
    }
}
