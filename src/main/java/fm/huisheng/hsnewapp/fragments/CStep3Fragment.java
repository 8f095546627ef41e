/*
 * Runs the last step of a create flow. It shows a preview of the host CreateActivity's final
 * bitmap, lets the user pick an optional topic and a location label, and writes those choices into
 * fields of the host (sTopicID, sAddressString, hideGeo). After the activity is created, it either
 * shows the fixed topic or fetches the user's topics in the background. It also either uses a
 * location fix that is already known or registers for one. A fix is resolved to addresses by a
 * ParseAddressTask, whose result arrives as a local "parse_address" broadcast that is only
 * received between onResume and onPause.
 */
package fm.huisheng.hsnewapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.api.ApiResponse;
import fm.huisheng.hsnewapp.api.HSRequest;
import fm.huisheng.hsnewapp.api.PostResult;
import fm.huisheng.hsnewapp.data.Topic;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.task.ParseAddressTask;
import fm.huisheng.hsnewapp.util.FragmentUtil;
import fm.huisheng.hsnewapp.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements WLocationListener so it can be added to WLocation.ls and called back through
 * gotLocation or noLocation.
 */
public class CStep3Fragment extends CStepBaseFragment implements WLocation.WLocationListener {

	private ImageView mBtnTopicRemove;
	private TextView mTopicText;
	private ImageView mPreviewIV;
	private Spinner spinner;

	/**
	 * Only inflates the layout and keeps view references. Wiring that needs the host activity
	 * waits for onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_create_s3_archive,
				container, false);

		mBtnTopicRemove = (ImageView)view.findViewById(R.id.tag_cancel);
		mTopicText = (TextView) view.findViewById(R.id.tv_tag);
		mPreviewIV = (ImageView) view.findViewById(R.id.wc_preview);
		
		spinner = (Spinner) view.findViewById(R.id.wc_locspinner);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTopic();
		initLocationEvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CreateArchiveScreen");
    	Statistics.PageView.SpecificPage.event("create_archive");
    	
		// The receiver lives only while resumed, so an address broadcast sent while paused never
		// reaches the spinner. onReceive acts only on "parse_address".
		IntentFilter filter = new IntentFilter();  
	    filter.addAction("parse_address"); 
	    filter.addAction("post_whisper_finished");
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAddressPaser, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CreateArchiveScreen");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAddressPaser);
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean gBack() {
		return false;
	}

	/**
	 * Returns true on both paths. An unregistered user is sent to PIN registration first, and the
	 * post happens later in onActivityResult.
	 */
	@Override
	public boolean gNext() {
		if (WPrefs.isRegistered(getActivity())) {
			getCreateActivity().postWhisper();
		} else {
			FragmentUtil.navigateToInNewNoActionBarActivityForResult(this, PinRegisterFragment.INTENT_REQUEST_CODE_SUCCESS, new PinRegisterFragment(),
					null);
		}

		return true;
	}

	/**
	 * The right button reads as finish for registered users and as next otherwise, because gNext
	 * still has to register them.
	 */
	@Override
	public void gRefresh() {
		if (WPrefs.isRegistered(getActivity())) {
			getCreateActivity().setRightButtonText("完成");
		} else {
			getCreateActivity().setRightButtonText("下一步");
		}
		mPreviewIV.setImageBitmap(getCreateActivity().sTextImageView
				.getFinalBitmap());

		// Resets to the placeholder only after FeedTopicTask found no topics, because
		// hasFavorTopic starts true.
		if (isAdded() && !hasFavorTopic)
			mTopicText.setText("添加至专辑 (可选)");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.i("CStep3Fragment onActivityResult : \n" + "requestCode : \n"
				+ requestCode + "resultCode : \n" + resultCode);
		switch (requestCode) {
		// There is no break, so RESULT_OK and other codes fall through to super. Only
		// RESULT_CANCELED returns early.
		case PinRegisterFragment.INTENT_REQUEST_CODE_SUCCESS: {
			if (resultCode == Activity.RESULT_OK) {
				getCreateActivity().postWhisper();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stays true unless FeedTopicTask gets a null or empty topic list.
	 */
	private boolean hasFavorTopic = true;

	private void initLocationEvent() {

		mAddressAdapter = new WLocationAdapter(getActivity());
		mAddressAdapter.setNotifyOnChange(true);
		spinner.setAdapter(mAddressAdapter);
		mAddressAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt("请选择你的位置");
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen label is stored directly on the host. Picking the "隐藏地点" entry sets
				// hideGeo to 1, and any other entry sets it to 0.
				getCreateActivity().sAddressString = (String) parent.getItemAtPosition(position);
				if (getCreateActivity().sAddressString != null && getCreateActivity().sAddressString.equals("隐藏地点"))
					getCreateActivity().hideGeo = 1; // 1表示隐藏地点，0表示公开地点。
				else
					getCreateActivity().hideGeo = 0;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		// WLocation.l holds a fix that is already known, which lets the address lookup start at
		// once.
		if (WLocation.l!=null) {
			gotLocation(WLocation.l);
		} else {
			// Until a fix arrives, the spinner shows the cached city from prefs, or "未知地点" if none
			// is saved.
			WLocation.ls.add(this);
			String cachedCity = WPrefs.prefs(AppContext.getContext())
					.getString("cached_city", "未知地点");
			mAddressAdapter.clear();
			mAddressAdapter.add(cachedCity);
			mAddressAdapter.notifyDataSetChanged();
			// If WLocation.getLocation() returns false, the location row is hidden entirely.
			if (!WLocation.getLocation()) {
				getView().findViewById(R.id.wc_locspinner).setVisibility(View.GONE);
				getView().findViewById(R.id.wc_loctitle).setVisibility(View.GONE);
				this.location=false;
			}
		}
			

	}
	
	private void initTopic() {
		mTopicText.setTextColor(getResources().getColor(R.color.gray_6));
		mBtnTopicRemove.setVisibility(View.GONE);
		mBtnTopicRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 means no topic, the same value used for the "none" dialog entry.
				getCreateActivity().sTopicID = -1;
				mTopicText.setText("添加至专辑（可选）");
				mTopicText.setTextColor(getResources().getColor(R.color.gray_6));
				mBtnTopicRemove.setVisibility(View.GONE);
			}
			
		});
		// When the topic is fixed by the host, only its name is shown. No fetch runs and no picker
		// is attached.
		if (getCreateActivity().sLimitTopic) {
			mTopicText.setText(getCreateActivity().sTopicName);
		} else {
			new FeedTopicTask().executeX();
		}
	}
	
	/**
	 * Records whether a fix was delivered. It is set by gotLocation, and cleared by noLocation or
	 * when getLocation fails.
	 */
	private boolean location;

	@Override
	public void gotLocation(Location location) {
		this.location=true;
		ParseAddressTask task = new ParseAddressTask(getActivity(),
				location.getLatitude(), location.getLongitude());
		// The address result comes back through the "parse_address" broadcast handled by
		// mAddressPaser.
		XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
	}

	@Override
	public void noLocation() {
		this.location=false;
	}

	/**
	 * The cast assumes the host is always CreateActivity.
	 */
	private CreateActivity getCreateActivity() {
		return (CreateActivity) getActivity();
	}

	/**
	 * Fetches the user's topics off the main thread. onPostExecute then builds either a picker
	 * dialog or an explanatory hint on tv_tag.
	 */
	class FeedTopicTask extends XshTaskQueue.ApiAsyncTask {

		@Override
		protected PostResult doInBackground(Void... params) {
			PostResult resultWrapper = new PostResult();
			List<Topic> results = null;
			final String url = "https://app.example/api/topic/getTopicsByDid";
			Map<String, String> data = new HashMap<String, String>();
			HSApplication app = HSApplication.getInstance();
			// did and token are sent only when present. devicetype is always "1".
			if (app.getDid() != null) {
				data.put("did", app.getDid());
			}
			if (app.getToken() != null) {
				data.put("token", app.getToken());
			}
			data.put("devicetype", "1");
			String resultStr = HSRequest.post(getRequestKey(), url, data);
			// If the response is null, result data stays unset, and onPostExecute treats that like
			// an empty list.
			if (resultStr != null) {
				ApiResponse<List<Topic>> resultObj = new ApiResponse<List<Topic>>(
						resultStr);
				results = resultObj.getData(new TypeReference<List<Topic>>() {
				});
				resultWrapper.setResultData(results);
			}

			return resultWrapper;

		}

		@Override
		protected void onPostExecute(final PostResult resultWrapper) {
			List<Topic> result = (List<Topic>) resultWrapper.getResultData();
			MyLog.i("feed topic in create fragment result : "
					+ (result == null ? null : result.size()));
			final List<Topic> filterTopics = new ArrayList<Topic>();
			// With no topics, tapping the label only shows a hint dialog, and hasFavorTopic=false
			// makes gRefresh restore the placeholder.
			if (result == null || result.size() < 1) {
				hasFavorTopic = false;
				mTopicText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CStep3Fragment.this.isAdded()) {
							AlertDialog dialog = new AlertDialog.Builder(getActivity())
									.setMessage(
											"只能将海报添加到已收藏的专辑哦，在“发现”栏目中可以寻找并收藏感兴趣的专辑。")
									.setTitle("友情提示")
									.setNegativeButton("确定", null).setCancelable(true).create();
							dialog.show();
						}
					}
				});
			} else {
				// The dialog is built only if the fragment is still attached, because it needs
				// getActivity() and getView().
				if (CStep3Fragment.this.isAdded()) {

					final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
							getActivity());
					builderSingle.setIcon(R.drawable.ic_launcher);
					builderSingle.setCancelable(true);

					final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
							getActivity(),
							android.R.layout.select_dialog_singlechoice);
					// Row 0 is the "none" entry, and topics with getIseditor()==1 are skipped, so
					// row which maps to filterTopics.get(which-1). Example: topics [A(editor), B,
					// C] give rows [none, B, C], and which=2 selects C.
					arrayAdapter.add("不添加到任何专辑");
					for (Topic topic : result) {
						if (topic.getIseditor() != 1) {
							arrayAdapter.add(topic.getName());
							filterTopics.add(topic);
						}
					}

					builderSingle.setAdapter(arrayAdapter,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String strName = arrayAdapter.getItem(which);
									((TextView) getView().findViewById(
											R.id.tv_tag)).setText(strName);
									if (which == 0) {
										getCreateActivity().sTopicID = -1;
										mBtnTopicRemove.setVisibility(View.GONE);
										mTopicText.setTextColor(getResources().getColor(R.color.gray_6));
									} else {
										getCreateActivity().sTopicID = filterTopics.get(
												which - 1).getId();
										mTopicText.setTextColor(Color.BLACK);
										mBtnTopicRemove.setVisibility(View.VISIBLE);
									}

								}
							});

					// The builder is reused, so each tap shows a fresh dialog with the same rows.
					getView().findViewById(R.id.tv_tag)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (CStep3Fragment.this.isAdded())
										builderSingle.show();
								}
							});
				}
			}

			super.onPostExecute(resultWrapper);
		}

		@Override
		public String getRequestKey() {
			// RequestKey用来标识后台task做的是什么操作
			return "https://app.example/api/topic/getTopicsByDid";
		}

	}
	
	/**
	 * Turns the address list from ParseAddressTask into spinner entries and makes the first
	 * address the current choice on the host.
	 */
	private BroadcastReceiver mAddressPaser = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("parse_address")) {
				MyLog.i(CStep3Fragment.this.getClass().getName() + "\n"
						+ " recived address list and update address spinner adapter.");
				ArrayList<String> addresses = (ArrayList<String>)intent.getSerializableExtra("intent_params_address_list");

				// The hide entry is inserted at index 1 only when there are at least two
				// addresses. Example: [X, Y, Z] becomes [X, "隐藏地点", Y, Z], and [X] stays [X].
				if (addresses!=null&&addresses.size()>0) {
					getCreateActivity().sAddressString = addresses.get(0);
					mAddressAdapter.clear();
					for (int i=0;i<addresses.size();i++) {
						if (i==1) {
							mAddressAdapter.add("隐藏地点");
						}
						mAddressAdapter.add(addresses.get(i));
					}					
				} else {
					// Without addresses, the host's label falls back to "未知地点".
					getCreateActivity().sAddressString = "未知地点";
					mAddressAdapter.add("未知地点");
				}
				
				mAddressAdapter.notifyDataSetChanged();
				// Selects index 0, which matches the sAddressString set above.
				spinner.setSelection(0);
			}
		}
	};
	
	private WLocationAdapter mAddressAdapter;
	
	/**
	 * A string adapter whose first constructor starts with an empty list, filled later by
	 * clear/add calls.
	 */
	public class WLocationAdapter extends ArrayAdapter<String> {
        public WLocationAdapter(Context context){
            super(context,android.R.layout.simple_spinner_item,new ArrayList<String>());    //创建默认的数据集合对象
        }

        /**
         * Uses the enclosing fragment's getActivity() as the context, so the fragment must be
         * attached when this constructor runs.
         */
        public WLocationAdapter(int textViewResourceId, List<String> objects){
            super(getActivity(), textViewResourceId, objects);
        }
    }

}
