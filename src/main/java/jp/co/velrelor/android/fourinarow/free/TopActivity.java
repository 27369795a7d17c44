/*
 * Serves as the app's top menu: each button opens another screen, the store page or finishes the
 * activity, and a banner ad is loaded in onCreate when ads are supported. The awaitingGameReturn
 * flag, set in playGame, ties leaving for a game to the next onResume. That resume may show the
 * interstitial which playGame began loading, while any other resume may show the review request
 * instead. The load callback fills interstitialAd and showInterstitial takes it, and the review
 * dialog's buttons either reset the countdown or turn the request off.
 */
package jp.co.velrelor.android.fourinarow.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.settings.AdRequests;
import app.settings.CommonUtil;
import app.settings.ScoreStore;
import app.settings.SettingsStore;

/**
 * Top menu screen.
 */
public class TopActivity
        extends FragmentActivity
{
    /**
     * Set only in playGame and cleared on the next onResume, so only the first resume after
     * leaving for a game takes the interstitial branch, and that resume never checks for a review
     * request.
     */
    private boolean awaitingGameReturn = false;
    /**
     * Holds a loaded ad until showInterstitial takes it; null before any load finishes, after a
     * failed load, or once the ad has been taken.
     */
    private InterstitialAd interstitialAd = null;

    private void init()
    {
        // Called from onCreate after setContentView, since findViewById needs the inflated layout
        // to find these buttons.
        findViewById(R.id.btnPlayGame).setOnClickListener(view -> playGame(view));
        findViewById(R.id.btnScore).setOnClickListener(view -> openScore(view));
        findViewById(R.id.btnSettings).setOnClickListener(view -> openSettings(view));
        findViewById(R.id.btnAbout).setOnClickListener(view -> openAbout(view));
        findViewById(R.id.btnRecommendUltima).setOnClickListener(view -> recommendApp(view));
        findViewById(R.id.btnQuit).setOnClickListener(view -> quitApp(view));
    }

    private void playGame(View view)
    {
        // Loading only when nothing is held keeps an already loaded ad from being replaced;
        // loading is asynchronous, so the ad is only ready for a later return. As with the
        // banner, nothing is requested when ads are unsupported.
        if (interstitialAd == null && AdRequests.isSupported())
        {
            loadInterstitial();
        }

        // The flag is set after startActivity, but onResume only runs when this activity comes
        // back, so the next resume sees it.
        startActivity(new Intent(this, GameSettingsActivity.class));
        awaitingGameReturn = true;
    }

    private void openScore(View view)
    {
        startActivity(new Intent(this, ScoreActivity.class));
    }

    private void openSettings(View view)
    {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openAbout(View view)
    {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void recommendApp(View view)
    {
        // The market URI needs an app that handles it; when none does, startActivity throws and
        // the https page is opened instead.
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://dev?id=DEVELOPER_ID")));
        }
        catch(Exception e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
        }
    }

    private void quitApp(View view)
    {
        finish();
    }

    private void rateApp(DialogInterface dialog, int which)
    {
        // Dismissed first so the dialog is gone before the store page opens.
        dialog.dismiss();

        try
        {
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (Exception e)
        {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        // Runs after either branch succeeds, so the request is turned off even if the web page was
        // used.
        SettingsStore.disableReview(this);
    }

    private void postponeReview(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // Resets the countdown rather than disabling it, so the request can come due again after
        // more fresh starts.
        SettingsStore.setReviewCountdownDefault(this);
    }

    private void declineReview(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        SettingsStore.disableReview(this);
    }

    private void loadInterstitial()
    {
        // Loading is asynchronous: the field is only written when a callback arrives, which may be
        // after the game screen is already open.
        InterstitialAd.load(this, getString(R.string.ad_unit_id_interstitial),
                            AdRequests.buildAdRequest(), new InterstitialAdLoadCallback()
            {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad)
                {
                    super.onAdLoaded(ad);
                    interstitialAd = ad;
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
                {
                    super.onAdFailedToLoad(loadAdError);
                    interstitialAd = null;
                }
            });
    }

    private void showInterstitial()
    {
        InterstitialAd ad = interstitialAd;
        // The field is cleared before showing, so one ad is never shown twice and the next
        // playGame loads a fresh one.
        interstitialAd = null;

        if (ad == null)
        {
            return;
        }

        // Every override here only calls super, except onAdShowedFullScreenContent.
        ad.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
                {
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdImpression()
                {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    super.onAdShowedFullScreenContent();
                    // Once an ad is on screen the flag is cleared, and onResume then shows no
                    // further interstitial until something sets the flag again.
                    AdRequests.setFlag(false);
                }
            });

        ad.show(this);
    }

    private void showReviewDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.review_request_title);
        builder.setMessage(R.string.review_request_msg);
        builder.setPositiveButton(R.string.review_request_ok, (dialog, which) -> rateApp(dialog, which));
        builder.setNeutralButton(R.string.review_request_later, (dialog, which) -> postponeReview(dialog, which));
        builder.setNegativeButton(R.string.review_request_no, (dialog, which) -> declineReview(dialog, which));
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top);
        // One count per start of the app, not per recreate; the review request comes due when it
        // reaches zero.
        if (savedInstanceState == null)
        {
            SettingsStore.decrementReviewCountdown(this);
        }

        if (AdRequests.isSupported())
        {
            AdView bannerAdView = findViewById(R.id.bannerAdView);
            bannerAdView.loadAd(AdRequests.buildAdRequest());
        }

        init();
    }

    /**
     * The banner view is destroyed here whether or not onCreate requested an ad for it.
     */
    @Override
    public void onDestroy()
    {
        ((AdView)findViewById(R.id.bannerAdView)).destroy();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Read on every resume, so a rate changed during a game is shown when the player returns.
        int rate = ScoreStore.getRate(this);
        ((TextView)findViewById(R.id.txtMenuRate)).setText(String.valueOf(rate));

        if (awaitingGameReturn)
        {
            awaitingGameReturn = false;

            // Both a loaded ad and the flag are needed; if either is missing, a held ad is kept
            // for a later return.
            if (interstitialAd != null && AdRequests.isFlagSet())
            {
                showInterstitial();
            }
        }
        else
        {
            // Ask for rating
            if (SettingsStore.shouldAskReview(this) && CommonUtil.isOnline(this))
            {
                // The dialog only appears when the store's rule says it is due and the device is
                // online, and only on resumes that are not a return from a game.
                showReviewDialog();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
