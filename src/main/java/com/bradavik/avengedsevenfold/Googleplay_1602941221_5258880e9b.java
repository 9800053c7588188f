/*
 * Opens the store page named by a string resource, choosing the link form by market: an Amazon app
 * link with a web fallback, a custom-market URL, or a Google Play market link with an HTTP
 * fallback. Each branch passes a primary and a fallback URL to MarketLinks.openLink.
 */
package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the configured app store link.
 */
public class Googleplay_1602941221_5258880e9b {

	public void runIntent(Context context) {

		String destlink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1602941221_5258880e9b_sublink);

        if (MarketLinks.isAmazonMarket()) {
            String id = MarketLinks.getAmazonLinkPath(destlink);
            // An empty id means no Amazon path could be taken from the link, so a toast is shown
            // instead.
            if (id.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isCustomMarket()) {
            String url = MarketLinks.getCustomMarketUrl(context, destlink);
            // A null or empty custom URL opens nothing and gives no feedback.
            if (url != null && !url.equals("")) {
                MarketLinks.openLink(context, url, url);
            }
        } else {
            String altUrl;
            if (destlink.startsWith("details?") || destlink.startsWith("developer?")) {
                altUrl = "http://play.google.com/store/apps/" + destlink;
            } else if (destlink.startsWith("dev?")) {
                altUrl = "https://play.google.com/store/apps/" + destlink;
            } else {
                altUrl = "http://play.google.com/store/" + destlink;
            }
            MarketLinks.openLink(context, "market://" + destlink, altUrl);
        }
    }
}
