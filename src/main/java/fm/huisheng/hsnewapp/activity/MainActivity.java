package fm.huisheng.hsnewapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshMessage;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.task.FetchAdBlock;
import fm.huisheng.hsnewapp.task.UserCreateTask;
import fm.huisheng.hsnewapp.ui.Pin;
import fm.huisheng.hsnewapp.widget.MainLeftDrawer;

/**
 * Home screen: the left drawer swaps the section shown in w_fragment_holder, the PIN pad covers
 * the protected sections and the create bar opens CreateActivity for a new post.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Cleared by the drawer after a PIN validation; a right PIN stays valid while the process lives.
	 */
	public static boolean forceShowPin = false;

	private DrawerLayout mDrawerLayout;
	private MainLeftDrawer mLeftDrawer;
	private Pin mPin;
	private View mCreateBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.w_drawer_layout);
		mPin = (Pin) findViewById(R.id.w_pin);
		mPin.init();
		mLeftDrawer = (MainLeftDrawer) findViewById(R.id.w_left_drawer);
		mLeftDrawer.bindHostActivity(this);

		mCreateBar = findViewById(R.id.w_create_bar);
		mCreateBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CreateActivity.class));
			}
		});

		if (savedInstanceState == null) {
			mLeftDrawer.naviToFragment(MainLeftDrawer.FragmentHome);
		}
		mLeftDrawer.refreshNickName();
		// the splash has already fetched the unread counts
		mLeftDrawer.showMessageUnreadTips(XshMessage.getInstance().getUnreadMessages());
		mLeftDrawer.showNotifyUnreadTips(XshMessage.getInstance().getUnreadNotifies());

		UserCreateTask userCreateTask = new UserCreateTask(this);
		XshTaskQueue.getInstance().submit(userCreateTask.getRequestKey(), userCreateTask, false);
		FetchAdBlock fetchAdBlock = new FetchAdBlock(this);
		XshTaskQueue.getInstance().submit(fetchAdBlock.getRequestKey(), fetchAdBlock, false);

		LocalBroadcastManager.getInstance(this).registerReceiver(mUnreadReceiver,
				new IntentFilter("refresh_unread_message"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnreadReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			XshMessage.MSG msg = (XshMessage.MSG) intent.getSerializableExtra("intent_params_unread_message");
			if (msg != null) {
				mLeftDrawer.showMessageUnreadTips(msg.getM());
				mLeftDrawer.showNotifyUnreadTips(msg.getA());
			}
		}
	};

	public Pin getPin() {
		return mPin;
	}

	public MainLeftDrawer getLeftDrawer() {
		return mLeftDrawer;
	}

	public void toggleMenu() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}

	public void hidePin() {
		if (mPin.displayed) {
			mPin.hide(false);
		}
	}

	/**
	 * Shows the action bar whose home button opens the drawer menu.
	 */
	public void showChatMenu() {
		getSupportActionBar().show();
	}

	public void showCreateBar() {
		mCreateBar.setVisibility(View.VISIBLE);
	}

	public void hideCreateBar() {
		mCreateBar.setVisibility(View.GONE);
	}
}
