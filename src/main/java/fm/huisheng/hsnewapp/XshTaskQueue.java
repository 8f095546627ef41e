package fm.huisheng.hsnewapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.task.AbstractAsyncTask;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Runs the app's API tasks. Tasks with different request keys run side by side. A task whose key
 * is already running waits behind it, oldest first, because HSRequest aborts an older post with
 * the same key. A refresh instead cancels the running task of its key and starts at once.
 * All bookkeeping happens on the main thread, where tasks are started and where they finish.
 */
public class XshTaskQueue {

    private static XshTaskQueue sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The running task of each key. */
    private final HashMap<String, ApiAsyncTask> mRunning = new HashMap<String, ApiAsyncTask>();
    /** Tasks waiting for their key, oldest first. */
    private final HashMap<String, LinkedList<ApiAsyncTask>> mWaiting = new HashMap<String, LinkedList<ApiAsyncTask>>();
    /** The key each held task was submitted under; its own key may change meanwhile. */
    private final HashMap<ApiAsyncTask, String> mKeys = new HashMap<ApiAsyncTask, String>();

    private final HSApplication mApp;

    private XshTaskQueue(HSApplication app) {
        mApp = app;
    }

    /**
     * One queue per application: a task held by an application that has gone never blocks its key.
     */
    public static synchronized XshTaskQueue getInstance() {
        if (sInstance == null || sInstance.mApp != HSApplication.getInstance()) {
            sInstance = new XshTaskQueue(HSApplication.getInstance());
        }
        return sInstance;
    }

    /**
     * A task that has left PENDING, or that the queue already holds, is left as it is, so handing
     * the same task in again never runs it twice.
     *
     * @param refresh true cancels a running task of the same key and starts this one now
     */
    public void submit(final String requestKey, final ApiAsyncTask task, final boolean refresh) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    submit(requestKey, task, refresh);
                }
            });
            return;
        }
        if (task.getStatus() != AsyncTask.Status.PENDING || mKeys.containsKey(task)) {
            MyLog.task("[SKIP] " + requestKey);
            return;
        }
        mKeys.put(task, requestKey);
        ApiAsyncTask running = mRunning.get(requestKey);
        if (running == null) {
            start(requestKey, task);
        } else if (refresh) {
            MyLog.task("[CANCEL] " + requestKey);
            running.cancel(true);
            start(requestKey, task);
        } else {
            LinkedList<ApiAsyncTask> waiting = mWaiting.get(requestKey);
            if (waiting == null) {
                waiting = new LinkedList<ApiAsyncTask>();
                mWaiting.put(requestKey, waiting);
            }
            waiting.add(task);
            MyLog.task("[WAIT] " + requestKey);
        }
    }

    /**
     * Runs the task now, past any queue, if it has not run yet.
     */
    public void submitImmediately(final ApiAsyncTask task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    submitImmediately(task);
                }
            });
            return;
        }
        if (task.getStatus() == AsyncTask.Status.PENDING) {
            task.executeX();
        }
    }

    private void start(String requestKey, ApiAsyncTask task) {
        MyLog.task("[START] " + requestKey);
        mRunning.put(requestKey, task);
        task.executeX();
    }

    /**
     * Called on the main thread when a task finished or was cancelled. Tasks the queue does not
     * hold (started with executeX) are ignored.
     */
    private void finished(ApiAsyncTask task) {
        if (!mKeys.containsKey(task)) {
            return;
        }
        String requestKey = mKeys.remove(task);
        LinkedList<ApiAsyncTask> waiting = mWaiting.get(requestKey);
        if (waiting != null) {
            waiting.remove(task);
        }
        if (mRunning.get(requestKey) != task) {
            return;
        }
        mRunning.remove(requestKey);
        MyLog.task("[DONE] " + requestKey);
        // Tasks that were cancelled or started elsewhere while waiting are dropped.
        while (waiting != null && !waiting.isEmpty()) {
            ApiAsyncTask next = waiting.removeFirst();
            if (next.getStatus() == AsyncTask.Status.PENDING) {
                start(requestKey, next);
                break;
            }
            mKeys.remove(next);
        }
        if (waiting != null && waiting.isEmpty()) {
            mWaiting.remove(requestKey);
        }
    }

    /**
     * Base of every API task. Subclasses that override onPostExecute or onCancelled must call
     * super, which moves the queue on; both accept a null result.
     */
    public static abstract class ApiAsyncTask extends AbstractAsyncTask<Void, Void, PostResult> {

        public ApiAsyncTask() {
        }

        public abstract String getRequestKey();

        @Override
        protected void onPostExecute(PostResult result) {
            getInstance().finished(this);
        }

        @Override
        protected void onCancelled(PostResult result) {
            super.onCancelled(result);
            getInstance().finished(this);
        }
    }
}
