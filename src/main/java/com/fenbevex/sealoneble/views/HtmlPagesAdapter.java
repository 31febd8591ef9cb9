/*
 * Shows a list of web pages, one WebView per item, with each holder loading the URL at its
 * position when bound. Each holder installs a WebViewClient that intercepts three custom-scheme
 * links: two open MainActivity with a details action when a most recently used entry exists, and
 * one is swallowed with no action.
 */
package com.fenbevex.sealoneble.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbevex.sealoneble.MainActivity;
import com.fenbevex.sealoneble.R;
import com.fenbevex.sealoneble.services.internal.SobsaPreferences;

import java.util.List;

import timber.log.Timber;

public final class HtmlPagesAdapter extends RecyclerView.Adapter<HtmlPagesAdapter.HtmlPageViewHolder> {
  private final LayoutInflater inflater;
  private final List<String> htmlUrls;
  private final int layoutResId;

  public HtmlPagesAdapter(final LayoutInflater layoutInflater, final List<String> htmlResources, final int layoutResId) {
    super();

    this.inflater = layoutInflater;
    // The list is kept by reference; changes to it reach `getItemCount` and binding only after the
    // adapter is notified.
    htmlUrls = htmlResources;
    this.layoutResId = layoutResId;
  }

  @Override
  public int getItemCount() {
    return htmlUrls.size();
  }

  @Override
  public void onBindViewHolder(HtmlPageViewHolder holder, final int position) {
    holder.getWebView().loadUrl(htmlUrls.get(position));
  }

  @Override
  public HtmlPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View v = inflater.inflate(
      layoutResId,
      parent,
      false
    );
    return new HtmlPageViewHolder(v);
  }

  public static final class HtmlPageViewHolder extends RecyclerView.ViewHolder {

    private final WebView webView;

    public HtmlPageViewHolder(View view) {
      super(view);
      this.webView = view.findViewById(R.id.web_view);
      // A transparent background lets whatever is behind the RecyclerView show through the page.
      webView.setBackgroundColor(Color.TRANSPARENT);

      // API 24 and later call the overload that takes a WebResourceRequest, while older versions
      // only call the String overload. Both branches reduce to `handleUrl`.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        webView.setWebViewClient(new WebViewClient(){
          @Override
          public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final String urlString = request.getUrl().toString();
            return handleUrl(view, urlString);
          }
        });
      } else {
//noinspection deprecation
        webView.setWebViewClient(new WebViewClient(){
          @Override
          public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return handleUrl(view, url);
          }
        });
      }
    }

    private void openDetailScreen(final Context context, final boolean startDiscovery) {
      // Opening details only makes sense when there is a most recently used entry; otherwise it
      // only logs.
      if (null != SobsaPreferences.getMostRecentlyUsed(context)) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(startDiscovery ? "INTENT_ACTION_OPEN_DETAILS_AND_REGISTER" : "INTENT_ACTION_OPEN_DETAILS");
        context.startActivity(intent);
      } else {
        Timber.d("do not know what to open in openDetailScreen");
      }
    }

    /**
     * Returning true tells the WebView not to load the URL itself. Any URL other than the three
     * custom links returns false and loads normally inside the page.
     */
    private boolean handleUrl(final WebView view, final String url) {
      boolean result = false;
      switch (url) {
        case "fenbevex://addicon":
          result = true;
          break;

        case "fenbevex://registerbutton":
          result = true;
          openDetailScreen(view.getContext(), true);
          break;

        case "fenbevex://detailview":
          result = true;
          openDetailScreen(view.getContext(), false);
          break;
      }
      return result;
    }

    public final WebView getWebView() {
      return this.webView;
    }
  }
}
