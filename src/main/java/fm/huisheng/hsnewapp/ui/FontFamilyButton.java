/*
 * A 56dp square tile for one font, made of stacked children in a FrameLayout. The children are a
 * preview image, a full-size border button shown while selected, and two top-right badges for "can
 * download" and "downloading". setSelected and cancelSelected toggle the border, setState decides
 * which badge is visible, and updateFontState derives the state from the font's downloaded flag.
 * Children are added in a fixed order, so later ones draw on top of earlier ones.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fm.huisheng.hsnewapp.R;
import fm.huisheng.hsnewapp.data.HSOneFont;

public class FontFamilyButton extends FrameLayout {
  public final static int STATE_NORMAL = 0; // 使用中的字体，或者是系统内置字体
  public final static int STATE_DOWNLOADING = 1; // 下载状态
  public final static int STATE_NOT_DOWNLOADED = 2; // 未下载状态

  /**
   * Starts as STATE_NORMAL, which matches both badges starting GONE; setState relies on this
   * because it ignores a repeated state.
   */
  private int state = STATE_NORMAL;

  private Button selectedButton;
  private ImageView iv;
  private ImageView canDownload; // 这个副标题，只有在字体可以下载的情况下可见
  private ImageView downloading;

  private HSOneFont font;

  public HSOneFont getFont() {
    return font;
  }

  /**
   * Replaces the font without reloading the preview image; updateFontState reads whichever font is
   * current.
   */
  public void setFont(HSOneFont font) {
    this.font = font;
  }

  public FontFamilyButton(Context context, HSOneFont font) {
    super(context);

    this.font = font;

    /**
     * 对整体的这个view进行初始化
     */
    FrameLayout.LayoutParams lp = new LayoutParams(dp2px(56), dp2px(56));
    lp.setMargins(0, dp2px(4), 0, 0);
    setLayoutParams(lp);
    setPadding(dp2px(1), dp2px(1), dp2px(1), dp2px(1));

    iv = new ImageView(context);
    iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    iv.setImageResource(font.getFontDrawableResource());

    // Serves only as a full-size overlay drawing the purple border, and stays GONE until
    // setSelected.
    selectedButton = new Button(context);
    selectedButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    selectedButton.setBackgroundResource(R.drawable.purple_border);
    selectedButton.setVisibility(View.GONE);

    canDownload = new ImageView(context);
    FrameLayout.LayoutParams lpCanDownload = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lpCanDownload.gravity = Gravity.RIGHT | Gravity.TOP;
    canDownload.setLayoutParams(lpCanDownload);
    canDownload.setBackgroundResource(R.drawable.ic_action_download);
    canDownload.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    canDownload.setVisibility(View.GONE);

    downloading = new ImageView(context);
    // Shares canDownload's LayoutParams object, so both badges sit in the same top-right spot, and
    // changing one's params changes the other's.
    downloading.setLayoutParams(lpCanDownload);
    downloading.setBackgroundResource(R.drawable.ic_action_download_pending);
    downloading.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    downloading.setVisibility(View.GONE);

    // Adding order is drawing order: image, then border, then badges on top.
    addView(iv);
    addView(selectedButton);
    addView(canDownload);
    addView(downloading);
  }

  /**
   * 标记为被选中
   */
  public void setSelected() {
    selectedButton.setVisibility(View.VISIBLE);
  }

  /**
   * 标记为未选中
   */
  public void cancelSelected() {
    selectedButton.setVisibility(View.GONE);
  }

  private int dp2px(float dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  /**
   * Nothing happens when the state is unchanged. An unknown value is stored but leaves the badges
   * as they were.
   */
  public void setState(int newState) {
    if (state != newState) {
      state = newState;
      Log.v("applog", "change state to " + newState);
      if (newState == STATE_NORMAL) {
        canDownload.setVisibility(View.GONE);
        downloading.setVisibility(View.GONE);
      } else if (newState == STATE_DOWNLOADING) {
        canDownload.setVisibility(View.GONE);
        downloading.setVisibility(View.VISIBLE);
      } else if (newState == STATE_NOT_DOWNLOADED) {
        canDownload.setVisibility(View.VISIBLE);
        downloading.setVisibility(View.GONE);
      }
    }
  }

  /**
   * This never yields STATE_DOWNLOADING; that state comes only from a direct setState call.
   */
  public void updateFontState() {
    if (font.isDownloaded()) {
      setState(FontFamilyButton.STATE_NORMAL);
    } else {
      setState(FontFamilyButton.STATE_NOT_DOWNLOADED);
    }
  }

}
