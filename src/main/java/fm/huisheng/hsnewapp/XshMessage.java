package fm.huisheng.hsnewapp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unread counters: private messages and notifications (hearts and replies on my posts).
 */
public class XshMessage {

    public static volatile int mTODOMessageCount = 0;
    public static volatile int mTODONotifyCount = 0;

    private static XshMessage sInstance;

    private final List<OnUnreadMessageRefreshListener> mListeners = new ArrayList<OnUnreadMessageRefreshListener>();

    public static synchronized XshMessage getInstance() {
        if (sInstance == null) {
            sInstance = new XshMessage();
        }
        return sInstance;
    }

    public int getUnreadMessages() {
        return mTODOMessageCount;
    }

    public int getUnreadNotifies() {
        return mTODONotifyCount;
    }

    /**
     * Registers the listener and fetches both counts. Every registered listener is then called on
     * the main thread, also when the fetch fails (with the counts as they were), since the splash
     * waits for this call.
     */
    public void refreshMessagesWithLisenter(OnUnreadMessageRefreshListener l) {
        synchronized (mListeners) {
            if (l != null && !mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
        FetchUnreadTask task = new FetchUnreadTask();
        XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
    }

    public void removeOnUnreadMessageRefreshListener(OnUnreadMessageRefreshListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    private void notifyListeners() {
        List<OnUnreadMessageRefreshListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<OnUnreadMessageRefreshListener>(mListeners);
        }
        for (OnUnreadMessageRefreshListener l : listeners) {
            l.refreshMessages(mTODOMessageCount, mTODONotifyCount);
        }
        // the drawer badges follow the counts (MainActivity)
        MSG msg = new MSG();
        msg.setM(mTODOMessageCount);
        msg.setA(mTODONotifyCount);
        Intent intent = new Intent("refresh_unread_message");
        intent.putExtra("intent_params_unread_message", msg);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

    public interface OnUnreadMessageRefreshListener {
        void refreshMessages(int message, int notification);
    }

    /**
     * The two counts, sent with the refresh_unread_message broadcast.
     */
    public static class MSG implements Serializable {
        private static final long serialVersionUID = 2087465194520198316L;
        private int m;
        private int a;

        public int getM() {
            return m;
        }

        public void setM(int m) {
            this.m = m;
        }

        public int getA() {
            return a;
        }

        public void setA(int a) {
            this.a = a;
        }
    }

    private class FetchUnreadTask extends XshTaskQueue.ApiAsyncTask {

        @Override
        protected PostResult doInBackground(Void... voids) {
            String url = "https://api.example/api/user/unread";
            Map<String, String> params = new HashMap<String, String>();
            HSApplication app = HSApplication.getInstance();
            if (app.getDid() != null) {
                params.put("did", app.getDid());
            }
            if (app.getToken() != null) {
                params.put("token", app.getToken());
            }
            params.put("devicetype", "1");
            JSONObject json = HSRequest.dopost(getRequestKey(), url, params);
            try {
                // On failure the counters keep their old values.
                if (json != null && json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    mTODOMessageCount = data.getInt("m");
                    mTODONotifyCount = data.getInt("a");
                }
            } catch (JSONException e) {
                MyLog.i("unread counts: bad reply " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(PostResult result) {
            notifyListeners();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(PostResult result) {
            notifyListeners();
            super.onCancelled(result);
        }

        @Override
        public String getRequestKey() {
            return "https://api.example/api/user/unread";
        }
    }
}
