/*
 * Replaces the platform toast with an in-app banner: a card added at the top of the current
 * activity's content view that slides down, then slides away after the chosen duration. Keywords
 * in the message colour it green, red or neutral. Instances hold only the context, message and
 * normalised duration, and show posts all the work to the main thread. Static fields keep at most
 * one banner on screen across the app: a new show removes the previous card and cancels its
 * pending dismissal. When no live activity or content view is found, a short platform toast is
 * shown instead.
 */
package com.example.koneksistudio.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public class Toast {
    /**
     * Durations in milliseconds, used directly as the auto-dismiss delay.
     */
    public static final int LENGTH_SHORT = 2000;
    public static final int LENGTH_LONG = 3500;

    // Sistem Lock Anti-Tumpuk (Hanya ada 1 alert aktif di seluruh aplikasi pada satu waktu)
    private static View currentActiveAlert = null;
    /**
     * Main-thread handler shared by every instance. It runs both show's work and the delayed
     * dismissal, so the static fields are read and written on that thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending auto-dismiss for the current banner, kept so that a newer show can cancel it.
     */
    private static Runnable dismissRunnable = null;

    private final Context context;
    private final CharSequence message;
    private final int duration;

    public Toast(Context context, CharSequence message, int duration) {
        this.context = context;
        this.message = message;
        // Maps any duration to one of two delays. The platform LENGTH_LONG flag (1) or 3500 gives
        // 3500 ms, and anything else, such as 0 or 5000, gives 2000 ms.
        this.duration = duration == android.widget.Toast.LENGTH_LONG || duration == LENGTH_LONG ? LENGTH_LONG : LENGTH_SHORT;
    }

    public static Toast makeText(Context context, CharSequence message, int duration) {
        return new Toast(context, message, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return new Toast(context, context.getString(resId), duration);
    }

    /**
     * Follows nested ContextWrapper base contexts until it reaches an Activity. A chain that ends
     * at a non-wrapper context without passing an Activity yields null.
     */
    private static Activity getActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public void show() {
        // Posting to the handler lets callers on any thread use show, while the views are built on
        // the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(context);
                // A missing, finishing or destroyed activity can't take a new view, so the message
                // goes to a platform toast instead, which is always short.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }

                // 1. Jika ada notifikasi lama yang masih menggantung, tutup paksa agar tidak tumpang tindih
                if (currentActiveAlert != null) {
                    // Cancelling the old dismissal stops it from firing for a card that is already
                    // gone.
                    handler.removeCallbacks(dismissRunnable);
                    ViewGroup parent = (ViewGroup) currentActiveAlert.getParent();
                    if (parent != null) {
                        parent.removeView(currentActiveAlert);
                    }
                    currentActiveAlert = null;
                }

                // android.R.id.content is the frame that holds the activity's layout, so the card
                // overlays that layout at the top.
                FrameLayout rootLayout = activity.findViewById(android.R.id.content);
                if (rootLayout == null) {
                    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }

                // 2. Rakit Container Kartu Dinamis
                final CardView cardView = new CardView(activity);
                FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Converts dp values to pixels for the screen density. At density 2.0, 48 dp is 96
                // px and 16 dp is 32 px, with the int cast truncating any fraction.
                int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
                int sideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());

                cardParams.setMargins(sideMargin, topMargin, sideMargin, 0);
                cardParams.gravity = Gravity.TOP;
                cardView.setLayoutParams(cardParams);

                // 3. PEMROSESAN LOGIKA WARNA DINAMIS SUKSES (HIJAU) & GAGAL (MERAH)
                String msgStr = message.toString().toLowerCase();
                String cardBgColor = "#0F172A"; // Slate Dark Default
                String iconBgColor = "#1E293B"; // Slate Dark default
                String iconAccentColor = "#38BDF8"; // Info Sky default
                int iconResId = android.R.drawable.ic_dialog_info;

                if (msgStr.contains("berhasil") || msgStr.contains("sukses") || msgStr.contains("lunas") ||
                        msgStr.contains("diterima") || msgStr.contains("disalin") || msgStr.contains("update")) {

                    // Nuansa Keberhasilan (Hijau/Zamrud)
                    cardBgColor = "#064E3B";
                    iconBgColor = "#047857";
                    iconAccentColor = "#A7F3D0";
                    iconResId = android.R.drawable.checkbox_on_background;

                } else if (msgStr.contains("gagal") || msgStr.contains("error") || msgStr.contains("salah") ||
                        msgStr.contains("wajib") || msgStr.contains("tidak") || msgStr.contains("batal") ||
                        msgStr.contains("kedaluwarsa") || msgStr.contains("habis")) {

                    // Nuansa Kesalahan (Merah/Magma)
                    cardBgColor = "#7F1D1D";
                    iconBgColor = "#B91C1C";
                    iconAccentColor = "#FECACA";
                    iconResId = android.R.drawable.ic_dialog_alert;
                }

                cardView.setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics()));
                cardView.setCardElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics()));
                cardView.setCardBackgroundColor(Color.parseColor(cardBgColor));
                // Starts invisible so the entry animation can fade it in.
                cardView.setAlpha(0f);
                // Compat padding reserves room inside the card for its shadow.
                cardView.setUseCompatPadding(true);

                // 4. Rakit Isi Layout Baris (Ikon + Pesan)
                LinearLayout innerLayout = new LinearLayout(activity);
                innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                innerLayout.setGravity(Gravity.CENTER_VERTICAL);

                int paddingVer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
                int paddingHor = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
                innerLayout.setPadding(paddingHor, paddingVer, paddingHor, paddingVer);

                // Rakit Wadah Ikon Melingkar Kecil
                ImageView iconView = new ImageView(activity);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, activity.getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, activity.getResources().getDisplayMetrics())
                );
                iconParams.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics()), 0);
                iconView.setLayoutParams(iconParams);

                GradientDrawable circularBg = new GradientDrawable();
                circularBg.setShape(GradientDrawable.OVAL);
                circularBg.setColor(Color.parseColor(iconBgColor));
                iconView.setBackground(circularBg);
                iconView.setImageResource(iconResId);
                iconView.setColorFilter(Color.parseColor(iconAccentColor));
                int iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, activity.getResources().getDisplayMetrics());
                iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

                innerLayout.addView(iconView);

                // Rakit Teks Pesan Modern Putih
                TextView textView = new TextView(activity);
                // Zero width with weight 1 gives the text all the width left after the icon, so
                // long messages wrap instead of pushing the icon out.
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                textView.setLayoutParams(textParams);
                textView.setText(message);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                innerLayout.addView(textView);

                cardView.addView(innerLayout);
                rootLayout.addView(cardView);

                // Set sebagai notifikasi aktif tunggal
                currentActiveAlert = cardView;

                // 5. Animasi Masuk (Slide Turun dari atas)
                cardView.setTranslationY(-200f);
                // The card starts 200 px above its place and fully transparent, then moves down
                // and fades in over 350 ms, slowing toward the end.
                cardView.animate()
                        .translationY(0f)
                        .alpha(1f)
                        .setDuration(350)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();

                // 6. Runnable Hilangkan Diri Sendiri
                dismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The identity check keeps a stale runnable from hiding a newer banner.
                        if (currentActiveAlert == cardView) {
                            cardView.animate()
                                    .translationY(-200f)
                                    .alpha(0f)
                                    .setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If a newer show removed this card during its exit
                                            // animation, the parent is already null and
                                            // currentActiveAlert points at the new card, so
                                            // neither is touched.
                                            ViewGroup p = (ViewGroup) cardView.getParent();
                                            if (p != null) {
                                                p.removeView(cardView);
                                            }
                                            if (currentActiveAlert == cardView) {
                                                currentActiveAlert = null;
                                            }
                                        }
                                    }).start();
                        }
                    }
                };

                // The delay counts from the start of the entry animation, so a 2000 ms banner is
                // fully shown for about 1650 ms before its 300 ms exit.
                handler.postDelayed(dismissRunnable, duration);
            }
        });
    }
}
