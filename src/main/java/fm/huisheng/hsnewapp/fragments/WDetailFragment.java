/*
 * Shows one whisper at a time in a swipeable pager, using the list, position and type passed in
 * the arguments, with a top bar, reply strip and action buttons that can be hidden. Selecting a
 * page calls setW, which fills the labels and queues meta and reply fetches. Their results come
 * back as local broadcasts to mReceiver, but only while the fragment is resumed. Taps, double taps
 * and flings drive the heart, reply, message, report, delete and share actions, and remote results
 * return through onComplete keyed by a request id. When the pager nears its end and a request URL
 * and params were given, LoadMoreTask fetches the next page and appends it to both li and the
 * adapter.
 */
package fm.huisheng.hsnewapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.HSConfig;
import fm.huisheng.hsnewapp.MessageActivity;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.adapter.WPagerNewAdapter;
import fm.huisheng.hsnewapp.adapter.WReplyAdapter;
import fm.huisheng.hsnewapp.api.HSRemote;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.HSRequestListener;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.W.WType;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.task.FetchRepliesTask;
import fm.huisheng.hsnewapp.task.FetchWMetaTask;
import fm.huisheng.hsnewapp.ui.HorizontalListView;
import fm.huisheng.hsnewapp.util.FileUtil;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;
import fm.huisheng.hsnewapp.widget.LoadMoreViewPager;
import fm.huisheng.hsnewapp.widget.LoadMoreViewPager.OnLoadMoreListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the listener for its own buttons and for remote requests, so each HSRemote call
 * that passes this reports back to onComplete.
 */
public class WDetailFragment extends Fragment implements HSRequestListener,
		OnClickListener {

	/**
	 * Argument keys read by setArguments; the trailing comments give the expected value type.
	 * openWhisper fills the list, position, page and type keys.
	 */
	public static final String BUNDLE_PARAMS_SERIALIZABLE_WHISPER_LIST = "bundle_params_serializable_whisper_list";// ArrayList<W>
	public static final String BUNDLE_PARAMS_LIST_POSITION = "bundle_params_list_position";// int
	public static final String BUNDLE_PARAMS_PAGE = "bundle_params_page"; // int
	public static final String BUNDLE_PARAMS_WHISPER_TYPE = "bundle_params_whisper_type"; // int
	public static final String BUNDLE_PARAMS_REQUEST_URL = "bundle_params_request_url"; // String
	public static final String BUNDLE_PARAMS_REQUEST_PARAMS = "bundle_params_request_params"; // Map<String, String>

	/**
	 * Request code used when the reply button starts CreateActivity; onActivityResult matches on
	 * it to update the reply count and refetch replies.
	 */
	public static final int REQUEST_CODE_POST_REPLY = 0xdd;
	private static String sCacheKey;
	/**
	 * Read by scale() to turn BOTTOM_CHROME_HEIGHT into a slide distance for the bottom bar. It
	 * starts at 0, and with 0 scale() returns 0.5.
	 */
	public static float scale;
	static String shorturl;

	WReplyAdapter ra;
	LinearLayout llBot;
	RelativeLayout llTop;

	FrameLayout llActions;

	@Override
	public void setArguments(Bundle args) {

		// The list, position and type come only from the arguments here. onCreate may replace them,
		// and the request URL and params, with values from the saved state.
		li = (ArrayList<W>) args
				.getSerializable(BUNDLE_PARAMS_SERIALIZABLE_WHISPER_LIST);
		liPosition = args.getInt(BUNDLE_PARAMS_LIST_POSITION, 0);
		// -1 means no type was passed, which leaves wt null; any other value is taken as a WType
		// ordinal, the form openWhisper and onSaveInstanceState write.
		int wtype = args.getInt(BUNDLE_PARAMS_WHISPER_TYPE, -1);
		if (wtype > -1) {
			wt = WType.values()[wtype];
		}
		// Pages are 1-based: LoadMoreTask asks for liPage + 1, so the default of 1 makes the first
		// load-more request ask for page 2.
		liPage = args.getInt(BUNDLE_PARAMS_PAGE, 1);

		// Both request keys are optional; without either one onLoadMore never starts a task, and
		// the pager shows only the list it was given.
		if (args.containsKey(BUNDLE_PARAMS_REQUEST_URL)) {
			mRequestUrl = args.getString(BUNDLE_PARAMS_REQUEST_URL);
		}
		if (args.containsKey(BUNDLE_PARAMS_REQUEST_PARAMS)) {
			mRequestParams = (HashMap<String, Object>) args
					.getSerializable(BUNDLE_PARAMS_REQUEST_PARAMS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MyLog.d("WDetailFragment onCreateView()");
		View root = inflater.inflate(R.layout.fragment_detail, null);

		// setW and the chrome animations use these views, so setW can only fill labels once this
		// method has run.
		tvHearts = (TextView) root.findViewById(R.id.w_hearts);
		tvReplies = (TextView) root.findViewById(R.id.w_replies);
		tvUser = (TextView) root.findViewById(R.id.w_user);
		mTopicLayout = (LinearLayout) root.findViewById(R.id.ly_topics);
		tvLocation = (TextView) root.findViewById(R.id.w_location);
		tvTs = (TextView) root.findViewById(R.id.w_timestamp);
		llTop = (RelativeLayout) root.findViewById(R.id.w_top);
		llBot = (LinearLayout) root.findViewById(R.id.w_bot);

		svReplies = (HorizontalListView) root.findViewById(R.id.sv_replies);
		svRepliesOuter = (FrameLayout) root.findViewById(R.id.sv_replies_outer);
		llActions = (FrameLayout) root.findViewById(R.id.w_actions);
		noReplies = (LinearLayout) root.findViewById(R.id.ww_empty_view);
		replyLoading = (LinearLayout) root.findViewById(R.id.ww_reply_loading);

		mViewPager = (LoadMoreViewPager) root.findViewById(R.id.w_gallery);
		mViewPager.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Load-more needs both the URL and the params. A running task blocks a new one, so
				// the same page is not fetched twice at once; a task that is still pending is
				// cancelled and replaced.
				if (mRequestUrl != null && mRequestParams != null) {
					if (mLoadMoreTask == null
							|| mLoadMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
						if (mLoadMoreTask != null
								&& mLoadMoreTask.getStatus() == AsyncTask.Status.PENDING) {
							mLoadMoreTask.cancel(true);
						}
						mLoadMoreTask = new LoadMoreTask();
						mLoadMoreTask.execute();
					}
				}

			}
		});

		mBtnFlag = (ImageButton) root.findViewById(R.id.w_flag);
		mBtnShout = (Button) root.findViewById(R.id.shout);
		mBtnHeat = (ImageButton) root.findViewById(R.id.w_heart);
		mBtnReply = (ImageButton) root.findViewById(R.id.w_reply);
		mBtnMessage = (ImageButton) root.findViewById(R.id.w_message);
		mHideGuide = (FrameLayout) root.findViewById(R.id.help_double_hit_2_heart);

		mBtnFlag.setOnClickListener(this);
		mBtnShout.setOnClickListener(this);
		mBtnHeat.setOnClickListener(this);
		mBtnReply.setOnClickListener(this);
		mBtnMessage.setOnClickListener(this);
		mHideGuide.setOnClickListener(this);

		// Pops this fragment when the manager has back-stack entries, and otherwise finishes the
		// hosting activity.
		root.findViewById(R.id.w_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (WDetailFragment.this.getFragmentManager()
								.getBackStackEntryCount() > 0) {
							WDetailFragment.this.getFragmentManager()
									.popBackStack();
						} else {
							WDetailFragment.this.getActivity().finish();
						}
					}
				});
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		MyLog.d("WDetailFragment onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

		// Keeps two pages on each side of the current one alive, so neighbouring pages are already
		// built when the user swipes.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {
				// Starting a drag hides the chrome at once if the top bar is visible; idle and
				// settling need no action.
				switch (i) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					if (llTop.isShown()) {
						hideChrome();
					}
					break;
				case ViewPager.SCROLL_STATE_IDLE:
				case ViewPager.SCROLL_STATE_SETTLING:
				default:
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int i) {
				W tw = null;
				// The pager index is also used as an index into li. This holds only while li and
				// the adapter receive the same appends and removals.
				liPosition = i;
				tw = li.get(i);
				if (tw != null && isAdded()) { // only update while attached
					setW(tw);
				}
			}
		});

		// Built here and fed by touchListener, which the pager adapter receives, so touches on any
		// page reach this detector.
		gestureDetector = new GestureDetector(getActivity(),
				new SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent event) {
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						toggleChrome();
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Only a mostly vertical fling toggles the chrome. A mostly horizontal one
						// returns false, so the touch is reported as not handled.
						if (Math.abs(velocityY) > Math.abs(velocityX)) {
							toggleChrome();
							return true;
						}
						return false;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						Statistics.ButtonClick.DetailPage
								.event("double_hit_to_heart");
						Log.v("W", "Got double tap");
						Log.v("W", "Heart pinged");
						// The like is applied locally first (flag and count) and then sent.
						// isLiked blocks a second request for the same whisper, and the hearts
						// label is updated once onComplete handles the reply.
						if (!w.isLiked()) {
							w.setLiked(true);
							w.heart();
							HSRemote.remote().heart(w, WDetailFragment.this);
						}
						return true;
					}
				});
		wp = new WPagerNewAdapter(getFragmentManager(), touchListener);
		if (li != null) {
			wp.appendItemsData(li);
		}

		mViewPager.setAdapter(wp);
		wp.notifyDataSetChanged();
		// setCurrentItem is called only when the adapter has pages; liPosition comes from the
		// arguments or the saved state.
		if (wp.getCount() > 0) {
			mViewPager.setCurrentItem(liPosition);
		}

		svReplies.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Stores which reply was tapped under the current whisper's id. When that
				// whisper's replies are later refetched with the refresh flag, the strip can
				// scroll back to it. The tapped reply then opens in a new detail fragment built
				// over the reply list.
				mRePosQueue.put(w.getId(), i);
				openWhisper(mReplyAdapter.getAllData(), i, 1);
			}
		});

		// The chrome starts hidden. A single tap or a vertical fling shows it, and onResume shows
		// it on every resume after the first.
		llTop.setVisibility(View.GONE);
		svReplies.setVisibility(View.GONE);
		svRepliesOuter.setVisibility(View.GONE);
		llActions.setVisibility(View.GONE);

		noReplies.setVisibility(View.GONE);

		animating = false;

		// Fills the labels and queues the fetches for the starting page; a negative position
		// leaves w as it was.
		W tw = null;
		if (liPosition >= 0) {
			tw = li.get(liPosition);
		}
		if (tw != null) {
			setW(tw);
		}
		// The reply adapter exists before any replies broadcast can be handled, because the
		// receiver is registered only later, in onResume.
		mReplyAdapter = new WReplyAdapter(getActivity());
		svReplies.setAdapter(mReplyAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		MyLog.d("WDetailFragment onActivityCreated()");
		((ActionBarActivity) getActivity()).getSupportActionBar().hide();
		super.onActivityCreated(savedInstanceState);
		// ShareSDK is started here for use by shout and stopped in onDestroy; a failure is only
		// printed.
		try {
			ShareSDK.initSDK(this.getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getView() is available at this point because onActivityCreated runs after onViewCreated,
		// and the guide methods need it.
		firstTimeGuide();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentManager.enableDebugLogging(true);
		MyLog.d("WDetailFragment onCreate()");
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {

			if (savedInstanceState.containsKey("rli")) {
				li = (ArrayList<W>) savedInstanceState
						.getSerializable("rli");
				liPosition = savedInstanceState.getInt("rposition", 0);
				// The text views are not inflated yet during onCreate, so setW throws once it
				// reaches them. The catch keeps restoration going, and w has already been assigned
				// by then.
				W tw = li.get(liPosition);
				if (tw != null) {
					try {
						setW(tw);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (savedInstanceState.containsKey("rwt")) {
				wt = WType.values()[savedInstanceState.getInt("rwt")];
			}
			if (savedInstanceState.containsKey("share")) {
				share = savedInstanceState.getInt("share");
			}
			// onSaveInstanceState always writes rurl and rparams, so on restore these overwrite
			// whatever the arguments supplied, including with null.
			liPage = savedInstanceState.getInt("rpage", 1);
			mRequestUrl = savedInstanceState.getString("rurl");
			mRequestParams = (HashMap<String, Object>) savedInstanceState.getSerializable("rparams");
		}
	}

	@Override
	public void onResume() {
		MyLog.d("WDetailFragment onResume()");
		super.onResume();
		MobclickAgent.onPageStart("DetailScreen");
		Statistics.PageView.SpecificPage.event("detail");
		// Relies on w having been set by onCreate or onViewCreated.
		currentReplyId = w.getId();

		// Registers for the meta and replies actions that mReceiver handles. The registration is
		// removed in onPause, so results that arrive while paused are not applied.
		IntentFilter filter = new IntentFilter("fetch_w_meta");
		filter.addAction("fetch_whipser_replies");
		LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mReceiver, filter);

		// The first resume leaves the chrome hidden as set in onViewCreated; each later resume
		// slides it in.
		if (!isInit) {
			isInit = true;
		} else {
			showChrome();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DetailScreen");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		MyLog.d("WDetailFragment onSaveInstanceState()");
		super.onSaveInstanceState(state);
		// These keys mirror the ones onCreate reads back. rwt is written only when a type is
		// known.
		state.putSerializable("rli", li);
		state.putInt("rposition", liPosition);
		state.putInt("rpage", liPage);
		if (wt != null) {
			state.putInt("rwt", wt.ordinal());
		}
		state.putInt("share", share);
		state.putString("rurl", mRequestUrl);
		state.putSerializable("rparams", mRequestParams);
	}

	@Override
	public void onStop() {
		MyLog.d("WDetailFragment onStop()");
		super.onStop();
		// When the screen is no longer visible, decoded images and the pager's cached page
		// fragments are dropped to free memory.
		HSApplication.getInstance().imageLoader.clearMemoryCache();
		wp.clearCachedFragments();
	}

	@Override
	public void onDestroyView() {
		MyLog.d("WDetailFragment onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		MyLog.d("WDetailFragment onDestroy()");
		super.onDestroy();
		try {
			ShareSDK.stopSDK(this.getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
	}

	public void toggleChrome() {
		// animating stays true until the 305 ms runnable posted by showChrome or hideChrome clears
		// it, so rapid taps cannot start overlapping animations.
		if (!animating) {
			animating = true;
			if (llTop.isShown()) {

				// Hide
				hideChrome();
				Log.v("wdetail", "is hiding");
			} else {
				Log.v("wdetail", "is showing");
				showChrome();
			}
		}
	}

	/**
	 * Makes the bars visible before animating them. The top bar slides down from one of its own
	 * heights above to its place, and the bottom bar slides up from scale(BOTTOM_CHROME_HEIGHT) of
	 * its own height. Both run for 300 ms, and animating is cleared 5 ms after they end.
	 */
	public void showChrome() {
		llTop.setVisibility(View.VISIBLE);
		llActions.setVisibility(View.VISIBLE);
		TranslateAnimation ta1 = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		ta1.setDuration(300);
		TranslateAnimation ta2 = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, scale(BOTTOM_CHROME_HEIGHT),
				Animation.RELATIVE_TO_SELF, 0);
		ta2.setDuration(300);
		llBot.postDelayed(new Runnable() {
			@Override
			public void run() {
				animating = false;
			}
		}, 305);
		llTop.startAnimation(ta1);
		llBot.startAnimation(ta2);
		svReplies.setVisibility(View.VISIBLE);
		svRepliesOuter.setVisibility(View.VISIBLE);
		currentReplyId = w.getId();
	}

	/**
	 * Plays the reverse slides while the views are still visible. The delayed runnable sets them
	 * GONE afterwards; if they were hidden first, the slide would not be seen. The runnable also
	 * hides the empty-replies view.
	 */
	public void hideChrome() {
		TranslateAnimation ta1 = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		ta1.setDuration(300);
		TranslateAnimation ta2 = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				scale(BOTTOM_CHROME_HEIGHT));
		ta2.setDuration(300);
		llBot.postDelayed(new Runnable() {
			@Override
			public void run() {
				llTop.setVisibility(View.GONE);
				svReplies.setVisibility(View.GONE);
				svRepliesOuter.setVisibility(View.GONE);
				llActions.setVisibility(View.GONE);
				noReplies.setVisibility(View.GONE);
				animating = false;
			}
		}, 305);
		llTop.startAnimation(ta1);
		llBot.startAnimation(ta2);
	}

	/**
	 * Returns a fraction of the bar's own height: 0.5 plus tar times the static scale. For
	 * example, with scale at 0.002, scale(203) is 0.5 + 0.406 = 0.906.
	 */
	float scale(int tar) {
		return 0.5f + tar * scale;
	}

	/**
	 * Pushes a new detail fragment for the given list. The type is always WLatest and no request
	 * URL or params are passed, so that fragment cannot load more pages.
	 */
	public void openWhisper(List<W> li, int position, int page) {
		Bundle args = new Bundle();
		args.putSerializable(
				WDetailFragment.BUNDLE_PARAMS_SERIALIZABLE_WHISPER_LIST,
				(Serializable) li);
		args.putInt(WDetailFragment.BUNDLE_PARAMS_LIST_POSITION, position);
		args.putInt(WDetailFragment.BUNDLE_PARAMS_PAGE, page);
		args.putInt(WDetailFragment.BUNDLE_PARAMS_WHISPER_TYPE,
				W.WType.WLatest.ordinal());
		FragmentUtil.navigateTo(this.getFragmentManager(),
				R.id.layout_fragment_container, new WDetailFragment(), args);
	}

	/**
	 * Only a non-null whisper changes anything. The flag button is looked up through getView(), so
	 * the view must exist. It shows the delete icon when the whisper's did equals the app's did,
	 * matching flag(), which then offers delete instead of report.
	 */
	public void setW(W wr) {
		if (wr != null) {
			w = wr;
			tvHearts.setText("" + wr.getLikeit());
			tvReplies.setText("" + wr.getCommentCount());
			tvUser.setText("" + wr.getNickname());
			tvLocation.setText("" + wr.getLocationStr());
			tvTs.setText("" + wr.timeAgo());

			if (w != null
					&& w.getDid().equals(
							HSApplication.getInstance().getDid())) {
				((ImageButton) getView().findViewById(R.id.w_flag))
						.setImageResource(R.drawable.xs_icon_delete);
			} else {
				((ImageButton) getView().findViewById(R.id.w_flag))
						.setImageResource(R.drawable.xs_flag_icon);
			}

			// The meta fetch runs only while attached. The replies fetch always runs, with the
			// refresh flag set to true, which lets mReceiver restore a stored reply position. Each
			// task is submitted under its own request key.
			if (isAdded()) {
				FetchWMetaTask task = new FetchWMetaTask(w.getId());
				XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
			}

			FetchRepliesTask task = new FetchRepliesTask(w.getId(), wt, true);
			XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
		}
	}

	/**
	 * A plain holder that groups a whisper list with a position, a page and a type.
	 */
	static class CacheData {
		private ArrayList<W> ws;
		private int position;
		private int page;
		private int type;

		public ArrayList<W> getWs() {
			return ws;
		}

		public void setWs(ArrayList<W> ws) {
			this.ws = ws;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public int getPage() {
			return page;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	W w = null;
	TextView tvHearts;
	TextView tvReplies;
	TextView tvUser;

	private LinearLayout mTopicLayout;
	TextView tvLocation;
	TextView tvTs;

	LinearLayout noReplies;
	HorizontalListView svReplies;
	FrameLayout svRepliesOuter;

	LinearLayout replyLoading;
	LoadMoreViewPager mViewPager;
	WPagerNewAdapter wp;

	/**
	 * True while a show or hide is running; toggleChrome sets it and the delayed runnables clear
	 * it.
	 */
	boolean animating;
	boolean shoutVisible;

	/**
	 * The whispers behind the pager, in pager order. LoadMoreTask appends to it and the delete
	 * result removes from it, and each time the adapter is updated to match.
	 */
	ArrayList<W> li;

	/**
	 * Passed to scale() to set how far the bottom bar slides.
	 */
	public static final int BOTTOM_CHROME_HEIGHT = 203;
	private GestureDetector gestureDetector;
	boolean interrupted = false;
	/**
	 * Saved and restored under the key share; -1 until a value is restored.
	 */
	private int share = -1;
	boolean shouldShare = false;
	int liPosition = 0;
	int liPage = 1;
	/**
	 * Created once by delete and then reused; the delete branch of onComplete cancels it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Type of the shown list, passed to the reply fetches; null when no type was given.
	 */
	W.WType wt = null;
	WReplyAdapter mReplyAdapter;

	private ImageButton mBtnFlag, mBtnHeat, mBtnReply, mBtnMessage;
	private Button mBtnShout;
	private FrameLayout mHideGuide;

	/**
	 * Form fields for load-more requests. The value under page is replaced with the next page
	 * number, and every other value is sent as a String.
	 */
	private HashMap<String, Object> mRequestParams;
	private String mRequestUrl;
	/**
	 * Holds the latest load-more task, so onLoadMore can avoid starting a second one while it
	 * runs.
	 */
	private LoadMoreTask mLoadMoreTask;

	/**
	 * Id of the current whisper, set in onResume and whenever the chrome is shown.
	 */
	int currentReplyId = -1;

	String filePath = null;

	/**
	 * False until the first onResume, which tells that method whether to show the chrome.
	 */
	private boolean isInit = false;

	/**
	 * Maps a whisper id to the index of the reply last tapped in its strip; the index is read back
	 * when that whisper's replies refresh.
	 */
	private Map<Integer, Integer> mRePosQueue = new HashMap<Integer, Integer>();

	/**
	 * Passes touches on the pages to the gesture detector.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			try {
				// The detector is created in onViewCreated. Any exception is printed and the touch
				// is reported as not handled.
				result = gestureDetector.onTouchEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};

	/**
	 * Fetches the next page in the background and parses its whispers; onPostExecute merges them
	 * on the UI thread.
	 */
	class LoadMoreTask extends AsyncTask<Void, Void, ArrayList<W>> {

		@Override
		protected ArrayList<W> doInBackground(Void... voids) {
			ArrayList<W> data = new ArrayList<W>();
			Map<String, String> map = new HashMap<String, String>();
			// For example, with liPage 3 and params page=1, uid=7, the request sends page=4 and
			// uid=7. A page key must already be in the params for a page number to be sent at all.
			for (String key : mRequestParams.keySet()) {
				if (key.equals("page")) {
					map.put(key, String.valueOf(liPage + 1));
				} else {
					map.put(key, (String) mRequestParams.get(key));
				}
			}
			JSONObject json = HSRequest.dopost(null, mRequestUrl, map);
			JSONArray arr = null;

			if (json != null) {
				try {
					// Whispers are read from data.data. A missing or malformed field leaves arr
					// null, which is treated the same as an empty page.
					if (json.has("data")) {
						arr = json.getJSONObject("data").getJSONArray("data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (arr != null && arr.length() > 0) {
				// Entries that are not JSON objects, or that convertToW turns into null, are
				// skipped; every whisper kept is marked WLatest.
				for (int i = 0; i < arr.length(); i++) {
					JSONObject whisperJson = null;
					try {
						whisperJson = (JSONObject) arr.get(i);
					} catch (JSONException e) {
						continue;
					} catch (Exception e) {
						e.printStackTrace();
					}
					W w = null;
					if (whisperJson != null) {
						w = HSHelper.convertToW(whisperJson);
					}
					if (w != null) {
						w.setType(WType.WLatest);
						Log.v("wdetail", "added w is " + w);
						data.add(w);
					}
				}
			} else if (getActivity() != null) {
				HSHelper.t("最后一页",
						WDetailFragment.this.getActivity());
			}
			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<W> ws) {
			// li and the pager adapter take the same whispers, leaving out those they already hold
			// (the feed may have moved on), so that pager index i keeps matching li.get(i) in
			// onPageSelected. liPage only advances when the page was not empty, so an empty page
			// is requested again next time.
			if (ws != null && ws.size() > 0 && isAdded()) {
				for (W w : li) {
					ws.remove(w);
				}
				li.addAll(ws);
				liPage++;
				wp.appendItemsData(ws);
			}
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Topic results replace the topic chips, while an empty list keeps the chips already
			// shown. Each chip opens TopicFragment in a new activity for its topic, with page 1
			// selected.
			if (intent.getAction().equals("fetch_w_meta")) {
				List<Topic> topics = (List<Topic>) intent.getSerializableExtra("intent_params_topic_list");
				if (!topics.isEmpty() && mTopicLayout != null && isAdded()) {
					mTopicLayout.removeAllViews();
					for (final Topic topic : topics) {
						TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_topic_cell, null);
						textView.setText(topic.getName());
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("bundle_params_topic", topic);
								bundle.putInt("bundle_params_show_which_page", 1);
								FragmentUtil.navigateToInNewActivity(getActivity(), new TopicFragment(), bundle);
							}
						});
						mTopicLayout.addView(textView);
					}
				}
			}
			else if (intent.getAction().equals("fetch_whipser_replies")) {
				// The reply list replaces the strip's data. If the broadcast carries the refresh
				// flag and a position was stored for the current whisper, the strip scrolls there
				// 100 ms later on the main looper, and only if the fragment is still attached.
				PostResult resultWrapper = (PostResult) intent.getSerializableExtra("intent_params_whisper_replies");
				ArrayList<W> result = (ArrayList<W>) resultWrapper.getResultData();
				final boolean isRefreshPostion = intent.getBooleanExtra("intent_params_refresh_postion", false);
				replyLoading.setVisibility(View.GONE);
				mReplyAdapter.refreshNewItemsData(result);
				if (isRefreshPostion) {
					if (mRePosQueue.containsKey(w.getId())) {
						new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isAdded() && svReplies != null) {
									try {
										svReplies.setSelection(mRePosQueue.get(w.getId()));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}, 100);
					}
				}
				// Shows either the strip or the empty view, depending on whether the adapter holds
				// any replies.
				if (!mReplyAdapter.isEmpty()) {
					svReplies.setVisibility(View.VISIBLE);
					noReplies.setVisibility(View.GONE);
				} else {
					svReplies.setVisibility(View.GONE);
					noReplies.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Dispatches on the request id. The success path of 13 and the branches for 14, 23 and 30 post
	 * their view work through runOnUiThread, so it runs on the UI thread whichever thread delivers
	 * the callback.
	 */
	@Override
	public void onComplete(int remoteId, final boolean success, JSONObject json) {
		// On failure, the error JSON goes to jsonT. On success, the whispers in data.data are
		// parsed and given type wt; then the strip gets a fresh WReplyAdapter, any stored position
		// is applied, and the strip or the empty view is shown. A result without data.data only
		// logs and returns.
		if (remoteId == 13) {
			if (!success) {
				HSHelper.jsonT(json);
			} else {
				JSONArray arr = null;
				try {
					arr = json.getJSONObject("data").getJSONArray("data");
				} catch (JSONException e) {
					Log.v("v", "not data in json result");
					return;
				}
				JSONObject whisperJson = null;
				for (int i = 0; i < arr.length(); i++) {
					try {
						whisperJson = (JSONObject) arr.get(i);
					} catch (JSONException e) {
						continue;
					}
					W w = HSHelper.convertToW(whisperJson);
					if (w != null) {
						w.setType(wt);
						Log.v("wdetail", "added w is " + w);
					}
				}

				this.getActivity().runOnUiThread(new Runnable() {
					private WReplyAdapter ra;

					@Override
					public void run() {

						replyLoading.setVisibility(View.GONE);

						if (ra == null) {
							ra = new WReplyAdapter(WDetailFragment.this.getActivity());
						}
						svReplies.setAdapter(ra);
						if (mRePosQueue.containsKey(w.getId())) {
							new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									if (isAdded() && svReplies != null) {
										try {
											svReplies.setSelection(mRePosQueue.get(w.getId()));
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}, 100);
						}
						if (!ra.isEmpty()) {
							svReplies.setVisibility(View.VISIBLE);
							noReplies.setVisibility(View.GONE);
						} else {
							svReplies.setVisibility(View.GONE);
							noReplies.setVisibility(View.VISIBLE);
						}
					}

				});
			}
		} else if (remoteId == 14) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// A failed call, or an isdup flag in data, is treated as a heart already
						// given and only shows a toast. Otherwise the hearts label shows the
						// locally incremented count and the flash view plays R.anim.heart, then
						// hides after 710 ms. Any parsing error shows a toast.
						if (!success
								|| json.getJSONObject("data").getBoolean(
										"isdup")) {
							HSHelper.t("你已经赠送过爱心了");
						} else {
							tvHearts.setText(""
									+ Integer.toString(w.getLikeit()));

							final View heartView = getView().findViewById(
									R.id.w_heart_flash);
							heartView.setVisibility(View.VISIBLE);
							heartView
									.startAnimation(AnimationUtils
											.loadAnimation(
													WDetailFragment.this
															.getActivity(),
													R.anim.heart));
							heartView.postDelayed(new Runnable() {

								@Override
								public void run() {
									heartView.setVisibility(View.GONE);

								}
							}, 710);
						}
					} catch (Exception e) {
						HSHelper.t("数据解析出错");
					}
				}
			});
			Log.v("w", "added heart");
		} else if (remoteId == 21) {
			// Shows a toast only; no state changes.
			HSHelper.t("您已经成功举报了这条内容，我们将尽快进行审核。", getActivity());
		} else if (remoteId == 23) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On success, the id is recorded on the application as deleted, every entry in
					// li with that id is removed, and the application is flagged so the list gets
					// refreshed.
					if (success) {
						HSHelper.t("删除成功..");
						HSApplication.getInstance().addDeletedId(w.getId());
						Iterator<W> it = li.iterator();
						while (it.hasNext()) {
							W itw = it.next();
							if (itw.getId() == w.getId()) {
								it.remove();
							}
						}
						HSApplication.getInstance().setNeedRefreshList(true);
						// For example, with three whispers and liPosition 2, a delete leaves n =
						// 2, so liPosition drops to 1. An empty list finishes the activity.
						int n = li.size();
						if (n == 0) {
							getActivity().finish();
						} else if (liPosition > n - 1) {
							liPosition = n - 1;
						}
						// The pager data is replaced with li so its indices stay in step with li,
						// and w follows the page now shown.
						wp.refreshNewItemsData(li);
						if (wp.getCount() > 0) {
							mViewPager.setCurrentItem(liPosition);
							setW(li.get(liPosition));
						}
					} else {
						HSHelper.t("删除失败..");
					}
					// The dialog opened by delete is cancelled whether the delete succeeded or
					// failed.
					if (progressDialog != null) {
						progressDialog.cancel();
					}
				}
			});
		} else if (remoteId == 30) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (success) {
							// On success, the quota from data is shown and doMessage opens the
							// message screen. On failure, the server's error string is shown, and
							// a malformed reply shows a fixed toast.
							int quota = json.getJSONObject("data")
									.getInt("quota");
							HSHelper.t("今日剩余的私信发送配额数为" + quota + "个");
							doMessage(quota);
						} else {
							HSHelper.t(json.getString("error"));
						}
					} catch (JSONException e) {
						HSHelper.t("服务器端返回配额信息错误");
					}
				}
			});
		}

	}

	/**
	 * The guide shows once per GUIDE_DETAIL_VERSION: the stored version is raised before the guide
	 * is shown, so it stays hidden on later visits until the version goes up. GUIDE_DEBUG forces
	 * it every time.
	 */
	private void firstTimeGuide() {
		int currentGuideVersion = WPrefs.prefs(this.getActivity()).getInt("xs_guide_detail_version", 0);
		if (currentGuideVersion < HSConfig.GUIDE_DETAIL_VERSION || HSConfig.GUIDE_DEBUG) {
			WPrefs.prefs(this.getActivity()).edit().putInt("xs_guide_detail_version", HSConfig.GUIDE_DETAIL_VERSION).commit();
			showGuide();
		}
	}

	public void showGuide() {
		getView().findViewById(R.id.help_double_hit_2_heart).setVisibility(View.VISIBLE);
	}

	/**
	 * Called from onClick when the guide overlay is tapped.
	 */
	public void hideGuide() {
		getView().findViewById(R.id.help_double_hit_2_heart).setVisibility(View.GONE);
	}

	/**
	 * Refuses when the whisper's did is the app's own. Otherwise it asks the server for the
	 * message quota, and the quota branch of onComplete then opens the message screen.
	 */
	public void message() {
		if (w.getDid() != null
				&& w.getDid().equals(HSApplication.getInstance().getDid())) {
			HSHelper.t("无法给自己发送私信");
		} else {
			HSRemote.remote().messageCheckMessageQuota(w.getId(), w.getDid(),
					WDetailFragment.this);
		}
	}

	/**
	 * Logs the share on the server in the background, then builds a share panel for the current
	 * whisper. The panel carries text, a link and an image built from the whisper's image URL,
	 * plus two custom entries, and is then shown.
	 */
	public void shout() {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... ps) {
				// Device id and token are sent only when present, and the response is ignored.
				String url = "https://share.example/api/whisper/logShareCount";
				Map<String, String> params = new HashMap<String, String>();
				HSApplication app = HSApplication.getInstance();
				if (app.getDid() != null) {
					params.put("did", app.getDid());
				}
				if (app.getToken() != null) {
					params.put("token", app.getToken());
				}
				params.put("devicetype", "1");
				params.put("whisper_id", "" + w.getId());
				HSRequest.dopost(null, url, params);
				return null;
			}
		}.execute();

		String shareUrl = "http://share.example/secret/view/" + w.getMid()
				+ "?rc=share";
		final String contentUrl = shareUrl;

		ShareSDK.setNetworkDevInfoEnable(false);
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, "正在分享");
		oks.setTitle(w.getDecorateContent());
		oks.setTitleUrl(shareUrl);
		oks.setText(w.getDecorateContent() + " " + shareUrl);

		// share background with the poster image watermarked onto it
		String imageUrl = "http://image-cdn.example/up_share_bg.jpg"
				+ "?watermark/1/image/"
				+ HSHelper.qiniuSafeEncode(w.getUrl())
				+ "/dissolve/100/gravity/NorthWest/dx/12/dy/16";
		oks.setImageUrl(imageUrl);
		oks.setUrl(shareUrl);
		oks.setComment("这张图片有点特别");
		oks.setSite("小声");
		oks.setSiteUrl("http://share.example/hp/pub?rc=sharesite");

		oks.setSilent(false);
		Bitmap logo = BitmapFactory.decodeResource(getResources(),
				R.drawable.xs_download_icon);

		// Copies the whisper's image from the image loader's disk cache into a gallery folder on
		// external storage, named by the current time in milliseconds. It then broadcasts a media
		// scan so gallery apps pick up the file. If the image is not cached yet, it is loaded
		// first and the same copy runs in onLoadingComplete. With no disk cache, only the panel is
		// closed.
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HSApplication.getInstance().imageLoader.getDiskCache() != null) {
					File sourceFile = DiskCacheUtils.findInCache(
							w.getUrl(),
							HSApplication.getInstance().imageLoader
									.getDiskCache());
					if (sourceFile != null && sourceFile.exists()) {
						String sourcePath = sourceFile.getAbsolutePath();

						File exdir = Environment.getExternalStorageDirectory();
						String gallery_dir = "/DCIM/00_XiaoSheng_Photos";
						File f = new File(exdir.getAbsolutePath() + gallery_dir);

						// Create the gallery directory if it does not exist
						if (f.mkdir() || f.isDirectory()) {
							String filePath = f.getAbsolutePath() + "/"
									+ (new Date().getTime()) + ".jpg";
							HSHelper.copyFile(sourcePath, filePath);
							Intent mediaScanIntent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							File mediaScanFile = new File(filePath);
							Uri contentUri = Uri.fromFile(mediaScanFile);
							mediaScanIntent.setData(contentUri);
							getActivity().sendBroadcast(mediaScanIntent);
							HSHelper.t("海报已保存至 "
									+ f + "文件夹");
						} else {
							HSHelper.t("没有加载SD卡，无法复制...");
						}
					} else {
						HSApplication
								.getInstance()
								.imageLoader
								.loadImage(w.getUrl(),
										new ImageLoadingListener() {
											@Override
											public void onLoadingStarted(
													String s, View view) {
											}

											@Override
											public void onLoadingFailed(
													String s, View view,
													FailReason failReason) {
											}

											@Override
											public void onLoadingComplete(
													String s, View view,
													final Bitmap bitmap) {
												File sourceFile = DiskCacheUtils
														.findInCache(
																w.getUrl(),
																HSApplication
																		.getInstance().imageLoader
																		.getDiskCache());
												String sourcePath = sourceFile
														.getAbsolutePath();

												File exdir = Environment
														.getExternalStorageDirectory();
												String gallery_dir = "/DCIM/00_XiaoSheng_Photos";
												File f = new File(exdir
														.getAbsolutePath()
														+ gallery_dir);

												// Create the gallery directory
												// if it does not exist
												if (f.mkdir()
														|| f.isDirectory()) {
													String filePath = f
															.getAbsolutePath()
															+ "/"
															+ (new Date()
																	.getTime())
															+ ".jpg";
													HSHelper.copyFile(
															sourcePath,
															filePath);
													Intent mediaScanIntent = new Intent(
															Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
													File mediaScanFile = new File(
															filePath);
													Uri contentUri = Uri
															.fromFile(mediaScanFile);
													mediaScanIntent
															.setData(contentUri);
													getActivity()
															.sendBroadcast(
																	mediaScanIntent);
													HSHelper.t("海报已保存至 "
															+ f + "文件夹");
												} else {
													HSHelper.t("没有加载SD卡，无法复制...");
												}
											}

											@Override
											public void onLoadingCancelled(
													String s, View view) {
											}
										});
					}
				}
				// The panel is closed right away, even while an image load is still running.
				oks.finish();
			}
		};
		oks.setCustomerLogo(logo, "下载", l);

		logo = BitmapFactory.decodeResource(getResources(),
				R.drawable.share_more);

		// Sends the cached image through the system chooser with ACTION_SEND. The image is copied
		// to a temp file and that copy is attached, with the whisper text and share link as text.
		// An image that is not cached is loaded first, and the same intent is built once it
		// completes.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HSApplication.getInstance().imageLoader.getDiskCache() != null) {
					File sourceFile = DiskCacheUtils.findInCache(
							w.getUrl(),
							HSApplication.getInstance().imageLoader
									.getDiskCache());

					if (sourceFile != null && sourceFile.exists()) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setType("image/jpeg");
						intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
						intent.putExtra(Intent.EXTRA_TEXT,
								w.getDecorateContent() + " " + contentUrl);
						File tempFile = HSHelper
								.getTempXSImageFile(getActivity()
										.getApplicationContext());
						HSHelper.copyFile(sourceFile.getAbsolutePath(),
								tempFile.getAbsolutePath());
						intent.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(tempFile));
						startActivity(Intent.createChooser(intent, "分享到.."));
					} else {
						HSApplication
								.getInstance()
								.imageLoader
								.loadImage(w.getUrl(),
										new ImageLoadingListener() {
											@Override
											public void onLoadingStarted(
													String s, View view) {
											}

											@Override
											public void onLoadingFailed(
													String s, View view,
													FailReason failReason) {
											}

											@Override
											public void onLoadingComplete(
													String s, View view,
													final Bitmap bitmap) {

												File sourceFile = DiskCacheUtils
														.findInCache(
																w.getUrl(),
																HSApplication
																		.getInstance().imageLoader
																		.getDiskCache());
												Intent intent = new Intent(
														Intent.ACTION_SEND);
												intent.addCategory(Intent.CATEGORY_DEFAULT);
												intent.setType("image/jpeg");
												intent.putExtra(
														Intent.EXTRA_SUBJECT,
														"分享");
												intent.putExtra(
														Intent.EXTRA_TEXT,
														w.getDecorateContent()
																+ " "
																+ contentUrl);
												File tempFile = HSHelper
														.getTempXSImageFile(getActivity()
																.getApplicationContext());
												HSHelper.copyFile(
														sourceFile
																.getAbsolutePath(),
														tempFile.getAbsolutePath());
												intent.putExtra(
														Intent.EXTRA_STREAM,
														Uri.fromFile(tempFile));
												startActivity(Intent
														.createChooser(intent,
																"分享到.."));
											}

											@Override
											public void onLoadingCancelled(
													String s, View view) {
											}
										});
					}
				}
				oks.finish();
			}
		};
		oks.setCustomerLogo(logo, "更多分享", listener);

		// Copies the bundled asset image into a folder on external storage only when the file is
		// absent; later calls reuse the existing file.
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/xiaosheng");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// fallback share image copied from the assets
		final File file = new File(dir, "filter_jingdian.jpg");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			AssetManager am = getActivity().getAssets();
			try {
				FileUtil.copyFdToFile(am
						.openFd("filter_jingdian.jpg")
						.getFileDescriptor(), file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// For the platforms in the first check, the image path is the cached poster when found,
		// else the asset copy; when the disk cache is null, no path is set. For the platform in
		// the second check, SSO is turned on and the text gets a tag prefix and a mentions suffix.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform,
					Platform.ShareParams paramsToShare) {
				String n = platform.getName();
				Log.v("wdetail", n);
				if (n.equals("Wechat") || n.equals("WechatMoments")
						|| n.equals("Email") || n.equals("ShortMessage")
						|| n.equals("Evernote")) {
					if (HSApplication.getInstance().imageLoader.getDiskCache() != null) {
						File sourceFile = DiskCacheUtils.findInCache(
								w.getUrl(),
								HSApplication.getInstance().imageLoader
										.getDiskCache());
						if (sourceFile != null && sourceFile.exists()) {
							paramsToShare.imagePath = sourceFile
									.getAbsolutePath();
						} else {
							paramsToShare.imagePath = file.getAbsolutePath();
						}
					}
				} else if (n.equals("SinaWeibo")) {
					platform.SSOSetting(true);
					paramsToShare.text = "#小声#" + paramsToShare.text + "@example_app @example";
				}
			}
		});
		oks.show(this.getActivity());
	}

	/**
	 * For the viewer's own whisper, a confirm dialog leads to delete. For anyone else's, a list of
	 * reasons sends the chosen one with the whisper's id and image URL. The cancel buttons have
	 * null listeners and just close the dialog.
	 */
	public void flag() {
		DialogInterface.OnClickListener negLis = null;
		DialogInterface.OnClickListener posLis = null;
		if (w != null
				&& w.getDid().equals(HSApplication.getInstance().getDid())) {
			posLis = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					delete();
				}
			};
			new AlertDialog.Builder(getActivity()).setTitle("删除这张海报")
					.setMessage("请确认").setNegativeButton("取消", negLis)
					.setCancelable(true).setPositiveButton("确定", posLis)
					.create().show();
		} else {

			final String[] items = { "暴力", "色情", "商业广告", "其他违规内容" };
			new AlertDialog.Builder(getActivity())
					.setTitle("举报这张海报, 请说明举报的原因")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int pos) {
							HSRemote.remote().report(items[pos], w.getId(),
									w.getUrl(), WDetailFragment.this);
						}
					}).setCancelable(true).setNegativeButton("取消", negLis)
					.create().show();
		}
	}

	/**
	 * Hides the chrome and shows a progress dialog the user cannot dismiss. It stays open until
	 * onComplete handles the delete result and cancels it.
	 */
	public void delete() {
		Statistics.ButtonClick.DetailPage.event("delete");

		int wid = w.getId();
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
		}

		hideChrome();

		progressDialog.setMessage("删除海报中... ");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		HSRemote.remote().delete(wid, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a reply is posted, the count is raised locally and the replies are refetched with
		// the refresh flag false, so no stored strip position is applied. A cancelled result
		// returns before super; any other request code goes straight to super.
		switch (requestCode) {
		case REQUEST_CODE_POST_REPLY:
			if (resultCode == Activity.RESULT_OK) {
				w.setCommentCount(w.getCommentCount() + 1);
				tvReplies.setText(w.getCommentCount() + "");
				FetchRepliesTask task = new FetchRepliesTask(w.getId(), wt, false);
				XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public W getW() {
		return w;
	}

	public WType getWt() {
		return wt;
	}

	/**
	 * Starts MessageActivity with the current whisper as the w extra.
	 */
	public void doMessage(int quota) {
		Intent i = new Intent(getActivity(), MessageActivity.class);
		i.putExtra("w", w);
		startActivity(i);
	}

	@Override
	public void onClick(View view) {
		// Matches the tapped view by identity against the fields set in onCreateView. Every action
		// except hiding the guide is first logged as a button event, and the heart path matches
		// the double-tap path.
		if (view == mBtnFlag) {
			Statistics.ButtonClick.DetailPage.event("report");
			flag();
		} else if (view == mBtnShout) {
			Statistics.ButtonClick.DetailPage.event("share");
			shout();
		} else if (view == mBtnHeat) {
			Statistics.ButtonClick.DetailPage.event("heart");
			if (!w.isLiked()) {
				w.setLiked(true);
				w.heart();
				HSRemote.remote().heart(w, WDetailFragment.this);
			}
		} else if (view == mBtnReply) {
			Statistics.ButtonClick.DetailPage.event("reply");
			Intent intent = new Intent(getActivity(), CreateActivity.class);
			intent.putExtra("fs", 1);
			intent.putExtra("w", w);
			startActivityForResult(intent, REQUEST_CODE_POST_REPLY);
		} else if (view == mBtnMessage) {
			Statistics.ButtonClick.DetailPage.event("message");
			message();
		} else if (view == mHideGuide) {
			hideGuide();
		}
	}
}
