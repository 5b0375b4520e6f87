/*
 * Runs one background job for an activity through an Android AsyncTask, driven by AsyncTasksQueue.
 * The queue calls initTargetActivity, then startTask, which creates a Handler on the calling
 * thread. onPreExecute marks the task as in progress, schedules the progress UI for 500 ms later
 * and calls onStartProgress. doInBackground wraps the result or exception of makeBackgroundJob.
 * onPostExecute hands it to handleException or handleResult with the current target, clears the
 * in-progress flag and dequeues the task, so the queue starts the next one. switchTargetActivity
 * swaps the target for a re-created activity of the same class, and _lock guards the target and
 * the progress flags shared between threads.
 */
package com.mibetro.common.ui.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.mibetro.MibetroContext;
import com.mibetro.common.ErrorReporter;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.UserFriendlyException;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.ui.core.AsyncTaskResult;
import com.mibetro.common.ui.core.BaseActivity;
import com.mibetro.common.ui.datasources.DataSource;
import com.mibetro.common.ui.datasources.DataSourceLoadingContext;
import com.mibetro.common.ui.dialogs.ErrorDialog;
import com.mibetro.common.ui.dialogs.ForcedLogoutDialog;
import com.mibetro.jcservice.LoginFailureException;
import com.mibetro.queue.ServerFailureException;

import java.util.Locale;

/**
 * AsyncTask wrapper whose target activity can be switched, so that the result is delivered
 * to the current activity instance.
 *
 * Assumes, that activities will re-attach their tasks to new activity
 * each time they are re-created.<br/>
 *
 * @param <Result> type AsyncTask returns
 */
public abstract class MibetroAsyncTask<ActivityT extends BaseActivity, Result> implements TaskProgressDisplay {
    /**
     * Built from this instance's class, so each subclass logs under its own short name.
     */
    protected final String TAG = Tools.getShortClassName(this);
    private final Object _lock = new Object();
    /**
     * Shared by every task and only used to number background threads.
     */
    private static int _counter;

    private String _progressMessage;
    private ActivityT _targetActivity;
    private MibetroContext _mibetroContext;
    private Context _androidContext;
    private Handler _uiHandler;
    /**
     * Bound to this task when the task is built and kept for its whole life.
     */
    private final DataSourceLoadingContext _dataSourceLoadingContext = new InternalDataSourceLoadingContext(this);

    private boolean _isInProgress = false;
    private boolean _progressWasShown = false;
    /**
     * Cleared by dontShowProgressUIOnStart before start; the delayed showProgressUI sets it again.
     */
    private boolean _needShowProgress = true;
    /**
     * Stays null until startTask, so showProgressUIImpl does nothing for a task that has not
     * started.
     */
    private AsyncTasksQueue _queue = null;

    /**
     * The task starts with the kind's text as its progress message, e.g. SAVE gives "Processing
     * ...".
     */
    public MibetroAsyncTask(AsyncTaskKind kind) {
        this(kind.getUiText());
    }

    public MibetroAsyncTask(String progressMessage) {
        _progressMessage = progressMessage;
    }

    /**
     * Operates in UI stream.
     */
    public abstract void handleResult(Result result, ActivityT context);

    /**
     * Shows an error dialog for the exception thrown by the background job.
     */
    public void handleException(Exception e, ActivityT activity) {
        // The dialog is chosen by the first matching exception type and is always shown on
        // getTargetActivity(), the target current at handling time.
        Log.e(TAG, "Default error handling:", e);
        if (e instanceof UserFriendlyException) {
            getTargetActivity().showDialog(new ErrorDialog("Error", ((UserFriendlyException) e).getFriendlyMessage(), false));
        } else if (e instanceof LoginFailureException) {
            Log.i(TAG, "Showing forced logout for " + e);
            getTargetActivity().showDialog(new ForcedLogoutDialog((LoginFailureException) e));
        } else if (e instanceof OfflineException) {
            OfflineException offlineEx = (OfflineException) e;
            getTargetActivity().showDialog(new ErrorDialog(offlineEx.getGuiMessage(), false));
        } else if (e instanceof ServerFailureException) {
            ServerFailureException sfe = (ServerFailureException) e;
            String shortDescription = sfe.getShortCodeDescription();
            // The title falls back to "Server Error" when the server gives no short description.
            String title = Tools.isEmpty(shortDescription) ? "Server Error" : shortDescription;
            String message = sfe.getCodeDescription(null);
            getTargetActivity().showDialog(new ErrorDialog(title, message, true));
        } else {
            getTargetActivity().showDialog((new ErrorDialog("Error", "Unexpected error in AsyncTask:\n" + e, false)));
        }
    }

    /**
     * Operates on background thread, unlike onPostExecute from {@link AsyncTask}.
     */
    public abstract Result makeBackgroundJob() throws Exception;

    /**
     * Progress is raised at most once per task. _progressWasShown then tells dequeueTask to call
     * hideProgress, which keeps the queue's show and hide counter balanced.
     */
    private void showProgressUIImpl() {
        //Show progress only if:
        //a) Task hasn't already finished
        //b) Task needs to show progress
        //c) Progress hasn't been already shown for this task
        //d) Queue is set
        synchronized (_lock) {
            if (!isInProgress()) {
                return;
            }
            if (!_needShowProgress) {
                return;
            }
            if (_progressWasShown) {
                return;
            }
            if (_queue == null) {
                return;
            }

            // The flag is set before showProgress, so the queue's counter goes up only once for
            // this task.
            _progressWasShown = true;
            _queue.showProgress(getProgressMessage());
        }
    }

    /**
     * The isInProgress check also keeps _uiHandler, which is created in startTask, from being used
     * before the task starts; the queue update is posted because setProgressMessage may be called
     * from the background job.
     */
    private void updateProgressMessage() {
        if (!isInProgress()) {
            return;
        }
        if (getTargetActivity() == null) {
            return;
        }
        _uiHandler.post(new Runnable() {
            public void run() {
                synchronized (_lock) {
                    // The queue passes the text to the activity only while its progress counter is
                    // positive; otherwise it just stores the text.
                    _queue.updateProgressMessage(getProgressMessage());
                }
            }
        });
    }

    /**
     * Must be called before the task starts; a task in progress throws.
     */
    public final void dontShowProgressUIOnStart() {
        synchronized (_lock) {
            if (isInProgress()) {
                throw new IllegalStateException("AsyncTask " + this + " is already in progress");
            }
            _needShowProgress = false;
        }
    }

    public final void error(String message) {
        getTargetActivity().showDialog(new ErrorDialog("Error", message, false));
    }

    public final Context getAndroidContext() {
        return _androidContext;
    }

    public final MibetroContext getContext() {
        return _mibetroContext;
    }

    /**
     * Returns the data source loading context of this task.
     */
    public final DataSourceLoadingContext getDataSourceLoadingContext() {
        return _dataSourceLoadingContext;
    }

    public final String getProgressMessage() {
        return _progressMessage;
    }

    public final ActivityT getTargetActivity() {
        synchronized (_lock) {
            return _targetActivity;
        }
    }

    public void handleCancel() {
        Log.d(TAG, "AsyncTask " + this + " was cancelled.");
    }

    /**
     * enqueueTask calls this before startTask. The two contexts come from this first activity, and
     * switchTargetActivity later replaces only the activity.
     */
    public final void initTargetActivity(ActivityT activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        synchronized (_lock) {
            _targetActivity = activity;
            _androidContext = _targetActivity.getBaseContext();
            _mibetroContext = _targetActivity.getContext();
        }
    }

    public boolean isInProgress() {
        synchronized (_lock) {
            return _isInProgress;
        }
    }

    public boolean isProgressWasShown() {
        synchronized (_lock) {
            return _progressWasShown;
        }
    }

    public void loadDataSource(DataSource dataSource, boolean forceLoad) throws Exception {
        _dataSourceLoadingContext.loadDataSource(dataSource, forceLoad);
    }

    /**
     * Here is the place to init your ui components
     */
    public void onStartProgress(ActivityT context) {
        // By default progress appears at once unless dontShowProgressUIOnStart cleared the need; a
        // subclass that overrides this without calling super gets progress only from the delayed
        // call.
        showProgressUIImpl();
    }

    /**
     * Call this method to change the progressMessage text. Progress message will be updated also to current task
     */
    @Override
    public final void setProgressMessage(String progressMessage) {
        _progressMessage = progressMessage;
        updateProgressMessage();
    }

    /**
     * Sets the flag even before start, so a task that opted out can opt back in; the actual
     * display runs on the UI handler's thread.
     */
    public final void showProgressUI() {
        _needShowProgress = true;
        if (!isInProgress()) {
            return;
        }
        if (getTargetActivity() == null) {
            return;
        }
        _uiHandler.post(new Runnable() {
            public void run() {
                showProgressUIImpl();
            }
        });
    }

    /**
     * The queue calls this only for the task at its head; initTargetActivity must have run first,
     * or it throws.
     */
    public final void startTask(AsyncTasksQueue queue) {
        if (queue == null) {
            throw new IllegalArgumentException("queue is null");
        }
        synchronized (_lock) {
            if (_targetActivity == null) {
                throw new IllegalArgumentException("_targetActivity is null at execute");
            }
            _uiHandler = new Handler();
            _queue = queue;
        }

        AsyncTask<Void, Void, AsyncTaskResult<Result>> _innerAsyncTask = new AsyncTask<Void, Void, AsyncTaskResult<Result>>() {
            @Override
            public void onPreExecute() {
                synchronized (_lock) {
                    _isInProgress = true;

                    // After 500 ms showProgressUI forces progress even for tasks that opted out on
                    // start; showProgressUIImpl makes this a no-op if the task has finished or its
                    // progress is already shown.
                    _uiHandler.postDelayed(new Runnable() {
                        public void run() {
                            showProgressUI();
                        }
                    }, 500);
                    if (_targetActivity != null) {
                        onStartProgress(_targetActivity);
                    }
                }
            }

            @Override
            public AsyncTaskResult<Result> doInBackground(Void... unused) {
                // Threads are named AT00 to AT99 in turn: the task that takes number 99 leaves 0
                // for the next one.
                int number = _counter;
                _counter = (_counter + 1) % 100;
                Thread.currentThread().setName(String.format(Locale.US, "AT%02d", number));
                Log.d(TAG, "Starting AsyncTask " + MibetroAsyncTask.this + " '" + _progressMessage + "'");

                try {
                    // Any exception from the job is caught here and delivered to onPostExecute on
                    // the UI thread, instead of crashing the worker thread.
                    return new AsyncTaskResult<Result>(makeBackgroundJob());
                } catch (Exception ex) {
                    return new AsyncTaskResult<Result>(ex);
                }
            }

            @Override
            public void onPostExecute(AsyncTaskResult<Result> data) {
                try {
                    synchronized (_lock) {
                        if (data.getException() != null) {
                            Exception e = data.getException();
                            if (!(e instanceof ServerFailureException || e instanceof LoginFailureException || e instanceof OfflineException)) {
                                // Server, login and offline failures are not reported.
                                ErrorReporter reporter = new ErrorReporter(_androidContext);
                                reporter.saveAsyncTaskException(e);
                            }
                            handleException(e, _targetActivity);
                        } else {
                            if (isCancelled()) {
                                handleCancel();
                            } else {
                                handleResult(data.getResult(), _targetActivity);
                            }
                        }

                        // The flag is cleared before dequeuing, so a delayed showProgressUI that
                        // is still pending sees the task as finished. dequeueTask hides this
                        // task's progress if it was shown and starts the next queued task.
                        _isInProgress = false;
                        if (_queue != null) {
                            _queue.dequeueTask(MibetroAsyncTask.this);
                        }
                    }
                } catch (RuntimeException e) {
                    // Logs which task failed, then rethrows so the failure still surfaces.
                    Log.e(TAG, "onPostExecute failed for " + MibetroAsyncTask.this, e);
                    throw e;
                }
            }
        };
        _innerAsyncTask.execute();
    }

    /**
     * Re-attaches this task to a new instance of the target activity's class.
     */
    public final void switchTargetActivity(ActivityT newActivity) {
        synchronized (_lock) {
            if (newActivity == null) {
                throw new IllegalArgumentException("newActivity is null");
            }

            // The class must match exactly, so a subclass instance is rejected; reattachTasks
            // calls this for each task aimed at the old activity.
            if (newActivity.getClass() != _targetActivity.getClass()) {
                throw new IllegalArgumentException("newActivity class '" + newActivity.getClass().getSimpleName() + "' is different from '" +
                        _targetActivity.getClass().getSimpleName() + "'.");
            }

            _targetActivity = newActivity;
        }
    }

    @Override
    public String toString() {
        return "MibetroAsyncTask{" +
                "_dialogMessage='" + _progressMessage + '\'' +
                ", _targetActivity=" + _targetActivity +
                '}';
    }
}
