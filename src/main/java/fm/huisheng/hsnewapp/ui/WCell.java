/*
 * Builds a list-row view in code: a square image area above a metadata row, filled from one W by
 * setW. init lays out the views once. setW then picks a mode from the W's type, and that mode
 * decides what the right-hand metadata text shows. The global WShowMode decides how the image area
 * is filled. In any show mode other than NORMAL, a text overlay is stacked on the image and filled
 * with the W's content, so the show mode must be the same when the cell is built and when it is
 * bound.
 */
package fm.huisheng.hsnewapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import fm.huisheng.hsnewapp.ImageMgr;
import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.XshBgColor;
import fm.huisheng.hsnewapp.data.W;
import fm.huisheng.hsnewapp.data.WShowMode;

/**
 * This is the common class representing square image, text(optional) and few
 * more icons.
 */
public class WCell extends FrameLayout {
	private SquareImageView iv;
	private ProgressBar pb;

	private TextView tvTs;
	private TextView tvHearts;
	private TextView tvReplies;
	private TextView tvText;
	private RelativeLayout llMeta;

	/**
	 * Last W bound by setW and returned by getW; null until the first bind.
	 */
	private W w;

	/**
	 * One of the MODE_* values. Every constructor starts it at MODE_DEFAULT, so setMode skips the
	 * rebuild on a first bind of a default-type W.
	 */
	private int mode;

	/**
	 * Text overlay on the image. init creates it only when the show mode isn't NORMAL, so it is
	 * null in NORMAL mode.
	 */
	private SquareTextView tvContent;

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_NEARBY = 1;
	public static final int MODE_CITY = 2;

	public WCell(Context context) {
		super(context);
		mode = MODE_DEFAULT;
		init(context);
	}

	public WCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mode = MODE_DEFAULT;
		init(context);
	}

	@SuppressLint("NewApi")
	public WCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mode = MODE_DEFAULT;
		init(context);
	}

	/**
	 * Builds the whole view tree once: a vertical container with a background, the image frame,
	 * then the metadata row. Sizes go through scale, so padding is given in dp.
	 */
	private void init(Context c) {
		// AbsListView params let the cell serve directly as a list item: full width, with height
		// set by its content.
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout ll = new LinearLayout(c);
		FrameLayout.LayoutParams lllp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lllp);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.w_feed_nbg_1);

		FrameLayout fl = new FrameLayout(c);
		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		fl.setLayoutParams(flp);
		ll.addView(fl);

		iv = new SquareImageView(c);
		iv.mode = SquareImageView.SQUARE_WIDTH;
		FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		iv.setLayoutParams(ivlp);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setAdjustViewBounds(true);
		fl.addView(iv);

		if (WShowMode.getShowMode() != WShowMode.NORMAL) {
			tvContent = new SquareTextView(c);
			tvContent.setBackgroundColor(getResources().getColor(
					R.color.cover_whisper));
			tvContent.mode = SquareTextView.SQUARE_WIDTH;
			FrameLayout.LayoutParams cllp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			tvContent.setLayoutParams(cllp);
			tvContent.setEllipsize(TextUtils.TruncateAt.END);
			// 8 dp converted to pixels, e.g. 16 px at density 2.
			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 8,
					getResources().getDisplayMetrics());
			tvContent.setPadding(padding, padding, padding, padding);
			if (tvContent.getLineCount() > 1) {
				tvContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else {
				tvContent.setGravity(Gravity.CENTER);
			}
			fl.addView(tvContent);
		}

		pb = new ProgressBar(c, null, android.R.attr.progressBarStyleSmall);
		FrameLayout.LayoutParams pblp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		pblp.gravity = Gravity.CENTER;
		pb.setLayoutParams(pblp);
		pb.setVisibility(GONE);

		// meta info
		llMeta = new RelativeLayout(c);
		llMeta.setLayoutParams(flp);
		llMeta.setPadding(0, scale(1), 0, 0);
		ll.addView(llMeta);
		llMeta.setGravity(Gravity.CENTER);

		tvHearts = new TextView(c);
		// A fixed id is needed so the RIGHT_OF rule on tvReplies below can refer to this view.
		tvHearts.setId(1);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tvHearts.setLayoutParams(rllp);
		tvHearts.setGravity(Gravity.CENTER_VERTICAL);
		tvHearts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvHearts.setTextColor(getResources().getColor(R.color.w_text));
		tvHearts.setPadding(scale(5), 0, scale(5), 0);
		tvHearts.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart, 0,
				0, 0);

		llMeta.addView(tvHearts);
		tvText = new TextView(c);
		tvText.setLayoutParams(rllp);
		tvText.setGravity(Gravity.CENTER);
		tvText.setPadding(scale(1), 0, 0, 0);
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvText.setTextColor(getResources().getColor(R.color.w_text));
		tvText.setMaxLines(1);

		tvReplies = new TextView(c);
		RelativeLayout.LayoutParams rl3lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Puts the reply count directly right of the heart count, while tvTs is pinned to the
		// parent's right edge.
		rl3lp.addRule(RelativeLayout.RIGHT_OF, tvHearts.getId());
		tvReplies.setLayoutParams(rl3lp);
		tvReplies.setGravity(Gravity.CENTER_VERTICAL);
		tvReplies.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvReplies.setTextColor(getResources().getColor(R.color.w_text));
		tvReplies.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply,
				0, 0, 0);
		tvReplies.setPadding(scale(1), 0, 0, 0);

		llMeta.addView(tvReplies);

		tvTs = new TextView(c);
		RelativeLayout.LayoutParams rl2lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl2lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvTs.setLayoutParams(rl2lp);
		tvTs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tvTs.setTextColor(getResources().getColor(R.color.w_text));
		tvTs.setGravity(Gravity.CENTER_VERTICAL);
		tvTs.setPadding(scale(1), 0, scale(10), 0);
		llMeta.addView(tvTs);

		addView(ll);
	}

	/**
	 * Converts dp to whole pixels, rounding half up: at density 1.5, scale(5) is 0.5 + 7.5 = 8 and
	 * scale(1) is 0.5 + 1.5 = 2.
	 */
	final private int scale(int val) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		return (int) (0.5f + scale * val);
	}

	public W getW() {
		return w;
	}

	/**
	 * Does nothing if m equals the current mode. On a change it clears the metadata row and adds
	 * back the time, heart and reply views. Their positions still come from the RelativeLayout
	 * params each view kept from init.
	 */
	public void setMode(int m) {
		if (mode != m) {
			mode = m;
			if (mode == MODE_DEFAULT) {
				llMeta.removeAllViews();
				llMeta.addView(tvTs);
				llMeta.addView(tvHearts);
				llMeta.addView(tvReplies);
			} else {
				llMeta.removeAllViews();
				llMeta.addView(tvTs);
				llMeta.addView(tvHearts);
				llMeta.addView(tvReplies);
			}
		}
	}

	/**
	 * Binds w. The counts and the tvTs text are rewritten on every call, so a reused cell shows no
	 * counts or tvTs text left from an earlier W.
	 */
	public void setW(W w, int pos) {
		this.w = w;

		// e.g. a WCity W sets MODE_CITY, so tvTs later shows its location string; any type other
		// than WNearby or WCity falls back to MODE_DEFAULT.
		if (w.getType() == W.WType.WNearby) {
			setMode(MODE_NEARBY);
		} else if (w.getType() == W.WType.WCity) {
			setMode(MODE_CITY);
		} else {
			setMode(MODE_DEFAULT);
		}

		switch (WShowMode.getShowMode()) {
		case NORMAL:
			// Loads the thumbnail URL into iv through the shared image loader; this mode has no
			// overlay.
			ImageAware imageAware = new ImageViewAware(iv, false);
			ImageMgr.getInstance().getImageLoader()
					.displayImage(w.getThumbUrlNew(), imageAware);
			break;
		case MINIMALIST:
			// No image is loaded here. The background colour is chosen from the W's id, and the
			// content is drawn over it in white. This branch relies on tvContent, which exists
			// only if the show mode was non-NORMAL at init.
			iv.setBackgroundColor(XshBgColor.getPosColor(w.getId()));
			tvContent.setText(w.getContent());
			tvContent.setTextColor(getResources().getColor(
					android.R.color.white));
			break;
		case NEATLY:
			// Loads the source URL, not the thumbnail, behind the white content text.
			tvContent.setTextColor(getResources().getColor(
					android.R.color.white));
			ImageMgr.getInstance().getImageLoader()
					.displayImage(w.getThumbSourceUrl(),
							new ImageViewAware(iv, false));
			tvContent.setText(w.getContent());
			break;
		default:
			break;
		}

		tvHearts.setText(Integer.toString(w.getLikeit()));
		tvReplies.setText(Integer.toString(w.getCommentCount()));
		// Right-hand text by mode: time ago for default, location for city, distance for nearby.
		if (mode == MODE_DEFAULT) {
			tvTs.setText(w.timeAgo());
		} else if (mode == MODE_CITY) {
			tvTs.setText(w.getLocationStr());
		} else {
			tvTs.setText(w.distanceText());
		}
	}
}
