package com.ea.LoadingScreen;

import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ea.game.madden.MaddenMainActivity;
import com.lanrania.sdk.android.R;

import java.util.Random;

/**
 * One loading or downloading dialog is shared by the main activity. Every static entry point goes
 * through GetInstance, so CreateInstance must run first or they all throw on a null instance.
 */
public class LoadingScreen
{
    public static LoadingScreen mLoadingScreenInstance = null;

    public MaddenMainActivity mMainActivityInstance;

    private Dialog mLoadingDialog;

    private static Random mRandomHintGenerator;

    public static void init()
    {
    }

    static public LoadingScreen GetInstance()
    {
        return mLoadingScreenInstance;
    }

    /**
     * The instance is built only on the first call. Later calls return it unchanged and ignore
     * their argument, so native startup runs only once.
     */
    static public LoadingScreen CreateInstance(MaddenMainActivity mainActivity)
    {
        if (mLoadingScreenInstance == null)
        {
            mLoadingScreenInstance = new LoadingScreen(mainActivity);
        }

        return mLoadingScreenInstance;
    }

    /**
     * The masked size bucket counts as a tablet when it is LARGE or XLARGE. SMALL, NORMAL and an
     * undefined size pick the phone layouts.
     */
    public static boolean isTablet()
    {
        return ((GetInstance().mMainActivityInstance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * This constructor sets no activity, skips native startup and does not become the shared
     * instance. Only CreateInstance produces a usable one.
     */
    public LoadingScreen()
    {}

    protected LoadingScreen(MaddenMainActivity mainActivity)
    {
        mMainActivityInstance = mainActivity;
        mLoadingDialog = null;

        // Native startup runs before the hint generator is seeded. The generator is seeded from
        // the clock so the hint order differs between launches.
        NativeLoadingStartup();

        // Create a PRNG
        LoadingScreen.mRandomHintGenerator = new Random(System.currentTimeMillis());
    }

    public static void ShowDownloadingScreen()
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        // Dialog work is posted to the UI thread, so this may be called from any thread. The
        // dialog field is set only once the posted code has run.
        instance.mMainActivityInstance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Dialog loadingScreen;
                    MaddenMainActivity mainActivity = instance.mMainActivityInstance;

                    // Only one dialog is kept, so any previous one is dismissed before its
                    // replacement is built.
                    if(instance.mLoadingDialog != null)
                    {
                        instance.mLoadingDialog.dismiss();
                    }

                    // Create the dialog container first
                    loadingScreen = new Dialog(mainActivity, R.style.BlankBackgroundStyle);

                    // Now set the content view for this dialog
                    if(LoadingScreen.isTablet())
                    {
                        loadingScreen.setContentView(R.layout.loading_screen_with_tips_large);
                    }
                    else
                    {
                        loadingScreen.setContentView(R.layout.loading_screen_with_tips);
                    }
                    loadingScreen.setCancelable(false);
                    loadingScreen.show();

                    // Start the spinner rotating
                    ImageView loadingSpinner = (ImageView) loadingScreen.findViewById(R.id.spinner);
                    Animation splash_anim = AnimationUtils.loadAnimation(mainActivity, R.anim.loading_rotation);
                    loadingSpinner.startAnimation(splash_anim);

                    final String headerString = "Downloading Game Data";

                    TextView textViewTop = (TextView) loadingScreen.findViewById(R.id.hintsTextViewTop);
                    // setTextSize reads the value as scaled pixels, which already follow the
                    // screen density.
                    textViewTop.setTextSize(16);
                    textViewTop.setText(headerString);

                    // The body starts at 0%, and UpdateDownloadProgress rewrites this view as the
                    // download advances.
                    final String bodyString = "Downloading some necessary game data files.  0% complete.";

                    TextView textViewBottom = (TextView) loadingScreen.findViewById(R.id.hintsTextViewBottom);
                    textViewBottom.setTextSize(12);
                    textViewBottom.setText(bodyString);

                    // Save a copy of this view so that it can be cleared later
                    instance.mLoadingDialog = loadingScreen;
                }
                catch(Exception e)
                {
                    // Any failure while building the dialog, such as a missing view, is reported
                    // to the native side rather than rethrown.
                    System.out.println("Exception: " + e.toString());
                    instance.NativeOnLoadingScreenFailedToShow();
                }
            }
        });
    }

    /**
     * Unlike the Show methods, this touches the view on the calling thread. It must run on the UI
     * thread, and only after the posted ShowDownloadingScreen code has stored the dialog, or
     * mLoadingDialog is null.
     */
    public static void UpdateDownloadProgress(String message, long percent)
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        TextView textViewBottom = (TextView) instance.mLoadingDialog.findViewById(R.id.hintsTextViewBottom);

        // For example, message "Unpacking" with percent 42 gives "Unpacking. 42% complete",
        // because %% prints a literal percent sign.
        String bodyString = String.format("%s. %d%% complete", message, percent);

        textViewBottom.setText(bodyString);
    }

    public static void UpdateDownloadMessage(String message)
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        TextView textViewBottom = (TextView) instance.mLoadingDialog.findViewById(R.id.hintsTextViewBottom);

        // A null message is shown as the text "null".
        String bodyString = String.format("%s", message);

        textViewBottom.setText(bodyString);
    }

    public static void ShowLoadingScreen()
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        instance.mMainActivityInstance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Dialog loadingScreen;
                    MaddenMainActivity mainActivity = instance.mMainActivityInstance;

                    if(instance.mLoadingDialog != null)
                    {
                        instance.mLoadingDialog.dismiss();
                    }

                    // Create the dialog container first
                    loadingScreen = new Dialog(mainActivity, R.style.BlankBackgroundStyle);

                    // Now set the content view for this dialog
                    if(LoadingScreen.isTablet())
                    {
                        loadingScreen.setContentView(R.layout.loading_screen_with_tips_large);
                    }
                    else
                    {
                        loadingScreen.setContentView(R.layout.loading_screen_with_tips);
                    }
                    loadingScreen.setCancelable(false);
                    loadingScreen.show();

                    // Start the spinner rotating
                    ImageView loadingSpinner = (ImageView) loadingScreen.findViewById(R.id.spinner);
                    Animation splash_anim = AnimationUtils.loadAnimation(mainActivity, R.anim.loading_rotation);
                    loadingSpinner.startAnimation(splash_anim);

                    // Pick a random hint; top and bottom strings share the same index
                    int randomNum = mRandomHintGenerator.nextInt(mHintStringsTop.length);
                    String headerStr = mHintStringsTop[randomNum];

                    TextView textViewTop = (TextView) loadingScreen.findViewById(R.id.hintsTextViewTop);
                    textViewTop.setTextSize(16);
                    textViewTop.setText(headerStr);

                    String bodyStr = mHintStringsBottom[randomNum];

                    TextView textViewBottom = (TextView) loadingScreen.findViewById(R.id.hintsTextViewBottom);
                    textViewBottom.setTextSize(12);
                    textViewBottom.setText(bodyStr);

                    // Save a copy of this view so that it can be cleared later
                    instance.mLoadingDialog = loadingScreen;
                }
                catch(Exception e)
                {
                    System.out.println("Exception: " + e.toString());
                    instance.NativeOnLoadingScreenFailedToShow();
                }
            }
        });
    }

    /**
     * This follows the same flow as ShowLoadingScreen but uses the no-tips layouts and sets no
     * header or body text.
     */
    public static void ShowLoadingScreenShort()
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        instance.mMainActivityInstance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Dialog loadingScreen;
                    MaddenMainActivity mainActivity = instance.mMainActivityInstance;

                    if(instance.mLoadingDialog != null)
                    {
                        instance.mLoadingDialog.dismiss();
                    }

                    // Create the dialog container first
                    loadingScreen = new Dialog(mainActivity, R.style.BlankBackgroundStyle);

                    // Now set the content view for this dialog
                    if(LoadingScreen.isTablet())
                    {
                        loadingScreen.setContentView(R.layout.loading_screen_no_tips_large);
                    }
                    else
                    {
                        loadingScreen.setContentView(R.layout.loading_screen_no_tips);
                    }
                    loadingScreen.setCancelable(false);
                    loadingScreen.show();

                    // Start the spinner rotating
                    ImageView loadingSpinner = (ImageView) loadingScreen.findViewById(R.id.spinner);
                    Animation splash_anim = AnimationUtils.loadAnimation(mainActivity, R.anim.loading_rotation);
                    loadingSpinner.startAnimation(splash_anim);

                    // Save a copy of this view so that it can be cleared later
                    instance.mLoadingDialog = loadingScreen;
                }
                catch(Exception e)
                {
                    System.out.println("Exception: " + e.toString());
                    instance.NativeOnLoadingScreenFailedToShow();
                }
            }
        });
    }

    /**
     * The null check and the dismissal both run on the UI thread, after any Show posted before this
     * call, so a hide that follows a show at once still dismisses the dialog it shows.
     */
    public static void HideLoadingScreen()
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        instance.mMainActivityInstance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(instance.mLoadingDialog != null)
                    {
                        instance.mLoadingDialog.dismiss();
                    }

                    // Clearing the field makes later Hide, Restart and HideSpinner calls do
                    // nothing until a new dialog is shown.
                    instance.mLoadingDialog = null;
                }
                catch(Exception e)
                {
                    System.out.println("Exception: " + e.toString());
                    instance.NativeOnLoadingScreenFailedToHide();
                }
            }
        });
    }

    public static void UpdateLoadingScreen()
    {
    }

    public static void RestartSpinnerImage()
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        if(instance.mLoadingDialog != null)
        {
            instance.mMainActivityInstance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ImageView loadingSpinner = (ImageView) instance.mLoadingDialog.findViewById(R.id.spinner);

                        // Clearing first drops the running animation, so the rotation starts over
                        // from its first frame, and a spinner hidden by HideSpinnerImage shows again.
                        loadingSpinner.clearAnimation();
                        loadingSpinner.setVisibility(View.VISIBLE);

                        Animation splash_anim = AnimationUtils.loadAnimation(instance.mMainActivityInstance, R.anim.loading_rotation);
                        loadingSpinner.startAnimation(splash_anim);
                    }
                    catch(Exception e)
                    {
                        System.out.println("Exception: " + e.toString());
                        instance.NativeOnLoadingScreenFailedToRestartSpinner();
                    }
                }
            });
        }
    }

    /**
     * Like HideLoadingScreen, the check runs on the UI thread after any posted Show. The spinner
     * stops and is hidden, and failures are reported as a failure to hide.
     */
    public static void HideSpinnerImage()
    {
        final LoadingScreen instance = LoadingScreen.GetInstance();

        instance.mMainActivityInstance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if(instance.mLoadingDialog != null)
                    {
                        ImageView loadingSpinner = (ImageView) instance.mLoadingDialog.findViewById(R.id.spinner);

                        loadingSpinner.clearAnimation();
                        loadingSpinner.setVisibility(View.INVISIBLE);
                    }
                }
                catch(Exception e)
                {
                    System.out.println("Exception: " + e.toString());
                    instance.NativeOnLoadingScreenFailedToHide();
                }
            }
        });
    }

    final private String LOG_TAG = "MaddenMainActivity";

    public native void NativeLoadingStartup();
    public native void NativeOnLoadingScreenFailedToShow();
    public native void NativeOnLoadingScreenFailedToHide();
    public native void NativeOnLoadingScreenFailedToRestartSpinner();

    /**
     * Bottom texts pair with mHintStringsTop by index, and both arrays hold 18 entries.
     * ShowLoadingScreen draws the index from the top array's length, so a shorter bottom array
     * would throw and be reported as a failure to show.
     */
    static private String[] mHintStringsBottom =
    {
        "Upgrade your team by purchasing card packs in the shop.",
        "Purchase card packs in the shop and then upgrade your lineup in team management to gain an edge.",
        "Try purchasing a Play Pack in the Shop to give a boost to your offensive and defensive strategy!",
        "Look for players that have a high Speed (SPD) rating to add to your lineup.",
        "Visit the Shop to purchase a play pack.",
        "Check out the Shop to stock up on energy.",
        "Take on a friend or challenge a random opponent in a turn-based offense-only game!",
        "Put one of your own cards up for auction or place a bid in the Auction House. You might find just that card you've been after!",
        "You can switch to Analog Stick controls from the Settings Menu for a different way to play.",
        "Check out the Help menu by pressing the (i) button in the bottom-right corner of most screens.",
        "Check out Solo Challenges and Exhibition to play offense AND defense!",
        "Facebook users can send and receive daily gifts from the inbox.",
        "Non-Facebook users can change their user name by tapping on the user name on the Home screen.",
        "You can switch your team by tapping on the NFL team logo in the top-left corner of the home screen.",
        "Try the Head 2 Head user name search for finding users not connected to Facebook.",
        "Play against an even-rated opponent in Head 2 Head. Look in Create Game/Suggested Games.",
        "Beef up your offensive line in the Auction House!",
        "Tap on a card to view player stats and make lineup changes.",
    };

    /**
     * Adding or removing a hint means changing both arrays at the same index.
     */
    static private String[] mHintStringsTop =
    {
        "Trouble with Solo Challenges?",
        "Can't win a game?",
        "Play Packs",
        "Having trouble running?",
        "Not enough Plays?",
        "Running out of energy?",
        "Head 2 Head",
        "Auctions",
        "Did you know?",
        "Want to learn more?",
        "Want to play Defense?",
        "Want free gifts?",
        "Did you know?",
        "Have your NFL loyalties changed?",
        "Find your friends!",
        "Need some practice?",
        "Keep getting sacked?",
        "Change your lineup.",
    };
}
