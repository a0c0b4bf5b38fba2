package com.example.koneksistudio;

import static org.junit.Assert.assertFalse;

import com.example.koneksistudio.ui.auth.LoginActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void refusesEmptyPassword() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.edt_email, "pelanggan@koneksistudio.com");
        click(login, R.id.btn_masuk);
        waitForText(login, "Email dan password wajib diisi!");
        assertFalse(login.isFinishing());
    }
}
