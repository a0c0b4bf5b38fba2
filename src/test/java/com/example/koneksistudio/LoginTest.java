/*
 * Checks sign-in through the login screen: the launcher intent must resolve to LoginActivity, an
 * empty or wrong password keeps that screen open with an error, and valid credentials lead by role
 * to the customer or admin main screen. The second test reads and clears the KoneksiSession
 * preferences between steps, since a stored session sends LoginActivity straight to a main screen.
 */
package com.example.koneksistudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.example.koneksistudio.ui.admin.MainActivityAdmin;
import com.example.koneksistudio.ui.auth.LoginActivity;
import com.example.koneksistudio.ui.customer.MainActivityCustomer;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void launcherRefusesEmptyPassword() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, launch);
        type(login, R.id.edt_email, "pelanggan@koneksistudio.com");
        click(login, R.id.btn_masuk);
        waitForText(login, "Email dan password wajib diisi!");
        // The activity staying unfinished shows that the refusal did not navigate away from the
        // login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void signsInByRoleAndRefusesWrongPassword() {
        assertTrue(signInCustomer() instanceof MainActivityCustomer);
        // Sign-in leaves the full name under lengkap_nm in KoneksiSession; the empty default makes
        // a missing entry fail the comparison.
        assertEquals("Budi Santoso", context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).getString("lengkap_nm", ""));
        // A stored session opens its main screen directly.
        LoginActivity again = start(LoginActivity.class, null);
        assertTrue(startNext(again) instanceof MainActivityCustomer);
        // commit writes synchronously, so the admin sign-in below starts without a stored customer
        // session.
        context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).edit().clear().commit();

        assertTrue(signInAdmin() instanceof MainActivityAdmin);
        context().getSharedPreferences("KoneksiSession", Context.MODE_PRIVATE).edit().clear().commit();

        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edt_email, "admin@koneksistudio.com");
        type(login, R.id.edt_password, "salah123");
        click(login, R.id.btn_masuk);
        waitForText(login, "Email atau password salah");
        assertFalse(login.isFinishing());
    }
}
