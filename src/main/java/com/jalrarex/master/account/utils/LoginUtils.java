/*
 * Checks login form input by length and, for the phone, the first character; each returns false
 * for null or empty text. A phone must be 11 characters starting with "1", a password 6 to 12
 * characters inclusive, and a code exactly 4 characters.
 */
package com.jalrarex.master.account.utils;

import android.text.TextUtils;

public class LoginUtils {

    public static boolean authPhone(String phone){
        if (TextUtils.isEmpty(phone) || phone.length() != 11 || !"1".equals(phone.substring(0, 1)))
            return false;
        return true;
    }

    public static boolean authPwd(String pwd){
        if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || pwd.length() > 12)
            return false;
        return true;
    }

    public static boolean authCode(String code) {
        if (TextUtils.isEmpty(code) || code.length() != 4)
            return false;
        return true;
    }
}
