/*
 * Handles the first step of a create flow hosted by CreateActivity: a text box capped at 140
 * characters with a live remaining-count label, plus a spinner of place names. gNext copies the
 * text into the activity's sContentText and sW, while the spinner's selection writes
 * sAddressString and hideGeo. Place names come either from a cached city in WPrefs or, once a
 * location is known, from "parse_address" local broadcasts received while the fragment is resumed.
 * Views are bound in onCreateView, the watcher is attached in onViewCreated, and location setup
 * runs in onActivityCreated, which depends on both.
 */
package fm.huisheng.hsnewapp.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.data.WLocation;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.task.ParseAddressTask;
import fm.huisheng.hsnewapp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CStep1Fragment extends CStepBaseFragment implements WLocation.WLocationListener{

	private EditText mEditText;

	private TextView mWatcherTV;

	private static final int POST_MAX_WORD_COUNT = 140;
	private Spinner spinner;
	private WLocationAdapter mAddressAdapter;
	private RelativeLayout mInputWrapper;
	private boolean location;
	private LinearLayout locationLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every view field is bound here and used by later callbacks, none of which null-check
		// them.
		View layout = inflater.inflate(R.layout.activity_create_s1_input, container,
				false);
		mInputWrapper = (RelativeLayout) layout.findViewById(R.id.wc_input);
        mEditText = (EditText) layout.findViewById(R.id.wc_inputtext);
        mWatcherTV = (TextView) layout.findViewById(R.id.wc_text_count);
        spinner = (Spinner) layout.findViewById(R.id.wc_locspinner);
        locationLayout = (LinearLayout) layout.findViewById(R.id.layout_location);
        return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

        mEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the remaining count: for example, 150 characters shows -10 plus a toast,
				// and afterTextChanged then trims the text.
				mWatcherTV.setText(""+(POST_MAX_WORD_COUNT - s.length()));
				if(s.length() > POST_MAX_WORD_COUNT){
					Toast.makeText(getActivity(), "最多只能输入140个字", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > POST_MAX_WORD_COUNT){
					// setText re-enters this watcher with exactly 140 characters, so the trim runs
					// only once. setSelection then moves the caret to the end of the trimmed text.
					mEditText.setText(s.subSequence(0, POST_MAX_WORD_COUNT));
					mEditText.setSelection(POST_MAX_WORD_COUNT);
				}
				
			}
        });
        
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		// onActivityCreated runs after onViewCreated, so the spinner and the location layout are
		// bound before initLocationEvent uses them.
		super.onActivityCreated(savedInstanceState);
		initLocationEvent();
	}
	private CreateActivity getCreateActivity(){
		// The cast is unchecked, so hosting this fragment in any other activity throws
		// ClassCastException.
		return (CreateActivity) getActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CreateInputScreen");
		Statistics.PageView.SpecificPage.event("create_input");
		// The receiver is registered only while resumed and is unregistered in onPause, so
		// broadcasts sent while paused are not delivered here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("parse_address");
		filter.addAction("post_whisper_finished");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAddressPaser, filter);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CreateInputScreen");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAddressPaser);
	}

	@Override
	public boolean gBack() {
		getActivity().finish();
		return true;
	}

	@Override
	public boolean gNext() {
		// Blankness is judged on the text after replaceBlank, but the unmodified text is what gets
		// stored below.
		String str = StringUtil.replaceBlank(mEditText.getText().toString());
		if(str.length() == 0){
			// When the input is blank, shows a toast, stores nothing and returns true.
			Toast.makeText(AppContext.getContext(), "请输入海报内容", Toast.LENGTH_SHORT).show();
			return true;
		}else{
			getCreateActivity().sContentText = mEditText.getText().toString();
			getCreateActivity().sW.setContent(getCreateActivity().sContentText);
			InputMethodManager imm = (InputMethodManager)getActivity()  
	                .getSystemService(Context.INPUT_METHOD_SERVICE);  
	        // Hides the soft keyboard before returning false.
	        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			return false;
		}
	}

	@Override
	public void gRefresh() {
		// If sPW is set, the reply title and hint are used; otherwise the create ones.
		if(getCreateActivity().sPW != null){
			getCreateActivity().setTitle("回复海报");
			mEditText.setHint(R.string.hint_reply);
		}else{
			getCreateActivity().setTitle("创建海报");
			mEditText.setHint(R.string.hint_post);
		}
		// Restores previously stored text, so returning to this step keeps the input.
		if(getCreateActivity().sContentText != null){
			mEditText.setText(getCreateActivity().sContentText);
		}
	}
	
	public class WLocationAdapter extends ArrayAdapter<String>{

		public WLocationAdapter(Context context) {
			// Starts from a fresh ArrayList, so add and clear work; a fixed-size list would reject
			// them.
			super(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
		}
		public WLocationAdapter(int resource, List<String> objects) {
			// This constructor calls getActivity, so it needs the fragment to be attached.
			super(getActivity(), resource, objects);
		}
	}
	@Override
	public void gotLocation(Location location){
		this.location = true;
		// Instead of looking the coordinates up here, this queues a ParseAddressTask on
		// XshTaskQueue under the task's own request key.
		ParseAddressTask task = new ParseAddressTask(getActivity(),location.getLatitude(),location.getLongitude());
		XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);	
	}

	@Override
	public void noLocation() {
		location = false;
	}

	private BroadcastReceiver mAddressPaser = new BroadcastReceiver(){

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "parse_address" is handled; any other action in the filter is ignored.
			if(intent.getAction().equals("parse_address")){
				ArrayList<String> addressList=(ArrayList<String>) intent
						.getSerializableExtra("intent_params_address_list");
				// With one or more addresses, the first becomes the default and "隐藏地点" is inserted
				// at index 1, so [A, B, C] becomes [A, 隐藏地点, B, C]. An empty or missing list
				// appends "未知地点" without clearing.
				if(addressList!=null && addressList.size()>0){
					getCreateActivity().sAddressString = addressList.get(0);
					mAddressAdapter.clear();
					for(int i=0;i<addressList.size();i++){
						if(i == 1){
							mAddressAdapter.add("隐藏地点");
						}
						mAddressAdapter.add(addressList.get(i));
					}
				}else{
					getCreateActivity().sAddressString = "未知地点";
					mAddressAdapter.add("未知地点");
				}
				mAddressAdapter.notifyDataSetChanged();
				// Index 0 is the entry already stored in sAddressString, so the spinner and the
				// activity agree even if no selection callback fires.
				spinner.setSelection(0);
			}
		}
	};
	
	private void initLocationEvent(){
		// The place row is visible only when sPW is set.
		if(getCreateActivity().sPW != null){
			locationLayout.setVisibility(View.VISIBLE);
		}else{
			locationLayout.setVisibility(View.GONE);
		}
		// The adapter is created here and must exist before any parse_address broadcast arrives.
		// The receiver is registered only later, in onResume, which ensures this.
		mAddressAdapter = new WLocationAdapter(getActivity());
		mAddressAdapter.setNotifyOnChange(true);
		spinner.setAdapter(mAddressAdapter);
		mAddressAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt("请选择你的位置");
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Stores whatever label is chosen, including "隐藏地点" or a fallback such as "未知地点".
				getCreateActivity().sAddressString = (String) parent.getItemAtPosition(position);
				// 1 hides the place: only the "隐藏地点" entry sets it, as in CStep3Fragment.
				getCreateActivity().hideGeo = "隐藏地点".equals(parent.getItemAtPosition(position))?1:0;
		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// If WLocation.l already holds a location, address parsing starts at once. Otherwise this
		// fragment waits in WLocation.ls and shows the cached city meanwhile.
		if(WLocation.l != null){
			this.gotLocation(WLocation.l);
		}else{
			WLocation.ls.add(this);
			SharedPreferences prefs = WPrefs.prefs(AppContext.getContext());// 获取缓存的地址名，用于没有获取到定位的时候
			String addressString = prefs.getString(
					"cached_city", "未知地点");
			mAddressAdapter.clear();
			mAddressAdapter.add(addressString);
			mAddressAdapter.notifyDataSetChanged();
		
			// When getLocation returns false, the spinner and its title are hidden. getView is
			// non-null here because onCreateView has already returned the layout.
			if(!WLocation.getLocation()){
				getView().findViewById(R.id.wc_locspinner).setVisibility(View.GONE);
				getView().findViewById(R.id.wc_loctitle).setVisibility(View.GONE);
				location = false;
			}
		}
	}
}
