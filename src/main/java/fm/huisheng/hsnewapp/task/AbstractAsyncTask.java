/*
 * Adds executeX, which runs the task on AsyncTask's shared thread pool from API 11 on, so tasks
 * run in parallel, and falls back to plain execute on older versions.
 */
package fm.huisheng.hsnewapp.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class AbstractAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	@SuppressLint("NewApi")
	public final AsyncTask executeX(Params... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		}
		return execute(params);
	}
}
