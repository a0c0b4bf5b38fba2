/*
 * One Robolectric scenario through the customer profile tab: edit the profile, change the
 * password, open the terms and log out. It then signs in again with the new password, showing that
 * the server kept both changes. The ActivityController is kept so that pausing and resuming home
 * reloads the profile fields.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.example.koneksistudio.ui.auth.LoginActivity;
import com.example.koneksistudio.ui.customer.MainActivityCustomer;
import com.example.koneksistudio.ui.customer.SyaratKetentuanActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Customer profile: edit profile, change password, terms, log out. */
public class CustomerProfileTest extends AppTestBase {

    private String teks(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editProfileChangePasswordTermsAndLogOut() {
        ActivityController<MainActivityCustomer> home = signInController("pelanggan@koneksistudio.com", "Pelanggan123");
        MainActivityCustomer main = home.get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_customer)).setSelectedItemId(R.id.nav_profil);
        waitFor("profile tab", () -> main.findViewById(R.id.tv_profil_nama) != null);
        assertEquals("Budi Santoso", teks(main, R.id.tv_profil_nama));

        // Edit profile: an empty name is refused, then the WhatsApp number is saved normalised.
        click(main, R.id.card_menu_edit_profil);
        Activity ubah = startNext(main);
        // An empty name is refused with a toast before anything is saved.
        type(ubah, R.id.et_edit_nama, "");
        click(ubah, R.id.btn_simpan_profil);
        waitForText(ubah, "Semua form wajib diisi!");
        type(ubah, R.id.et_edit_nama, "Budi Pratama");
        // Spaces are dropped and the leading 0 becomes 62: "0812 9999 0000" becomes
        // "081299990000", then "6281299990000".
        type(ubah, R.id.et_edit_wa, "0812 9999 0000");
        click(ubah, R.id.btn_simpan_profil);
        waitForText(ubah, "Profil berhasil diupdate!");
        // The edit screen finishes after a delay, and 1.5 s of looper time let that delay run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ubah.isFinishing());
        // Pause and resume make the profile tab show the saved values.
        home.pause().resume();
        assertEquals("Budi Pratama", teks(main, R.id.tv_profil_nama));
        assertEquals("6281299990000", teks(main, R.id.tv_profil_wa));
        // The initial is the first letter of the new name.
        assertEquals("B", teks(main, R.id.tv_inisial_profil));

        // Change password: a confirmation that differs is refused.
        click(main, R.id.card_menu_ganti_password);
        Activity sandi = startNext(main);
        type(sandi, R.id.et_pass_lama, "Pelanggan123");
        type(sandi, R.id.et_pass_baru, "Pelanggan456");
        type(sandi, R.id.et_konfirmasi_pass, "Pelanggan457");
        click(sandi, R.id.btn_simpan_pass);
        // A mismatch is shown as an error on the confirmation field, checked right after the click
        // without waiting.
        assertEquals("Konfirmasi sandi tidak cocok!", ((EditText) sandi.findViewById(R.id.et_konfirmasi_pass)).getError().toString());
        type(sandi, R.id.et_konfirmasi_pass, "Pelanggan456");
        click(sandi, R.id.btn_simpan_pass);
        // With a matching confirmation the screen finishes once the save completes, which is why
        // the test waits.
        waitFor("password changed", sandi::isFinishing);

        click(main, R.id.card_menu_bantuan);
        Activity snk = startNext(main);
        assertTrue(snk instanceof SyaratKetentuanActivity);
        click(snk, R.id.btn_back_snk);
        assertTrue(snk.isFinishing());

        // Log out after confirming: the session is gone and the login screen starts a new task.
        click(main, R.id.card_menu_logout);
        // Confirms in the log-out dialog, whose confirm button uses the id btn_confirm_delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_delete).performClick();
        // Every value in the session preferences is removed.
        assertTrue(context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent keluar = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), keluar.getComponent().getClassName());
        assertTrue((keluar.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity loginLagi = start(LoginActivity.class, keluar);
        // With no session left, the login screen stays open instead of finishing straight away.
        assertFalse(loginLagi.isFinishing());

        // The server kept both changes: the new password signs in and the home greets the new name.
        Activity lagi = signIn("pelanggan@koneksistudio.com", "Pelanggan456");
        waitForText(lagi, "Halo, Budi Pratama");
    }
}
