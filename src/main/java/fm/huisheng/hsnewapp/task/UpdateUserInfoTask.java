/*
 * Sends a user-info update request built from caller-supplied key/value pairs plus the device id
 * and a fixed device type. It then reports the outcome through a local broadcast whose action
 * depends on which kind of update was requested. The constructor fills params, doInBackground
 * posts them off the main thread, and onPostExecute reads the JSON reply on the main thread. The
 * Type given at construction decides both the broadcast action and the request key.
 */
package fm.huisheng.hsnewapp.task;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.util.HSHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateUserInfoTask extends XshTaskQueue.ApiAsyncTask {
  public static final String BIF_UPDATE_NICKNAME = "update_nickname";
  public static final String BIF_UPDATE_SETTING = "update_setting";
  public static final String BIF_UPDATE_PIN_PASSWORD = "update_pin_password";
  /** Whether the server took the update; every broadcast carries it. */
  public static final String INTENT_PARAMS_IS_UPDATE_SUCCESS = "intent_params_is_update_success";

  /**
   * Request fields sent with the post; a later entry with the same key replaces an earlier one.
   */
  Map<String, String> params = new HashMap<>();

  private Activity mActivity;
  private Type mType;

  /**
   * @param activity 由于更新数据后，可能需要对view处理，所以最好也传入这个参数
   * @param type 决定是更新什么信息
   */
  public UpdateUserInfoTask(Activity activity, Type type, KV ... k2v) {
    mActivity = activity;
    mType = type;
    for (KV kv : k2v) {
      params.put(kv.getK(), kv.getV());
    }
    // Put after the caller's pairs, so these two fields always win over a KV that uses the key
    // "did" or "devicetype".
    params.put("did", HSApplication.getInstance().getDid());
    params.put("devicetype", "1");
  }

  @Override
  protected PostResult doInBackground(Void... voids) {
    String url = "https://audioapp.example/api/user/update";
    PostResult result = new PostResult();
    result.setResultData(HSRequest.dopost(getRequestKey(), url, params));
    return result;
  }

  @Override
  protected void onPostExecute(PostResult result) {
    JSONObject json = (JSONObject) result.getResultData();
    // A null reply and a reply whose "success" is missing or false both count as failure, and the
    // broadcast carries false.
    boolean success = json != null && json.optBoolean("success");
    if (!success) {
      // Receives the failed reply as is, which may be null.
      HSHelper.jsonT(json);
    }
    Intent intent = new Intent();
    intent.putExtra(INTENT_PARAMS_IS_UPDATE_SUCCESS, success);
    // Each Type maps to exactly one action constant, which receivers must register for to hear
    // about that kind of update.
    switch (mType) {
      case NICKNAME:
        intent.setAction(BIF_UPDATE_NICKNAME);
        break;
      case SETTING:
        intent.setAction(BIF_UPDATE_SETTING);
        break;
      case PIN_PASSWORD:
        intent.setAction(BIF_UPDATE_PIN_PASSWORD);
        break;
    }

    // The broadcast needs a context, so with a null activity the result is never reported to
    // anyone.
    if (mActivity != null)
      LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

    // The parent's handling runs only after the broadcast has been sent.
    super.onPostExecute(result);
  }

  public static class KV {
    private String k;
    private String v;

    public KV(String k, String v) {
      this.k = k;
      this.v = v;
    }

    public String getK() {
      return k;
    }

    public void setK(String k) {
      this.k = k;
    }

    public String getV() {
      return v;
    }

    public void setV(String v) {
      this.v = v;
    }
  }

  public enum Type {
    NICKNAME, SETTING, PIN_PASSWORD;

  }

  @Override
  public String getRequestKey() {
    // Appending the ordinal gives each Type its own key; for example, SETTING yields the update
    // URL followed by "1". Reordering the enum constants therefore changes the keys.
    return "https://audioapp.example/api/user/update" + mType.ordinal();
  }
}
