/*
 * A list footer made of a progress bar, a message and a retry button. setStatus switches it among
 * four looks: hidden, loading, no more content, and a timeout with the button shown. It inflates
 * its layout and starts in LOADING. One listener given to setOnClickListener serves both the whole
 * footer and the retry button.
 */
package fm.huisheng.hsnewapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fm.huisheng.hsnewapp.R;

/**
 * 写这个类的目的是方便我们在listview中使用加载更多，而且同时也代表了出错等信息<br/>
 * 使用说明，参考activity中的写法;<br/>
 * 1. layout中的可见性问题，如果在layout中加入了footer的调用，那么是会一直显示在页面中的<br/>
 * 2. 错误信息的处理可以使用安卓自带的方法
 */
public class LoadingFooterView extends LinearLayout {
    /**
     * Status values for setStatus; any other value is stored in curStatus but changes nothing on
     * screen.
     */
    public static final int HIDE = 0;
    public static final int LOADING = 1;
    public static final int NOMORE = 2;
    public static final int BADNETWORK = 3;

    private ProgressBar progressBar;
    private TextView textView;
    private Button btn;
    private int curStatus;
    private Context mContext;
    private OnClickListener ml;

    public LoadingFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LoadingFooterView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // Passing true attaches the layout's views to this footer, which must happen before the
        // findViewById lookups below.
        LayoutInflater.from(mContext).inflate(R.layout.layout_loading_footer_view, this, true);
        progressBar = (ProgressBar) findViewById(R.id.footer_loading);
        textView = (TextView) findViewById(R.id.footview_text);
        btn = (Button) findViewById(R.id.footview_button);

        // Reads ml at click time, so a listener set after construction still reaches the button.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ml != null)
                    ml.onClick(v);
            }
        });

        // A new footer is therefore visible and shows the loading text.
        setStatus(LOADING);

    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        ml = l;
        // Also registered on the footer itself, so a tap anywhere on it fires the same listener;
        // passing null clears both.
        super.setOnClickListener(ml);
    }

    public void setStatus(int status) {
        curStatus = status;
        switch (status) {
            case HIDE:
                // Only the footer is hidden, and its children keep their last visibility.
                setVisibility(GONE);
                break;
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText("正在加载更多");
                // Each visible status sets all three children as well as the footer's own
                // visibility, so switching from HIDE restores the view completely.
                setVisibility(VISIBLE);
                break;
            case NOMORE:
                progressBar.setVisibility(View.GONE);
                btn.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText("没有更多内容");
                setVisibility(VISIBLE);
                break;
            case BADNETWORK:
                progressBar.setVisibility(View.GONE);
                btn.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText("请求超时");
                setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the last value passed to setStatus, even one that was not recognized.
     */
    public int getStatus() {
        return curStatus;
    }
}
