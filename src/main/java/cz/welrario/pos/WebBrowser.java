/*
 * Hosts a WebView with JavaScript and DOM storage that opens a fixed start page and loads whatever
 * address the user submits in the action-bar search field. Web links stay inside the view, while
 * links with other schemes are passed to the system as intents.
 */
package cz.welrario.pos;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.net.URISyntaxException;

public class WebBrowser extends Fragment {
    /**
     * Assigned in onCreateView; the query listener loads submitted addresses into it.
     */
    private WebView mWebView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before inflating the browser menu.
        menu.clear();
        inflater.inflate(R.menu.menu_browser, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();


        searchView.setQueryHint(getActivity().getResources().getString(R.string.InsertAddress));
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView
                    .setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (query.startsWith("http://") || query.startsWith("https://")){

                }else{
                    query = "http://" + query;
                }

                mWebView.loadUrl(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_browser, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Loads web links in this same WebView, so navigation stays inside the fragment instead
        // of opening an external browser; other schemes are handed to the system.
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any link that is not web is parsed as an intent URI, and one that cannot be
                // parsed is dropped by returning true.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        return true;
                    }
                    // Adding BROWSABLE and clearing component and selector limit the intent to
                    // apps that accept links from a browser, rather than a target named in the
                    // URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can handle this link
                    }
                    return true;
                }
                view.loadUrl(url);
                return true; // then it is not handled by default action
            }
        });
        // The start page loads again each time the view is created.
        mWebView.loadUrl("https://www.pos-vendor.example/");
        return rootView;
    }
}
