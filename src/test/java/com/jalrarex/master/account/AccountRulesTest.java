/*
 * Drives the code-login, password-login, register and retrieve-password screens with bad input,
 * and checks that each case shows its toast and leaves no SMS code or stored account behind. Each
 * test opens a fresh screen with open, writes fields with type, taps with click and then waits for
 * the expected toast. smsCode reads the code Backend recorded for a phone, so the test can type it
 * back correctly or deliberately wrong.
 */
package com.jalrarex.master.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.master.R;

import org.junit.Test;

import java.time.Duration;

import backend.Backend;

/** The checks the account jobs rest on: phone and code formats, password length, the stand-in's reply codes. */
public class AccountRulesTest extends AccountTestBase {

    /** Code login: strict phone pattern for the code, 4-char code for the button, wrong code, unknown phone. */
    @Test
    public void codeLoginChecks() {
        // This number fails the strict phone pattern, so no request goes out and no code may be
        // recorded for it.
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_phont_email_et, "12345678901");
        click(login, R.id.get_login_code);
        toast(R.string.illegal_phont);
        // Idling 600 ms is longer than the 500 ms send delay smsCode waits for, so a code sent by
        // mistake would be visible by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(Backend.lastSmsCode("12345678901"));

        View button = login.findViewById(R.id.login_btn);
        type(login, R.id.login_phont_email_et, "13700000000");
        click(login, R.id.get_login_code);
        String code = smsCode("13700000000");
        // Three characters keep the button disabled, while the four-character wrong code enables
        // it, so the button tests only the length and the server judges the value.
        type(login, R.id.login_et_code, code.substring(1));
        assertFalse(button.isEnabled());
        type(login, R.id.login_et_code, wrong(code));
        assertTrue(button.isEnabled());
        click(login, R.id.login_btn);
        toast(R.string.code_error);
        // The right code passes the code check, but this phone has no account in Backend, so the
        // reply is the not-registered toast.
        type(login, R.id.login_et_code, code);
        click(login, R.id.login_btn);
        toast(R.string.account_no_register);
    }

    /** Password login: 6–12 chars enable the button; an unknown phone is told so. */
    @Test
    public void passwordLoginChecks() {
        PasswordLoginActivity pwd = open(PasswordLoginActivity.class);
        View button = pwd.findViewById(R.id.pwd_login_login_btn);
        type(pwd, R.id.pwd_login_phone_et, "13700000000");
        // Five characters, one below the 6-character minimum.
        type(pwd, R.id.pwd_login_pwd_et, "12345");
        assertFalse(button.isEnabled());
        // Exactly six characters is the lowest length that enables the button.
        type(pwd, R.id.pwd_login_pwd_et, "123456");
        assertTrue(button.isEnabled());
        click(pwd, R.id.pwd_login_login_btn);
        toast(R.string.account_no_register);
    }

    /** Register: short phone, a phone already registered, a wrong code, a password under 6 chars. */
    @Test
    public void registerChecks() {
        RegisterActivity reg = open(RegisterActivity.class);
        // Ten digits, one short of a full phone number, is refused locally with phone_tip1.
        type(reg, R.id.register_et_phont, "1380013800");
        click(reg, R.id.get_register_code);
        toast(R.string.phone_tip1);
        // This phone already has an account in Backend (ConsoleTest logs in with it as 1001), so
        // get-code answers that the phone is registered.
        type(reg, R.id.register_et_phont, "13800138001");
        click(reg, R.id.get_register_code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        toast(R.string.phone_register);

        type(reg, R.id.register_et_phont, "13912345678");
        click(reg, R.id.get_register_code);
        String code = smsCode("13912345678");
        type(reg, R.id.register_et_code, wrong(code));
        type(reg, R.id.register_pwd_et, "abc123");
        click(reg, R.id.register_btn);
        toast(R.string.code_error);
        type(reg, R.id.register_et_code, code);
        // A five-character password with the right code makes the screen empty the field and turn
        // its hint red instead of registering.
        type(reg, R.id.register_pwd_et, "abc12");
        click(reg, R.id.register_btn);
        EditText pw = (EditText) reg.findViewById(R.id.register_pwd_et);
        assertEquals("", pw.getText().toString());
        assertEquals(reg.getResources().getColor(R.color.red), pw.getCurrentHintTextColor());
        // The condition is never true, so this just runs the looper for the full 300 ms before
        // checking that no master was created.
        idleUntil(() -> false, 300);
        assertNull(Backend.store().byPhone("13912345678"));
    }

    /** Forgotten password: the strict pattern refuses a 154 number before any request. */
    @Test
    public void retrievePhonePattern() {
        RetrievePasswordActivity r = open(RetrievePasswordActivity.class);
        // The 154 prefix fails the strict pattern, so phone_tip1 appears and no code is ever
        // recorded for the number.
        type(r, R.id.reset_phont_email_et, "15412345678");
        click(r, R.id.get_reset_code);
        toast(R.string.phone_tip1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(Backend.lastSmsCode("15412345678"));
    }
}
