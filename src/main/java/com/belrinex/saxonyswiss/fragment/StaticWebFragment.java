/*
 * Shows one of five fixed HTML pages of the tour guide site in a WebView, picked by the "section"
 * argument that newInstance stores. onCreateView sets up the view, starts loadSite for the
 * section's page and sets the action bar title. loadSite fetches the HTML through AQuery with a
 * one-day cache and pushes it into the view as base64 data. CustomWebViewClient intercepts every
 * link: phone and mail links go to other apps, site links are fetched again through loadSite, and
 * other hosts open in an external activity. The WebView sits in a static field, so all instances
 * and the back methods share the view created last.
 */
package com.belrinex.saxonyswiss.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.belrinex.saxonyswiss.R;
import com.belrinex.saxonyswiss.activity.MyApplication;
import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StaticWebFragment extends SherlockFragment {
    public static final int WEB_ARRIVAL = 1;
    public static final int WEB_ATTRACTIONS = 2;
    public static final int WEB_INFORMATION = 3;
    public static final int WEB_IMPRINT = 4;
    public static final int WEB_STARTINFO = 5;

    /**
     * Base of the argument tag; newInstance appends the section number, so the information page
     * gets "StaticWebFragment3".
     */
    public static String FragmentTag = "StaticWebFragment";
    /**
     * Static, so it outlives this instance and is replaced by each onCreateView; goBack, canGoBack
     * and the home button act on whichever view was created last, and before the first
     * onCreateView it is null.
     */
    private static WebView webview;
    AQuery aq;

    /**
     * section should be one of the WEB_ constants; any other value makes onCreateView hide the
     * view and leave the action bar untouched.
     */
    public static StaticWebFragment newInstance(int section) {
        StaticWebFragment f = new StaticWebFragment();

        Bundle args = new Bundle();
        args.putInt("section", section);
        args.putString("FragmentTag", FragmentTag + section);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Created here because loadSite, called from onCreateView, needs it, and onAttach always
        // runs before onCreateView.
        this.aq = new AQuery(act);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AQUtility.debug("onCreateView");
        // Inflate the layout for this fragment
        webview = (WebView) inflater.inflate(R.layout.staticweb, null);

        // The WebView serves its own cached resources before going to the network; the page HTML
        // itself comes from AQuery's cache in loadSite.
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.getSettings().setJavaScriptEnabled(true);
        // Transparent so whatever lies behind the view in the layout shows through around the page
        // content.
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setWebViewClient(new CustomWebViewClient());

        String title = null;
        String subtitle = null;
        Bundle bundle = this.getArguments();
        int section = bundle.getInt("section", 0);
        // Each known section loads its page, takes its title from resources with the app name as
        // subtitle, and reports the page URL to analytics.
        switch (section) {
            case WEB_ARRIVAL:
                loadSite("http://apps.tourguide.example/saxon-bohemian-switzerland/arrival.html");
                title = (String) getText(R.string.label_navi_arrival);
                subtitle = (String) getText(R.string.app_name);
                CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), "http://apps.tourguide.example/saxon-bohemian-switzerland/arrival.html");
                break;
            case WEB_ATTRACTIONS:
                loadSite("http://apps.tourguide.example/saxon-bohemian-switzerland/attractions.html");
                title = (String) getText(R.string.label_navi_attractions);
                subtitle = (String) getText(R.string.app_name);
                CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), "http://apps.tourguide.example/saxon-bohemian-switzerland/attractions.html");
                break;
            case WEB_INFORMATION:
                loadSite("http://apps.tourguide.example/saxon-bohemian-switzerland/informations.html");
                title = (String) getText(R.string.label_navi_information);
                subtitle = (String) getText(R.string.app_name);
                CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), "http://apps.tourguide.example/saxon-bohemian-switzerland/informations.html");
                break;
            case WEB_IMPRINT:
                loadSite("http://apps.tourguide.example/saxon-bohemian-switzerland/imprint.html");
                title = (String) getText(R.string.label_navi_imprint);
                subtitle = (String) getText(R.string.app_name);
                CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), "http://apps.tourguide.example/saxon-bohemian-switzerland/imprint.html");
                break;
            case WEB_STARTINFO:
                loadSite("http://apps.tourguide.example/saxon-bohemian-switzerland/startinfo.html");
                title = (String) getText(R.string.label_navi_startinfo);
                subtitle = (String) getText(R.string.app_name);
                CommonUtils.hitAnalytics((MyApplication) getSherlockActivity().getApplication(), "http://apps.tourguide.example/saxon-bohemian-switzerland/startinfo.html");
                break;
            // Unknown section: title and subtitle stay null, so the action bar keeps what it
            // showed before.
            default:
                webview.setVisibility(View.GONE);
        }

        if (title != null) {
            getSherlockActivity().getSupportActionBar().setTitle(title);
        }
        if (subtitle != null) {
            getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
        }

        return webview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The home button is consumed even when there is no history, so it never reaches the
            // activity; the history holds the pages pushed in by loadSite.
            case android.R.id.home:
                if (webview.canGoBack()) {
                    webview.goBack();
                }
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Both act on the shared static view, so they need onCreateView to have run at least once.
     */
    public void goBack() {
        if (webview.canGoBack()) {
            webview.goBack();
        }
    }

    public boolean canGoBack() {
        return webview.canGoBack();
    }

    private void loadSite(String url) {
        // A cached response up to one day old is served without a network request.
        long expire = DateUtils.DAY_IN_MILLIS;
        // The page goes into the view it was asked for, even if another page's view is shown by then
        final WebView view = webview;
        aq.ajax(url, String.class, expire,
                new AjaxCallback<String>() {
                    @Override
                    public void callback(String url, String html, AjaxStatus status) {
                        // The fetch may finish after the fragment is detached; with no activity
                        // there are no assets for the error page, so the result is dropped.
                        if (getSherlockActivity() == null) {
                            return;
                        }
                        // Any non-200 result, including a failed connection, replaces the HTML
                        // with the bundled error page.
                        if (status.getCode() != 200) {
                            html = getErrorPage();
                        }
                        String mimeType = "text/html; charset=utf-8";
                        String encoding = "base64";
                        view.getSettings().setDefaultTextEncodingName("UTF-8");
                        try {
                            // Base64 keeps non-ASCII text and characters such as % and # intact,
                            // which loadData would otherwise read as URL syntax; the encoding
                            // exception cannot occur, since every Java platform supports UTF-8.
                            view.loadData(Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT), mimeType, encoding);
                        } catch (UnsupportedEncodingException e) {
                        }


                    }
                });

    }

    /**
     * Falls back to the inline heading when the asset error.html cannot be opened.
     */
    private String getErrorPage() {
        String errorHTML = "<h1>Sorry</h1>";
        try {
            errorHTML = convertToString(getSherlockActivity().getAssets().open("error.html"));
        } catch (IOException e) {
        }
        return errorHTML;
    }

    /**
     * Reads line by line and appends a newline after each line, so a file holding "a\nb" comes
     * back as "a\nb\n". A read error keeps what was read so far. The reader uses the platform
     * default charset, which is UTF-8 on Android.
     */
    private String convertToString(InputStream is) {
        StringBuffer string = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                string.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        return string.toString();
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlPath) {
            Uri uri = Uri.parse(urlPath);
            String host = uri.getHost();
            AQUtility.debug("PATH URL !!!  " + urlPath);
            AQUtility.debug("HOST !!!  " + host);
            // Checked first because tel: and mailto: URIs carry no host and would otherwise fall
            // into the relative-link branch.
            if (urlPath.startsWith("tel")) {
                Intent call = new Intent(Intent.ACTION_DIAL);
                call.setData(Uri.parse(urlPath));
                StaticWebFragment.this.startActivity(call);
            } else if (urlPath.startsWith("mailto")) {
                Intent sendto = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlPath));
                sendto.putExtra(Intent.EXTRA_SUBJECT, "");
                StaticWebFragment.this.startActivity(Intent.createChooser(sendto, "E-Mail senden mit"));
            } else if (host == null) {
                urlPath = "http://apps.tourguide.example/saxon-bohemian-switzerland/" + urlPath;
                StaticWebFragment.this.loadSite(urlPath);
            } else if (isTourguideHost(host)) {
                StaticWebFragment.this.loadSite(urlPath);
            } else {
                // External site: hand it over to the browser
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                StaticWebFragment.this.startActivity(intent);
            }
            // True in every branch, so the WebView never navigates on its own and every page
            // arrives through loadData.
            return true;

        }

        /**
         * Lower-cases with Locale.US so the check ignores case whatever the device language is. It
         * accepts the bare domain or any subdomain, and the leading dot in the suffix rejects
         * names that merely end in the same letters.
         */
        private boolean isTourguideHost(String host) {
            String h = host.toLowerCase(Locale.US);
            return h.equals("tourguide.example") || h.endsWith(".tourguide.example");
        }
    }

}
