/*
 * Registers this device with the server by posting the device id, device type, app version and
 * install channel. It stores the returned user id and token in the application object. The same
 * reply carries the newest version code, and when that is higher than the running one, a dialog on
 * the main activity offers to download the new package through DownloadService. doInBackground
 * does the request off the main thread, and onPostExecute handles the reply on it.
 */
package fm.huisheng.hsnewapp.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.service.DownloadService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务说明：创建用户，同时检测版本更新。
 */
public class UserCreateTask extends XshTaskQueue.ApiAsyncTask {

  /**
   * Used as the dialog's context and to start the download service, so it must still be alive when
   * the reply arrives.
   */
  private MainActivity mMainActivity;

  public UserCreateTask(MainActivity activity) {
    mMainActivity = activity;
  }

  @Override
  protected PostResult doInBackground(Void ... vparams) {
    PostResult resultWrapper = new PostResult();
    String url = "https://audioapp.example/api/user/create";
    Map<String, String> params = new HashMap<String, String>();
    params.put("did", HSApplication.getInstance().getDid());
    params.put("devicetype", "1");
    params.put("ver", HSApplication.VER + "");
    // The channel comes from preferences and falls back to the default name when none was saved.
    params.put("channel", WPrefs.prefs(HSApplication.getInstance()).getString("channel", "xiaosheng_site"));

    resultWrapper.setResultData(HSRequest.dopost(getRequestKey(), url, params));

    return resultWrapper;
  }

  @Override
  protected void onPostExecute(PostResult resultWrapper) {
    JSONObject rtnJobj = (JSONObject)resultWrapper.getResultData();
    // With no reply at all, nothing is stored, and only the parent's handling runs.
    if (rtnJobj != null) {
      try {
        // Every getX call throws JSONException on a missing field, which skips the rest of the
        // block. Values already stored stay stored; for example, if "v" is missing, the uid and
        // token are kept.
        boolean success = rtnJobj.getBoolean("success");
        if (success) {
          JSONObject data = rtnJobj.getJSONObject("data");
          String token = data.getString("token");
          String uid = data.getString("id");

          HSApplication.getInstance().setUserId(uid);
          HSApplication.getInstance().setToken(token);

          // The version is an integer code compared directly with HSApplication.VER.
          int ver = data.getInt("v");

          /**
           * 客户端已经推出了新的版本
           */
          if (ver > HSApplication.VER) {
            // The code is read as hundredths; for example, 215 gives "2.15", which is shown in the
            // message and used in the file name.
            final String newV = String.format("%.2f", ver / 100f);
            final String log = data.getString("log");
            final String url = data.getString("url");

            String msg = "客户端已经推出了新的版本 " + newV
                + " ,是否更新您的客户端(当前版本" + HSApplication.V + ")到最新版本，本次更新的内容有： \n" + log;

            Log.v("applog", msg);
            // Passing null for the negative button just closes the dialog without further action.
            new AlertDialog.Builder(mMainActivity)
                .setTitle("应用更新")
                .setMessage(msg)
                .setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface arg0, int arg1) {
                    Intent i = new Intent(mMainActivity, DownloadService.class);
                    i.putExtra("url", url);
                    // The service is given the download URL and a name built from the version,
                    // e.g. "xs_2.15.apk".
                    i.putExtra("filename", "xs_" + newV + ".apk");
                    mMainActivity.startService(i);
                  }
                })
                .setNegativeButton("暂不更新", null)
                .show();
          }
        }
      } catch (JSONException e) {
        // Parse errors are only printed, and the parent's onPostExecute below still runs.
        e.printStackTrace();
      }
    }

    super.onPostExecute(resultWrapper);
  }

  @Override
  public String getRequestKey() {
    return "https://audioapp.example/api/user/create";
  }
}
