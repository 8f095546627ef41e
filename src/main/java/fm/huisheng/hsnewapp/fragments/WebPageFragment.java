/*
 * Builds a WebView page from its arguments. It enables JavaScript, keeps navigation inside the
 * view and loads the given URL. When a title is passed, it also sets the activity's action bar
 * title.
 */
package fm.huisheng.hsnewapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.huisheng.hsnewapp.R;

/**
 * Shows the page of "intent_params_key_doc_url" as given (its query is already built). A title
 * in "intent_params_key_title" goes into the action bar.
 */
public class WebPageFragment extends Fragment {

    public static final String INTENT_PARAMS_KEY_DOC_URL = "intent_params_key_doc_url";
    public static final String INTENT_PARAMS_KEY_TITLE = "intent_params_key_title";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_page, container, false);
        WebView webView = (WebView) root.findViewById(R.id.wp_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // links open inside this page, not in a browser
        webView.setWebViewClient(new WebViewClient());
        // The arguments must be present and hold the URL. They are read on every view creation, so
        // a recreated view loads the page again.
        webView.loadUrl(getArguments().getString(INTENT_PARAMS_KEY_DOC_URL));

        String title = getArguments().getString(INTENT_PARAMS_KEY_TITLE);
        // Without a title, the action bar keeps what it showed before; the cast requires an
        // ActionBarActivity host.
        if (title != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        return root;
    }
}
