package com.mibetro.common.services.jobs;

/**
 * Contains IDs of the background jobs.
 *
 */
public class JobIds {
	/**
	 * Poll job ID
	 */
	public static final int POLL_JOB_ID = 1;
	/**
	 * Each job has its own ID. A new ID must not reuse a value already in this class.
	 */
	public static final int TIME_SYNC_JOB_ID = 2;
	public static final int SETTINGS_SYNC_JOB_ID = 3;

	public static final int GPS_JOB_ID = 4;

	/**
	 * Added to a job's ID for the one-shot work of its JobIntentService.
	 */
	public static final int INTENT_SERVICE_JOB_ID_OFFSET = 100;
}
