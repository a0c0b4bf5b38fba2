/*
 * Background job that posts a high-priority notification saying one reservation's photo link
 * expires the next day. It reads the reservation id from its input data and checks the
 * notification permission on newer Android. It then ensures the notification channel exists and
 * posts the notification with an id derived from that reservation id.
 */
package com.example.koneksistudio.worker;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.koneksistudio.R;

/**
 * Reminder a day before a photo link expires; enqueued by DetailRiwayatActivity with the
 * reservation id under "INVOICE_NO". Without the notification permission it posts nothing but
 * still succeeds, so WorkManager does not retry.
 */
public class GdriveExpiryWorker extends Worker {

    /**
     * Shared by channel creation and the builder. Both must use the same id, or the notification
     * has no channel on Android 8 and later.
     */
    private static final String CHANNEL_ID = "gdrive_expiry_channel";

    public GdriveExpiryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // No default is given, so a missing key yields null, and the message would then show null
        // in place of the id.
        String invoiceNo = getInputData().getString("INVOICE_NO");

        // Android 13+ butuh izin POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return Result.success();
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Creating one that already exists just updates it, so
        // running this on every job is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Pengingat Link Foto", NotificationManager.IMPORTANCE_HIGH));
        }

        String pesan = "Link Google Drive pesanan " + invoiceNo + " akan kedaluwarsa besok. Segera unduh foto Anda.";
        // Big text style lets the whole message show when expanded, since the one-line content
        // text may be cut short. Auto cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_info)
                .setContentTitle("Link foto segera kedaluwarsa")
                .setContentText(pesan)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pesan))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        // Satu notifikasi per pesanan: id dari nomor invoice
        manager.notify(("gdrive_expiry_" + invoiceNo).hashCode(), builder.build());
        return Result.success();
    }
}
