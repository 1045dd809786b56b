// Stand-in for the outside traffic statistics library, which is not published: only the members
// this project calls, keeping running byte totals.
package com.sohu.trafficstatistics.util;

import java.util.concurrent.atomic.AtomicLong;

public class TrafficStatisticUtil {

	private static final AtomicLong dataBytes = new AtomicLong();
	private static final AtomicLong imageBytes = new AtomicLong();

	public static void recordData(String url, long bytes) {
		dataBytes.addAndGet(bytes);
	}

	public static void recordImage(String url, long bytes) {
		imageBytes.addAndGet(bytes);
	}
}
