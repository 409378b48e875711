package rallenex.config;

import static org.junit.Assert.*;

import org.junit.Test;

// Job 5's speed cap: all transfers together stay under 0600, or under 0601 in slow mode (0.25 MiB/s at least).
public class FlowControllerTest {
	@Test
	public void uploadIsCappedAndSlowModeUsesItsOwnCap() throws Exception {
		Fixture.start("0600) : 0.5", "0601) : 0.1");
		FlowController flows = MirrorState.flows;
		Flow a = flows.createFlow("a", "AA"), b = flows.createFlow("b", "AB");
		flows.allocate(a);
		// 0600 is 0.5 MiB/s, i.e. 524288 bytes, and the two allowances together fill nearly all of
		// it.
		assertTrue(a.allowance + b.allowance <= 524288 && a.allowance + b.allowance > 500000);
		// Both created flows count, though only a has been allocated.
		assertEquals(2, MirrorState.transferCount);
		MirrorState.slowMode = true;
		flows.allocate(b);
		// 0.1 MiB/s would be about 104858 bytes, so a sum above 240000 shows the 0.25 MiB/s floor
		// applied, not 0601.
		assertTrue(a.allowance + b.allowance <= 256000 && a.allowance + b.allowance > 240000);
	}
}
