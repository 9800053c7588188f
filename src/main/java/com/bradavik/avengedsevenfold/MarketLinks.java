package com.bradavik.avengedsevenfold;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Knows which app store the build is for and opens store links.
 */
public final class MarketLinks {

    public static final int MARKET_GOOGLE = 0;
    public static final int MARKET_AMAZON = 1;
    public static final int MARKET_CUSTOM = 2;

    /** The store this build is for. */
    public static final int MARKET = MARKET_GOOGLE;

    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinks() {
    }

    /**
     * @return true for an Amazon build, and on any Amazon device.
     */
    public static boolean isAmazonMarket() {
        return MARKET == MARKET_AMAZON || "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isCustomMarket() {
        return MARKET == MARKET_CUSTOM;
    }

    /**
     * Maps a Google Play link ("details?id=P") to the Amazon path "android?p=P".
     *
     * @return the path, or "" when the link cannot be mapped.
     */
    public static String getAmazonLinkPath(String link) {
        if (link.startsWith(DETAILS_PREFIX) && link.length() > DETAILS_PREFIX.length()) {
            return "android?p=" + link.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    /**
     * Fills the link into the custom_market_url string resource.
     *
     * @return the URL, or null when the resource is empty.
     */
    public static String getCustomMarketUrl(Context ctx, String link) {
        String format = ctx.getString(R.string.custom_market_url);
        if (format.length() == 0) {
            return null;
        }
        return String.format(format, link);
    }

    /**
     * Opens url; when no app handles it, opens altUrl instead.
     */
    public static void openLink(Context ctx, String url, String altUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl));
        }
        ctx.startActivity(intent);
    }
}
