/*
 * Shows a backoffice web page inside a WebView, taking the page path from the "url" argument and
 * appending it to a fixed base address. When an employee is logged in, the employee token and the
 * device's Android ID go with the request as extra headers.
 */
package cz.welrario.pos;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

public class SalesRevenuesFragment extends Fragment {

    private WebView mWebView;

    public SalesRevenuesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        mWebView = rootView.findViewById(R.id.webView);

        // JavaScript, DOM storage and script-opened windows are enabled for the page. The plain
        // WebViewClient keeps followed links inside this WebView.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebViewClient(new WebViewClient());

        final String url;
        Bundle args = getArguments();


        Map<String, String> extraHeaders = new HashMap<>();
        if(((MainBackofficeActivity)getActivity()).getLoggedEmployee() != null) {
            extraHeaders.put("user", ((MainBackofficeActivity) getActivity()).getLoggedEmployee().getToken());
            extraHeaders.put("register", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        // With no arguments bundle, args.getString throws NullPointerException and the base page
        // loads instead.
        try{
            url = args.getString("url");
            mWebView.loadUrl("https://backoffice.pos.example/" + url, extraHeaders);
        }catch (NullPointerException ex){
            mWebView.loadUrl("https://backoffice.pos.example/", extraHeaders);
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's option items while this page is shown.
        menu.clear();
    }
}
