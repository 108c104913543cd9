/*
 * Shows a five-star rating dialog whose layout and star art come from one of six templates. High
 * ratings lead to ACDataActivity; low ratings lead to an in-dialog feedback panel or straight to
 * the listener. applyConfig and the setters fill fields before the view is built. onCreateView
 * then picks the layout and fills empty texts from string resources, and onViewCreated binds
 * views, logs the show and updates counters in PrefsHelper. onResume plays a staggered star entry,
 * then a looping dot animation driven by the shared handler, dotRunnable and the two message
 * codes; onPause and the dismissed flag stop that loop. All clicks go through one listener, and
 * onStarSelected or onStarsSubmitted compare the stars with rateThreshold to schedule
 * openDataActivity, startEnterAnimation or dismissDialog.
 */
package co.mellevel.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.config.RateConfig;
import co.mellevel.lib.rate.util.PrefsHelper;
import co.mellevel.lib.rate.util.RateAnimUtils;
import co.mellevel.lib.rate.util.RateLogger;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Behaviour branches on the template field throughout: templates differ in which views exist,
 * which star drawables are used and how a selection is acted on. Code that touches a
 * template-specific view must sit behind the same template check used when that view was bound in
 * onViewCreated, because the view stays null in the other templates.
 */
public class RateDialogFragment extends DialogFragment {
    /**
     * Ids accepted by applyConfig; any other configured value leaves template unchanged.
     */
    public static final int[] TEMPLATE_IDS = new int[]{1, 2, 3, 4, 5, 6};
    /**
     * Message that waits 300 ms and then runs the next dot cycle; onPause removes it, and so does
     * a cycle that ends while dismissed or paused.
     */
    private static int MSG_ANIM_STEP = 1;
    /**
     * Message that re-reads the fifth star's screen center and retries the dot after 100 ms; sent
     * when the dot's offset from that center comes out negative.
     */
    private static int MSG_MEASURE_STARS = 2;
    private Context context;
    private View rootView;
    /**
     * initDefaultTexts overwrites this from template in every branch before inflation, so the
     * initial value is never the one inflated.
     */
    @LayoutRes
    private int layoutRes = R.layout.fragment_rate_template2;
    /**
     * Unchecked drawable that templates 1 and 6 use for stars at or above the selected value;
     * template 6 switches it to tmpl4 art in onResume.
     */
    @DrawableRes
    private int starNormalRes = R.drawable.ic_star_normal_tmpl1;
    /**
     * Checked drawable for templates 1 and 6; each entry-animation runnable resets it per
     * template, and template 6 pulses stars into it in animateStarsUpTo.
     */
    @DrawableRes
    private int starCheckedRes = R.drawable.ic_star_checked_tmpl2;
    private RateListener listener;
    private TextView titleText;
    private TextView descText;
    private String titleStr;
    private String descStr;
    private String sureStr;
    private String cancelStr;
    private String feedbackTitleStr;
    private String feedbackDescStr;
    private String feedbackTextStr;
    /**
     * Always five entries, index 0 being the first star; bound in onViewCreated for every
     * template.
     */
    private ImageView[] starViews;
    /**
     * Moved from the fifth star's position in dotRunnable; invisible between cycles and gone once
     * a star is picked.
     */
    private ImageView dotView;
    private TextView rateButton;
    private TextView feedbackButton;
    /**
     * Global screen center of the fifth star, measured after the entry animation or on
     * MSG_MEASURE_STARS. The dot's offset is taken from this point, and startEnterAnimation slides
     * the stars relative to centerY.
     */
    private float centerX, centerY;
    /**
     * Global bottom edge of the description text, set only once all five entry animations have
     * finished; templates 4 and 5 align the stars to it.
     */
    private int descBottom;
    private LinearLayout starsLayout;
    private RelativeLayout rateAreaLayout;
    private RelativeLayout feedbackAreaLayout;
    private RelativeLayout titleBarLayout;
    private LinearLayout feedbackLayout;
    private LottieAnimationView highlightLottie;


    private ImageView closeView;
    private TextView feedbackTitleText;
    private ImageView closeFeedbackView;
    /**
     * Stars last chosen by click, 1 to 5, or 0 before any; the template 1 rate button submits this
     * value, and it is the value saved as click_star_num.
     */
    private int selectedStars;

    /**
     * Holds only the most recent star entry animator; each staggered runnable overwrites it.
     */
    private Animator currentAnimator;

    /**
     * Shared by every delayed step in the dialog, so onDestroy can drop them all with one call; it
     * uses the looper of the thread that constructs the fragment.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ANIM_STEP) {
                // An animation step only waits 300 ms before the next dot run, leaving a pause
                // between cycles.
                handler.postDelayed(dotRunnable, 300);
            } else if (msg.what == MSG_MEASURE_STARS) {
                // Takes the center again from the fifth star, then retries the dot after 100 ms;
                // dotRunnable keeps sending this message for as long as the offset stays negative.
                Rect dotStartRect = new Rect();
                starViews[4].getGlobalVisibleRect(dotStartRect);
                centerX = dotStartRect.centerX();
                centerY = dotStartRect.centerY();

                handler.postDelayed(dotRunnable, 100);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Counts finished star entry animations; the fifth completion starts measurement and the dot
     * or fade sequence. It is never reset, so that sequence fires once per fragment instance.
     */
    private int animDoneCount = 0;
    /**
     * Set once the first onResume has scheduled the entry; later resumes skip straight to
     * resetting the stars and restarting the dot.
     */
    private boolean entryAnimStarted = false;

    /**
     * Passed with every logged event, together with subScene in the params map.
     */
    private String sourceTag = "default";
    private String subScene = "Default";

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    public void setSourceTag(String tag) {
        sourceTag = tag;
    }

    public void setSubScene(String subScene) {
        this.subScene = subScene;
    }

    /**
     * Copies only values that are set: strings must be non-empty and numbers positive, otherwise
     * the current value stays, and empty texts later fall back to string resources. It must run
     * before onCreateView, since the layout is chosen from template there and onViewCreated reads
     * these fields while binding.
     */
    public void applyConfig(RateConfig config) {
        if (config == null) {
            return;
        }

        int templateId = config.getTemplate();
        // template is taken only if it matches an entry of TEMPLATE_IDS; for example 7 leaves the
        // default 2 in place.
        if (isPositive(templateId)) {
            for (int i = 0; i < TEMPLATE_IDS.length; i++) {
                if (TEMPLATE_IDS[i] == templateId) {
                    template = templateId;
                }
            }
        }
        if (isNotEmpty(config.getTitle())) {
            titleStr = config.getTitle();
        }
        if (isNotEmpty(config.getDesc())) {
            descStr = config.getDesc();
        }
        if (isNotEmpty(config.getSure())) {
            sureStr = config.getSure();
        }
        if (isNotEmpty(config.getCancel())) {
            cancelStr = config.getCancel();
        }

        // Feedback can be switched off here but never back on: a true value leaves the field as it
        // is.
        if (!config.isFeedbackEnabled()) {
            feedbackEnabled = config.isFeedbackEnabled();
        }

        if (isNotEmpty(config.getFeedbackTitle())) {
            feedbackTitleStr = config.getFeedbackTitle();
        }

        if (isNotEmpty(config.getFeedbackDesc())) {
            feedbackDescStr = config.getFeedbackDesc();
        }

        if (isNotEmpty(config.getFeedbackText())) {
            feedbackTextStr = config.getFeedbackText();
        }
        // Ratings strictly above this go to rating. With 3, four and five stars rate, while one to
        // three go to feedback.
        if (isPositive(config.getRateThreshold())) {
            rateThreshold = config.getRateThreshold();
        }

        // backSecondsLimit is copied only when the switch value is positive.
        if (isPositive(config.getBackSecondsSwitch())) {
            backSecondsLimit = config.getBackSecondsLimit();
        }

        // Replaced on every call, unlike the guarded fields above. It holds country values that
        // startEnterAnimation compares with RateLogger.getCountry.
        feedbackTags = config.getFeedbackTags();
    }


    private boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Template id (1 to 6), selects the layout in initDefaultTexts().
     */
    private int template = 2;
    /**
     * Compared with strict greater-than in onStarSelected and onStarsSubmitted; the default 3
     * sends four and five stars to ACDataActivity.
     */
    private int rateThreshold = 3;
    /**
     * When false, a low rating skips the feedback panel. With no feedbackTags the listener's
     * onFeedback runs and the dialog closes; otherwise the send is recorded and ACDataActivity
     * opens.
     */
    private boolean feedbackEnabled = true;

    /**
     * Passed to ACDataActivity as "back_seconds_limit".
     */
    private int backSecondsLimit = 20;

    private ArrayList<String> feedbackTags = new ArrayList<>();
    /**
     * False when the user's country is in feedbackTags; the feedback button then shows sureStr and
     * opens ACDataActivity instead of reporting feedback.
     */
    private boolean feedbackAllowed = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar on a Holo light dialog theme with minimum width; onResume adjusts the
        // window height later.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The hosting activity, stored before initDefaultTexts and reused by logging, PrefsHelper
        // calls and openDataActivity, including from delayed runnables.
        context = getActivity();
        // Must run before inflate, because it sets layoutRes from template.
        initDefaultTexts();

        rootView = inflater.inflate(layoutRes, container, false);
        return rootView;
    }

    /**
     * Fills each text still empty after applyConfig with its string resource, then maps template
     * to a layout. The mapping is not by number: 2 uses fragment_rate_template1, 1 uses template2
     * and 6 uses template4.
     */
    private void initDefaultTexts() {
        if (TextUtils.isEmpty(titleStr)) {
            titleStr = getString(R.string.rate_title);
        }

        if (TextUtils.isEmpty(descStr)) {
            descStr = getString(R.string.rate_desc);
        }

        if (TextUtils.isEmpty(sureStr)) {
            sureStr = getString(R.string.rate_sure);
        }

        if (TextUtils.isEmpty(cancelStr)) {
            cancelStr = getString(R.string.rate_cancel);
        }

        if (TextUtils.isEmpty(feedbackTitleStr)) {
            feedbackTitleStr = getString(R.string.rate_fb_title);
        }

        if (TextUtils.isEmpty(feedbackDescStr)) {
            feedbackDescStr = getString(R.string.rate_fb_desc);
        }

        if (TextUtils.isEmpty(feedbackTextStr)) {
            feedbackTextStr = getString(R.string.rate_fb_text);
        }

        if (template == 2) {
            layoutRes = R.layout.fragment_rate_template1;
        } else if (template == 1) {
            layoutRes = R.layout.fragment_rate_template2;
        } else if (template == 3) {
            layoutRes = R.layout.fragment_rate_template3;
        } else if (template == 4) {
            layoutRes = R.layout.fragment_rate_template_monster;
        } else if (template == 5) {
            layoutRes = R.layout.fragment_rate_template_monster_dialog;
        } else if (template == 6) {
            layoutRes = R.layout.fragment_rate_template4;
        } else {
            // An unknown id is forced back to 2, so the template checks in the rest of the class
            // match the inflated layout.
            template = 2;
            layoutRes = R.layout.fragment_rate_template1;
        }
    }


    /**
     * Binds views per template, wires every clickable view to clickListener, fills texts, then
     * logs the show and updates the show counters.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rateAreaLayout = view.findViewById(R.id.layout_area_rate);
        feedbackAreaLayout = view.findViewById(R.id.layout_area_feedback);
        titleText = view.findViewById(R.id.tv_rate_title);
        descText = view.findViewById(R.id.tv_rate_desc);

        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.iv_star1);
        starViews[1] = view.findViewById(R.id.iv_star2);
        starViews[2] = view.findViewById(R.id.iv_star3);
        starViews[3] = view.findViewById(R.id.iv_star4);
        starViews[4] = view.findViewById(R.id.iv_star5);
        dotView = view.findViewById(R.id.iv_dot);

        feedbackButton = view.findViewById(R.id.tv_feedback_btn);

        // Templates 2 and 6 close via iv_close, and template 1 uses rate and cancel buttons; its
        // rate button stays disabled until onStarSelected enables it. Templates 3 to 5 bind the
        // feedback title and the layouts animated by startEnterAnimation.
        if (template == 2 || template == 6) {
            closeView = view.findViewById(R.id.iv_close);
            closeView.setOnClickListener(clickListener);
        } else if (template == 1) {
            rateButton = view.findViewById(R.id.tv_rate);
            TextView cancel = view.findViewById(R.id.tv_cancel);
            rateButton.setOnClickListener(clickListener);
            cancel.setOnClickListener(clickListener);
            rateButton.setEnabled(false);

            rateButton.setText(sureStr);
            cancel.setText(cancelStr);
        } else if (template == 3 || template == 4 || template == 5) {
            feedbackTitleText = view.findViewById(R.id.tv_fb_title);
            feedbackTitleText.setText(feedbackTitleStr);
            feedbackLayout = view.findViewById(R.id.layout_feedback);
            titleBarLayout = view.findViewById(R.id.layout_rate_title_bar);
            starsLayout = view.findViewById(R.id.layout_stars);
        }

        if (template == 6) {
            highlightLottie = view.findViewById(R.id.rate_click_lottie_view);
        }

        // Title and description also go to clickListener; they match no branch there, so tapping
        // them only sets dismissed.
        titleText.setOnClickListener(clickListener);
        descText.setOnClickListener(clickListener);
        starViews[0].setOnClickListener(clickListener);
        starViews[1].setOnClickListener(clickListener);
        starViews[2].setOnClickListener(clickListener);
        starViews[3].setOnClickListener(clickListener);
        starViews[4].setOnClickListener(clickListener);

        titleText.setText(titleStr);
        // The description is parsed as HTML; FROM_HTML_MODE_LEGACY exists from API 24, and older
        // versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descText.setText(Html.fromHtml(descStr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descText.setText(Html.fromHtml(descStr));
        }


        // Only templates 1, 2 and 6 have a separate feedback title, description and close button.
        if (template == 2 || template == 1 || template == 6) {
            TextView feedbackTitle = view.findViewById(R.id.tv_feedback_title);
            TextView feedbackDesc = view.findViewById(R.id.tv_feedback_desc);
            feedbackTitle.setText(feedbackTitleStr);
            feedbackDesc.setText(feedbackDescStr);

            closeFeedbackView = view.findViewById(R.id.iv_close_feedback);
            closeFeedbackView.setOnClickListener(clickListener);
        }

        feedbackButton.setText(feedbackTextStr);
        feedbackButton.setOnClickListener(clickListener);

        //show rate
        HashMap<String, String> params = new HashMap<>();
        // user_type is New or Old per RateLogger.isNewUser; the star-click event sends the same
        // three params plus start_num.
        params.put("country", RateLogger.getCountry(context));
        params.put("sub_scene", subScene);
        params.put("user_type", RateLogger.isNewUser(context) ? "New" : "Old");
        RateLogger.logEvent(context, "rate_show_", sourceTag, params);

        // The show count is incremented on each view creation, so a recreated view counts again.
        int showCount = PrefsHelper.getInt(context, "rate_show_times") + 1;
        PrefsHelper.putInt(context, "rate_show_times", showCount);
        PrefsHelper.putLong(context, "last_show_millis", System.currentTimeMillis());

        // new_show_millis is written once, at the first show; a stored 0 means it is not yet set.
        long newShowTime = PrefsHelper.getLong(context, "new_show_millis");
        if (newShowTime == 0) {
            PrefsHelper.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
    }

    /**
     * Besides finishing a deferred dismissal, clears paused so the dot cycles restarted in
     * onResume are allowed to continue.
     */
    @Override
    public void onStart() {
        super.onStart();
        // dismissed is set by any click in clickListener, so returning to this dialog after a
        // click closes it.
        if (dismissed) {
            dismissDialog();
        }
        paused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dot stays hidden until a cycle starts; dotRunnable makes it visible when it
        // animates.
        dotView.setVisibility(View.INVISIBLE);
        // Every template except 6 gets a fixed window height from ac_rate_dialog_height.
        if (template != 6 && getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.height = (int) getResources().getDimension(R.dimen.ac_rate_dialog_height);
            getDialog().getWindow().setAttributes(params);
        }

        // On later resumes the stars are shown in unchecked art and the dot loop restarts after
        // 400 ms. Pending dot work is cleared first so only one loop runs.
        if (entryAnimStarted) {
            resetStarImages();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(dotRunnable);
                    handler.removeMessages(MSG_ANIM_STEP);
                    handler.sendEmptyMessage(MSG_ANIM_STEP);
                }
            }, 400);
            return;
        }

        if (template == 6) {
            starNormalRes = R.drawable.ic_star_normal_tmpl4;
            starCheckedRes = R.drawable.ic_star_checked_tmpl4;
        }

        // Stars enter one by one, 80 ms apart: at 200, 280, 360, 440 and 520 ms.
        long delay = 200;
        for (final ImageView star : starViews) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked art is reset per template inside each runnable; templates 3 to 5
                    // keep whatever starCheckedRes holds.
                    if (template == 2) {
                        starCheckedRes = R.drawable.ic_star5_tmpl2;
                    } else if (template == 1) {
                        starCheckedRes = R.drawable.ic_star_checked_tmpl2;
                    } else if (template == 6) {
                        starCheckedRes = R.drawable.ic_star_checked_tmpl4;
                    }

                    if (template == 6) {
                        currentAnimator = RateAnimUtils.createStarEnterLottie(star);
                    } else {
                        currentAnimator = RateAnimUtils.createStarEnter(star);
                    }

                    currentAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // A star takes its checked art and becomes visible only when its own
                            // animation starts, so during the stagger delay it keeps its earlier
                            // state.
                            star.setImageResource(starCheckedRes);
                            star.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animDoneCount++;
                            // After the fifth end, the star and description positions are read on
                            // a later pass via post. 480 ms later the stars are reset and the dot
                            // starts; template 6 first fades the stars out and back in.
                            if (animDoneCount == 5) {
                                starViews[4].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect dotBeginRect = new Rect();
                                        starViews[4].getGlobalVisibleRect(dotBeginRect);
                                        centerX = dotBeginRect.centerX();
                                        centerY = dotBeginRect.centerY();

                                        Rect descRect = new Rect();
                                        descText.getGlobalVisibleRect(descRect);
                                        descBottom = descRect.bottom;
                                    }
                                });
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skipped if the dialog is no longer visible, for example
                                        // after it was dismissed during the entry.
                                        if (!isVisible()) return;

                                        if (template == 6) {
                                            playStarsFadeOut();
                                        } else {
                                            resetStarImages();
                                            handler.sendEmptyMessage(MSG_ANIM_STEP);
                                        }
                                    }
                                }, 480);
                            }
                        }
                    });
                    currentAnimator.start();
                }
            }, delay);
            delay += 80;
        }
        // Set right after scheduling, before any star has animated.
        entryAnimStarted = true;
    }

    /**
     * Fades all five stars out together; only the fifth star's end schedules playStarsFadeIn, 20
     * ms later, so the sequence continues once.
     */
    private void playStarsFadeOut() {
        for (int i = 0; i < starViews.length; i++) {
            Animator animator = RateAnimUtils.fadeOut(starViews[i]);
            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isVisible()) return;

                                playStarsFadeIn();
                            }
                        }, 20);
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Shows every star in unchecked art: tmpl4 for template 6, tmpl2 for all others, including
     * template 1, whose selection later uses starNormalRes.
     */
    private void resetStarImages() {
        for (ImageView view : starViews) {
            int imgResId = R.drawable.ic_star_normal_tmpl2;
            if (template == 6) {
                imgResId = R.drawable.ic_star_normal_tmpl4;
            }
            view.setVisibility(View.VISIBLE);
            view.setImageDrawable(getResources().getDrawable(imgResId));
        }
    }

    /**
     * Pops the stars back in with tmpl4 unchecked art; it is reached from template 6 only. 480 ms
     * after the fifth star finishes, it sends the step that starts the dot loop.
     */
    private void playStarsFadeIn() {
        for (int i = 0; i < starViews.length; i++) {
            ImageView view = starViews[i];

            int imgResId = R.drawable.ic_star_normal_tmpl4;

            view.setVisibility(View.VISIBLE);
            view.setImageDrawable(getResources().getDrawable(imgResId));

            Animator animator = RateAnimUtils.popIn(view);
            if (i == 4) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isVisible()) return;

                                handler.sendEmptyMessage(MSG_ANIM_STEP);
                            }
                        }, 480);
                    }
                });
            }
            animator.start();
        }
    }

    /**
     * Handles the template 1 rate button with the stored selectedStars. Above rateThreshold it
     * opens ACDataActivity after 500 ms. Otherwise it calls startEnterAnimation; when feedback is
     * off it reports feedback and dismisses after 500 ms, or, with feedbackTags set, records the
     * send and opens ACDataActivity at once.
     */
    private void onStarsSubmitted(int value) {
        if (value > rateThreshold) {
            //go rate
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataActivity();
                }
            }, 500);
        } else {
            if (feedbackEnabled) {
                //show feedback
                startEnterAnimation();
            } else {
                if (feedbackTags.size() == 0) {
                    if (listener != null) {
                        listener.onFeedback();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    }, 500);
                } else {
                    RateHelper.recordFeedbackSent();
                    openDataActivity();
                }
            }
        }
    }

    /**
     * Runs on each star click with value 1 to 5: logs the click, redraws the stars by template,
     * tells the listener, then routes by rateThreshold. Above it, and outside template 1,
     * ACDataActivity opens after 800 ms, or 1500 ms for template 6. At or below it the feedback
     * panel is brought in, or, with feedback off, feedback is reported and the dialog closed.
     */
    private void onStarSelected(int value) {
        PrefsHelper.putInt(context, "count_click_star", PrefsHelper.getInt(context, "rate_try_show_times"));
        // The dot loop already ends on its own, because the click set dismissed before this call.
        dotView.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        params.put("country", RateLogger.getCountry(context));
        params.put("sub_scene", subScene);
        params.put("user_type", RateLogger.isNewUser(context) ? "New" : "Old");
        params.put("start_num", String.valueOf(value));
        RateLogger.logEvent(context, "rate_click_rate_", sourceTag, params);

        if (rateButton != null) {
            rateButton.setEnabled(true);
        }

        // For templates 2 to 5, every selected star shows art named after the total. For example
        // value 4 gives ic_star4_tmpl2 on stars 0 to 3 and the normal drawable on star 4.
        for (int i = 0; i < starViews.length; i++) {
            if (template == 2 || template == 3 || template == 4 || template == 5) {
                String starStr = "ic_star" + value + "_tmpl2";

                int drawableId = R.drawable.ic_star_normal_tmpl2;
                if (value > i) {
                    drawableId = RateLogger.getStarDrawableId(starStr, context);
                }
                starViews[i].setImageResource(drawableId);
            } else if (template == 1) {
                // Template 1 checks the indexes below value: value 2 checks stars 0 and 1.
                int starRes = value > i ? starCheckedRes : starNormalRes;
                starViews[i].setImageResource(starRes);
            } else if (template == 6) {
                // Template 6 pulses the stars for a rating above the threshold; otherwise it sets
                // the art directly, as template 1 does.
                if (value > rateThreshold) {
                    animateStarsUpTo(value);
                } else {
                    int starRes = value > i ? starCheckedRes : starNormalRes;
                    starViews[i].setImageResource(starRes);
                }
            }
        }
        PrefsHelper.putInt(context, "click_star_num", selectedStars);

        if (listener != null) {
            listener.onStarClick(value);
        }


        // Template 1 opens the store page only from its rate button.
        if (value > rateThreshold && template != 1) {
            long delay = 800;
            if (template == 6) {
                delay = 1500;
            }

            // Bottom padding of the root view becomes 16 dp in pixels, while left, top and right
            // keep their values.
            if (template == 6) {
                View rootLayout = rootView.findViewById(R.id.rate_root_view);
                if (rootLayout != null) {
                    rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), RateLogger.dpToPx(context, 16.0F));
                }
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openDataActivity();
                }
            }, delay);
        } else {
            // Template 1 does nothing more here; its rate button later calls onStarsSubmitted.
            if (template == 1) {
                // template 1 waits for the rate button
            } else if (feedbackEnabled) {
                if (template == 6 && value > rateThreshold) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startEnterAnimation();
                        }
                    }, 1500);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startEnterAnimation();
                        }
                    }, 10);
                }
                // The same 16 dp bottom padding is applied when the feedback panel is about to
                // appear.
                View rootLayout = rootView.findViewById(R.id.rate_root_view);
                if (rootLayout != null) {
                    rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), RateLogger.dpToPx(context, 16.0F));
                }
            } else {
                // Without feedbackTags, the listener hears onFeedback and the dialog closes after
                // 500 ms, or 1500 ms for template 6. With tags, the feedback send is recorded and
                // ACDataActivity opens at once.
                if (feedbackTags.size() == 0) {
                    if (listener != null) {
                        listener.onFeedback();
                    }

                    long delay = 500;
                    if (template == 6) {
                        delay = 1500;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    }, delay);
                } else {
                    RateHelper.recordFeedbackSent();
                    openDataActivity();
                }
            }
        }
    }

    /**
     * Pulses stars 0 to starLevel-1, 40 ms apart from 10 ms; level 5 starts them at 10, 50, 90,
     * 130 and 170 ms. Each star switches to checked art as its pulse starts. When the last
     * selected star's pulse ends, highlightLottie is moved toward that star and plays
     * rate_click_highlight.json once.
     */
    private void animateStarsUpTo(int starLevel) {
        long startTime = 10;
        for (int i = 0; i < starViews.length; i++) {
            final int star = i;
            // Each star gets normal art before the level check, and the loop returns at the first
            // index that is not below starLevel.
            starViews[i].setImageResource(starNormalRes);
            if (starLevel > i) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnimatorSet animatorSet = RateAnimUtils.createStarPulse(starViews[star]);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                starViews[star].setImageResource(starCheckedRes);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (star == starLevel - 1) {
                                    starViews[star].post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Rect starRect = new Rect();
                                            starViews[star].getGlobalVisibleRect(starRect);
                                            if (highlightLottie != null) {
                                                Rect lottieRect = new Rect();
                                                highlightLottie.getGlobalVisibleRect(lottieRect);

                                                // The translation is the star center minus the
                                                // highlight center. For example, a highlight center
                                                // x of 540 and a star center x of 700 give offsetX
                                                // -160 and translationX +160.
                                                float offsetX = lottieRect.centerX() - starRect.centerX();
                                                float offsetY = lottieRect.centerY() - starRect.centerY();

                                                highlightLottie.setVisibility(View.VISIBLE);
                                                highlightLottie.setTranslationX(-offsetX);
                                                highlightLottie.setTranslationY(-offsetY);
                                                highlightLottie.setAnimation("rate_click_highlight.json");
                                                highlightLottie.loop(false);
                                                highlightLottie.addAnimatorListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // Hidden again after its single play.
                                                        highlightLottie.setVisibility(View.GONE);
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                });
                                                highlightLottie.playAnimation();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        animatorSet.start();
                    }
                }, startTime);
                if (i < starLevel - 1) {
                    startTime += 40;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Set by every click and never cleared; it stops the dot loop and makes onStart call
     * dismissDialog.
     */
    private boolean dismissed = false;

    /**
     * One dot cycle: the dot is animated by its center's offset from the fifth star's center. For
     * example, a dot at (620, 900) and a star at (600, 850) give dx 20 and dy 50. A negative
     * offset on either axis is not animated; MSG_MEASURE_STARS re-measures the star and tries
     * again.
     */
    private Runnable dotRunnable = new Runnable() {
        @Override
        public void run() {
            if (dismissed) return;

            Rect dotEndRect = new Rect();
            dotView.getGlobalVisibleRect(dotEndRect);
            float dx = dotEndRect.centerX() - centerX;
            float dy = dotEndRect.centerY() - centerY;
            if (dx < 0 || dy < 0) {
                handler.sendEmptyMessage(MSG_MEASURE_STARS);
            } else {
                dotView.setVisibility(View.VISIBLE);
                AnimatorSet animatorSet = RateAnimUtils.createDotAnimator(dotView, dx, dy);
                assert animatorSet != null;
                animatorSet.cancel();
                animatorSet.start();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A cycle that ends while dismissed or paused drops the queued steps, so
                        // the loop stops. Otherwise the dot hides and the next cycle is requested
                        // after 300 ms, then MSG_ANIM_STEP runs it 300 ms after that.
                        if (dismissed || paused) {
                            handler.removeMessages(MSG_ANIM_STEP);
                            handler.removeCallbacks(dotRunnable);
                        } else {
                            if (dotView != null) {
                                dotView.setVisibility(View.INVISIBLE);
                            }
                            handler.sendEmptyMessageDelayed(MSG_ANIM_STEP, 300);
                        }
                    }
                });
            }
        }
    };

    /**
     * Single click handler for every bound view. dismissed is set before the id is checked, so
     * every click, star clicks included, ends the dot loop and makes the next onStart dismiss.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissed = true;
            final int id = v.getId();
            if (id == R.id.iv_close) {
                //rate close
                RateLogger.logEvent(context, "rate_close_rate_", sourceTag);

                if (listener != null) {
                    listener.onClose();
                }
                dismissDialog();

            } else if (id == R.id.iv_close_feedback) {
                //close feedback
                RateLogger.logEvent(context, "rate_close_feedback_", sourceTag);
                dismissDialog();
            } else if (id == R.id.tv_feedback_btn) {
                //submit feedback
                if (feedbackAllowed) {
                    RateLogger.logEvent(context, "rate_click_feedback_", sourceTag);
                    if (listener != null) {
                        listener.onFeedback();
                    }
                    dismissDialog();
                } else {
                    // Country listed in feedbackTags: the button reads sureStr, and a click
                    // records the feedback send and opens ACDataActivity instead of reporting
                    // feedback.
                    RateHelper.recordFeedbackSent();
                    openDataActivity();
                }
            } else if (id == R.id.iv_star1) {
                selectedStars = 1;
                onStarSelected(selectedStars);
            } else if (id == R.id.iv_star2) {
                selectedStars = 2;
                onStarSelected(selectedStars);
            } else if (id == R.id.iv_star3) {
                selectedStars = 3;
                onStarSelected(selectedStars);
            } else if (id == R.id.iv_star4) {
                selectedStars = 4;
                onStarSelected(selectedStars);
            } else if (id == R.id.iv_star5) {
                selectedStars = 5;
                onStarSelected(selectedStars);
            } else if (id == R.id.tv_rate) {
                // Only template 1 binds tv_rate. The submission runs before the listener's
                // onRateClick.
                onStarsSubmitted(selectedStars);
                if (listener != null) {
                    listener.onRateClick();
                }
            } else if (id == R.id.tv_cancel) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismissDialog();
            }
        }
    };

    /**
     * Keeps the template 3 to 5 feedback transition from running twice.
     */
    private boolean slideInDone = false;
    /**
     * Set in onPause and cleared in onStart; a dot cycle that ends while it is true stops the
     * loop.
     */
    private boolean paused = false;

    /**
     * Returns early once detached, since Fragment.startActivity requires an attached fragment.
     * Passes backSecondsLimit, logs the event named by RateLogger.getTrackTag, then hands over to
     * goHintOrFinish.
     */
    private void openDataActivity() {
        if (!isAdded()) {
            return;
        }
        Intent intent = new Intent(context, ACDataActivity.class);
        intent.putExtra("back_seconds_limit", backSecondsLimit);
        startActivity(intent);

        String track = RateLogger.getTrackTag(context);
        RateLogger.logEvent(context, track);
        goHintOrFinish();
    }

    /**
     * Without leave from RateHelper.canShowHint, the dialog closes at once. Otherwise the hint
     * starter runs after 2 s on API 22 and above, while API 21 and below first wait for a network
     * connection.
     */
    private void goHintOrFinish() {
        if (!RateHelper.canShowHint()) {
            dismissDialog();
            return;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            HintActivityCountdown countdown = new HintActivityCountdown();
            countdown.start();
        } else {
            handler.postDelayed(new HintActivityStarter(), 2000);
        }
    }

    /**
     * Polls for 10 s, about once a second, for a network connection; the first connected tick
     * posts HintActivityStarter after 1 s, and later ticks return early. onFinish does nothing, so
     * if no connection is seen in that window no starter is posted from here.
     */
    private class HintActivityCountdown extends CountDownTimer {
        private boolean connected;
        private Context context;

        private HintActivityCountdown() {
            super(10000, 1000);
            connected = false;
            // The host activity is captured at construction; onTick stays quiet if it was already
            // null.
            context = getActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (connected) {
                return;
            }

            if (context == null) {
                return;
            }

            connected = RateLogger.isNetworkAvailable(context.getApplicationContext());
            if (connected) {
                handler.postDelayed(new HintActivityStarter(), 1000);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Starts ACRateHintActivity in a new task for every template except 6, then dismisses the
     * dialog in all cases. The activity is captured when the starter is created, and isAdded is
     * checked again when it runs.
     */
    private class HintActivityStarter implements Runnable {
        private Context context;

        HintActivityStarter() {
            context = getActivity();
        }

        @Override
        public void run() {
            if (template != 6) {
                if (context != null && isAdded()) {
                    Intent intent = new Intent(context, ACRateHintActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            dismissDialog();
        }
    }

    /**
     * Switches the dialog from rating to feedback after 500 ms, or at once for templates 3 to 5.
     * Templates 2 and 6 slide the rate and feedback areas. Templates 3 to 5 fade the title bar
     * out, fade the feedback title and layout in, and slide the stars, once only.
     */
    private void startEnterAnimation() {
        int delay = 500;
        if (template == 3 || template == 4 || template == 5) {
            delay = 0;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (template != 1) {
                    // The country check is redone on each call, so feedbackAllowed and the button
                    // text always match the current feedbackTags.
                    if (feedbackTags.contains(RateLogger.getCountry(context))) {
                        feedbackAllowed = false;
                        feedbackButton.setText(sureStr);
                    } else {
                        feedbackAllowed = true;
                        feedbackButton.setText(feedbackTextStr);
                    }
                }

                if (template == 2 || template == 6) {
                    rateAreaLayout.startAnimation(RateAnimUtils.createRateSlideIn(rateAreaLayout));
                    feedbackAreaLayout.startAnimation(RateAnimUtils.createFeedbackSlideIn(feedbackAreaLayout));
                } else if (template == 3 || template == 4 || template == 5) {
                    if (slideInDone) return;

                    Animator titleAnimator = RateAnimUtils.fadeOut(titleBarLayout);
                    titleAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleBarLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                    titleAnimator.start();

                    Animator titleFbAnimator = RateAnimUtils.fadeIn(feedbackTitleText);
                    titleFbAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackTitleText.setVisibility(View.VISIBLE);
                        }
                    });
                    titleFbAnimator.start();

                    Animator animator = RateAnimUtils.fadeIn(feedbackLayout);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();

                    // Template 3 moves the stars by the dialog view's center y minus the stored
                    // star center y, for example 900 - 700 = 200. Templates 4 and 5 use descBottom
                    // - centerY instead, for example 500 - 700 = -200. Both use the positions
                    // measured after the entry animation.
                    Rect viewRect = new Rect();
                    float targetCenterY = 0;
                    if (getView() != null) {
                        getView().getGlobalVisibleRect(viewRect);
                        targetCenterY = viewRect.centerY();
                        targetCenterY = targetCenterY - centerY;
                    }
                    if (template == 4 || template == 5) {
                        targetCenterY = -(centerY - descBottom);
                    }
                    Animator slideAnimator = RateAnimUtils.slideVertical(starsLayout, targetCenterY);
                    slideAnimator.start();

                    slideInDone = true;
                }
            }
        }, delay);
    }

    /**
     * Stops queued dot work; a cycle already running sees paused in its end listener and stops
     * too.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(dotRunnable);
        handler.removeMessages(MSG_ANIM_STEP);
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted steps (the hint starter, delayed dismissals) would act on a fragment that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void dismissDialog() {
        // A dialog on its host's back stack can't be popped once the host's state is saved (the
        // store page covers it): onStart dismisses it when the host comes back.
        if (isStateSaved()) {
            return;
        }
        dismissAllowingStateLoss();
        // The listener hears onDismiss only when a dismissal is actually issued, not when it is
        // deferred to onStart.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * In applyConfig, zero and negative values count as unset.
     */
    private boolean isPositive(int num) {
        return num > 0;
    }
}
