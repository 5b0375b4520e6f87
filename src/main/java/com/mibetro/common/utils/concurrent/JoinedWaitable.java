/*
 * Combines several waitables into one that counts as signaled only when every member is. Waits run
 * through the members in array order, so the joined wait lasts until the slowest member is done.
 * The timed variant spends one shared millisecond budget across all members. With no members,
 * await returns at once and isSignaled reports true.
 */
package com.mibetro.common.utils.concurrent;

import com.mibetro.common.Log;

import java.util.List;

public class JoinedWaitable implements Waitable {
	private static final String TAG = "JoinedWaitable";
	private final Waitable[] _waitables;

	public JoinedWaitable(List<? extends Waitable> waitables){
		// toArray copies the list at construction, so later changes to the list are not seen.
		this(waitables.toArray(new Waitable[waitables.size()]));
	}

	public JoinedWaitable(Waitable... waitables){
		_waitables = waitables;
	}

	@Override
	public void await() throws InterruptedException {
		for(Waitable waitable : _waitables)
			waitable.await();
	}

	@Override
	public boolean isSignaled() {
		for(Waitable waitable:_waitables)
			if(!waitable.isSignaled())
				return false;
		return true;
	}

	@Override
	public boolean await(long timeOutMillis) throws InterruptedException {
		long startTime = System.nanoTime();
		long timeOutNanos = timeOutMillis;
		// Example: with 1000 ms and a first member taking 300 ms, the second gets about 700 ms; a
		// timeout on any member returns false at once.
		for(Waitable waitable : _waitables){
			if(!waitable.await(timeOutNanos))
				return false;
			long curTime = System.nanoTime();
			// nanoTime going backwards is treated as a failed wait.
			if(curTime < startTime){
				Log.e(TAG, "Cur time " + curTime + " is less than start time " + startTime);
				return false;
			}

			// remaining timeout in milliseconds
			timeOutNanos = timeOutMillis - (curTime - startTime)/1000000L;

			// Once the budget is spent, it stops waiting and reports whether every member is
			// already signaled.
			if(timeOutNanos <= 0){
				boolean signaled = isSignaled();
				Log.i(TAG, "Timeout is out " + timeOutMillis + ". Check if already signaled: " + signaled);
				return signaled;
			}
		}
		return true;
	}
}
