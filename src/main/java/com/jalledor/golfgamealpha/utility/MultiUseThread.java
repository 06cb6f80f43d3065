package com.jalledor.golfgamealpha.utility;

import android.os.AsyncTask;

import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs many IteratingTasks on one background thread from a schedule kept sorted by timeMillis, one
 * task at a time.
 */
public class MultiUseThread extends AsyncTask<Void, Void, Void> {
	private List<ScheduledIteration> schedule;
	private volatile boolean running;
	
	public static class ScheduledIteration {
		public ScheduledIteration(long timeMillis, IteratingTask iterThread) {
			this.timeMillis = timeMillis;
			this.iterThread = iterThread;
		}
		
		/**
		 * Compared against FluxCapacitor.currentTimeMillis(), not the system clock.
		 */
		public long timeMillis;  // current time millis the iteration is allowed to be called
		// null for quitter!
		public IteratingTask iterThread;
	}
	
	public interface IteratingTask {
		long start();
		// returns the delay in milliseconds until the next iteration (measured from when this one finished)
		// i.e. if you want it to run again immediately, you would return 0
		long iterate();
	}
	
	public static class DebugTaskA implements IteratingTask {

		@Override
		public long start() {
			return 250;
		}

		@Override
		public long iterate() {
			Tools.logD("Task A");
			return 1000;
		}
		
	}
	
	public static class DebugTaskB implements IteratingTask {

		@Override
		public long start() {
			return 500;
		}

		@Override
		public long iterate() {
			Tools.logD("Task B");
			return 1100;
		}
		
	}
	
	public MultiUseThread() {
		running = false;
		schedule = new ArrayList<ScheduledIteration>();
	}
	
	public boolean start() {
		if (running || getStatus() != AsyncTask.Status.PENDING) return false;
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		running = true;
		return true;
	}
	
	public boolean stop() {
		if (!running) return false;
		
		// threadsafe
		synchronized (this) {
			// The quitter goes to the front, so the loop exits before any other pending task runs,
			// and those tasks are left unrun.
			schedule.add(0, new ScheduledIteration(0, null));
			Tools.logD("MUT should stop at the next task");
			this.notify();
		}
		return true;
	}
	
	protected void add(ScheduledIteration schedObj) {
		synchronized (this) {
			int i = 0;
			if (schedule.isEmpty()) {
				// do nothing just add it!
			} else {
				if (schedule.size() == 1) {
					if (schedule.get(0).timeMillis <= schedObj.timeMillis) {
						i = 1;  // aka at the end!
					}
				} else {
					// estimate the position by interpolating between the first and last scheduled times
					long front = schedule.get(0).timeMillis;
					long back = schedule.get(schedule.size() - 1).timeMillis;
					double frame = (schedObj.timeMillis - front) / (double)(back - front);
					// Example: with front 1000, back 2000, a new time of 1500 and 4 entries, frame
					// is 0.5 and the guess is 2, which the two loops then correct.
					i = (int)(frame * schedule.size());
					i = Math.min(schedule.size() - 1, Math.max(0, i)); // keep in a safe range
					
					while (i > 0 && schedule.get(i - 1).timeMillis > schedObj.timeMillis) {  // sort from bottom to top!
						i--;
					}
					// Equal times go after the existing entries, so tied tasks run in the order
					// they were added.
					while (i < schedule.size() && schedule.get(i).timeMillis <= schedObj.timeMillis) {  // sort from bottom to top!
						i++;
					}
				}
			}
		
			schedule.add(i, schedObj);
			
			// in case there is an add NOW!
			if (i == 0) this.notify();
		}
	}
	
	public void accept(IteratingTask it) {
		// calculate the point in time at which to allow it to iterate
		long timeMillis = it.start();
		add(new ScheduledIteration(FluxCapacitor.currentTimeMillis() + timeMillis, it));
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			while (true) {
				synchronized (this) {
					while (schedule.isEmpty()) this.wait();
					ScheduledIteration it = schedule.get(0);
					long millis;
					if (it.iterThread == null) break;  // stop thread
					else if ((millis = (it.timeMillis - FluxCapacitor.currentTimeMillis())) <= 0) {
						// we waited until iteration was no longer in the future
						// perform iteration
						long interval = it.iterThread.iterate();

						// takes into account any processing time that was required
						schedule.remove(0);
						long currentTime = FluxCapacitor.currentTimeMillis();
						add(new ScheduledIteration(currentTime + interval, it.iterThread));
						// set new desired timeMillis
						millis = schedule.get(0).timeMillis - currentTime;
						// At least 1 ms, because wait(0) would wait until notified.
						millis = Math.max(1, millis);
					}
					// Wakes when the head is due, or earlier on notify from add or stop.
					this.wait(millis);
				}
			}
		} catch (InterruptedException e) { }
		
		running = false;
		return null;
	}
}
