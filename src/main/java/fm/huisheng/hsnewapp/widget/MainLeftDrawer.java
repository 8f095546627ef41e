/*
 * Builds the left navigation drawer: menu buttons with unread-count and "new" badges, a nickname
 * greeting and an optional promotional entry. It switches the main fragment container between the
 * home, mine, message and settings sections. A click toggles the host's menu and calls
 * naviToFragment, which either changes the tab of the section already shown or swaps in a new
 * fragment. The mine and message sections must first pass the host's PIN check and finish later in
 * its callback. mCurrentFragment records the last section shown and picks between these paths, and
 * bindHostActivity must be called before any click or navigation.
 */
package fm.huisheng.hsnewapp.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.activity.MainActivity;
import fm.huisheng.hsnewapp.data.AdBlock;
import fm.huisheng.hsnewapp.data.WPrefs;
import fm.huisheng.hsnewapp.fragments.MessageMainFragment;
import fm.huisheng.hsnewapp.fragments.WHomeNewFragment;
import fm.huisheng.hsnewapp.fragments.WMineFragment;
import fm.huisheng.hsnewapp.fragments.WSettingsFragment;
import fm.huisheng.hsnewapp.fragments.WebPageFragment;
import fm.huisheng.hsnewapp.ui.Pin;
import fm.huisheng.hsnewapp.util.FragmentUtil;

import java.util.List;

public class MainLeftDrawer extends FrameLayout implements View.OnClickListener {
	/**
	 * Section ids taken by naviToFragment and returned by getCurrentFragment; a value of -1 in
	 * mCurrentFragment means no section has been shown yet.
	 */
	public static final int FragmentHome = 1;
	public static final int FragmentMine = 2;
	public static final int FragmentMessageMain = 3;
	public static final int FragmentSetting = 4;
	
	private LinearLayout mLeftDrawerWrapper;
	private Button mBtnHome;
	private Button mBtnInbox;
	private Button mBtnNotify;
	private Button mBtnMine;
	private Button mBtnSetting;
	private TextView mNickName;
	private BadgeView mBVMessage;
	private BadgeView mBVNotify;
	private BadgeView mBVSetting;
	private BadgeView mBVActivity;
	private Button mBtnAdBlock;

	/**
	 * Set by bindHostActivity; it supplies the fragment manager, the PIN check and the menu
	 * toggle.
	 */
	private MainActivity mMainActivity;
	private int mCurrentFragment = -1;
	/**
	 * The fragment and arguments prepared by the latest naviToFragment call. They are fields so
	 * the PIN callbacks, which run later, can read and fill them.
	 */
	private Fragment mFragment = null;
	private Bundle bundle = null;

	private LinearLayout mLyAdBlock;
	
	public MainLeftDrawer(Context context) {
		super(context);
		init();
	}

	public MainLeftDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MainLeftDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void bindHostActivity(MainActivity hostActivity) {
		mMainActivity = hostActivity;
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_left_drawer, this);
		mLeftDrawerWrapper = (LinearLayout) findViewById(R.id.left_drawer_wrapper);
		// swallow clicks so they don't reach the content behind the drawer
		mLeftDrawerWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mNickName = (TextView) findViewById(R.id.xs_main_hello_title);
		mBtnHome = (Button) findViewById(R.id.btn_mleft_home);
		mBtnInbox = (Button) findViewById(R.id.btn_mleft_inbox);
		mBtnNotify = (Button) findViewById(R.id.btn_mleft_notify);
		mBtnMine = (Button) findViewById(R.id.btn_mleft_mine);
		mBtnSetting = (Button) findViewById(R.id.btn_mleft_setting);
		
		mLyAdBlock = (LinearLayout) findViewById(R.id.ly_ad_block);
		mBtnAdBlock = (Button) findViewById(R.id.btn_ad_block);
		
		mBtnHome.setOnClickListener(this);
		mBtnInbox.setOnClickListener(this);
		mBtnMine.setOnClickListener(this);
		mBtnSetting.setOnClickListener(this);
		mBtnNotify.setOnClickListener(this);
		// Each badge is built on the application context and anchored at the right edge of its
		// button.
		mBVMessage = new BadgeView(AppContext.getContext(), mBtnInbox);
		mBVMessage.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
		mBVNotify = new BadgeView(AppContext.getContext(), mBtnNotify);
		mBVNotify.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
		mBVSetting = new BadgeView(AppContext.getContext(), mBtnSetting);
		mBVSetting.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
		
		mBVActivity = new BadgeView(AppContext.getContext(), mBtnAdBlock);
		mBVActivity.setBadgePosition(BadgeView.POSITION_CENTER_RIGHT);
		// The settings badge starts visible when the browse-mode preference asks for the tip.
		if (WPrefs.isShowNewForBrowseMode())
			showSettingNewTip();
	}
	
	/**
	 * A null block leaves the promo row as the layout defines it. The "new" badge shows when no
	 * URL is stored or the stored URL differs from this block's. Tapping stores the URL, so the
	 * badge stays off until a block with another URL arrives.
	 */
	public void processAdBlock(final AdBlock adBlock) {
		if (adBlock != null) {
			if (WPrefs.getLeftDrawerAdUrl().equals("") ||
					!WPrefs.getLeftDrawerAdUrl().equals(adBlock.getWeb_url())) {
				// show tips
				showActivityNewTip();
			}
			mLyAdBlock.setVisibility(View.VISIBLE);
			mBtnAdBlock.setText(adBlock.getTitle());
			mBtnAdBlock.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WPrefs.setLeftDrawerAdUrl(adBlock.getWeb_url());
					hideActivityNewTip();
					
					// The query is appended with "?", or "&" when the URL has one already, giving for
					// example url + "?did=<did>&device_type=1&channel=<channel>&ver=<VER>".
					String actUrl = adBlock.getWeb_url();
					StringBuilder sb = new StringBuilder();
					sb.append(actUrl.contains("?") ? "&did=" : "?did=");
					sb.append(HSApplication.getInstance().getDid());
					sb.append("&device_type="); 
					sb.append("1");
					sb.append("&channel=");
					sb.append(WPrefs.prefs(AppContext.getContext()).getString("channel", ""));
					sb.append("&ver=");
					sb.append(HSApplication.VER);
					actUrl += sb.toString();
					
					Bundle bundle = new Bundle();
					bundle.putString("intent_params_key_title", adBlock.getTitle());
					bundle.putString("intent_params_key_doc_url", actUrl);
					// Opens the page in a new activity, with the block's title and the extended
					// URL as arguments.
					FragmentUtil.navigateToInNewActivity(mMainActivity, new WebPageFragment(), bundle);
				}
			});
		}
	}
	
	/**
	 * Zero hides the badge if it is showing. Any other value, negative included, is shown as
	 * decimal text; for example, 12 shows "12".
	 */
	public void showMessageUnreadTips(int nums) {
		if (nums == 0) {
			if (mBVMessage.isShown())
				mBVMessage.hide();
		} else {
			mBVMessage.setText(String.valueOf(nums));
			mBVMessage.show();
		}
	}
	
	/**
	 * Follows the same rule as showMessageUnreadTips, for the notify badge.
	 */
	public void showNotifyUnreadTips(int nums) {
		if (nums == 0) {
			if (mBVNotify.isShown())
				mBVNotify.hide();
		} else {
			mBVNotify.setText(String.valueOf(nums));
			mBVNotify.show();
		}
	}
	
	/**
	 * Labels the settings badge "new"; hideSettingNewTip removes it only if it is showing.
	 */
	public void showSettingNewTip() {
		mBVSetting.setText("new");
		mBVSetting.show(true);
	}
	
	public void hideSettingNewTip() {
		if (mBVSetting.isShown())
			mBVSetting.hide(true);
	}
	
	public void showActivityNewTip() {
		mBVActivity.setText("new");
		mBVActivity.show(true);
	}
	
	public void hideActivityNewTip() {
		if (mBVActivity.isShown())
			mBVActivity.hide(true);
	}
	
	public void refreshNickName() {
		mNickName.setText("你好，" + WPrefs.nickname(getContext().getApplicationContext()));
	}
	
	/**
	 * Defaults to tab 0 and no extra arguments.
	 */
	public void naviToFragment(int fs) {
		naviToFragment(fs, 0);
	}
	
	public void naviToFragment(int fs, int tabIndex) {
		naviToFragment(fs, tabIndex, null);
	}

	/**
	 * When fs is the current section, the fragment manager's fragments are searched for that
	 * section's type. The first one with a view pager gets its tab switched and its button
	 * selected; if none is found, nothing changes. Otherwise a new fragment replaces the
	 * container's content.
	 */
	public void naviToFragment(final int fs, final int tabIndex, final Bundle pbundle) {
		List<Fragment> fl = mMainActivity.getSupportFragmentManager().getFragments();
		// For FragmentSetting this loop matches nothing, so choosing settings again changes
		// nothing.
		if (getCurrentFragment() == fs ) {
			// already showing this section: only switch its tab
			for (Fragment f : fl) {
				if (fs == FragmentHome) {
					if (f instanceof WHomeNewFragment) {
						ViewPager v = ((WHomeNewFragment)f).getViewPager();
						if (v != null) {
							clearAllSelection();
							mBtnHome.setSelected(true);
							v.setCurrentItem(tabIndex);
							return;
						}
					}
				}
				if (fs == FragmentMine) {
					if (f instanceof WMineFragment) {
						ViewPager v = ((WMineFragment)f).getViewPager();
						if (v != null) {
							clearAllSelection();
							mBtnMine.setSelected(true);
							v.setCurrentItem(tabIndex);
							return;
						}
					}
				}
				if (fs == FragmentMessageMain) {
					if (f instanceof MessageMainFragment) {
						ViewPager v = ((MessageMainFragment)f).getViewPager();
						if (v != null) {
							v.setCurrentItem(tabIndex);
							// Tab 0 of the message section belongs to the inbox button; every
							// other tab highlights the notify button.
							if (tabIndex == 0) {
								clearAllSelection();
								mBtnInbox.setSelected(true);
							} else {
								clearAllSelection();
								mBtnNotify.setSelected(true);
							}
							return;
						}
					}
				}
			}
		} else {
			mFragment = null;
			// Each navigation gets a fresh argument bundle. The tab index is written into it only
			// when the new fragment has no view pager yet.
			bundle = new Bundle();
			switch (fs) {
				case FragmentMessageMain: {
					// Both message branches need the PIN. Tab 0 comes from the inbox button and
					// other tabs from notify; the branches differ in the button highlighted and
					// the broadcast action sent.
					if (tabIndex == 0) {
						mMainActivity.getPin().validate(mMainActivity, new Pin.PinValidateListener() {
							@Override
							public void onPinValidate(boolean validated) {
								// When validated is false, the section, selection and fragment all
								// stay as they were.
								if (validated) {
									clearAllSelection();
									mBtnInbox.setSelected(true);
									MainActivity.forceShowPin = false;
									if (mFragment == null) {
										mFragment = new MessageMainFragment();
										// Tab indexes up to 2 are applied or stored; a larger
										// index is neither.
										if (tabIndex <= 2) {
											ViewPager v = ((MessageMainFragment) mFragment).getViewPager();
											if (v != null) {
												v.setCurrentItem(tabIndex);
											} else {
												bundle.putInt("intent_params_selected_tab_index", tabIndex);
											}
										}
									}
									// This is set only after a successful check. A rejected PIN
									// leaves getCurrentFragment on the previous section, so a
									// later tap takes this path again.
									mCurrentFragment = FragmentMessageMain;
									FragmentUtil.replaceFragment(mMainActivity.getSupportFragmentManager(),
											R.id.w_fragment_holder, mFragment, bundle);
									
									// The redirect broadcast is posted 1000 ms later on the main
									// looper, once the new list has registered its receiver.
									new Handler(mMainActivity.getMainLooper()).postDelayed(new Runnable() {
										
										@Override
										public void run() {
											if (pbundle != null && pbundle.containsKey("redirect")) {
												Intent i = new Intent("message_redirect");
												i.putExtra("redirect", pbundle.getInt("redirect"));
												LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(i);
											}
										}
									}, 1000);
								}
							}

							@Override
							public void onHide(boolean validated) {
							}
						});
						
					} else {
						mMainActivity.getPin().validate(mMainActivity, new Pin.PinValidateListener() {
							@Override
							public void onPinValidate(boolean validated) {
								if (validated) {
									clearAllSelection();
									mBtnNotify.setSelected(true);
									MainActivity.forceShowPin = false;
									if (mFragment == null) {
										mFragment = new MessageMainFragment();
										if (tabIndex <= 2) {
											ViewPager v = ((MessageMainFragment) mFragment).getViewPager();
											if (v != null) {
												v.setCurrentItem(tabIndex);
											} else {
												bundle.putInt("intent_params_selected_tab_index", tabIndex);
											}
										}
									}
									mCurrentFragment = FragmentMessageMain;
									FragmentUtil.replaceFragment(mMainActivity.getSupportFragmentManager(),
											R.id.w_fragment_holder, mFragment, bundle);
									
									new Handler(mMainActivity.getMainLooper()).postDelayed(new Runnable() {

										@Override
										public void run() {
											if (pbundle != null && pbundle.containsKey("redirect")) {
												// The notify-side redirect uses a different
												// broadcast action from the inbox one, with the same
												// "redirect" int extra, also after 1000 ms.
												Intent i = new Intent("mine_news_redirect");
												i.putExtra("redirect", pbundle.getInt("redirect"));
												LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(i);
											}
										}
									}, 1000);
								}
							}
							
							@Override
							public void onHide(boolean validated) {
							}
						});
					}
					// Returns because the PIN callback does its own replaceFragment; falling
					// through would replace the container before validation.
					return;
				}
				case FragmentMine: {
					// Mine needs the PIN like the message section does, but it leaves
					// MainActivity.forceShowPin unchanged.
					mMainActivity.getPin().validate(mMainActivity, new Pin.PinValidateListener() {
						@Override
						public void onPinValidate(boolean validated) {
							if (validated) {
								clearAllSelection();
								mBtnMine.setSelected(true);
								if (mFragment == null) {
									mFragment = new WMineFragment();
									if (tabIndex <= 2) {
										ViewPager v = ((WMineFragment) mFragment).getViewPager();
										if (v != null) {
											v.setCurrentItem(tabIndex);
										} else {
											bundle.putInt("intent_params_selected_tab_index", tabIndex);
										}
									}
								}
								mCurrentFragment = FragmentMine;
								FragmentUtil.replaceFragment(mMainActivity.getSupportFragmentManager(),
										R.id.w_fragment_holder, mFragment, bundle);
							}
						}
						
						@Override
						public void onHide(boolean validated) {
						}
					});
					return;
				}
					
				case FragmentSetting: {
					clearAllSelection();
					mBtnSetting.setSelected(true);
					if (mFragment == null) {
						mFragment = new WSettingsFragment();
					}
					mCurrentFragment = FragmentSetting;
					break;
				}
				case FragmentHome:
				// An unknown id falls through to home and records FragmentHome, so
				// getCurrentFragment never returns that id.
				default: {
					clearAllSelection();
					mBtnHome.setSelected(true);
					if (mFragment == null) {
						mFragment = new WHomeNewFragment();
						// Home accepts tab indexes up to 3: tabIndex 3 is used, 4 is not.
						if (tabIndex <= 3) {
							ViewPager v = ((WHomeNewFragment)mFragment).getViewPager();
							if (v != null) {
								v.setCurrentItem(tabIndex);
							} else {
								bundle.putInt("intent_params_selected_tab_index", tabIndex);
							}
						}
					}
					mCurrentFragment = FragmentHome;
					break;
				}
			}
			// Only settings and home reach this point, since the other sections returned above.
			FragmentUtil.replaceFragment(mMainActivity.getSupportFragmentManager(),
					R.id.w_fragment_holder, mFragment, bundle);
		}
	}
	
	/**
	 * Clears all five menu buttons, so only the button the caller selects next stays highlighted.
	 */
	private void clearAllSelection() {
		mBtnHome.setSelected(false);
		mBtnInbox.setSelected(false);
		mBtnMine.setSelected(false);
		mBtnSetting.setSelected(false);
		mBtnNotify.setSelected(false);
	}
	
	public int getCurrentFragment() {
		return mCurrentFragment;
	}
	
	public void onClick(View v) {
		// The menu toggles before navigating, even when the PIN check later stops the navigation.
		mMainActivity.toggleMenu();
		
		// Inbox and notify both open the message section, on tabs 0 and 1; home, mine and settings
		// use tab 0.
		if (v == mBtnHome) {
			naviToFragment(FragmentHome);
			
		} else if (v == mBtnInbox) {
			naviToFragment(FragmentMessageMain, 0);
			
		} else if (v == mBtnNotify) {
			naviToFragment(FragmentMessageMain, 1);
			
		} else if (v == mBtnMine) {
			naviToFragment(FragmentMine);
			
		} else if (v == mBtnSetting) {
			naviToFragment(FragmentSetting);

		}
	}
}
