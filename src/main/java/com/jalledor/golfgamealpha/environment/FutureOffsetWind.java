package com.jalledor.golfgamealpha.environment;

import java.util.List;
import java.util.concurrent.ExecutorService;

/* this class wraps a WindQueue and reads its samples a fixed offset
 * into the future. */

public class FutureOffsetWind extends WindGenerator {
	
	private WindQueue impl;
	private int futureOffsetMillis;
	
	public FutureOffsetWind (WindQueue impl, int futureOffsetMillis) {
		super(true);
		this.impl = impl;
		this.futureOffsetMillis = futureOffsetMillis;
	}

	@Override
	protected void onPause() {
		if (impl != null) impl.onPause();
	}

	@Override
	protected void onResume(ExecutorService threadPool) {
		impl.onResume(threadPool);
	}

	@Override
	public void release() {
		impl.release();
	}

	@Override
	public WindSample pull() {
		// Example: with an offset of 2000 ms at a current time of 10000 ms, the queue is read at
		// 12000 ms.
		return impl.pull(getCurrentTime() + futureOffsetMillis);
	}

	@Override
	public List<WindSample> pullUpTo(long timeSinceRefMillis) {
		// The offset also extends the requested horizon.
		return impl.pullUpTo(timeSinceRefMillis + futureOffsetMillis);
	}

	@Override
	public WindSample pullLastSample() {
		// Callers must handle null.
		return null; // no last sample is offered
	}

}
