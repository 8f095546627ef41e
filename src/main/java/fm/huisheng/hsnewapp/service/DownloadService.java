/*
 * Starts one download per start command and shows each one's progress in its own notification.
 * onStartCommand assigns a new notification id, records the file name as running, posts an initial
 * 0% and starts the thread. Later state changes arrive through the main-looper handler, so
 * onStartCommand and the handler both run on the main thread. The service stops itself once no
 * download is left running.
 */
package fm.huisheng.hsnewapp.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 下载服务：每个下载（新版本安装包、字体）一个 DownloadThread 和一条通知。
 * The thread reports through handler: what 0 progress (arg2 percent), 1 done, 2 failed; arg1 is
 * the notification id.
 */
public class DownloadService extends Service {

	private NotificationManager mNotificationManager;
	/** Static, so a restarted service does not reuse the ids of earlier notifications. */
	private static int sNextId = 1;
	/** Notification id -> file name, while the download runs. */
	private Map<Integer, String> mRunning = new HashMap<Integer, String>();
	/** Downloads that have ended; a "done" after a failure keeps the failure. */
	private Set<Integer> mEnded = new HashSet<Integer>();

	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int nid = msg.arg1;
			// Drops messages for unknown or already ended ids. This way, progress arriving after
			// "done" or "failed" cannot turn a finished notification back into a running one.
			if (mEnded.contains(nid) || !mRunning.containsKey(nid)) {
				return;
			}
			String filename = mRunning.get(nid);
			if (msg.what == 0) {
				// No Content-Length gives a negative percent.
				int percent = Math.max(0, Math.min(100, msg.arg2));
				notify(nid, filename, "已下载 " + percent + "%", percent, android.R.drawable.stat_sys_download);
				return;
			}
			mEnded.add(nid);
			mRunning.remove(nid);
			if (msg.what == 1) {
				notify(nid, filename, "下载完成", -1, android.R.drawable.stat_sys_download_done);
			} else {
				notify(nid, filename, "下载失败", -1, android.R.drawable.stat_notify_error);
			}
			// Stops only after the last running download ends; with two running, the first to end
			// leaves the service alive.
			if (mRunning.isEmpty()) {
				stopSelf();
			}
		}

		private void notify(int nid, String filename, String text, int percent, int icon) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
					.setSmallIcon(icon).setContentTitle(filename).setContentText(text)
					.setOngoing(percent >= 0).setAutoCancel(percent < 0);
			if (percent >= 0) {
				builder.setProgress(100, percent, false);
			}
			mNotificationManager.notify(nid, builder.build());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("url");
		String filename = intent.getStringExtra("filename");
		// Ids start at 1 and only grow within the process.
		int nid = sNextId++;
		mRunning.put(nid, filename);
		// Shows a 0% notification at once, before the thread reports anything.
		handler.obtainMessage(0, nid, 0).sendToTarget();
		new DownloadThread(this, url, nid, filename).start();
		// The service is not restarted after being killed, so downloads interrupted then are not
		// resumed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
