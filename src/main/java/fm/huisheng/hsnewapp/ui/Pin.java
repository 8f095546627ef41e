/*
 * A four-digit PIN pad overlay slides up from the bottom and collects digits from tagged keypad
 * cells. It either checks them against a stored encoded PIN or, in reset mode, runs a two-entry
 * flow that sets a new one. init must run after inflation and before validate or resetPin, because
 * it binds the indicators, keys and tip view. Results go to a PinValidateListener: onPinValidate
 * fires after the fourth digit, and onHide fires once the 300 ms slide-down has finished. The
 * static VALIDATED flag is shared by all instances and lets validate skip the pad.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.task.UpdateUserInfoTask;
import fm.huisheng.hsnewapp.util.HSSecure;
import fm.huisheng.hsnewapp.util.MyLog;

public class Pin extends LinearLayout implements View.OnClickListener {

	private FrameLayout mMask;
	private LinearLayout mContainer;

	public boolean displayed = false;
	/**
	 * Set once a correct PIN is entered; validated() then passes without showing the pad.
	 */
	static public boolean VALIDATED = false;
	public static void setValidated(boolean validated){
		VALIDATED = validated;
	}
	public Pin(Context context) {
		super(context);
	}

	public Pin(Context context, AttributeSet as) {
		super(context, as);
	}

	/**
	 * Switches to check mode and reloads the stored key before showing the pad.
	 */
	public void display() {
		isValidate = true;
		mValidateKey = WPrefs.pin(getContext());
		diplayWithoutReset();
	}

	/**
	 * Slides in from one own-height below its place over 300 ms and clears any earlier error.
	 */
	public void diplayWithoutReset() {
		TranslateAnimation ta = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(300);

		setVisibility(View.VISIBLE);
		startAnimation(ta);
		displayed = true;
		findViewById(R.id.w_pin_error).setVisibility(View.GONE);
	}

	public void hide(final boolean result) {
		findViewById(R.id.w_pin_error).setVisibility(View.GONE);
		displayed = false;
		TranslateAnimation ta = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		ta.setDuration(300);

		startAnimation(ta);
		// The delay matches the animation length, so the view is hidden and onHide runs after the
		// slide ends. A true result keeps the listener, which lets resetPin's onHide swap in the
		// next one.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
				if (mValidateListener != null) {
					mValidateListener.onHide(result);
					if(result == false) {
						mValidateListener = null;
					}
				}
			}
		}, 300);
	}

	ImageView[] pins = new ImageView[4];

	String pin = "";

	private TextView mPinTips;

	@Override
	public void onClick(View v) {
		// Each key's tag is a number string: 0 to 9 are digits, 10 deletes and 11 is the x key.
		int i = Integer.parseInt((String) v.getTag());
		if (pin.length() < 4) {
			if (i == 11) { // x

				pins[pin.length()].setEnabled(false);

			} else if (i == 10) { // del

				// For example, with pin "12" the slot at index 2 is re-enabled, the slot at index
				// 1 is cleared and disabled, and pin becomes "1".
				if (pin.length() > 0) {
					pins[pin.length()].setEnabled(true);
					pins[pin.length() - 1].setSelected(false);
					pins[pin.length() - 1].setEnabled(false);
					pin = pin.substring(0, pin.length() - 1);
				}

			} else {
				// The digit is appended as text, so "12" plus 7 becomes "127" and the slot at
				// index 2 is marked.
				pin += i;
				pins[pin.length() - 1].setSelected(true);
				if (pin.length() == 4) {
					if(isValidate) {
						// hide(true) is called before onPinValidate(true), so onHide follows 300
						// ms after the validate callback.
						if (HSSecure.genEncodedPin(pin).equals(mValidateKey)) {
							hide(true);
							VALIDATED = true;
							if (mValidateListener != null) {
								mValidateListener.onPinValidate(true);
							}
						} else {
							findViewById(R.id.w_pin_error).setVisibility(
									View.VISIBLE);
							if (mValidateListener != null) {
								mValidateListener.onPinValidate(false);
							}
						}
					}else {
						// In reset mode the listener set by resetPin is present, and it runs
						// before pin is cleared below, so it can read the digits.
						mValidateListener.onPinValidate(true);
						hide(true);
					}
					// The pad is cleared after every four-digit entry, right or wrong, so a wrong
					// PIN leaves it ready for another try.
					pin = "";
					for (int j = 0; j < 4; j++) {
						pins[j].setEnabled(true);
						pins[j].setSelected(false);
					}
				}
			}
		}
	}

	public interface PinValidateListener {
		public void onPinValidate(boolean valid);

		public void onHide(boolean valid);
	}

	private PinValidateListener mValidateListener;
	private String mValidateKey;

	public void init() {
		mValidateKey = WPrefs.pin(getContext());
		mPinTips = (TextView) findViewById(R.id.p_tips);
		mMask = (FrameLayout) findViewById(R.id.p_mask);
		// The empty click handlers on the mask and container consume taps so they do not reach the
		// views underneath.
		mMask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mContainer = (LinearLayout) findViewById(R.id.p_container);
		mContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		LinearLayout ql = (LinearLayout) findViewById(R.id.numbers);
		int c = ql.getChildCount();
		for (int i = 0; i < c; i++) {
			pins[i] = (ImageView) ql.getChildAt(i);
		}
		pins[0].setEnabled(false);
		pins[1].setEnabled(true);
		pins[2].setEnabled(true);
		pins[3].setEnabled(true);

		// The keypad rows are the container's children at indexes 2 to 5.
		for (int i = 2; i <= 5; i++) {
			LinearLayout l = (LinearLayout) mContainer.getChildAt(i);
			int t = l.getChildCount();
			for (int j = 0; j < t; j++) {
				View cell = l.getChildAt(j);
				cell.setOnClickListener(this);
			}
		}
	}

	// validate pin code
	// if already validated, the pin is not enabled or the user is not
	// registered, the listener is accepted at once unless forced.


	public void validate(final Context context, PinValidateListener pl,
			boolean force,String hint) {

		mValidateListener = pl;
		// When validation is skipped, the listener is called once and then dropped.
		if (validated(context) && !force) {
			if (mValidateListener != null) {
				mValidateListener.onPinValidate(true);
				mValidateListener = null;
			}
		} else {
			if(hint != null && hint.length() > 0){
				mPinTips.setText(hint);
			} else {
				mPinTips.setText("请输入四位数安全码：");
			}
			Pin.this.display();
		}
	}
	
	public void validate(final Context context, PinValidateListener pl, boolean force){
		this.validate(context, pl, force,null);
	}

	public void validate(final Context context, PinValidateListener pl) {
		this.validate(context, pl, false);
	}

	/**
	 * True means check mode, in which entries are compared with mValidateKey. False means the
	 * first entry of a reset.
	 */
	private boolean isValidate = true;

	/**
	 * The first entry stores its encoded digits as mValidateKey. When that entry hides with true,
	 * check mode returns and a confirming listener is installed, so the second entry is compared
	 * with the first. On a match, the raw PIN is saved, an update task is queued and a toast is
	 * shown. Hiding then reloads the key from preferences.
	 */
	public void resetPin() {
		isValidate = false;
		mValidateListener = new PinValidateListener() {
			@Override
			public void onPinValidate(boolean valid) {
				MyLog.i("pin entered");
				Pin.this.mValidateKey = HSSecure.genEncodedPin(pin);
			}

			@Override
			public void onHide(boolean valid) {
				isValidate = true;
				if (valid) {
					mValidateListener = new PinValidateListener() {
						@Override
						public void onPinValidate(boolean valid) {
							if (valid) {
								WPrefs.pin(AppContext.getContext(), Pin.this.pin);
								UpdateUserInfoTask task = new UpdateUserInfoTask(
										null, UpdateUserInfoTask.Type.PIN_PASSWORD,
										new UpdateUserInfoTask.KV("password", Pin.this.pin));
								XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
								
								Toast.makeText(AppContext.getContext(), "修改安全码成功", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onHide(boolean valid) {
							Pin.this.mValidateKey = WPrefs
									.pin(AppContext.getContext());
						}
					};
					mPinTips.setText("请再次输入新的安全码：");
					Pin.this.diplayWithoutReset();
				}
			}
		};

		mPinTips.setText("请输入新的安全码：");
		Pin.this.diplayWithoutReset();
	}

	/**
	 * Passes if a PIN was already accepted, the PIN is disabled, or the user is not registered.
	 */
	public static boolean validated(Context context) {
		return VALIDATED || !WPrefs.pinenabled(context) || !WPrefs.isRegistered(context);
	}
}
