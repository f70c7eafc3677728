/*
 * Builds AdMob and Facebook banner views and one AdMob interstitial from IDs kept in Preference,
 * and passes each ID through NganjukSakti.ads before use. The constructor decides once whether
 * each network is active, based on whether its stored ID is non-empty. After that, every call for
 * an inactive network does nothing. Banners added to a layout are kept in two lists, so the host
 * can forward onResume, onPause and onDestroy to them. showInterstitial is gated by a random draw,
 * so only some calls show an ad.
 */
package com.galtedor.sharedoffline.aads;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galtedor.sharedoffline.nnativeLibs.NganjukSakti;
import com.galtedor.sharedoffline.uutils.Preference;

import java.util.ArrayList;
import java.util.Random;

public class AdSakti {

    private final Context context;

    /**
     * Bounds and target for the draw in showInterstitial; an ad can show only when adSelected lies
     * within adStart..adFinish.
     */
    private final int adStart, adFinish, adSelected;

    /**
     * Every banner created is kept here so lifecycle calls reach it; onDestroy empties both lists.
     */
    private final ArrayList<AdView> admobList;
    private final ArrayList<com.facebook.ads.AdView> fbList;

    private String admobBanner, admobInterstitial;
    private AdRequest adRequest;
    private InterstitialAd interstitialAd;

    private String fbBanner;

    private boolean hasAdmob = false;
    /**
     * Left false unless a Facebook banner ID is stored.
     */
    private boolean hasFb;

    public AdSakti(Context ctx) {
        this.context = ctx;

        Preference preference = new Preference(ctx);

        NganjukSakti sakti = new NganjukSakti(ctx);

        String admobId = preference.getGoogleAppId();

        adStart = preference.getRandomStart();
        adFinish = preference.getRandomFinish();
        adSelected = preference.getRandomSelected();

        admobList = new ArrayList<>();
        fbList = new ArrayList<>();

        // A missing or empty AdMob app ID leaves hasAdmob false, so adRequest and interstitialAd
        // stay null and every AdMob method returns early.
        if (admobId != null && !admobId.isEmpty()) {

            hasAdmob = true;

            admobId = sakti.ads(admobId);

            admobBanner = preference.getGoogleBannerId();
            admobBanner = sakti.ads(admobBanner);

            admobInterstitial = preference.getGoogleInterstitialId();
            admobInterstitial = sakti.ads(admobInterstitial);

            MobileAds.initialize(context, admobId);

            String keyword = preference.keyword();

            AdRequest.Builder builder = new AdRequest.Builder();

            // Keywords are split only when a comma is present: "a,b" adds "a" and "b", while a
            // single word with no comma adds none.
            if (!keyword.isEmpty() && keyword.contains(",")) {

                String[] keywords = keyword.split(",");

                for (String wo : keywords) {
                    builder.addKeyword(wo);
                }
            }

            // One request is built here and reused for every banner and interstitial load.
            adRequest = builder.build();
        }

        fbBanner = preference.getFbBannerId();

        if (fbBanner != null && !fbBanner.isEmpty()) {
            hasFb = true;
            fbBanner = sakti.ads(fbBanner);
        }
    }

    /**
     * Appends the banner to the end of the layout and starts its load at once.
     */
    public void smartBanner(LinearLayout ll_main) {

        if (hasAdmob) {
            AdView ad = new AdView(context);
            ad.setAdUnitId(admobBanner);
            ad.setAdSize(AdSize.SMART_BANNER);
            ad.loadAd(adRequest);
            ll_main.addView(ad);

            admobList.add(ad);
        }
    }

    /**
     * Creates the interstitial on the first call; later calls reload only when the current ad is
     * not loaded, so a ready ad is not thrown away.
     */
    public void getInterstitial() {

        if (hasAdmob) {
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    interstitialAd.loadAd(adRequest);
                }
            } else {

                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(admobInterstitial);
                interstitialAd.loadAd(adRequest);
            }
        }
    }


    /**
     * Returns true only when an ad was actually shown, so callers can skip their own action on
     * true and run it on false. Example: with start 1, finish 3 and selected 2, about one call in
     * three passes the draw.
     */
    public boolean showInterstitial() {

        if (hasAdmob) {

            boolean is;
            int sub = randomInt(adStart, adFinish);

            if (sub == adSelected) {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        // Reloads right after showing so the next call that passes the draw has an
                        // ad ready.
                        interstitialAd.show();
                        interstitialAd.loadAd(adRequest);
                        is = true;
                    } else {
                        // The draw passed but no ad was ready, so a load is started for a later
                        // call.
                        getInterstitial();
                        is = false;
                    }
                } else {
                    getInterstitial();
                    is = false;
                }
            } else {
                is = false;
            }

            return is;

        } else {
            return false;
        }
    }


    public void fbBanner50(LinearLayout ll_main) {

        if (hasFb) {
            // The view is attached to the layout before loadAd, and kept in fbList so onDestroy
            // can release it.
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, fbBanner, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            ll_main.addView(adView);
            adView.loadAd();

            fbList.add(adView);
        }
    }

    public void fbBanner250(LinearLayout ll_main) {

        if (hasFb) {
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, fbBanner, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
            ll_main.addView(adView);
            adView.loadAd();

            fbList.add(adView);
        }
    }


    /**
     * Returns a value in min..max inclusive: nextInt(max - min + 1) gives 0..max-min, then min is
     * added. Example: min 1, max 3 gives nextInt(3) in 0..2, so 1..3. max must be at least min, or
     * nextInt throws.
     */
    private int randomInt(int min, int max) {

        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Only AdMob banners are resumed here and in onPause; Facebook banners are touched only in
     * onDestroy.
     */
    public void onResume() {

        // admob
        if (admobList.size() > 0) {

            for (int i = 0; i < admobList.size(); i++) {

                AdView ao = admobList.get(i);

                if (ao != null)
                    ao.resume();
            }

        }
    }

    public void onPause() {

        // admob
        if (admobList.size() > 0) {

            for (int i = 0; i < admobList.size(); i++) {

                AdView ao = admobList.get(i);

                if (ao != null)
                    ao.pause();
            }

        }
    }

    /**
     * Destroys the banners of both networks and clears both lists, so later lifecycle calls find
     * nothing to act on.
     */
    public void onDestroy() {

        // admob
        if (admobList.size() > 0) {

            for (int i = 0; i < admobList.size(); i++) {

                AdView ao = admobList.get(i);

                if (ao != null)
                    ao.destroy();
            }

            admobList.clear();
        }

        // fb
        if (fbList.size() > 0) {

            for (int i = 0; i < fbList.size(); i++) {

                com.facebook.ads.AdView ao = fbList.get(i);

                if (ao != null) {
                    ao.destroy();
                }
            }

            fbList.clear();
        }
    }
}
