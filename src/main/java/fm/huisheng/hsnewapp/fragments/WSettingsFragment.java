/*
 * Builds the settings screen and keeps it in step with preferences stored through WPrefs. Each row
 * is loaded from its stored value, and a user action writes the new value back. Most push toggles
 * and nickname edits are also sent to the server as UpdateUserInfoTask jobs on XshTaskQueue.
 * onViewCreated binds the PIN rows before onActivityCreated runs, and onActivityCreated depends on
 * those fields being set. Turning the PIN on or off, changing it and resetting it all go through
 * the hosting MainActivity's Pin object. While the screen is resumed, a local broadcast receiver
 * shows the outcome of a nickname upload, and onPause saves any nickname edit still pending.
 */
package fm.huisheng.hsnewapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.School;
import fm.huisheng.hsnewapp.data.SchoolConfig;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.task.FetchQuestionList;
import fm.huisheng.hsnewapp.task.UpdateUserInfoTask;
import fm.huisheng.hsnewapp.ui.Pin;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.widget.BadgeView;

/**
 * The host must be a MainActivity, because several handlers cast getActivity() to it to reach the
 * drawer, the Pin object and the create/chat bars.
 */
public class WSettingsFragment extends Fragment {

    PreferenceManager pm;
    PreferenceScreen ps;

    /**
     * The nickname field is set in onActivityCreated. updateNickname reads it, and onPause reads
     * it to hide the keyboard and save the value.
     */
    EditText et;

    /**
     * Shows a "new" badge on the browse-mode label, but only while WPrefs.isShowNewForBrowseMode()
     * is true.
     */
    private BadgeView mBVBrowseMode;
    private TextView mTextBrowseMode;
    private RelativeLayout mBtnBrowseMode;
    private TextView mLableBrowse;
    private TextView mNotifyTypeTV;
    /**
     * The row that opens PIN registration, bound in onViewCreated. refreshPinLayout shows it only
     * when no PIN is registered.
     */
    private LinearLayout mPinRegisterLayout;


    /**
     * Holds the PIN options and is shown only for a registered user. refreshPinLayout toggles it
     * opposite to mPinRegisterLayout.
     */
    private LinearLayout mPinLayoutWrapper;
    /**
     * These two dividers and two rows share one visibility, driven by the stored pin-enabled flag
     * in updatePinChangeView.
     */
    private View mPinChangeDivider;
    private LinearLayout mPinChangeLayout;
    private View mPinResetDivider;
    private LinearLayout mPinResetLayout;

    /**
     * Obtained once in onCreate, so onResume and onPause register and unregister mReceiver on the
     * same instance.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the screen is
     * resumed. It hides the nickname spinner and, unless the update failed, flashes a check icon for 800 ms.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getView() may be null if the view was torn down before the broadcast was delivered.
            // In that case nothing is touched.
            if (intent.getAction().equals("update_nickname") && getView() != null) {
                getView().findViewById(R.id.wset_nickname_progress).setVisibility(View.GONE);
                final EditText et = (EditText) getView().findViewById(R.id.wset_nickname);
                // The success extra defaults to true, so a broadcast without it still shows the
                // check icon.
                et.setCompoundDrawablesWithIntrinsicBounds(0, 0, intent.getBooleanExtra(UpdateUserInfoTask.INTENT_PARAMS_IS_UPDATE_SUCCESS, true) ? R.drawable.w_check : 0, 0);
                // et is captured as final, so the delayed runnable clears the icon on the same
                // view it was set on.
                et.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        et.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }, 800);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // getView() is non-null here because onCreateView always returns the inflated layout.
        final View v = getView();

        et = (EditText) v.findViewById(R.id.wset_nickname);

        String nicknameString = WPrefs.nickname(getActivity());

        // With no saved nickname the field starts empty. updateNickname then treats any non-empty
        // text as a change.
        if (nicknameString != null) {
            et.setText(nicknameString);
        } else {
            et.setText("");
        }

        // Any editor action saves the nickname and hides the keyboard. Returning true consumes the
        // event so the IME does no default handling.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                updateNickname(v);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                return true;
            }
        });

        mTextBrowseMode = (TextView) v.findViewById(R.id.text_browse_mode);
        // Stored types 0, 1 and 2 match the order of the dialog items below. Any other value
        // leaves the label's text from the layout.
        switch (WPrefs.getBrowseType()) {
            case 0:
                mTextBrowseMode.setText("个性模式");
                break;
            case 1:
                mTextBrowseMode.setText("清爽模式");
                break;
            case 2:
                mTextBrowseMode.setText("极速模式");
                break;
        }

        mLableBrowse = (TextView) v.findViewById(R.id.lable_browser);
        // The badge is created even when it is not shown, so the click handler can always call
        // isShown() on it.
        mBVBrowseMode = new BadgeView(AppContext.getContext(), mLableBrowse);
        if (WPrefs.isShowNewForBrowseMode()) {
            mBVBrowseMode.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
            mBVBrowseMode.setText("new");
            mBVBrowseMode.show(true);
        }

        mBtnBrowseMode = (RelativeLayout) v.findViewById(R.id.btn_browse_mode);
        mBtnBrowseMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer's tip is cleared only on the tap that hides a visible badge. The
                // preference flag is cleared on every tap.
                if (mBVBrowseMode.isShown()) {
                    ((MainActivity) getActivity()).getLeftDrawer().hideSettingNewTip();
                    mBVBrowseMode.hide(true);
                }

                WPrefs.hideNewForBrowseMode();

                final String[] items = {
                        "个性模式",
                        "清爽模式",
                        "极速模式",
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle("请选择浏览模式")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped item index is stored directly as the browse type,
                                // matching the label mapping used when the screen loads.
                                switch (which) {
                                    case 0:
                                        WPrefs.setBrowseType(0);
                                        mTextBrowseMode.setText("个性模式");
                                        break;
                                    case 1:
                                        WPrefs.setBrowseType(1);
                                        mTextBrowseMode.setText("清爽模式");
                                        break;
                                    case 2:
                                        WPrefs.setBrowseType(2);
                                        mTextBrowseMode.setText("极速模式");
                                        break;
                                }
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton("取消", null)
                        .create()
                        .show();
            }
        });


        // Relies on the PIN views bound in onViewCreated, which runs before onActivityCreated.
        refreshPinLayout();

        mPinRegisterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The registration screen's result comes back in onActivityResult under
                // INTENT_REQUEST_CODE_SUCCESS.
                FragmentUtil.navigateToInNewNoActionBarActivityForResult(WSettingsFragment.this, PinRegisterFragment.INTENT_REQUEST_CODE_SUCCESS, new PinRegisterFragment(), null);
            }
        });

        final CheckBox cbPin = (CheckBox) v.findViewById(R.id.wset_pin_enabled);
        // The checkbox is set before its listener is attached. It uses a click listener, so
        // setChecked calls made from code, such as the one in onHide, do not re-trigger it.
        cbPin.setChecked(WPrefs.pinenabled(getActivity()));
        cbPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WPrefs.isRegistered(getActivity())) {
                    MainActivity act = (MainActivity) getActivity();
                    // The checkbox has already flipped when the click arrives. Only a validated
                    // PIN stores the new state and sends has_pin as "1" or "0". onHide then
                    // reloads the checkbox from the stored flag, which keeps the new state after
                    // success and undoes the tap otherwise.
                    act.getPin().validate(getActivity(), new Pin.PinValidateListener() {
                        @Override
                        public void onPinValidate(boolean succ) {

                            if (succ) {
                                WPrefs.pinenabled(getActivity(), cbPin.isChecked());
                                UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(),
                                        UpdateUserInfoTask.Type.SETTING, new UpdateUserInfoTask.KV("has_pin", (cbPin.isChecked() ? "1" : "0")));
                                XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);

                            }
                            // Runs whatever the validation outcome, so the change and reset rows
                            // always follow the stored flag.
                            updatePinChangeView();
                        }

                        @Override
                        public void onHide(boolean succ) {
                            cbPin.setChecked(WPrefs.pinenabled(getActivity()));
                        }
                    }, true);
                }
            }
        });

        mNotifyTypeTV = (TextView) v.findViewById(R.id.text_notify_type);
        // The stored value is one of the Notification default flags. DEFAULT_LIGHTS is the one
        // used for the silent choice.
        switch (WPrefs.getNotifyType()) {
            case Notification.DEFAULT_ALL:
                mNotifyTypeTV.setText("声音+震动");
                break;
            case Notification.DEFAULT_VIBRATE:
                mNotifyTypeTV.setText("震动");
                break;
            case Notification.DEFAULT_SOUND:
                mNotifyTypeTV.setText("声音");
                break;
            case Notification.DEFAULT_LIGHTS:
                mNotifyTypeTV.setText("静音");
                break;
        }
        v.findViewById(R.id.btn_notify_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] items = {
                        "声音",
                        "震动",
                        "声音+震动",
                        "静音",
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle("设置通知提醒方式")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog order differs from the switch above. Index 0 stores
                                // DEFAULT_SOUND, 1 stores DEFAULT_VIBRATE, 2 stores DEFAULT_ALL
                                // and 3 stores DEFAULT_LIGHTS.
                                switch (which) {
                                    case 0:
                                        WPrefs.setNotifyType(Notification.DEFAULT_SOUND);
                                        mNotifyTypeTV.setText("声音");
                                        break;
                                    case 1:
                                        WPrefs.setNotifyType(Notification.DEFAULT_VIBRATE);
                                        mNotifyTypeTV.setText("震动");
                                        break;
                                    case 2:
                                        WPrefs.setNotifyType(Notification.DEFAULT_ALL);
                                        mNotifyTypeTV.setText("声音+震动");
                                        break;
                                    case 3:
                                        WPrefs.setNotifyType(Notification.DEFAULT_LIGHTS);
                                        mNotifyTypeTV.setText("静音");
                                }
                            }
                        })
                        .setCancelable(true)
                        .setNegativeButton("取消", null)
                        .create()
                        .show();
            }
        });


        CheckBox cbNearby = (CheckBox) v.findViewById(R.id.wset_nearby_enabled);
        // The checkbox is set before the listener is attached. An OnCheckedChangeListener also
        // fires on setChecked from code, so this order keeps the initial load from sending an
        // update.
        cbNearby.setChecked(WPrefs.nearbyPushEnabled(getActivity()));
        cbNearby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The local preference is written first. The server update for setting_push_nearby
                // is then queued as "1" or "0".
                WPrefs.nearbyPushEnabled(getActivity(), isChecked);
                UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(),
                        UpdateUserInfoTask.Type.SETTING, new UpdateUserInfoTask.KV("setting_push_nearby", (isChecked ? "1" : "0")));
                XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
            }
        });
        CheckBox cbMessage = (CheckBox) v.findViewById(R.id.wset_message_enabled);
        cbMessage.setChecked(WPrefs.messagePushEnabled(getActivity()));
        // The message-push toggle is stored locally only. No server update is queued for it.
        cbMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WPrefs.messagePushEnabled(getActivity(), isChecked);
            }
        });

        CheckBox cbEverydayHot = (CheckBox) v.findViewById(R.id.wset_everyday_hot_enabled);
        // Same pattern as the nearby toggle: load first, then on change save locally and queue
        // setting_push_everyday_hot.
        cbEverydayHot.setChecked(WPrefs.everydayHotEnabled(getActivity()));
        cbEverydayHot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WPrefs.everydayHotEnabled(getActivity(), isChecked);
                UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(),
                        UpdateUserInfoTask.Type.SETTING, new UpdateUserInfoTask.KV("setting_push_everyday_hot", (isChecked ? "1" : "0")));
                XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
            }
        });
        CheckBox cbLikeMe = (CheckBox) v.findViewById(R.id.wset_like_me_enabled);
        // Same pattern, sending setting_push_like_me.
        cbLikeMe.setChecked(WPrefs.likeMeEnabled(getActivity()));
        cbLikeMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WPrefs.likeMeEnabled(getActivity(), isChecked);
                UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(),
                        UpdateUserInfoTask.Type.SETTING, new UpdateUserInfoTask.KV("setting_push_like_me", (isChecked ? "1" : "0")));
                XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
            }
        });
        CheckBox cbCommentMe = (CheckBox) v.findViewById(R.id.wset_comment_me_enabled);
        // Same pattern, sending setting_push_comment_me.
        cbCommentMe.setChecked(WPrefs.commentMeEnabled(getActivity()));
        cbCommentMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WPrefs.commentMeEnabled(getActivity(), isChecked);
                UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(),
                        UpdateUserInfoTask.Type.SETTING, new UpdateUserInfoTask.KV("setting_push_comment_me", (isChecked ? "1" : "0")));
                XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
            }
        });

        // Each document row opens a WebPageFragment in a new activity. The page address is passed
        // under the intent_params_key_doc_url bundle key.
        v.findViewById(R.id.wset_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("intent_params_key_doc_url", "http://docs.example/info/aboutus?rc=xsapp");
                FragmentUtil.navigateToInNewActivity(getActivity(), new WebPageFragment(), b);
            }
        });

        v.findViewById(R.id.wset_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                // The feedback address carries the device id from HSApplication as its did
                // parameter.
                b.putString("intent_params_key_doc_url", "https://docs.example/info/feedback?rc=xsapp&did=" + HSApplication.getInstance().getDid());
                FragmentUtil.navigateToInNewActivity(getActivity(), new WebPageFragment(), b);
            }
        });

        v.findViewById(R.id.wset_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("intent_params_key_doc_url", "http://docs.example/info/tos?rc=xsapp");
                FragmentUtil.navigateToInNewActivity(getActivity(), new WebPageFragment(), b);
            }
        });

        // Starts with a click listener that does nothing. The channel block below may replace it.
        v.findViewById(R.id.wset_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        final TextView clearCache = (TextView) v.findViewById(R.id.wset_clear_cache);
        // The cache size is measured on a background thread. Integer division truncates to whole
        // megabytes, so 6,000,000 bytes gives 6000000 / 1048576 = 5 and shows 5MB.
        XshTaskQueue.getInstance().submitImmediately(new XshTaskQueue.ApiAsyncTask() {
            @Override
            protected PostResult doInBackground(Void... voids) {
                PostResult resultWrapper = new PostResult();
                resultWrapper.setResultData("图片缓存 " + ImageMgr.getInstance().getCacheSize() / (1024 * 1024) + "MB");
                return resultWrapper;
            }

            @Override
            protected void onPostExecute(PostResult saResultWrapper) {
                // The result can arrive after the fragment is detached. The label is updated only
                // while the fragment is still added.
                if (WSettingsFragment.this.isAdded()) {
                    clearCache.setText((String) saResultWrapper.getResultData());
                }
                super.onPostExecute(saResultWrapper);
            }

            @Override
            public String getRequestKey() {
                return "calculate_image_cache_size";
            }
        });
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("清理图片缓存")
                        .setNegativeButton("取消", null)
                        .setCancelable(true)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                XshTaskQueue.getInstance().submitImmediately(new XshTaskQueue.ApiAsyncTask() {
                                    // The progress dialog is created on the main thread in
                                    // onPreExecute and closed in onPostExecute.
                                    ProgressDialog pd;

                                    @Override
                                    protected void onPreExecute() {
                                        pd = new ProgressDialog(getActivity());
                                        // Not cancelable, so the dialog stays up for the whole
                                        // time the cache files are being deleted.
                                        pd.setCancelable(false);
                                        pd.setMessage("正在清理...");
                                        pd.show();
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected PostResult doInBackground(Void... voids) {
                                        ImageMgr.getInstance().clearCacheFiles();
                                        // The result is null because onPostExecute does not read
                                        // it. It only recomputes and shows the size.
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(PostResult saResultWrapper) {
                                        // The screen may have gone meanwhile, and its dialog with it.
                                        if (WSettingsFragment.this.isAdded()) {
                                            pd.cancel();
                                            Toast.makeText(getActivity(), "清理完成", Toast.LENGTH_SHORT).show();
                                            // The size is read again after clearing, using the
                                            // same whole-megabyte truncation as the first
                                            // measurement.
                                            clearCache.setText("图片缓存 " + ImageMgr.getInstance().getCacheSize() / (1024 * 1024) + "MB");
                                        }
                                        super.onPostExecute(saResultWrapper);
                                    }

                                    @Override
                                    public String getRequestKey() {
                                        return "process_image_cache_size";
                                    }
                                });
                            }
                        })
                        .create().show();
            }
        });
        // campus edition: show the school name in the version label
        if (School.prefHasSchoolSetting(HSApplication.getInstance().getApplicationContext())) {
            // When a school setting exists and the school name is non-empty, the version label
            // shows that name.
            TextView tv = (TextView) v.findViewById(R.id.wset_version);
            School school = SchoolConfig.getSchoolData(HSApplication.getInstance().getApplicationContext());
            if (school.getName() != null && !school.getName().equals("")) {
                tv.setText("小声-" + school.getName() + "校园版");
            }
        }

        /**添加360定制版版本显示及跳转到360版官方下载页
         */
        if (WPrefs.prefs(getActivity()).getString("channel", "").equals("qihu360")) {
            // If the saved channel equals this value, the label and its click action are replaced.
            // This runs after the school block, so it overrides the school text. A tap opens the
            // fixed page through ACTION_VIEW.
            TextView tv = (TextView) v.findViewById(R.id.wset_version);
            tv.setText("小声360定制版 \n 下载360手机助手");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box") );
                    startActivity(it);
                }
            });

        }

    }

    /**
     * Exactly one of the two PIN areas is visible: the options when registered, the registration
     * row when not.
     */
    private void refreshPinLayout() {
        if (WPrefs.isRegistered(getActivity())) {
            mPinLayoutWrapper.setVisibility(View.VISIBLE);
            mPinRegisterLayout.setVisibility(View.GONE);
        } else {
            mPinLayoutWrapper.setVisibility(View.GONE);
            mPinRegisterLayout.setVisibility(View.VISIBLE);
        }
    }

    int pinfailed = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the registration result is handled. RESULT_OK refreshes the PIN layout.
        // RESULT_CANCELED returns before calling super. Other codes fall through to super.
        switch (requestCode) {
            case PinRegisterFragment.INTENT_REQUEST_CODE_SUCCESS:
                if (resultCode == Activity.RESULT_OK) {
                    refreshPinLayout();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the layout gets its parameters from the container but is
        // attached by the fragment framework.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // By this point the fragment's view is already the root returned from onCreateView, so
        // getView() finds these children.
        mPinLayoutWrapper = (LinearLayout) this.getView().findViewById(R.id.pin_layout_wrapper);
        mPinRegisterLayout = (LinearLayout) this.getView().findViewById(R.id.pin_layout_register);

        mPinChangeDivider = this.getView().findViewById(R.id.pin_change_divider);
        mPinChangeLayout = (LinearLayout) this.getView().findViewById(R.id.pin_change_layout);
        mPinChangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainActivity act = (MainActivity) getActivity();
                // onPinValidate is ignored here. resetPin runs only when the prompt hides with
                // success.
                act.getPin().validate(getActivity(), new Pin.PinValidateListener() {
                    @Override
                    public void onPinValidate(boolean b) {
                    }

                    @Override
                    public void onHide(boolean succ) {
                        if (succ) {
                            MainActivity act = (MainActivity) getActivity();
                            act.getPin().resetPin();
                        }
                    }
                }, true);
            }
        });

        mPinResetDivider = this.getView().findViewById(R.id.pin_reset_divider);
        mPinResetLayout = (LinearLayout) this.getView().findViewById(R.id.pin_reset_layout);
        mPinResetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty limit time means no lockout, so a security question is fetched. Any
                // non-empty value blocks the reset and is shown in the message.
                if (WPrefs.getResetLimitTime().equals("")) {
                    new FetchQuestionList(getActivity(), new FetchQuestionList.QuestionAnswerCallBack() {
                        @Override
                        public void wrong() {
                            // A wrong answer records a reset limit time, which blocks later reset
                            // attempts through the check above.
                            WPrefs.setResetPinLimitTime();
                            HSHelper.t("很抱歉，回答错误，请在2小时后重试");
                        }

                        @Override
                        public void right() {
                            // A correct answer goes straight to the Pin reset flow, with no PIN
                            // check first.
                            MainActivity act = (MainActivity) getActivity();
                            act.getPin().resetPin();
                        }
                    }).executeX();
                } else {
                    HSHelper.t("请在" + WPrefs.getResetLimitTime() + "后重试");
                }
            }
        });

        // Sets the initial visibility of the change and reset rows from the stored flag.
        updatePinChangeView();
    }

    private void updatePinChangeView() {
        // All four views follow the single stored pin-enabled flag.
        if (WPrefs.pinenabled(getActivity())) {
            mPinChangeDivider.setVisibility(View.VISIBLE);
            mPinChangeLayout.setVisibility(View.VISIBLE);
            mPinResetDivider.setVisibility(View.VISIBLE);
            mPinResetLayout.setVisibility(View.VISIBLE);
        } else {
            mPinChangeDivider.setVisibility(View.GONE);
            mPinChangeLayout.setVisibility(View.GONE);
            mPinResetDivider.setVisibility(View.GONE);
            mPinResetLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the analytics page; onResume starts it again under the same name.
        MobclickAgent.onPageEnd("SettingScreen");

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard, then saves the field. An edit never confirmed with an editor action
        // is therefore still saved when the screen leaves.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        updateNickname(getView());

        // Unregistered here after updateNickname, matching the registration in onResume.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("SettingScreen"); //统计页面

        // Registered on every resume and removed on every pause, so registrations never pile up.
        mLocalBroadcastManager.registerReceiver(mReceiver, new IntentFilter("update_nickname"));
        ((MainActivity) getActivity()).hideCreateBar();
        ((MainActivity) getActivity()).showChatMenu();
        ((MainActivity) getActivity()).hidePin();


    }

    private boolean mNeedShowPin = true;


    /**
     * Compares the field with the stored nickname. For example, stored "abc" and typed "abc" does
     * nothing, typed "" shows a toast and restores "abc", and typed "xyz" starts an upload.
     */
    private void updateNickname(View v) {
        String oldnn = WPrefs.nickname(getActivity());
        String nn = et.getText().toString();

        // A null stored nickname makes any text count as a change. An empty field is still
        // rejected by the length check.
        if (nn != null && (oldnn == null || !nn.equals(oldnn))) {
            if (nn.length() <= 0) {
                Toast.makeText(getActivity(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                et.setText(oldnn);
            } else {
                // v is the fragment root whose progress spinner is shown; onPause passes getView()
                // for it. The receiver hides the spinner again when the update broadcast arrives.
                v.findViewById(R.id.wset_nickname_progress).setVisibility(View.VISIBLE);
                UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(), UpdateUserInfoTask.Type.NICKNAME, new UpdateUserInfoTask.KV("nickname", nn));
                XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
                // The new nickname is stored locally and shown in the drawer before the server
                // replies. A failed upload only suppresses the check icon and does not restore the
                // old name.
                WPrefs.setNickname(getActivity(), nn);
                ((MainActivity) getActivity()).getLeftDrawer().refreshNickName();
            }
        }
    }

    int switchServer = 0;
}
