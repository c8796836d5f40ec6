/*
 * Shows a help page from the back office in a WebView. onCreateView inflates the layout, enables
 * JavaScript and DOM storage, and loads the help path under BACKOFFICE_API. The fragment also
 * takes part in the options menu and empties it, so no toolbar actions show while it is visible.
 */
package cz.welrario.pos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Class HelpFragment
 * Zobrazeni webove stranky s napovedou a definici termminu
 */
public class HelpFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called on this fragment, which is where the menu
        // is cleared.
        setHasOptionsMenu(true);
        View Vrat = inflater.inflate(R.layout.fragment_home, container, false);

        WebView webView = (WebView) Vrat.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this view instead of opening an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Constant.BACKOFFICE_API+"android/json/help/");

        // Inflate the layout for this fragment
        return Vrat;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear the menu here
        menu.clear();
    }
}
