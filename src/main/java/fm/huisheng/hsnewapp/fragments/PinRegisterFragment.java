/*
 * Collects a nickname and a four-digit PIN typed twice, checks them, stores both in WPrefs and
 * submits an UpdateUserInfoTask through XshTaskQueue behind a non-cancelable progress dialog. The
 * server outcome comes back as a local "update_pin_password" broadcast handled by mReciver, while
 * the back control finishes the host activity with RESULT_CANCELED. Views are found in
 * onCreateView, buttons are wired in onViewCreated, and the confirmation field is wired in
 * onActivityCreated through getView(), so that step depends on the view already existing.
 */
package fm.huisheng.hsnewapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.task.UpdateUserInfoTask;

/**
 * Pin register screen
 */
public class PinRegisterFragment extends Fragment {

	public static final int INTENT_REQUEST_CODE_SUCCESS = 0x1001;
	private EditText mNickName;
	private LinearLayout mBackBtn;
	private Button mDoneBtn;
	private ProgressDialog pd;

	/**
	 * Reacts only to "update_pin_password", which ends the flow started by register(): it closes
	 * the progress dialog and, unless the update failed, finishes the activity with RESULT_OK. It is
	 * registered from onCreate to onDestroy, so a broadcast sent while paused is received too.
	 */
	private BroadcastReceiver mReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("update_pin_password")) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// The extra defaults to true, so a broadcast that lacks it counts as success and
				// finishes the activity; only an explicit false keeps the screen open after the
				// dialog closes.
				if (!intent.getBooleanExtra(UpdateUserInfoTask.INTENT_PARAMS_IS_UPDATE_SUCCESS, true)) return;
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with the activity's local broadcast manager and removed in onDestroy, so the
		// receiver lives for the whole fragment lifetime rather than only while visible.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mReciver, new IntentFilter("update_pin_password"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.activity_create_s4_register, container, false);

		mBackBtn = (LinearLayout)root.findViewById(R.id.wc_back_container);
		mDoneBtn = (Button)root.findViewById(R.id.wc_next);

		mNickName = (EditText)root.findViewById(R.id.wc_nick);

		String oldnn = WPrefs.nickname(getActivity());
		// An empty or missing stored nickname is replaced by a fixed default name, so the field
		// never starts blank.
		mNickName.setText(TextUtils.isEmpty(oldnn) ? "匿名" : oldnn);
		// Places the cursor after the prefilled text so typing appends to it.
		mNickName.setSelection(mNickName.getText().length());

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gBack();
			}
		});
		mDoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gDone();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initPin();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PinRegisterScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PinRegisterScreen");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReciver);
	}

	private void initPin() {
		final EditText pinConfirmEt = (EditText)getView().findViewById(R.id.wc_pin_confirm);
		pinConfirmEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The confirmation is compared only when it reaches exactly four characters; on a
				// mismatch the error goes on the first PIN field and the confirmation is cleared,
				// which fires this watcher again with length 0 and so does nothing more.
				if (s.length() == 4) {
					final EditText pinEt = (EditText)getView().findViewById(R.id.wc_pin);
					if (!pinEt.getText().toString().equals(s.toString())) {
						pinEt.setError("您两次输入的安全码不匹配");
						s.clear();


					}
				}
			}
		});
		pinConfirmEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent ke) {
				// Any editor action on the confirmation field, whatever its actionId, runs the
				// same checks as the done button.
				gDone();
				// Returning false leaves the event unconsumed, so the editor's own handling of the
				// action still runs after gDone.
				return false;
			}
		});
	}

	private void gBack() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	private void gDone() {
		if (mNickName.getText().length() <= 0) {
			mNickName.setError("昵称不能为空");
			return;
		}

		// Fields are looked up again through getView() on each call rather than kept in members.
		final EditText pinEt = (EditText)getView().findViewById(R.id.wc_pin);
		String pin = pinEt.getText().toString();
		final EditText pinConfirmEt = (EditText)getView().findViewById(R.id.wc_pin_confirm);
		String pinConfirm = pinConfirmEt.getText().toString();
		// A wrong-length PIN is cleared and flagged, but the flow goes on so the confirmation can
		// be flagged in the same pass.
		if (pin.length() != 4) {
			pinEt.setText("");
			pinEt.setError("安全码必须由四位数字组成");
		}

		// register() is reached only when both values are four characters and equal; a PIN of
		// another length can never equal a four-character confirmation, so e.g. "123" with "1234"
		// ends in the mismatch branch.
		if (pinConfirm.length() != 4) {
			pinConfirmEt.setText("");
			pinConfirmEt.setError("您两次输入的安全码不匹配");
		} else if (!pin.equals(pinConfirm)) {
			pinConfirmEt.setText("");
			pinConfirmEt.setError("您两次输入的安全码不匹配");
		} else {
			register();
		}
	}

	private void register() {

		String nick = ((EditText)getView().findViewById(R.id.wc_nick)).getText().toString();
		String pin = ((EditText)getView().findViewById(R.id.wc_pin)).getText().toString();

		// The PIN is written locally before the task is sent, and the nickname after the dialog is
		// shown, so both are stored whatever the server later reports.
		WPrefs.pin(AppContext.getContext(), pin);

		UpdateUserInfoTask task = new UpdateUserInfoTask(getActivity(),
				UpdateUserInfoTask.Type.PIN_PASSWORD,
				new UpdateUserInfoTask.KV("nickname", nick),
				new UpdateUserInfoTask.KV("password", pin)
				);
		XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);

		pd = new ProgressDialog(getActivity());
		// Not cancelable, so only mReciver's dismiss closes it.
		pd.setCancelable(false);
		pd.setMessage("注册中...");
		pd.show();

		WPrefs.setNickname(AppContext.getContext(), nick);
	}
}
