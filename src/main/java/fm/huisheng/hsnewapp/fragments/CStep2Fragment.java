/*
 * Drives step two of poster creation: choosing the background image, then filters, font style,
 * font family and text color. A background arrives from web search, the gallery, the camera or an
 * auto-matched image list. Picked images are decoded with downsampling, scaled to cover 640x920
 * and center-cropped. The bitmap and the preview TextImageView live on the hosting CreateActivity,
 * and gRefresh redraws from them. Panels are built in onActivityCreated once the view exists.
 * Local broadcasts, registered only between onResume and onPause, deliver font downloads,
 * auto-match results and the chosen auto-match image, while autoMatchMode blocks menus and pickers
 * until gBack or a selection clears it.
 */
package fm.huisheng.hsnewapp.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import fm.huisheng.hsnewapp.AppContext;
import fm.huisheng.hsnewapp.HSApplication;
import fm.huisheng.hsnewapp.HSConfig;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.SearchActivity;
import fm.huisheng.hsnewapp.Statistics;
import fm.huisheng.hsnewapp.XshTaskQueue;
import fm.huisheng.hsnewapp.activity.CreateActivity;
import fm.huisheng.hsnewapp.adapter.SimpleImagePagerAdapter;
import fm.huisheng.hsnewapp.data.HSColor;
import fm.huisheng.hsnewapp.data.HSFont;
import fm.huisheng.hsnewapp.data.HSOneFont;
import fm.huisheng.hsnewapp.service.DownloadService;
import fm.huisheng.hsnewapp.task.ParseText2ImageTask;
import fm.huisheng.hsnewapp.ui.FontFamilyButton;
import fm.huisheng.hsnewapp.ui.TextImageView;
import fm.huisheng.hsnewapp.util.HSHelper;
import fm.huisheng.hsnewapp.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Step 2 of creating a poster: choose the background image, filters, font and colors.
 */
public class CStep2Fragment extends CStepBaseFragment {
	/**
	 * One button per HSFont.li entry, in the same order; the button at index 0 is the one selected
	 * at start.
	 */
	private List<FontFamilyButton> fontFamilyButtons;
	/**
	 * Last font that setFont accepted; gRefresh reapplies it after resetting the preview's paint.
	 */
	private HSOneFont currentFont = HSFont.DEFAULT_FONT;
	/**
	 * The single child row of the filter scroller; each of its children keeps a selection marker
	 * at child index 2.
	 */
	LinearLayout layoutSvfilters;
	/**
	 * Holds three entries, and menuPanels below also holds three; the click handler hides every
	 * panel and then shows one by view id, not by index.
	 */
	private TextView[] editMenus;
	private ViewGroup[] menuPanels;
	/**
	 * True while the auto-match pager is shown; it blocks picker buttons, menu switching and
	 * gNext, and is cleared by gBack or the selection broadcast.
	 */
	private boolean autoMatchMode = false;
	/**
	 * Cache of the last non-empty image list from the text_to_imgs broadcast; the auto button
	 * reuses it instead of submitting a new task.
	 */
	private ArrayList<ParseText2ImageTask.Imgs> mAutoImgs = new ArrayList<>();
	private ImageButton[] fontStyleButtons;
	private ViewPager mImgsPager;
	private FrameLayout mImgsPagerWrapper;
	private SimpleImagePagerAdapter mSimpleImagePagerAdapter;
	/**
	 * Starts on the background menu, so tapping that menu first is ignored as a repeat.
	 */
	private int lastSelectedMenu = R.id.menu_item_change_background;
	/**
	 * Shown over the editing controls while auto-match mode is on, hidden when it ends.
	 */
	private ImageView maskDisable;
	/**
	 * Shown when a text-to-image task is submitted and dismissed when its broadcast arrives or the
	 * first image finishes loading.
	 */
	private ProgressDialog pd;

	/**
	 * Local broadcast action; the receiver leaves auto-match mode on it and takes an optional
	 * source_url extra.
	 */
	public static final String BIF_SELECT_AUTO_MATCH_IMG = "select_auto_match_img";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		View rootView = inflater.inflate(R.layout.activity_create_s2_place, container, false);

		// Assumes the scroll view's only child is the LinearLayout that holds the filter buttons.
		layoutSvfilters = (LinearLayout) ((HorizontalScrollView) rootView.findViewById(R.id.wc_svfilters)).getChildAt(0);
		mImgsPager = (ViewPager) rootView.findViewById(R.id.imgs_pager);
		mImgsPagerWrapper = (FrameLayout) rootView.findViewById(R.id.imgs_pager_wrapper);
		maskDisable = (ImageView)rootView.findViewById(R.id.mask_disable);
		mImgsPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.slide_menu_margin));
		// The preview view is stored on the activity, and every later use in this fragment reaches
		// it through getCreateActivity().
		getCreateActivity().sTextImageView = (TextImageView) rootView.findViewById(R.id.wc_placeview);
		// The adapter starts empty; pages appear only after refreshNewItemsData is called with an
		// image list.
		mSimpleImagePagerAdapter = new SimpleImagePagerAdapter(getFragmentManager());
		mImgsPager.setAdapter(mSimpleImagePagerAdapter);
		return rootView;
	}

	/**
	 * Stays null on devices without OpenGL ES 2.0; the filter listener and onDestroy both check
	 * for that.
	 */
	private GPUImage mGPUImage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is version 2.0.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		if (supportsEs2) {
			mGPUImage = new GPUImage(getActivity());
			Log.v("rainx", "i has gi");
		} else {
			Log.v("rainx", "no gi");
		}

		pd = new ProgressDialog(getActivity());
		pd.setMessage("正在自动配图,请稍候...");
		// Cancelable so the user can dismiss the wait while the task keeps running.
		pd.setCancelable(true);

		// These setup calls use getView(), which exists only after onCreateView, and
		// initFontStyleEvents clicks a style button that needs the preview set there.
		initFilters();
		initFontStyleEvents();
		initEditMenus();
		initFontFamily();
		initFontColor();
		initAuto();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			File imgFile = null;
			// Web search result: the image is read from the shared temp image file.
			if (requestCode == 111) {
				imgFile = HSHelper.getTempXSImageFile(AppContext.getContext());
			} else if (requestCode == 333) {
				// Gallery result: the content Uri is resolved to a file path through its DATA
				// column, reading the first row.
				Uri uri = data.getData();
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(uri,
							filePathColumn, null, null, null);
					if (cursor == null) {
						Toast.makeText(AppContext.getContext(), "获取文件出错", Toast.LENGTH_SHORT).show();
						return;
					}
					int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
					cursor.moveToFirst();
					String picturePath = cursor.getString(columnIndex);
					Log.v("rainx", "file path is " + picturePath);
					imgFile = new File(picturePath);
				} catch (Exception e) {
					Toast.makeText(AppContext.getContext(), "获取文件出错", Toast.LENGTH_SHORT).show();
					return;
				}
			}  else if (requestCode == 222) {
				// Camera result: the camera wrote to the same temp file the camera button handed
				// it via EXTRA_OUTPUT.
				imgFile = HSHelper.getTempXSImageFile(AppContext.getContext());
			}

			// Reached for any other request code: the returned Uri's path becomes the target, and
			// the bundled clean.jpg from the classpath is copied into it in 8 KB chunks before
			// decoding.
			if (imgFile == null) {
				imgFile = new File(data.getData().getPath());
				try {
					InputStream in = getClass().getResourceAsStream("/assets/bg/clean.jpg");
					FileOutputStream fout = new FileOutputStream(imgFile);
					byte[] b = new byte[8192];
					int i;
					while ((i = in.read(b)) != -1) {
						fout.write(b, 0, i);
					}
					fout.close();
					in.close();
				} catch (FileNotFoundException e) {
					HSHelper.t("文件没有找到");
					return;
				} catch (IOException e) {
					HSHelper.t("文件读写错误");
					return;
				}
			}

			// grow the sample size until the file size per sample fits into a share of the free memory
			long len = Runtime.getRuntime().freeMemory() / 1000;
			// Both sizes are in thousands of bytes, so the loop below compares like with like.
			long fileSize = imgFile.length() / 1000;
			int sampleSize = 1;

			Log.v("W", "sampleSize is " + sampleSize);
			// Example: 40,000,000 bytes free gives len 40000, and the limit is 40000/4.04, about
			// 9901; a 30,000,000-byte file gives 30000, which needs sampleSize 4 because 30000/3
			// is 10000, still above the limit, while 30000/4 is 7500.
			while (fileSize / sampleSize > len / 4.04) {
				sampleSize++;
				Log.v("W", "m is " + sampleSize);
			}
			Log.v("W", "Final sampleSize is " + sampleSize);
			// RGB_565 uses two bytes per pixel, and inSampleSize N decodes roughly one pixel in N
			// along each side.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = sampleSize;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			getCreateActivity().sWBackground = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
			// A decode that fails ends the whole activity with result code 2 rather than leaving
			// no background.
			if (getCreateActivity().sWBackground == null) {
				getActivity().setResult(2);
				getActivity().finish();
				return;
			}
			// Scales by the larger factor so both sides reach at least 640x920. For 1280x1600,
			// scaleW is 0.5 and scaleH is 0.575, giving 736x920; for 500x1000, scaleW 1.28 wins,
			// giving 640x1280.
			if (getCreateActivity().sWBackground.getWidth() != 640 || getCreateActivity().sWBackground.getHeight() != 920) {
				//need scale
				float scaleW = (float) 640 / getCreateActivity().sWBackground.getWidth();
				float scaleH = (float) 920 / getCreateActivity().sWBackground.getHeight();
				if (scaleH > scaleW) {
					Bitmap scaledB = Bitmap.createScaledBitmap(getCreateActivity().sWBackground, (int) (getCreateActivity().sWBackground.getWidth() * scaleH), 920, true);
					// createScaledBitmap can return the same instance when no resize is needed, so
					// the old bitmap is recycled only when a new one came back.
					if (getCreateActivity().sWBackground != scaledB) {
						getCreateActivity().sWBackground.recycle();
						getCreateActivity().sWBackground = scaledB;
					}
				} else {
					Bitmap scaledB = Bitmap.createScaledBitmap(getCreateActivity().sWBackground, 640, (int) (getCreateActivity().sWBackground.getHeight() * scaleW), true);
					if (getCreateActivity().sWBackground != scaledB) {
						getCreateActivity().sWBackground.recycle();
						getCreateActivity().sWBackground = scaledB;
					}
				}
			}
			// Center crop to exactly 640x920: 736x920 starts at x 48, y 0, and 640x1280 starts at
			// x 0, y 180.
			Bitmap cropedB = Bitmap.createBitmap(getCreateActivity().sWBackground, (getCreateActivity().sWBackground.getWidth() - 640) / 2, (getCreateActivity().sWBackground.getHeight() - 920) / 2, 640, 920);
			if (getCreateActivity().sWBackground != cropedB) {
				getCreateActivity().sWBackground.recycle();
				getCreateActivity().sWBackground = cropedB;
			}

			// Redraws the preview with the new background; in create mode with initAutoImage still
			// set, it also submits an auto-match task.
			gRefresh();

			// 0 marks a manually picked image; the auto-match selection broadcast sets 2.
			getCreateActivity().isauto = 0;

			// Missing extras reset these fields to empty, so an earlier pick's tag or url does not
			// carry over.
			if (data != null && data.hasExtra("source_tag")) {
				getCreateActivity().source_tag = data.getStringExtra("source_tag");
			} else {
				getCreateActivity().source_tag = "";
			}

			if (data != null && data.hasExtra("source_url")) {
				getCreateActivity().source_url = data.getStringExtra("source_url");
			} else {
				getCreateActivity().source_url = "";
			}
		}
	}

	/**
	 * Wires the four image source buttons; the three pickers report back through onActivityResult
	 * with request codes 111, 333 and 222.
	 */
	private void initAuto() {
		ImageView imgAuto = (ImageView) getView().findViewById(R.id.img_auto);
		ImageView imgNet = (ImageView) getView().findViewById(R.id.img_net);
		ImageView imgGallery = (ImageView) getView().findViewById(R.id.img_gallery);
		ImageView imgCamera = (ImageView) getView().findViewById(R.id.img_camera);

		imgAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In reply mode the fill style is forced by setting sFontStyle to 1 and clicking
				// the fill button.
				if (getCreateActivity().sPW != null) {
					//reply whisper
					getCreateActivity().sFontStyle = 1;
					getView().findViewById(R.id.wc_font_fill).setSelected(true);
					getView().findViewById(R.id.wc_font_fill).performClick();
				}
				// With a cached list, auto-match mode opens at once; otherwise a task is queued
				// and its text_to_imgs broadcast opens the mode later.
				if (mAutoImgs != null && mAutoImgs.size() > 0) {
					autoMatchMode = true;
					maskDisable.setVisibility(View.VISIBLE);
					getCreateActivity().hideRightButton();
					getCreateActivity().setTitle("退出自动配图模式");
					mImgsPagerWrapper.setVisibility(View.VISIBLE);
					mSimpleImagePagerAdapter.refreshNewItemsData(mAutoImgs);
				} else {
					if (pd != null && !pd.isShowing()) {
						pd.show();
					}
					ParseText2ImageTask task = new ParseText2ImageTask(getActivity(), getCreateActivity().sContentText);
					XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
				}
			}
		});

		imgNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pickers are ignored while auto-match mode is on.
				if (!autoMatchMode) {
					Statistics.ButtonClick.ImageFetchType.event("internet");
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					// The photo type is recorded on the application before the picker launches.
					HSApplication.getInstance().setPhotoType(HSConfig.PHOTO_TYPE_NETWORK);
					startActivityForResult(intent, 111);
				}
			}
		});

		imgGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!autoMatchMode) {
					Statistics.ButtonClick.ImageFetchType.event("gallery");
                    /* 开启Pictures画面Type设定为image */
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					HSApplication.getInstance().setPhotoType(HSConfig.PHOTO_TYPE_LOCAL_GALLERY);
                    /* 取得相片后返回本画面 */
					startActivityForResult(intent, 333);
				}
			}
		});

		imgCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!autoMatchMode) {
					Statistics.ButtonClick.ImageFetchType.event("camera");
					File file = HSHelper.getTempXSImageFile(AppContext.getContext());

					filePath = file.getPath();

					Uri imageUri = Uri.fromFile(file);

					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// With EXTRA_OUTPUT the camera writes the full image to this Uri, which
					// onActivityResult reads back for code 222.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					HSApplication.getInstance().setPhotoType(HSConfig.PHOTO_TYPE_CAMERA);
					startActivityForResult(cameraIntent, 222);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CreatePlaceScreen"); //统计页面
		Statistics.PageView.SpecificPage.event("create_place");
		// Broadcasts are received only while resumed; the receiver is removed in onPause, so
		// results sent while paused do not reach this fragment.
		IntentFilter filter = new IntentFilter();
		filter.addAction("fm.huisheng.hsnewapp.action.DOWNLOADED_FONT");
		filter.addAction("text_to_imgs");
		filter.addAction(BIF_SELECT_AUTO_MATCH_IMG);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CreatePlaceScreen"); //统计页面
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the image GPUImage holds once the fragment is destroyed.
		if (mGPUImage != null) {
			mGPUImage.deleteImage();
		}
	}

	/**
	 * Set when a filter click starts and cleared when it ends; any click arriving in between
	 * returns at once.
	 */
	boolean applyingFilter;
	/**
	 * Last filtered bitmap; sWBackground stays unfiltered, so each filter is applied to the
	 * original and not stacked on the previous one.
	 */
	private Bitmap activeB;
	private String filePath;

	private void initFilters() {
		View.OnClickListener lis = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (applyingFilter) {
					return;
				}
				applyingFilter = true;
				final int id = view.getId();
				GPUImageFilter filter = null;
				// Hides every marker, then shows the tapped button's marker at child index 2.
				for (int i = 0; i < layoutSvfilters.getChildCount(); i++) {
					((ViewGroup) layoutSvfilters.getChildAt(i)).getChildAt(2).setVisibility(View.GONE);
				}
				((ViewGroup) view).getChildAt(2).setVisibility(View.VISIBLE);
				switch (id) {
					case R.id.wc_fugu:
						// For fugu, fuchong, hulan, qinglv and jingdian, the curve filter is used
						// even when reading its .acv asset failed.
						GPUImageToneCurveFilter t;
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("fugu.acv"));
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						filter = t;
						break;
					case R.id.wc_fuchong:
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("fuchong.acv"));
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						filter = t;
						break;
					case R.id.wc_chenghong:
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("chenghong.acv"));
							filter = t;
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						break;
					case R.id.wc_hulan:
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("hulan.acv"));
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						filter = t;
						break;
					case R.id.wc_qinglv:
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("qinglv.acv"));
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						filter = t;
						break;
					case R.id.wc_bowu:
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("bowu.acv"));
							filter = t;
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						break;
					case R.id.wc_jingdian:
						t = new GPUImageToneCurveFilter();
						try {
							t.setFromCurveFileInputStream(getActivity().getResources()
									.getAssets().open("jingdian.acv"));
						} catch (IOException e) {
							Log.e("W", e.getLocalizedMessage());
						}
						filter = t;
						break;
					case R.id.wc_carbon:
						// Grayscale and a fixed 1.75 contrast need no asset.
						filter = new GPUImageGrayscaleFilter();
						break;
					case R.id.wc_duibi:
						filter = new GPUImageContrastFilter(1.75f);
						break;
				}
				// A null filter or no GPUImage (no OpenGL ES 2.0) shows the unfiltered background.
				// The filter is null for unknown ids and when the chenghong or bowu curve fails to load.
				if (filter != null && mGPUImage != null) {
					mGPUImage.setFilter(filter);
					// Clears the preview before the filtered bitmap is rendered and set.
					getCreateActivity().sTextImageView.setImageBitmap(null);
					activeB = mGPUImage.getBitmapWithFilterApplied(getCreateActivity().sWBackground);
					// Drops GPUImage's copy of the source image after rendering, so the next
					// filter starts fresh.
					mGPUImage.deleteImage();
					getCreateActivity().sTextImageView.setBitmap(activeB);
				} else {
					getCreateActivity().sTextImageView.setImageBitmap(getCreateActivity().sWBackground);
				}
				applyingFilter = false;
			}
		};
		// The same listener serves every filter button and tells them apart by view id.
		for (int i = 0; i < layoutSvfilters.getChildCount(); i++) {
			layoutSvfilters.getChildAt(i).setOnClickListener(lis);
		}
	}

	private void initFontStyleEvents() {
		// Each button's tag carries its HSFontStyle, which the listener reads to compare and
		// apply.
		fontStyleButtons = new ImageButton[3];
		fontStyleButtons[0] = (ImageButton) getView().findViewById(R.id.wc_font_stroke);
		fontStyleButtons[0].setTag(TextImageView.HSFontStyle.HSStroke);
		fontStyleButtons[1] = (ImageButton) getView().findViewById(R.id.wc_font_fill);
		fontStyleButtons[1].setTag(TextImageView.HSFontStyle.HSFill);
		fontStyleButtons[2] = (ImageButton) getView().findViewById(R.id.wc_font_simple);
		fontStyleButtons[2].setTag(TextImageView.HSFontStyle.HSNormal);

		View.OnClickListener fontStyleOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getCreateActivity().sTextImageView != null) {
					TextImageView.HSFontStyle thisStyle = (TextImageView.HSFontStyle) view.getTag();
					// Tapping the style already active changes nothing.
					if (thisStyle != getCreateActivity().sTextImageView.getStyle()) {
						for (ImageButton ib : fontStyleButtons) {
							ib.setSelected(false);
						}
						view.setSelected(true);
						getCreateActivity().sTextImageView.setStyle((TextImageView.HSFontStyle) view.getTag());
					}
				}
			}
		};

		for (ImageButton ib : fontStyleButtons) {
			ib.setOnClickListener(fontStyleOnClick);
		}
		// 0 = stroke, 1 = fill, 2 = simple
		switch (getCreateActivity().sFontStyle) {
			case 0:
				// The highlight is set directly as well, because the click handler does nothing
				// when the preview already has that style.
				getView().findViewById(R.id.wc_font_stroke).setSelected(true);
				getView().findViewById(R.id.wc_font_stroke).performClick();
				break;
			case 1:
				getView().findViewById(R.id.wc_font_fill).setSelected(true);
				getView().findViewById(R.id.wc_font_fill).performClick();
				break;
			case 2:
				getView().findViewById(R.id.wc_font_simple).setSelected(true);
				getView().findViewById(R.id.wc_font_simple).performClick();
				break;
			// Any other sFontStyle value leaves every button unselected and the preview's style
			// unchanged.
			default:
				break;
		}
	}

	/**
	 * Builds one 30dp swatch per color resource in HSColor.COLORS, with 1dp padding and a 4dp
	 * right margin.
	 */
	private void initFontColor() {
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.wc_color_container);
		int index = 0;
		for (int c : HSColor.COLORS) {
			FrameLayout fl = new FrameLayout(getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, (int) HSHelper.dp2px(4), 0);
			fl.setLayoutParams(lp);
			fl.setPadding((int) HSHelper.dp2px(1),
					(int) HSHelper.dp2px(1),
					(int) HSHelper.dp2px(1),
					(int) HSHelper.dp2px(1));

			View v = new View(getActivity());
			v.setLayoutParams(
					new FrameLayout.LayoutParams(
							(int) HSHelper.dp2px(30),
							(int) HSHelper.dp2px(30)));
			v.setBackgroundResource(c);

			fl.addView(v);

			ll.addView(fl);
			// COLORS_VALUES must run parallel to COLORS and be at least as long, since its entry
			// at the same index becomes the color applied on tap.
			fl.setTag(HSColor.COLORS_VALUES[index]);
			// The color resource id doubles as the view id.
			fl.setId(c);

			fl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag holds the Integer color value stored at the same index.
					getCreateActivity().sTextImageView.setColor((Integer) view.getTag());
				}
			});
			index++;
		}
	}

	private void initFontFamily() {
		fontFamilyButtons = new ArrayList<>();
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.wc_font_family_container);
		for (HSOneFont f : HSFont.li) {
			FontFamilyButton b = new FontFamilyButton(getActivity(), f);
			// Each button's id is its font's drawable resource id; its state reflects whether the
			// font file is already downloaded.
			b.setId(f.getFontDrawableResource());
			if (f.isDownloaded()) {
				b.setState(FontFamilyButton.STATE_NORMAL);
			} else {
				b.setState(FontFamilyButton.STATE_NOT_DOWNLOADED);
			}
			fontFamilyButtons.add(b);
			ll.addView(b);
		}

		// HSFont.li must be non-empty, or get(0) throws here.
		fontFamilyButtons.get(0).setSelected();

		View.OnClickListener onFontFamilyClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final FontFamilyButton activeB = (FontFamilyButton) view;
				// setFont returning false means the font is not available yet; a confirm dialog
				// offers the download and the selection stays unchanged.
				if (getCreateActivity().sTextImageView.setFont(activeB.getFont())) {
					//done
					currentFont = activeB.getFont();
				} else {
					//need download
					new AlertDialog.Builder(getActivity())
							.setTitle("请确认").setMessage("下载该字体大约需要消耗"
							+ activeB.getFont().getFontSize() + "流量，是否继续？").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Marks the button as downloading and starts DownloadService
									// with the font's url and file name; the DOWNLOADED_FONT
									// broadcast later refreshes every button, and the user taps
									// again to apply the font.
									activeB.setState(FontFamilyButton.STATE_DOWNLOADING);
									Intent intent = new Intent(getActivity(), DownloadService.class);
									intent.putExtra("url", activeB.getFont().getUrl());
									intent.putExtra("filename", activeB.getFont().getFileName());
									getActivity().startService(intent);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					}).show();
					return;
				}

				// Deselects every button, then selects only the one just applied.
				for (FontFamilyButton b : fontFamilyButtons) {
					b.cancelSelected();
				}

				activeB.setSelected();
			}
		};

		for (FontFamilyButton b : fontFamilyButtons) {
			b.setOnClickListener(onFontFamilyClick);
		}
	}

	private void initEditMenus() {
		editMenus = new TextView[3];
		editMenus[0] = (TextView) getView().findViewById(R.id.menu_item_change_background);
		editMenus[1] = (TextView) getView().findViewById(R.id.menu_item_font_type);
		editMenus[2] = (TextView) getView().findViewById(R.id.menu_item_font_edit);

		menuPanels = new ViewGroup[3];
		menuPanels[0] = (ViewGroup) getView().findViewById(R.id.create_img_layout);
		menuPanels[1] = (ViewGroup) getView().findViewById(R.id.wc_font_types);
		menuPanels[2] = (ViewGroup) getView().findViewById(R.id.wc_font_styles);

		View.OnClickListener editMenuOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Menu switching is frozen during auto-match mode.
				if (autoMatchMode) {
					return;
				}

				if (lastSelectedMenu == view.getId()) {
					//weirdly it's the same one...
					return;
				}
				lastSelectedMenu = view.getId();

				for (TextView tv : editMenus) {
					tv.setTextColor(Color.BLACK);
					tv.setBackgroundResource(R.color.gray_bg);
				}
				((TextView) view).setTextColor(Color.WHITE);
				view.setBackgroundResource(R.color.purple_dark);
				for (ViewGroup v : menuPanels) {
					v.setVisibility(View.GONE);
				}
				// menu_item_image_edit is not among the three views wired below, so only the first
				// three cases are reached from these taps.
				switch (view.getId()) {
					case R.id.menu_item_change_background:
						getView().findViewById(R.id.create_img_layout).setVisibility(View.VISIBLE);
						break;
					case R.id.menu_item_font_edit:
						getView().findViewById(R.id.wc_font_styles).setVisibility(View.VISIBLE);
						break;
					case R.id.menu_item_font_type:
						getView().findViewById(R.id.wc_font_types).setVisibility(View.VISIBLE);
						break;
					case R.id.menu_item_image_edit:
						getView().findViewById(R.id.wc_svfilters).setVisibility(View.VISIBLE);
						break;
				}
			}
		};

		for (TextView tv : editMenus) {
			tv.setOnClickListener(editMenuOnClickListener);
		}
	}

	@Override
	public boolean gBack() {
		// Returns true only after leaving auto-match mode; otherwise it returns false. The title
		// goes back to the reply or create wording depending on sPW.
		if (autoMatchMode) {
			//exit auto match mode
			autoMatchMode = false;
			mImgsPagerWrapper.setVisibility(View.GONE);
			maskDisable.setVisibility(View.GONE);
			getCreateActivity().showRightButton();
			if (getCreateActivity().sPW != null) {
				getCreateActivity().setTitle("回复海报");
			} else {
				getCreateActivity().setTitle("创建海报");
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean gNext() {
		// In auto-match mode, true is returned and nothing else is done.
		if (autoMatchMode) {
			return true;
		}
		// In reply mode, the whisper is posted only when the preview has text, but true is
		// returned either way; create mode returns false.
		if (getCreateActivity().sPW != null) {
			if (!TextUtils.isEmpty(getCreateActivity().sTextImageView.getText()))
				getCreateActivity().postWhisper();
			return true;
		}
		return false;
	}

	private CreateActivity getCreateActivity() {
		// Null once detached; callers dereference the result directly, so they must run while
		// attached.
		return getActivity() == null ? null : (CreateActivity) getActivity();
	}

	@Override
	public void gRefresh() {
		MyLog.i("content text in step2 refresh : "+getCreateActivity().sContentText);
		// Create mode shows the next label and may submit the auto-match task; reply mode shows
		// the finish label and never submits it.
		if (getCreateActivity().sPW == null) {
			getCreateActivity().setRightButtonText("下一步");
			if (getCreateActivity().initAutoImage) {
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				ParseText2ImageTask task = new ParseText2ImageTask(getActivity(), getCreateActivity().sContentText);
				XshTaskQueue.getInstance().submit(task.getRequestKey(), task, false);
			}
		} else {
			getCreateActivity().setRightButtonText("完成");
		}

		if (getCreateActivity().sTextImageView != null) {
			// Resets the paint, then reapplies the remembered font and current background.
			getCreateActivity().sTextImageView.resetPaint();
			getCreateActivity().sTextImageView.setFont(currentFont);
			getCreateActivity().sTextImageView.setBitmap(getCreateActivity().sWBackground);
			// The text is set 200 ms later on the main looper, and the fragment, preview and
			// content are rechecked then because they may be gone by that time.
			new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if(getCreateActivity() != null && getCreateActivity().sTextImageView != null && getCreateActivity().sW != null) {
						getCreateActivity().sTextImageView.setText(getCreateActivity().sW.getContent());
					}
				}
			}, 200);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a font download, every button rereads its state.
			if (intent.getAction().equals("fm.huisheng.hsnewapp.action.DOWNLOADED_FONT")) {
				HSHelper.t("字体下载成功！");
				for (FontFamilyButton b : fontFamilyButtons) {
					b.updateFontState();
				}
			} else if (intent.getAction().equals("text_to_imgs")) {
				ArrayList<ParseText2ImageTask.Imgs> imgUrls = (ArrayList<ParseText2ImageTask.Imgs>) intent.getSerializableExtra("intent_params_imgs_list");
				// Only a non-empty list replaces the cache, so an empty result keeps the previous
				// images.
				if (imgUrls != null && imgUrls.size() != 0) {
					mAutoImgs.clear();
					mAutoImgs.addAll((ArrayList<ParseText2ImageTask.Imgs>) imgUrls.clone());
				}
				// First run in create mode applies the first returned image straight away instead
				// of opening auto-match mode.
				if (getCreateActivity().initAutoImage && getCreateActivity().sPW == null) {
					//init use auto image
					if (imgUrls != null && imgUrls.size() != 0) {
						HSApplication.getInstance().imageLoader.loadImage(imgUrls.get(0).getUrl(), new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
								// The callback can arrive after the fragment is detached, so the
								// UI is touched only while isAdded().
								if (isAdded()) {
									if (pd != null && pd.isShowing()) {
										pd.dismiss();
									}
									//set active background & top imge
									getCreateActivity().sTextImageView.setBitmap(loadedImage);
									// This bitmap becomes the background without the 640x920
									// scaling and cropping that picked images go through.
									getCreateActivity().sWBackground = loadedImage;
									// Clearing the flag stops later gRefresh calls from submitting
									// the task again.
									getCreateActivity().initAutoImage = false;
								}
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								if (isAdded()) {
									if (pd != null && pd.isShowing()) {
										pd.dismiss();
									}
								}
							}
						});
					} else {
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}
				} else {
					//manually trigger auto match mode, show imgs
					autoMatchMode = true;

					getCreateActivity().hideRightButton();
					getCreateActivity().setTitle("退出自动配图模式");
					mImgsPagerWrapper.setVisibility(View.VISIBLE);
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					maskDisable.setVisibility(View.VISIBLE);

					if (imgUrls != null && imgUrls.size() != 0) {
						mSimpleImagePagerAdapter.refreshNewItemsData(imgUrls);
					}
				}
			} else if (intent.getAction().equals(BIF_SELECT_AUTO_MATCH_IMG)) {
				// source_url changes only when the extra is present; isauto 2 marks an
				// auto-matched choice.
				if(intent.hasExtra("source_url")) {
					getCreateActivity().source_url = intent.getStringExtra("source_url");
				}
				// Leaving auto-match mode here mirrors gBack: the pager and mask are hidden, the
				// right button returns and the title is restored.
				getCreateActivity().isauto = 2;
				//dismiss auto match mode
				autoMatchMode = false;
				mImgsPagerWrapper.setVisibility(View.GONE);
				maskDisable.setVisibility(View.GONE);
				getCreateActivity().showRightButton();
				if (getCreateActivity().sPW != null) {
					getCreateActivity().setTitle("回复海报");
				} else {
					getCreateActivity().setTitle("创建海报");
				}
			}
		}
	};
}
