/*
 * An ImageView that lays a string over a picture: it wraps the text into lines that fit the view
 * and centres them. It draws them in one of four stroke and fill styles, lets the user drag the
 * block, and repaints the same lines onto a fixed 640x920 bitmap. Font size and stroke width are
 * kept in output units (renderFontSize, renderStrokeWidth). They are scaled by the padded view
 * width over 640 for drawing on screen and used unscaled by getFinalBitmap and preview, which also
 * map the on-screen offsets back to output coordinates. setFontSize reads mFontType whenever text
 * is set, so setFont is expected to run first; it also sets w_width_f and w_height_f. All drawing
 * shares mPaint, so each path sets text size and stroke width before drawing.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import fm.huisheng.hsnewapp.data.HSOneFont;

import java.util.ArrayList;

public class TextImageView extends ImageView {
	public static enum HSFontStyle {
		HSStroke,
		HSNormal,
		HSLight,
		HSFill
	}
	/**
	 * Output bitmap size; the float copies w_width_f and w_height_f are filled in by setFont.
	 */
	public static final int w_width = 640;
	public static final int w_height = 920;
	
	private float w_width_f,w_height_f;
	/**
	 * Reused by getFinalBitmap across calls and recreated there after cleanup recycles it.
	 */
	Bitmap mBitmap = Bitmap.createBitmap( w_width, w_height, Bitmap.Config.RGB_565);
	BitmapDrawable mBitmapDrawable;
	int 	dheight =0;
	boolean dragging = false;
	float	lasteventX, lasteventY;
	int dwidth =0;
	/**
	 * On-screen line pitch, 1.25 times the text size; getFinalBitmap and preview rescale it to
	 * output units.
	 */
	float mLineHeightWitchPadding = 0.0f;
	float mLineHeight = 0.0f;
	float mTextSize;
	int fontColor;
	int strokeColor;
	float strokeWidth;
	Matrix mMatrix = new Matrix();
	/**
	 * Offset dragged so far in the current gesture, reset to zero on ACTION_UP.
	 */
	float sessionDiffX = 0.0f;
	float sessionDiffY = 0.0f;
	ArrayList<String> textLines = new ArrayList<String>();

	int textOffset;
	Rect mTextRect = new Rect();
	Rect mDrawRect = new Rect();
	Paint mPaint = new Paint();
	Rect mPaddingRect = new Rect();
	/**
	 * View coordinates of the first line's anchor: x is the horizontal centre because the paint
	 * aligns text CENTER, y is the first baseline.
	 */
	float xoff = 0.0f, yoff = 0.0f;
	
	String originalText;
	
	Typeface tf;
	
	int mFontStrokeColor = Color.BLACK;
	int mFontFillColor = Color.WHITE;
	HSFontStyle mFontStyle = HSFontStyle.HSStroke;
	
	HSOneFont mFontType = null;
	
	
	float renderStrokeWidth = 5.33f;
	float renderFontSize;
	
	public TextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public TextImageView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    float ww = MeasureSpec.getSize(widthMeasureSpec);
	    float hh = MeasureSpec.getSize(heightMeasureSpec);
	    // Shrinks whichever side is too long so the view keeps the 640:920 ratio, e.g. 640x600
	    // gives 640/600 > 640/920, so the width becomes 600*640/920 = 417.
	    if (ww / hh > w_width_f / w_height_f) {   // view too wide
	        ww = (int) (hh * w_width_f / w_height_f);
	    } else {  //view too high
	        hh = (int) (ww * w_height_f / w_width_f);
	    }       
	    super.onMeasure(MeasureSpec.makeMeasureSpec((int)ww, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)hh, MeasureSpec.EXACTLY));
	    // The width may have changed, so the scaled text size is recomputed.
	    setFontSize();
	}
	
	public void resetPaint() {
		mPaint = new Paint();
	}
	
	/**
	 * Splits originalText into textLines with breakText at 90% of the padded width, cutting a line
	 * early at a newline and keeping that newline in it. It then sets mTextRect to the centred
	 * block and xoff/yoff to the first line's anchor.
	 */
	private synchronized void fittedString() {
		if (originalText == null) {
			return;
		}
		int start = 0;
		int end = 0;
		int oriLength = originalText.length();
		textLines.clear();
		getDrawingRect(mDrawRect);
		int drawWidth = mDrawRect.width();
		if(drawWidth == 0) {
			return;
		}
		// Padding is taken off only when the drawing rect spans the whole view width.
		if(mDrawRect.width() == getWidth()) {
			getBackground().getPadding(mPaddingRect);
			Log.v("W", "fittedString:Padding Bounds are: "+ mPaddingRect.flattenToString());
			drawWidth -= mPaddingRect.left+mPaddingRect.right;
		}
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// A 5% margin is left on each side.
		int width = (int) (drawWidth*0.90);
		textOffset = (int) (drawWidth*0.05);
		do {
			int len = mPaint.breakText(originalText, start, oriLength, true, width, null);
			// With "ab\ncd" fitting in full, index is 2, so start becomes 3 and the line is
			// "ab\n".
			int index =  originalText.substring(start, start+len).indexOf('\n');
			if (index < 0) {
				start += len;
			}else {
				start += index+1;
			}
			String subA = originalText.substring(end, start);		
			Log.v("fit", subA);
			textLines.add(subA);
			end = start;
			
		} while (start < oriLength);
		
		mTextRect.setEmpty();
		// One line uses its measured bounds; several lines use the full content width and the
		// pitch from setFontSize times the line count.
		if (textLines.size() == 1) {
			mPaint.getTextBounds(textLines.get(0), 0, textLines.get(0).length(), mTextRect);
			mLineHeight  = mTextRect.height();
			mLineHeightWitchPadding = mTextRect.height()*1.25f;
			mTextRect.offsetTo(0, 0);
		} else {
			mTextRect.right = drawWidth-textOffset*2;
			mTextRect.bottom = (int) (mLineHeightWitchPadding*textLines.size());
		}
		Log.v("W", "Raw Text Bounds "+mTextRect.flattenToString());
		// Centres horizontally in the padded width and vertically in the full view height.
		mTextRect.offset((drawWidth-mTextRect.width())/2, (getHeight()-mTextRect.height())/2);
		Log.v("W", "Centered Text Bounds"+mTextRect.flattenToString());
			
		xoff = drawWidth/2+mPaddingRect.left;
		// The first baseline sits half a pitch below the block's top.
		yoff = mTextRect.top+mLineHeightWitchPadding/2.0f;
	}
	
	public void cleanup() {
		if (mBitmap != null && ! mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	/**
	 * Paints the drawable from setBitmap stretched to 640x920, then the text in output
	 * coordinates, e.g. content width 320 and pitch 40 give an output pitch of 640*40/320 = 80.
	 */
	public Bitmap getFinalBitmap() {
		Canvas canvas = new Canvas();
		if (mBitmap == null || mBitmap.isRecycled()) {
			mBitmap = Bitmap.createBitmap( w_width, w_height, Bitmap.Config.RGB_565);
		}
		canvas.setBitmap(mBitmap);
		mBitmapDrawable.setBounds(0, 0, w_width, w_height);
		mBitmapDrawable.draw(canvas);
		int ww = getWidth()-mPaddingRect.left - mPaddingRect.right;
		float lineHeight = w_width_f*mLineHeightWitchPadding/ww;
		// Left padding is removed first so the offset is relative to the content area before
		// scaling.
		float xoff = w_width_f*(this.xoff-mPaddingRect.left)/ww;
		float yoff = w_height_f*this.yoff/getHeight();
		// Leaves the paint at output size. onDraw restores the view text size and stroke width
		// before drawing.
		mPaint.setTextSize(renderFontSize);
		mPaint.setStrokeWidth(renderStrokeWidth);
		drawIntoCanvas(canvas, xoff, yoff, lineHeight);
		return mBitmap;
	}
	
	/**
	 * Like getFinalBitmap, but over the given image on a new bitmap each call that the view does
	 * not keep.
	 */
	public Bitmap preview(Bitmap materialBm) {
		Canvas canvas = new Canvas();
		Bitmap mPreviewBm =  Bitmap.createBitmap( w_width, w_height, Bitmap.Config.RGB_565);
		canvas.setBitmap(mPreviewBm);
		BitmapDrawable materialDrawable = new BitmapDrawable(getContext().getResources(), materialBm);
		materialDrawable.setBounds(0, 0, w_width, w_height);
		materialDrawable.draw(canvas);
		int ww = getWidth()-mPaddingRect.left - mPaddingRect.right;
		float lineHeight = w_width_f*mLineHeightWitchPadding/ww;
		float xoff = w_width_f*(this.xoff-mPaddingRect.left)/ww;
		float yoff = w_height_f*this.yoff/getHeight();
		mPaint.setTextSize(renderFontSize);
		mPaint.setStrokeWidth(renderStrokeWidth);
		drawIntoCanvas(canvas, xoff, yoff, lineHeight);
		return mPreviewBm;
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.v("W", "onDraw\nTextBounds:"+mTextRect.flattenToString());
		Log.v("W", "TextBounds:"+mDrawRect.flattenToString());
		Log.v("W", "View Size: "+getWidth() +"w "+ getHeight() +"h ");
		Log.v("W", "Offsets: "+xoff + "x "+ yoff +"y");
		Log.v("W", "Canvas: "+canvas.getWidth() +"w "+ canvas.getHeight() +"h ");
		Log.v("W", "Canvas clip: "+canvas.getClipBounds().flattenToString());
		
		// The size is recomputed and set here because getFinalBitmap and preview leave the paint
		// at output size.
		setFontSize();
		mPaint.setTextSize(mTextSize);
		mPaint.setStrokeWidth(strokeWidth);
		
		drawIntoCanvas(canvas, xoff, yoff, mLineHeightWitchPadding);
	}
	
	/**
	 * HSStroke draws an outline in mFontStrokeColor and then a fill in mFontFillColor; HSFill
	 * swaps the two colours; HSNormal fills only; any other style (HSLight) fills with a glow in
	 * the fill colour. Each line drops by one pitch.
	 */
	private void drawIntoCanvas(Canvas canvas, float xoff, float yoff, float  lineHeightWithPadding) {
		int len = textLines.size();
		for (int i = 0; i<len; i++) {
			if (mFontStyle == HSFontStyle.HSStroke) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(mFontStrokeColor);
				canvas.drawText(textLines.get(i), xoff, yoff+i*lineHeightWithPadding, mPaint);
				
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mFontFillColor);
				canvas.drawText(textLines.get(i), xoff, yoff+i*lineHeightWithPadding, mPaint);
			} else if (mFontStyle == HSFontStyle.HSFill) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(mFontFillColor);
				canvas.drawText(textLines.get(i), xoff, yoff+i*lineHeightWithPadding, mPaint);
				
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mFontStrokeColor);
				canvas.drawText(textLines.get(i), xoff, yoff+i*lineHeightWithPadding, mPaint);	
			} else if (mFontStyle == HSFontStyle.HSNormal) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mFontStrokeColor);
				canvas.drawText(textLines.get(i), xoff, yoff+i*lineHeightWithPadding, mPaint);	
			} else {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(mFontStrokeColor);
				mPaint.setShadowLayer(10F, 0, 0, mFontFillColor);
				canvas.drawText(textLines.get(i), xoff, yoff+i*lineHeightWithPadding, mPaint);	
			}
		}
		// Cleared once after the loop so later drawing does not inherit the glow.
		mPaint.clearShadowLayer();
	}
	
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth,
			int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no lines there is nothing to drag, so touches are passed on.
		if (textLines ==null || textLines.size() == 0) {
			return false;
		}
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			// A drag starts only inside the text block; returning false lets the touch go to other
			// views.
			if (mTextRect.contains((int)event.getX(), (int)event.getY())) {
				dragging = true;
				lasteventX = event.getX();
				lasteventY = event.getY();
				return true;
			} else {
				dragging = false;
				return false;
			}
		}
		case MotionEvent.ACTION_UP: {
			if (dragging) {
				dragging = false;
				sessionDiffX = 0;
				sessionDiffY = 0;
				return true;
			} 
			return false;
			
		}
		case MotionEvent.ACTION_MOVE: {
			if (dragging) {
				float thisX, thisY;
				float diffX,diffY;
				thisX = event.getX();
				thisY = event.getY();
				// Moves are cut to whole pixels for the rect, xoff/yoff and the anchor alike; the
				// fraction left over counts towards the next move.
				diffX = (int) (thisX - lasteventX);
				diffY = (int) (thisY - lasteventY);
				mTextRect.offset((int)diffX, (int)diffY);
				
				// undo the move if the text would leave the view
				if (mTextRect.left < 0 || mTextRect.right >getWidth() || mTextRect.top < mLineHeight/2 || mTextRect.bottom > getHeight()) {
					// The rect is moved back and the step zeroed, so the anchor and offsets stay
					// where they were; the top limit is half a line height, not zero.
					mTextRect.offset(-(int)diffX, -(int)diffY);
					diffX = diffY = 0;
				} else {
					lasteventX += diffX;
					lasteventY += diffY;
				}
				// The anchor moves by the same whole pixels as the rect, so the drawn text follows
				// its hit area.
				xoff += diffX;
				yoff += diffY;	
				sessionDiffX += diffX;
				sessionDiffY +=diffY;
				invalidate();
				return true;			
			}
			break;
		}
		default:
		}
		return false;
	}
	
	/**
	 * Keeps the drawable for getFinalBitmap, shows the image and runs setText again to refit the
	 * current text.
	 */
	public void setBitmap(Bitmap img0) {
		mBitmapDrawable = new BitmapDrawable(getContext().getResources(), img0);
		this.setImageBitmap(img0);
		this.setText(originalText);
	}
	
	/**
	 * Returns false and leaves the typeface unchanged unless the font is the bundled one or has
	 * been downloaded; mFontType is set either way. On success it scales sizes and configures the
	 * paint: centred text, anti-aliasing, square caps, bevel joins.
	 */
	public boolean setFont(HSOneFont mfont) {
		mFontType = mfont;
		if (mfont.getName().equals("pinghei")) {
			tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/pinghei.ttf");
		} else if (mfont.isDownloaded()){
			Log.v("rainx", "font path is: "+mfont.getFontAbsPath());
			tf = Typeface.createFromFile(mfont.getFontAbsPath());
		} else {
			return false;
		}
		setFontSize();

		w_width_f = w_width;
		w_height_f = w_height;
		this.setScaleType(ScaleType.FIT_CENTER);		
		fontColor = Color.BLACK;
		strokeColor = Color.WHITE;
		
		getBackground().getPadding(mPaddingRect);
		int ww = getWidth()-mPaddingRect.left - mPaddingRect.right;
		mTextSize = renderFontSize*ww/w_width_f;
		strokeWidth = renderStrokeWidth*ww/w_width_f;
		Log.v("W", "Update Font:\nText Size:"+ mTextSize +"\nstrokeWidth:"+strokeWidth);
		Log.v("W", "View Size: "+ww +"w "+ getHeight() +"h ");
		mPaint.setColor(fontColor);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setTextSize(mTextSize);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(tf);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setStrokeJoin(Paint.Join.BEVEL);
		if (textLines != null) {
			// Lines are re-broken because the new typeface changes glyph widths.
			fittedString();
			Log.v("W", "Saved Offset Bounds: "+ mTextRect.flattenToString());
			invalidate();
		}
		return true;
	}
	
	/**
	 * Takes the output font size from the font for the text length, or 74.66 with no text, then
	 * scales by content width, e.g. content width 320 gives 74.66*320/640 = 37.33 and a pitch of
	 * 46.66.
	 */
	public synchronized void setFontSize() {
		if (originalText != null) {
			renderFontSize = mFontType.getRenderFontSize(originalText.length());
		} else 
			renderFontSize = 74.66f;
		
		getBackground().getPadding(mPaddingRect);
		Log.v("rainx", "setFontSize: padding is , "+ mPaddingRect.toString());
		int ww = getWidth()-mPaddingRect.left - mPaddingRect.right;
		mTextSize = renderFontSize*ww/w_width_f;
		strokeWidth = renderStrokeWidth*ww/w_width_f;
		mLineHeightWitchPadding = mTextSize*1.25f;
	}
	
	/**
	 * Sets mFontStrokeColor, which is the fill colour in the HSFill, HSNormal and HSLight styles.
	 */
	public void setColor(int color) {
		mFontStrokeColor = color;
		invalidate();
	}
	
	public void setStyle(HSFontStyle style) {
		mFontStyle = style;
		invalidate();
	}
	
	public HSFontStyle getStyle() {
		return mFontStyle;
	}
	
	/**
	 * Stores the text, applies its scaled size and stroke width to the paint, re-breaks the lines
	 * and redraws.
	 */
	public void setText(String text) {
		originalText = text;
		Log.v("W", "Set Text:"+ text);
		Log.v("W", "View Size: "+ getWidth() +"w "+ getHeight() +"h ");
		setFontSize();
		mPaint.setTextSize(mTextSize);
		getBackground().getPadding(mPaddingRect);
		int ww = getWidth()-mPaddingRect.left - mPaddingRect.right;
		strokeWidth = renderStrokeWidth*ww/w_width_f;
		mPaint.setStrokeWidth(strokeWidth);
		if (getWidth() >= 0) {
			fittedString();
			Log.v("W", "New Text bounds: "+ mTextRect.flattenToString());
		}
		invalidate();
	}
	
	public String getText() {
		return originalText;
	}

}
