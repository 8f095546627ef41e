/*
 * Hosts a multi-step screen for composing a post over a picture, or a reply when a parent object
 * arrives in the launching intent. onCreate decodes the intent's image into a 640x920 background
 * and builds the step views. The back and next buttons hand control to the step fragment shown by
 * the ViewFlipper. postWhisper writes the final bitmap to a temp file and queues an upload task. A
 * local broadcast receiver waits for the finish message to close the screen.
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
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.CStepBaseFragment;
import fm.huisheng.hsnewapp.task.PostWTask;
import fm.huisheng.hsnewapp.ui.TextImageView;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Public fields form the shared state that step fragments read and fill before postWhisper sends
 * it.
 */
public class CreateNewActivity extends FragmentActivity {
    public static int mFragmentID = - 1;
    private ViewFlipper mViewFlipper;
    // Widget
    private LinearLayout mBackButton;
    private Button mNextButton;
    // data
    public W sW;
    public Bitmap sWBackground;
    public TextImageView sTextImageView;
    /**
     * Parent being replied to; null means a new post. A saved instance state overrides the intent
     * value.
     */
    public W sPW;
    /**
     * -1 means no topic; passed as is to the upload task.
     */
    public int sTopicID = -1;
    public int sCategoryID = 0;
    public int sFontStyle = 0;
    public int hideGeo = 0;
    public String sContentText;
    public String sAddressString;// add address
    private ProgressDialog pd = null;
    private boolean isPosting = false;
    /** Set once a reply has skipped the first step. */
    private boolean replyStepSkipped = false;
    // Broadcast
    public static final String BIF_TRIGGER_POST_WHISPER = "bif_trigger_post_whisper";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cmain);
        // Registered for the activity's whole life, so a finish broadcast sent while paused is
        // still seen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("post_whisper_finished");
        filter.addAction(BIF_TRIGGER_POST_WHISPER);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMainReciver, filter);
        Intent intent = getIntent();
        HSApplication.getInstance().imageLoader.clearMemoryCache();
        sW = new W();
        if (intent.hasExtra("w")) {
            sPW = (W) intent.getSerializableExtra("w");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("p")) {
            sPW = (W) savedInstanceState.getSerializable("p");
        }
        if (sPW != null) {
            Log.v("W", "We have parent");
        }

        if (intent.hasExtra("c")) {
            sContentText = intent.getStringExtra("c");
            MyLog.i("content text get from intent : " + sContentText);
            if (!TextUtils.isEmpty(sContentText)) {
                sW.setContent(sContentText);
            }
        }
        // Font Style
        if (intent.hasExtra("fs")) {
            sFontStyle = intent.getIntExtra("fs", 0);
        }
        if (intent.hasExtra("topic_id")) {
            sTopicID = intent.getIntExtra("topic_id", -1);
        }
        // Free heap divided by 1000, roughly kilobytes, on the same scale as fileSize below.
        long mem = Runtime.getRuntime().freeMemory() / 1000;
        if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().getPath())) {
            File imageFile = new File(intent.getData().getPath());
            int sampleSize = 1;
            long fileSize = imageFile.length() / 1000;
            Log.v("W", "sampleSize is " + sampleSize);
            // grow the sample size until the decoded file fits into a share of the free memory
            double m = mem / 4.04;
            // Integer division: with mem 8000, m is about 1980, so a 5000 KB file stops at
            // sampleSize 3 (5000/3 = 1666).
            while (fileSize / sampleSize > m) {
                ++sampleSize;
                Log.v("W", "m is " + sampleSize);
            }
            Log.v("W", "Final sampleSize is " + sampleSize);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sampleSize;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            opt.inDither = true;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            sWBackground = BitmapFactory.decodeFile(intent.getData().getPath(), opt);
            // Decode failure returns result code 2 to the caller and skips building the views.
            if (sWBackground == null) {
                setResult(2);
                finish();
            } else {
                // Scales by the larger ratio so both sides reach at least 640x920 and the crop
                // below stays inside the bitmap. For 1280x1000, hRatio 0.92 beats wRatio 0.5,
                // giving 1177x920.
                if (sWBackground.getWidth() != 640 || sWBackground.getHeight() != 920) {
                    float wRatio = 640.0F / sWBackground.getWidth();
                    float hRatio = 920.0F / sWBackground.getHeight();
                    if (hRatio > wRatio) {
                        Bitmap bitmap = Bitmap.createScaledBitmap(sWBackground, (int) (hRatio * sWBackground.getWidth()), 920, true);
                        // createScaledBitmap may return the same instance, which must not be
                        // recycled while still in use.
                        if (sWBackground != bitmap) {
                            sWBackground.recycle();
                            sWBackground = bitmap;
                        }
                    } else {
                        Bitmap bitmap = Bitmap.createScaledBitmap(sWBackground, 640, (int) (wRatio * sWBackground.getHeight()), true);
                        if (sWBackground != bitmap) {
                            sWBackground.recycle();
                            sWBackground = bitmap;
                        }
                    }
                }
                // crop the centered 640x920 area
                Bitmap bitmap = Bitmap.createBitmap(sWBackground, (sWBackground.getWidth() - 640) / 2, (sWBackground.getHeight() - 920) / 2, 640, 920);
                if (sWBackground != bitmap) {
                    sWBackground.recycle();
                    sWBackground = bitmap;
                }

                //initialize view
                initViews();
            }

        } else {
            // Without an image URI there is nothing to compose on, so the screen closes.
            Log.v("Creator", "no img");
            finish();
        }
    }

    /**
     * Must run only after sWBackground is ready, since the first step is refreshed here.
     */
    private void initViews() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.wc_vf);
        mViewFlipper.setInAnimation(this, android.R.anim.fade_in);
        mViewFlipper.setOutAnimation(this, android.R.anim.fade_out);
        mViewFlipper.setClipChildren(true);
        //Back Button
        mBackButton = (LinearLayout) findViewById(R.id.wc_back_container);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gBack();
            }
        });
        //Next Button
        mNextButton = (Button) findViewById(R.id.wc_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gNext();
            }
        });
        //refresh current step
        // Each flipper child's id must equal the id of the CStepBaseFragment it hosts, or this
        // lookup returns null.
        CStepBaseFragment cStepfragment = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
        cStepfragment.gRefresh();
    }

    /**
     * The current step's gNext returns true when it handled the press itself; only on false does
     * the flipper advance, and the newly shown step is refreshed.
     */
    private void gNext() {
        CStepBaseFragment cStepfragment = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
        if (!cStepfragment.gNext()) {
            mViewFlipper.showNext();
            cStepfragment  =  (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
            cStepfragment.gRefresh();
        }
    }

    /**
     * Mirrors gNext: the flipper moves back only when the current step's gBack returns false.
     */
    private void gBack() {
        CStepBaseFragment cStepfragment = (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
        if (!cStepfragment.gBack()) {
            mViewFlipper.showPrevious();
            cStepfragment  =  (CStepBaseFragment) getSupportFragmentManager().findFragmentById(mViewFlipper.getCurrentView().getId());
            cStepfragment.gRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CreateScreen");
        MobclickAgent.onResume(this);
        // When replying, the first resume advances one step, later ones do not.
        if (sPW != null && !replyStepSkipped) {
            replyStepSkipped = true;
            gNext();
        }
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
        // Pairs with the registration in onCreate; leaving it registered would keep this destroyed
        // activity reachable from the broadcast manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMainReciver);
        //Text Image View
        if (sTextImageView != null) {
            sTextImageView.cleanup();
        }
        try {
            // The isRecycled check avoids recycling twice, since the decode path may already have
            // swapped and recycled bitmaps.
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
     * Handles the two actions registered in onCreate; the trigger action is only logged.
     */
    private BroadcastReceiver mMainReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BIF_TRIGGER_POST_WHISPER)) {
                MyLog.i("CMainFragment onResume ... ");
            } else if (intent.getAction().equals("post_whisper_finished")) {
                // A missing extra counts as success. Only a successful post finishes the
                // activity; after a failure the composed post stays for another try.
                boolean success = intent.getBooleanExtra("intent_params_is_post_success", true);
                if (success) {
                    // A comment-to id of -1 picks the new-post message, anything else the reply
                    // message.
                    if (sW.getCommentToId() == -1) {
                        HSHelper.t("发布成功", CreateNewActivity.this);
                    } else {
                        HSHelper.t("回复成功", CreateNewActivity.this);
                    }
                    CreateNewActivity.this.setResult(RESULT_OK);
                    finish();
                }
                // The dialog is dismissed after success and failure alike.
                if (pd != null)
                    pd.dismiss();
            }
        }
    };

    /**
     * Gathers the composed state into sW, saves the rendered image, and queues the upload. The
     * dialog stays up until a post_whisper_finished broadcast arrives.
     */
    public void postWhisper() {
        // Calls made within two seconds of the last accepted one are ignored, whether or not that
        // post finished.
        if (isPosting)
            return;
        isPosting = true;
        Timer timer = new Timer();
        // TimerTask runs on the Timer's own thread after 2000 ms, clearing the guard.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                isPosting = false;
            }
        }, 2000);
        // Only fills the nickname from stored prefs when none was set earlier.
        if (sW.getNickname() == null)
            sW.setNickname(WPrefs.nickname(AppContext.getContext()));
        if (sPW != null) {
            // Links the post to the parent, which turns it into a reply and selects the reply
            // messages.
            sW.setCommentToId(sPW.getId());
        }
        // The dialog is created once and shown again on later calls.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setCancelable(false);
        }
        pd.show();
        //add address
        sW.setLocationStr(sAddressString);
        // Coordinates are attached only when a shared location is already known.
        if (WLocation.l != null) {
            sW.setLat(WLocation.l.getLatitude());
            sW.setLng(WLocation.l.getLongitude());
        }
        String pdMsg;
        if (sW.getCommentToId() == -1) {
            pdMsg = "发布中 ...";
        } else {
            pdMsg = "回复中...";
        }
        pd.setMessage(pdMsg);
        //Write To file and Post To Server
        FileOutputStream fos = null;
        File xiaoshengDir = HSHelper.getTempXSImageDir();
        xiaoshengDir.mkdir();
        // Fixed file name, so each post overwrites the previous temp image before upload.
        File newWhisperFile = new File(xiaoshengDir, "newxiaosheng");
        try {
            fos = new FileOutputStream(newWhisperFile);
            // Requires sTextImageView to have been set by a step before posting. JPEG quality 80.
            sTextImageView.getFinalBitmap().compress(Bitmap.CompressFormat.JPEG, 80, fos);
            MyLog.i("upload file is " + newWhisperFile.getAbsoluteFile());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (pd != null)
                pd.dismiss();
            return;
        } finally {
            // Flush and close run in finally so the file is complete before the upload reads it.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // now go upload task
        Uri fileUrl = Uri.fromFile(newWhisperFile);
        // Category, topic and hideGeo come from the public fields the steps may have changed.
        PostWTask task = new PostWTask(this, sW, fileUrl, sCategoryID, sTopicID, hideGeo);
        XshTaskQueue.getInstance().submit(task.getRequestKey(), task,
                                          false);
        //resume image loader
        HSApplication.getInstance().imageLoader.resume();
    }
}
