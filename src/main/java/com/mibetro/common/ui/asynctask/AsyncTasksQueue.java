package com.mibetro.common.ui.asynctask;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.core.MibetroActivity;
import com.mibetro.common.ui.datasources.DataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Queue for all MibetroAsyncTask's. Tasks are run one at a time, in the order they were enqueued.
 * When an activity is re-created, its pending tasks can be re-attached to the new activity instance
 * with {@link #reattachTasks(BaseActivity, BaseActivity)}, so a running task only updates the current activity.
 *<br/>
 * The queue also keeps track of the progress UI: it is shown on the top-level activity while at least
 * one task has requested it.
 */
public class AsyncTasksQueue {
    /**
     * One queue shared by every activity in the process.
     */
    private static final AsyncTasksQueue _globalQueue = new AsyncTasksQueue();
    /**
     * The head is the running task. This queue's monitor also guards the progress counter, message
     * and activity.
     */
    private final Queue<MibetroAsyncTask> _tasks;
    // Each show progress increases counter. Each hide progress decreases counter.
    // UI is only shown when counter is positive.
    private int _progressCount;
    private String _progressMessage;
    private MibetroActivity _progressActivity;
    private static final String TAG = "AsyncTasksQueue";

    public AsyncTasksQueue() {
        _tasks = new LinkedList<MibetroAsyncTask>();
        _progressCount = 0;
        _progressMessage = null;
        _progressActivity = null;
    }

    public static AsyncTasksQueue getGlobalQueue() {
        return _globalQueue;
    }

    /**
     * Walks getMibetroParent links to the activity with no parent; progress UI is always placed on
     * that root.
     */
    public static MibetroActivity getTopLevelActivity(MibetroActivity mibetroActivity) {
        MibetroActivity current = mibetroActivity;
        while (true) {
            MibetroActivity parent = current.getMibetroParent();
            if (parent == null)
                return current;
            current = parent;
        }
    }

    public static boolean isTopLevelActivity(MibetroActivity mibetroActivity) {
        return mibetroActivity.getMibetroParent() == null;
    }

    /**
     * Forgets queued tasks and resets progress state; a task already running stays at the head, is
     * not cancelled and keeps its progress, and _progressActivity is kept.
     */
    public void clearQueue() {
        synchronized (_tasks) {
            Log.i(TAG, "Clearing AsyncTaskQueue " + _tasks.size());
            if (_tasks.size() != 0) {
                Log.i(TAG, Arrays.toString(_tasks.toArray()));
                Log.i(TAG, Tools.getCurrentStackTrace());
            }
            MibetroAsyncTask runningTask = _tasks.peek();
            _tasks.clear();
            boolean keepProgress = runningTask != null && runningTask.isProgressWasShown();
            _progressCount = keepProgress ? 1 : 0;
            if (!keepProgress) {
                _progressMessage = null;
            }
            if (runningTask != null) {
                _tasks.add(runningTask);
            }
        }
    }

    /**
     * Remove task from the queue and start the next one.
     */
    public void dequeueTask(MibetroAsyncTask task) {
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        synchronized (_tasks) {
            if (_tasks.isEmpty()) {
                throw new IllegalStateException("Dequeuing task  " + task + " when queue is empty");
            }
            // Only the head may leave, since the head is the task that was started.
            if (_tasks.peek() != task) {
                throw new IllegalStateException("Dequeuing task  " + task + " which is not current task " + _tasks.peek());
            }

            // Balances the single showProgress this task made, returning the counter to its
            // earlier value.
            if (task.isProgressWasShown()) {
                hideProgress();
            }

            // The next task starts while the lock is held, so a concurrent enqueue cannot start a
            // second one.
            _tasks.poll();
            if (!_tasks.isEmpty()) {
                _tasks.peek().startTask(this);
            }
        }
    }

    public void enqueueTask(BaseActivity targetActivity, MibetroAsyncTask task) {
        if (targetActivity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }
        // The target is set first because the duplicate check below compares target activities.
        task.initTargetActivity(targetActivity);

        synchronized (_tasks) {
            Log.i(TAG, "Enqueuing AsyncTask " + task + " currentTask = " + _tasks.peek() + " size " + _tasks.size());
            List<MibetroAsyncTask> activeTasks = new ArrayList<MibetroAsyncTask>();
            for (MibetroAsyncTask queuedTask : _tasks) {
                if (queuedTask.getTargetActivity() == task.getTargetActivity()) {
                    activeTasks.add(queuedTask);

                    // A second loading task for the very same DataSource instance is dropped
                    // silently: never started, no result delivered.
                    if (task instanceof DataSourceLoadingTask && queuedTask instanceof DataSourceLoadingTask) {
                        DataSource newDataSource = ((DataSourceLoadingTask) task).getDataSource();
                        DataSource activeDataSource = ((DataSourceLoadingTask) queuedTask).getDataSource();
                        if (newDataSource == activeDataSource) {
                            Log.d(TAG, "Skip adding DataSourceTask because same DataSource is already in the queue. " + newDataSource);
                            return;
                        }
                    }
                }
            }

            // At most two tasks per activity: with one queued the new one is added, with two
            // queued a third throws.
            if (activeTasks.size() > 1) {
                throw new IllegalStateException("Enqueuing task  " + task + " when there are too many active tasks " + Arrays.toString(activeTasks.toArray()));
            }

            boolean isQueueEmpty = _tasks.isEmpty();
            _tasks.add(task);
            // Starts at once only on an empty queue; otherwise dequeueTask of the head starts it
            // later.
            if (isQueueEmpty) {
                task.startTask(this);
            }
        }
    }

    public void hideProgress() {
        synchronized (_tasks) {
            // An unmatched call drives the counter below zero and throws. On reaching zero
            // _progressActivity must be set.
            _progressCount--;
            Log.i(TAG, "Pause progress " + _progressCount + " " + _tasks.size() + " message '" + _progressMessage + "'");
            if (_progressCount == 0) {
                _progressActivity.onHideProgress();
            }
            if (_progressCount < 0) {
                throw new IllegalStateException("Progress counter is negative: " + _progressCount);
            }
        }
    }

    public <ActivityT extends MibetroActivity> void onActivityPause(ActivityT activity) {
        // Only a root activity hides progress on pause; children leave it to their root.
        if (isTopLevelActivity(activity)) {
            activity.onHideProgress();
        }
    }

    public <ActivityT extends MibetroActivity> void onActivityResume(ActivityT resumedActivity) {
        if (resumedActivity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        // Progress follows the root of the resumed activity and is re-shown there while still
        // pending.
        setProgressActivity(getTopLevelActivity(resumedActivity));
    }

    /**
     * Re-attaches all pending tasks of the old activity to the new target activity.
     */
    public <ActivityT extends BaseActivity> void reattachTasks(ActivityT oldActivity, ActivityT newActivity) {
        if (oldActivity == null) {
            throw new IllegalArgumentException("oldActivity is null");
        }
        if (newActivity == null) {
            throw new IllegalArgumentException("newActivity is null");
        }

        synchronized (_tasks) {
            // Matched by identity; switchTargetActivity throws if the new activity's class
            // differs.
            for (MibetroAsyncTask item : _tasks) {
                if (item.getTargetActivity() == oldActivity) {
                    item.switchTargetActivity(newActivity);
                }
            }
        }
    }

    public void setProgressActivity(MibetroActivity activity) {
        synchronized (_tasks) {
            _progressActivity = activity;
            // activity must be non-null whenever progress is pending.
            if (_progressCount > 0) {
                activity.onShowOrUpdateProgress(_progressMessage);
            }
        }
    }

    /**
     * Increases the progress counter and shows the progress on the progress activity.
     */
    public void showProgress(String message) {
        synchronized (_tasks) {
            _progressCount++;
            // The latest message wins over earlier tasks' text. With no activity yet, it appears
            // once setProgressActivity is called.
            _progressMessage = message;
            Log.i(TAG, "Start progress " + _progressCount + " " + _tasks.size() + " message '" + _progressMessage + "'");
            if (_progressActivity != null) {
                _progressActivity.onShowOrUpdateProgress(_progressMessage);
            }
        }
    }

    public void updateProgressMessage(String message) {
        synchronized (_tasks) {
            Log.i(TAG, "updateProgressMessage " + _progressCount + " " + _tasks.size() + " message '" + _progressMessage + "'");
            _progressMessage = message;
            if (_progressCount > 0) {
                if (_progressActivity != null) {
                    _progressActivity.onShowOrUpdateProgress(message);
                }
            }
        }
    }
}
