/*
 * Builds and shows a confirmation dialog from the dialog_custom_konfirmasi layout. It fills the
 * title, message, icon and both button labels from the arguments, and tints the icon, confirm
 * button and icon card from one hex colour. The shorter overload only supplies a default cancel
 * label of "Batal" and delegates here. Cancel just closes the dialog, while confirm runs the
 * callback and then closes it.
 */
package com.example.koneksistudio.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.koneksistudio.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class DialogHelper {

    /**
     * Callback run when the confirm button is tapped.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    public static void show(Context context, String title, String msg, int iconRes, String colorHex, String confirmText, OnConfirmListener listener) {
        show(context, title, msg, iconRes, colorHex, confirmText, "Batal", listener);
    }

    public static void show(Context context, String title, String msg, int iconRes, String colorHex, String confirmText, String cancelText, OnConfirmListener listener) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_custom_konfirmasi, null);

        TextView tvTitle = v.findViewById(R.id.tv_title_delete);
        TextView tvMsg = v.findViewById(R.id.tv_message_delete);
        ImageView imgIcon = v.findViewById(R.id.img_icon_delete);
        MaterialCardView cardIcon = v.findViewById(R.id.card_icon_container);

        MaterialButton btnCancel = v.findViewById(R.id.btn_cancel_delete);
        MaterialButton btnConfirm = v.findViewById(R.id.btn_confirm_delete);

        // Injeksi Teks & Ikon agar fleksibel
        tvTitle.setText(title);
        tvMsg.setText(msg);
        imgIcon.setImageResource(iconRes);
        btnConfirm.setText(confirmText);
        btnCancel.setText(cancelText);

        // Injeksi Warna Dinamis sesuai Aksi
        int mainColor = Color.parseColor(colorHex);
        imgIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        btnConfirm.setBackgroundTintList(ColorStateList.valueOf(mainColor));

        // Ubah latar belakang ikon menjadi warna muda transparan (Alpha 15%)
        String lightBackgroundColor = "#26" + colorHex.replace("#", "");
        // Putting 26 in front of the hex digits builds an ARGB string, so "#FF5722" becomes
        // "#26FF5722". Alpha 0x26 is 38 of 255, about 15%, which gives a pale wash of the same
        // colour behind the icon. This expects colorHex in six-digit #RRGGBB form.
        cardIcon.setCardBackgroundColor(Color.parseColor(lightBackgroundColor));
        cardIcon.setStrokeColor(mainColor);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(v)
                .create();

        // Sudut Melengkung Transparan Presisi
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Cancel only dismisses the dialog and does not call the listener.
        btnCancel.setOnClickListener(view -> dialog.dismiss());
        btnConfirm.setOnClickListener(view -> {
            // The callback runs before dismissal, so it sees the dialog still showing.
            listener.onConfirm();
            dialog.dismiss();
        });

        dialog.show();
    }
}
