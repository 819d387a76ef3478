package cz.ixvovo.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;

/**
 * Shared header strip. Every setupFor* method posts its work to the main looper, so it may be
 * called from any thread, but only after onCreateView has bound the views. Posts run in call
 * order, so the last setup called wins.
 */
public class FragHeader extends Fragment implements View.OnClickListener {

    private ImageView btnChat;
    private View backBtn;
    private ToggleButton mapa;
    private ToggleButton useky;
    private ToggleButton oblibene;
    private ImageButton smallBtn;
    private Button leftBtn;
    private Button rightBtn;
    private View logoInstance;
    private TextView chatUnreadCount;
    private View chatWrapper;
    private View trafficHeaderContainer;

    private EditListener eListener;
    private TrafficListener tListener;

    private HeaderInterface hDefault;

    private boolean alternativeLayout = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        // The layout choice is fixed here and saved in onSaveInstanceState, so a recreated
        // fragment inflates the same layout as before.
        if (useAlternativeLayout(savedInstanceState)) {
            v = inflater
                    .inflate(R.layout.header_alternative, container, false);
        } else {
            v = inflater.inflate(R.layout.header, container, false);
        }

        backBtn = v.findViewById(R.id.back);
        backBtn.setOnClickListener(this);

        chatWrapper = v.findViewById(R.id.chat_wrapper);

        btnChat = (ImageView) v.findViewById(R.id.btn_chat);
        btnChat.setOnClickListener(this);

        chatUnreadCount = (TextView) v.findViewById(R.id.unread_count);

        // findViewById returns null when the inflated layout has no view with this id, so these
        // buttons get a listener only if present.
        leftBtn = (Button) v.findViewById(R.id.leftHeaderBtn);
        if (leftBtn != null) {
            leftBtn.setOnClickListener(this);
        }

        rightBtn = (Button) v.findViewById(R.id.rightHeaderBtn);
        if (rightBtn != null) {
            rightBtn.setOnClickListener(this);
        }

        smallBtn = (ImageButton) v.findViewById(R.id.rightHeaderSmallBtn);
        if (smallBtn != null) {
            smallBtn.setOnClickListener(this);
        }

        logoInstance = v.findViewById(R.id.logoInstance);

        trafficHeaderContainer = v.findViewById(R.id.trafficHeaderContainer);
        mapa = (ToggleButton) v.findViewById(R.id.trafficMapBtn);
        useky = (ToggleButton) v.findViewById(R.id.trafficUsekyBtn);
        oblibene = (ToggleButton) v.findViewById(R.id.trafficFavouritesBtn);
        if (mapa != null) {
            mapa.setOnClickListener(this);
        }
        if (useky != null) {
            useky.setOnClickListener(this);
        }
        if (oblibene != null) {
            oblibene.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For the first 1000 ms after every resume the small button is disabled and ignores taps.
        // The re-enable runs on the button's own UI queue.
        if (smallBtn != null) {
            smallBtn.setEnabled(false);
            smallBtn.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         smallBtn.setEnabled(true);
                                     }
                                 }
                    , 1000
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This key must match the one read in useAlternativeLayout.
        outState.putBoolean("alternativeLayout", alternativeLayout);
    }

    /**
     * Order of precedence: saved state, then fragment arguments, then false. This also stores the
     * result in alternativeLayout so it can be saved again.
     */
    private boolean useAlternativeLayout(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            alternativeLayout = savedInstanceState.getBoolean(
                    "alternativeLayout", false);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                alternativeLayout = args.getBoolean("alternativeLayout", false);
            } else {
                alternativeLayout = false;
            }
        }
        return alternativeLayout;
    }

    public void setHeaderListener(HeaderInterface _hDefault) {
        hDefault = _hDefault;
    }

    public void setEditListener(EditListener _eListener) {
        eListener = _eListener;
    }

    public void setTrafficListener(TrafficListener _tListener) {
        tListener = _tListener;
    }

    /**
     * Back button and logo only. The chat icon, both text buttons, the small button and the
     * traffic toggles are hidden.
     */
    public void setupDefault() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Chat and settings icon are shown, back is hidden. setSettingsButton runs inside the posted
     * Runnable, so the icon changes in the same UI pass as the visibility.
     */
    public void setupForVehicle() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.INVISIBLE);
                chatWrapper.setVisibility(View.VISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setSettingsButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same as setupForLogin but the logo is hidden too, so the header shows nothing visible.
     */
    public void setupForLogin2() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.INVISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.INVISIBLE);
                setSettingsButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });

    }

    public void setupForLogin() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.INVISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setSettingsButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setupForMap() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.INVISIBLE);
                chatWrapper.setVisibility(View.VISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setSettingsButton();
            }
        });
    }

    public void setupForTracks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.INVISIBLE);
                chatWrapper.setVisibility(View.VISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setSettingsButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setupForNotifications() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.INVISIBLE);
                chatWrapper.setVisibility(View.VISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setSettingsButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Same as setupForOthers but the small button shows the add icon instead of settings.
     */
    public void setupForCosts() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setAddButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setupForAddItem() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setAddButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void setupForOthers() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                setSettingsButton();
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The right text button is shown with the "done" label. The small button is hidden, so its
     * icon is not set here.
     */
    public void setupForEditCost() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setText(R.string.done);
                smallBtn.setVisibility(View.INVISIBLE);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Unlike most setups, leftBtn is not touched, so it keeps whatever visibility an earlier setup
     * gave it.
     */
    public void setupForEditTrack() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setText(R.string.done);
                logoInstance.setVisibility(View.VISIBLE);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);

            }
        });

    }

    public void setupForMultiCarSelect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setText(R.string.done);
                logoInstance.setVisibility(View.VISIBLE);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
            }
        });

    }

    public void setupForEdit() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setText(R.string.done);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Back button and logo only, like setupDefault.
     */
    public void setupForCustomMap() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                trafficHeaderContainer.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.VISIBLE);
            }
        });
    }

    // HEADER FOR TRAFFIC MAPA / USEKY / oblibene
    public void setupForTrafficMap() {
        // Traffic mode: the logo gives way to the three traffic toggles, with "mapa" checked. The
        // other two are unchecked so exactly one is on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                trafficHeaderContainer.setVisibility(View.VISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.INVISIBLE);
                mapa.setChecked(true);
                useky.setChecked(false);
                oblibene.setChecked(false);
                setSettingsButton();
            }
        });

    }

    /**
     * Unlike the map and favourites variants, the small button is hidden here.
     */
    public void setupForTrafficUseky() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.INVISIBLE);
                logoInstance.setVisibility(View.INVISIBLE);
                useky.setChecked(true);
                mapa.setChecked(false);
                oblibene.setChecked(false);
                trafficHeaderContainer.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * The favourites toggle is checked and the small button shows the add icon.
     */
    public void setupForTrafficFavourites() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                backBtn.setVisibility(View.VISIBLE);
                chatWrapper.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                leftBtn.setVisibility(View.INVISIBLE);
                smallBtn.setVisibility(View.VISIBLE);
                logoInstance.setVisibility(View.INVISIBLE);
                setAddButton();
                trafficHeaderContainer.setVisibility(View.VISIBLE);
                oblibene.setChecked(true);
                useky.setChecked(false);
                mapa.setChecked(false);
            }
        });

    }

    /**
     * Posted like the setups. A later setupForEdit* call overwrites this text with "done" if it
     * runs afterwards.
     */
    public void setEditButtonText(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                rightBtn.setText(text);
            }
        });
    }

    /**
     * Reads the button directly. A setEditButtonText or setupForEdit* still waiting in the main
     * queue is not reflected yet.
     */
    public String getEditButtonText() {
        return rightBtn.getText().toString();
    }

    /**
     * The listener is told even when the view is gone. Toggles are only touched while getView() is
     * non-null, because the fields still point to the old views after onDestroyView.
     */
    public void clickMap() {
        if (tListener != null) {
            tListener.showMap();
        }
        if (getView() != null) {
            useky.setChecked(false);
            oblibene.setChecked(false);
            // A ToggleButton has already flipped itself before onClick runs. Setting this to true
            // keeps a tap on the already-checked toggle from leaving all three off.
            mapa.setChecked(true);
        }
    }

    public void clickUseky() {
        if (tListener != null) {
            tListener.showUseky();
        }
        if (getView() != null) {
            mapa.setChecked(false);
            oblibene.setChecked(false);
            useky.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Activity act = getActivity();
                if (act != null) {
                    act.onBackPressed();
                }
                break;
            case R.id.btn_chat:
                if (hDefault != null) {
                    hDefault.onChatClick();
                }
                break;
            case R.id.leftHeaderBtn:
                if (eListener != null) {
                    eListener.onHeaderLeftBtnClick();
                }
                break;
            case R.id.rightHeaderBtn:
                if (eListener != null) {
                    eListener.onHeaderRightBtnClick();
                }
                break;

            case R.id.rightHeaderSmallBtn:
                if (hDefault != null) {
                    hDefault.onHeaderSmallBtnClick();
                }
                break;
            case R.id.trafficMapBtn:
                clickMap();
                break;
            case R.id.trafficUsekyBtn:
                clickUseky();
                break;
            // Reached only from a click on the live view, so the toggles exist and no getView()
            // check is made.
            case R.id.trafficFavouritesBtn:
                if (tListener != null) {
                    tListener.showFavourites();
                }
                useky.setChecked(false);
                mapa.setChecked(false);
                oblibene.setChecked(true);
                break;
            default:
                break;
        }
    }

    /**
     * The call is dropped unless the chat wrapper is visible at call time. The work itself runs on
     * the UI thread.
     */
    public void setChatUnreadCount(final int count) {
        if (getActivity() != null && chatWrapper != null && chatWrapper.getVisibility() == View.VISIBLE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatUnreadCount == null) {
                        return;
                    }
                    // Unchanged value: no text change and no animation. This is why a count of
                    // zero or below still writes its text below, so a repeat of that value is also
                    // skipped.
                    if (String.valueOf(count).equals(chatUnreadCount.getText().toString())) {
                        return;
                    }
                    // Zero or negative hides the badge (GONE), so it takes no space.
                    if (count <= 0) {
                        chatUnreadCount.setText(String.valueOf(count));
                        chatUnreadCount.setVisibility(View.GONE);
                        return;
                    }
                    // A badge that was hidden just appears with the new number, with no animation.
                    if (chatUnreadCount.getVisibility() != View.VISIBLE) {
                        chatUnreadCount.setText(String.valueOf(count));
                        // Checked again because the wrapper may have been hidden between the post
                        // and this run.
                        if (chatWrapper.getVisibility() == View.VISIBLE) {
                            chatUnreadCount.setVisibility(View.VISIBLE);
                        }
                        return;
                    }

                    // Visible badge changing value: the old number grows from scale 1 to 2 over
                    // 500 ms while fading. The new number then pops in from scale 0 to 1 over 300
                    // ms, about 800 ms in total.
                    final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 2f);

                    valueAnimator.setDuration(500);

                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (chatUnreadCount == null) {
                                return;
                            }
                            chatUnreadCount.setScaleX((float) animation.getAnimatedValue());
                            chatUnreadCount.setScaleY((float) animation.getAnimatedValue());

                            // Alpha follows the animated fraction: 0.85 at the start, 0.35
                            // halfway, and 0 when the fraction reaches 0.85.
                            float fraction = 0.85f - animation.getAnimatedFraction();
                            chatUnreadCount.setAlpha(fraction);

                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            if (chatUnreadCount != null) {
                                chatUnreadCount.setScaleX(1f);
                                chatUnreadCount.setScaleY(1f);
                                chatUnreadCount.setAlpha(0.85f);
                                chatUnreadCount.setText(String.valueOf(count));
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (chatUnreadCount == null) {
                                return;
                            }
                            // Scale 0 hides the badge at its rest alpha before the second
                            // animation grows it back to full size.
                            chatUnreadCount.setScaleX(0f);
                            chatUnreadCount.setScaleY(0f);
                            chatUnreadCount.setAlpha(0.85f);
                            chatUnreadCount.setText(String.valueOf(count));

                            final ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0f, 1f);
                            valueAnimator2.setDuration(300);
                            valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    chatUnreadCount.setScaleX((float) animation.getAnimatedValue());
                                    chatUnreadCount.setScaleY((float) animation.getAnimatedValue());
                                }
                            });
                            valueAnimator2.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    super.onAnimationCancel(animation);
                                    chatUnreadCount.setScaleX(1f);
                                    chatUnreadCount.setScaleY(1f);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                            valueAnimator2.start();
                        }
                    });
                    valueAnimator.start();
                }
            });
        }
    }

    /**
     * The setup Runnables may run after the fragment has detached, when getContext() returns null.
     * The application context still resolves the colour.
     */
    private void setSettingsButton() {
        smallBtn.setImageResource(R.drawable.ic_header_settings);
        Context ctx = getContext();
        if (ctx == null) {
            ctx = KJPda.getApplication().getApplicationContext();
        }
        int color = ContextCompat.getColor(ctx, R.color.AccentTextColor);
        smallBtn.setColorFilter(color);
    }

    private void setAddButton() {
        smallBtn.setImageResource(R.drawable.ic_pridat);
        Context ctx = getContext();
        if (ctx == null) {
            ctx = KJPda.getApplication().getApplicationContext();
        }
        int color = ContextCompat.getColor(ctx, R.color.AccentTextColor);
        smallBtn.setColorFilter(color);
    }


    public interface HeaderInterface {
        void onHeaderSmallBtnClick();

        void setupHeader();

        void onChatClick();
    }

    public interface EditListener {

        void onHeaderLeftBtnClick();

        void onHeaderRightBtnClick();

    }

    public interface TrafficListener {
        void showMap();

        void showUseky();

        void showFavourites();
    }

    /**
     * The arguments bundle is never null for instances made here. Without an "alternativeLayout"
     * key, the default header layout is inflated.
     */
    public static FragHeader newInstance() {
        FragHeader f = new FragHeader();

        Bundle args = new Bundle();
        args.putString("dummy", "");
        f.setArguments(args);

        return f;
    }

}
