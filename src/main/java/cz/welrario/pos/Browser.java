package cz.welrario.pos;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

/**
 * Klasa Browser
 * Zobrazeni webove stranky v aplikaci
 */
public class Browser extends AppCompatActivity {
    private WebView mWebView;
    /**
     * Vytvoreni layoutu, potom se zacne nacitat stranka
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set View
        setContentView(R.layout.fragment_browser);

        // Cte Url z intentu
        Bundle extras = getIntent().getExtras();
        // Precondition: the launching intent carries extras with a "url" string; only an empty
        // string triggers the fallback below.
        String url = extras.getString("url");

        // Vychozi stranka, pokud Url chybi
        if(url.isEmpty()){
            url = "https://www.pos-vendor.example/";
        }

        mWebView = (WebView) findViewById(R.id.webView);
        // Loading the URL here and returning true keeps every link navigation inside this WebView
        // instead of handing it to an external browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.loadUrl(url);
    }

    /**
     * Inflate menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);

        // Associate searchable configuration with the SearchView
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getResources().getString(R.string.InsertAddress));
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Searchable info is attached only when the search service is available; the view still
        // works without it.
        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                String url = query;
                if(url.startsWith("http://") || url.startsWith("https://")){

                }else{
                    url = "http://"+url;
                }
                // The WebView is assigned in onCreate, which runs before the options menu is
                // created.
                mWebView.loadUrl(url);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone loads nothing; only a submitted query navigates.
                return true;
            }
        });

        return true;
    }
}
