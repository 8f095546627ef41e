/*
 * Activity that builds a draft post on a 640x920 background image and sends it. onCreate reads the
 * intent extras into the public fields, loads the image from the intent's data path or from a
 * copied bundled asset, then decodes, scales and centre-crops it into sWBackground before building
 * the views. The steps live in a ViewFlipper, and each step is a CStepBaseFragment that gets the
 * first chance to handle next and back. postWhisper writes the final bitmap to a temp file and
 * queues a PostWTask or PostSourceTask. A local "post_whisper_finished" broadcast closes the
 * progress dialog and, on success, ends the activity with RESULT_OK.
 */
package fm.huisheng.hsnewapp.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.CStepBaseFragment;
import fm.huisheng.hsnewapp.task.PostSourceTask;
import fm.huisheng.hsnewapp.task.PostWTask;
import fm.huisheng.hsnewapp.ui.TextImageView;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class CreateActivity extends FragmentActivity {

	/**
	 * Draft being composed; created fresh in each onCreate, takes its content from the "c" extra,
	 * and is set to null in onDestroy.
	 */
	public W sW;
	public TextImageView sTextImageView;
	public Bitmap sWBackground;
	/**
	 * Parent post from the "w" extra, replaced by the saved-state "p" entry when present; when
	 * non-null the draft is sent as a reply through PostWTask.
	 */
	public W sPW;
	public boolean initAutoImage = true;
	public static final String INTENT_PARAMS_INIT_AUTO_IMAGE = "intent_params_init_auto_image";
	public boolean sLimitTopic = false;
	public int sTopicID = -1;
	public String sTopicName = "";
	public String sContentText;
	public int sCategoryID = 0;
	public int sFontStyle = 0;
	public String sAddressString;
	public int hideGeo = 0;
	/**
	 * A non-empty value makes postWhisper skip the background upload and send PostWTask directly.
	 */
	public String source_url = "";
	public int isauto = 1;
	public String source_tag = "";
	
	public static final String BIF_TRIGGER_POST_WHISPER = "bif_trigger_post_whisper";
	private LinearLayout mBackButton;
	private Button mNextButton;
	private ViewFlipper mViewFlipper;
	public static int mFragmentID = -1;
	public Bitmap sourceToUpload = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_cmain);
		// Registered for the activity's whole life, so a finish broadcast sent while paused is
		// still acted on.
		IntentFilter filter = new IntentFilter();
		filter.addAction("post_whisper_finished");
		filter.addAction(BIF_TRIGGER_POST_WHISPER);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMainReciver, filter);
		// Cancels every pending request on the shared HTTP client, including running ones, before
		// a new draft starts.
		HSRequest.getInstance().getAsyncHttpClient().cancelRequests(AppContext.getContext(), true);
		
		Intent intent = getIntent();
		HSApplication.getInstance().imageLoader.clearMemoryCache();
		sW = new W();
		if (intent.hasExtra("w")) {
			sPW = (W) intent.getSerializableExtra("w");
		}

		// Saved state is read after the intent, so a restored "p" wins over the "w" extra.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("p")) {
				sPW = (W) savedInstanceState.getSerializable("p");
			}
		}

		if (sPW != null) {
			Log.v("W", "We have parent");
		}

		if (intent.hasExtra(INTENT_PARAMS_INIT_AUTO_IMAGE)) {
			initAutoImage = intent.getBooleanExtra(INTENT_PARAMS_INIT_AUTO_IMAGE, true);
		}

		if (intent.hasExtra("c")) {
			sContentText = intent.getStringExtra("c");
			MyLog.i("content text get from intent : " +sContentText);
			if (!TextUtils.isEmpty(sContentText)) {
				sW.setContent(sContentText);
			}
		}

		if (intent.hasExtra("fs")) {
			sFontStyle = intent.getIntExtra("fs", 1);
		}

		if (intent.hasExtra("limit_topic")) {
			sLimitTopic = intent.getBooleanExtra("limit_topic", false);
		}

		if (intent.hasExtra("topic_id")) {
			sTopicID = intent.getIntExtra("topic_id", -1);
		}
		if (intent.hasExtra("topic_name")) {
			sTopicName = intent.getStringExtra("topic_name");
		}

		File imageFile;
		// With no usable data path, the bundled asset is copied to the temp image file so that
		// both cases decode from a real file.
		if (intent.getData() == null || TextUtils.isEmpty(intent.getData().getPath())) {
			imageFile = HSHelper.getTempXSImageFile(getApplicationContext());
			// Both streams are closed on every path, also when reading or writing fails.
			try (InputStream is = getClass().getResourceAsStream("/assets/bg/clean.jpg");
					FileOutputStream fos = new FileOutputStream(imageFile)) {
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
			} catch (FileNotFoundException e) {
				HSHelper.t("文件没有找到");
				finish();
				return;
			} catch (IOException e) {
				HSHelper.t("文件读写错误");
				finish();
				return;
			}
		} else {
			imageFile = new File(intent.getData().getPath());
		}

		// Sizes are in units of 1000 bytes. The loop picks the first sample size whose file share
		// fits under about a quarter of free heap: with 40000 free and a 25000 file the limit is
		// about 9901, and 25000, 12500 and 8333 give sampleSize 3.
		long mem = Runtime.getRuntime().freeMemory() / 1000;
		int sampleSize = 1;
		long fileSize = imageFile.length() / 1000;
		Log.v("W", "sampleSize is " + sampleSize);

		// fileSize / sampleSize is integer division, compared against a double limit.
		while (fileSize / sampleSize > (mem / 4.04)) {
			sampleSize++;
			Log.v("W", "m is " + sampleSize);
		}

		Log.v("W", "Final sampleSize is " + sampleSize);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = sampleSize;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inDither = true;
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		sWBackground = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opt);

		// A file that cannot be decoded ends the activity with result code 2, and no views are set
		// up.
		if(sWBackground == null){
			setResult(2);
			finish();
		}else{
			// Scales by the larger ratio so the image covers 640x920 in both directions: 460x460
			// gives hRatio 2.0 > wRatio 1.39, so it becomes 920x920, which the crop below cuts
			// from x=140.
			if (sWBackground.getWidth() != 640 || sWBackground.getHeight() != 920) {
				float wRatio = (float)640/sWBackground.getWidth();
				float hRatio = (float)920/sWBackground.getHeight();
				Bitmap bitmap;
				
				if(hRatio > wRatio){
					bitmap = Bitmap.createScaledBitmap(sWBackground, (int)(sWBackground.getWidth()*hRatio), 920, true);
					// createScaledBitmap can return the same instance, and recycling it then would
					// destroy the bitmap still in use.
					if(sWBackground!=bitmap){
						sWBackground.recycle();
						sWBackground = bitmap;
					}
				} else {
					bitmap = Bitmap.createScaledBitmap(sWBackground, 640, (int)(sWBackground.getHeight()*wRatio), true);
					if(sWBackground!=bitmap){
						sWBackground.recycle();
						sWBackground = bitmap;
					}
				}
			}
			
			// crop the centre 640x920 area
			Bitmap bitmap = Bitmap.createBitmap(sWBackground, (sWBackground.getWidth()-640)/2, (sWBackground.getHeight()-920)/2, 640, 920);
			// Same reason: the old bitmap is recycled only when a new one was actually created.
			if (sWBackground != bitmap) {
				sWBackground.recycle();
				sWBackground = bitmap;
			}
			
			initViews();
		}
		
	}

	private void initViews() {
		// flip控件
		mViewFlipper = (ViewFlipper) findViewById(R.id.wc_vf);
		mViewFlipper.setInAnimation(this, android.R.anim.fade_in);
		mViewFlipper.setOutAnimation(this, android.R.anim.fade_out);
		mViewFlipper.setClipChildren(true);
		// title
		mBackButton = (LinearLayout) findViewById(R.id.wc_back_container);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gBack();
			}
		});
		mNextButton = (Button) findViewById(R.id.wc_next);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gNext();
			}
		});
		
		// The fragment of the flipper's current child is found by that child's view id; it is
		// refreshed so the first step shows the current draft.
		CStepBaseFragment cStepfragment = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
		// refresh first fragment
		cStepfragment.gRefresh();
	}

	public void setTitle(String textString) {
		((TextView) findViewById(R.id.wc_title))
				.setText(textString == null ? "" : textString);
	}

	public void setRightButtonText(String textString) {
		// A null argument restores the default label.
		mNextButton.setText(textString == null ? "下一步" : textString);
	}

	public void showRightButton() {
		mNextButton.setVisibility(View.VISIBLE);
	}

	public void hideRightButton() {
		mNextButton.setVisibility(View.GONE);
	}

	private void gNext() {
		CStepBaseFragment cStepfragment = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
		// move to the next step only if the current fragment did not handle it
		if (!cStepfragment.gNext()) {
			mViewFlipper.showNext();
			// After the flip, the newly shown step is looked up and refreshed; gBack follows the
			// same pattern.
			CStepBaseFragment cStepfragment1 = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
			cStepfragment1.gRefresh();
		}
	}

	private void gBack() {
		CStepBaseFragment cStepfragment = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
		// move to the previous step only if the current fragment did not handle it
		if (!cStepfragment.gBack()) {
			mViewFlipper.showPrevious();
			CStepBaseFragment cStepfragment1 = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
			cStepfragment1.gRefresh();
		}
	}
	
	private ProgressDialog pd = null;
	/**
	 * Debounce flag for postWhisper; a timer clears it, not the end of the post.
	 */
	private boolean isPosting = false; //是否正在提交
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CreateScreen");
        MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CreateScreen");
        MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here matches the registration in onCreate; the receiver stays active while
		// paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainReciver);
		if (sTextImageView != null) {
			sTextImageView.cleanup();
		}
		
		try {
			// The isRecycled check stops a second recycle of the background.
			if (sWBackground != null && !sWBackground.isRecycled()) {
				sWBackground.recycle();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sW = null;
		sPW = null;
	}
	
	/**
	 * 　发帖 发内容
	 * */
	public void postWhisper() {
		// A tap within 2 seconds of the last accepted one is ignored. The flag is cleared on the
		// timer thread after 2 seconds whatever the post's outcome, so the early returns below
		// leave no stuck state.
		if(!isPosting) {
			isPosting = true;
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isPosting = false;
				}
			}, 2000);
			
			if (sW.getNickname() == null) {
				sW.setNickname(WPrefs.nickname(AppContext.getContext()));
			}
			
			// Setting commentToId turns the post into a reply; with no parent it stays -1, which
			// selects the message below and the success toast.
			if (sPW != null) {
				sW.setCommentToId(sPW.getId());
			}
			
			// The dialog is created once and shown again by later posts.
			if(pd==null) {
				pd = new ProgressDialog(CreateActivity.this);
				pd.setCancelable(true);
			}
			pd.show();
			
			sW.setLocationStr(sAddressString);
			
			// Coordinates are added only when a static last location exists; the address string is
			// set either way.
			if (WLocation.l != null) {
				sW.setLat(WLocation.l.getLatitude());
				sW.setLng(WLocation.l.getLongitude());
			}
			
			String alertWord ="";
			if (sW.getCommentToId() == -1) {
				alertWord = "发布中 ...";
			} else {
				alertWord = "回复中...";
			}
			pd.setMessage(alertWord);
			
			File wd = HSHelper.getTempXSImageDir();
			wd.mkdir();
			// A fixed file name, so each post overwrites the previous upload image.
			File whisperFile = new File(wd, "newxiaosheng");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(whisperFile);
				sTextImageView.getFinalBitmap().compress(Bitmap.CompressFormat.JPEG, 80, fos);
				MyLog.i("upload file is " + whisperFile.getAbsoluteFile());
			} catch (final FileNotFoundException e) {
				e.printStackTrace();
				if (pd != null) {
					pd.dismiss();
				}
				return;
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			Uri wu = Uri.fromFile(whisperFile);
			// replace half-width plus with full-width plus
			String fixedContent = sW.getContent().replace("+", "＋");
			sW.setContent(fixedContent);
			
			// PostWTask is used directly for posts with a source URL, for replies, and when no
			// live background is left. Otherwise the background is uploaded with PostSourceTask,
			// and PostWTask is the fallback when that upload cannot be queued.
			if((source_url !=null && !"".equals(source_url)) || sWBackground==null
					|| sWBackground.isRecycled()==true || sPW != null) {
				PostWTask pWTask = new PostWTask(CreateActivity.this, sW, wu, sCategoryID, sTopicID, hideGeo, source_url, isauto,source_tag);
				XshTaskQueue.getInstance().submit(pWTask.getRequestKey(), pWTask, false);
			}else{
				if(uploadSourceBackground(wu)==false){
					PostWTask pWTask = new PostWTask(CreateActivity.this, sW, wu, sCategoryID, sTopicID, hideGeo, source_url, isauto,source_tag);
					XshTaskQueue.getInstance().submit(pWTask.getRequestKey(), pWTask, false);
				}
			}
			HSApplication.getInstance().imageLoader.resume();
		}
	}
	
	/**
	 * Writes sWBackground as JPEG at quality 30 to "source_bg" and queues a PostSourceTask
	 * carrying both file URIs. Returns true only once the task is queued; a failed open, or an
	 * IOException on flush or close returned from the finally block, gives false.
	 */
	private boolean uploadSourceBackground(final Uri wurl){
		FileOutputStream fos = null;
		File wd = HSHelper.getTempXSImageDir();
		wd.mkdir();
		File sourceBackgroundFile = new File(wd, "source_bg");
		try {
			fos = new FileOutputStream(sourceBackgroundFile);
			sWBackground.compress(Bitmap.CompressFormat.JPEG, 30, fos);
			MyLog.i("upload source bg file is " + sourceBackgroundFile.getAbsoluteFile());
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			if (pd != null) {
				pd.dismiss();
			}
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		
		Uri sourceurl = Uri.fromFile(sourceBackgroundFile);
		PostSourceTask pST = new PostSourceTask(CreateActivity.this,sW,wurl,sCategoryID,sTopicID,hideGeo,sourceurl);
		XshTaskQueue.getInstance().submit(pST.getRequestKey(), pST, false);
		return true;
	}
	
	/**
	 * Registered in onCreate and removed in onDestroy; the trigger action only logs.
	 */
	private BroadcastReceiver mMainReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BIF_TRIGGER_POST_WHISPER)) {
				MyLog.i("CMainFragment onResume ... ");
			} else if (intent.getAction().equals("post_whisper_finished")) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// A missing extra counts as success. Only a successful post returns RESULT_OK and
				// finishes; after a failure the composed post stays for another try.
				boolean success = intent.getBooleanExtra("intent_params_is_post_success", true);
				if(success){
					// The toast text depends on whether the draft was a reply.
					if(sW.getCommentToId() == -1) {
						HSHelper.t("发布成功", CreateActivity.this);
					} else{
						HSHelper.t("回复成功", CreateActivity.this);
					}
					CreateActivity.this.setResult(RESULT_OK);
					finish();
				}
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through gBack, so a step fragment can take it first; every key press returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gBack();
		}

		return false;
	}
}
