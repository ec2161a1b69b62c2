/*
 * Normalizes user ids to lower case, as bare strings or inside an Account.
 */
package cn.com.fenvabex.jee.android.util;

import cn.com.fenvabex.jee.android.cas.Account;

import java.util.Locale;

/**
 * 账号处理类.
 * 
 */
public class AccountUtils {

    /**
     * 将用户标识统一转换为小写.
     * @param userId - 当前用户标识
     * @return 返回统一转换后的小写用户标识
     */
    public static String userIdToLowerCase(String userId) {
        // Null or empty input yields an empty string; case mapping follows the default locale.
        return StringUtils.isEmpty(userId) ? "" : userId.toLowerCase(Locale.getDefault());
    }

    /**
     * 将用户标识统一转换为小写.
     * @param account - 账号对象
     * @return 返回统一转换后的账号对象
     */
    public static Account userIdToLowerCase(Account account) {
        // The account is changed in place and the same reference is returned; null passes through.
        if (account != null && !StringUtils.isEmpty(account.userid)) {
            account.userid = userIdToLowerCase(account.userid);
        }

        return account;
    }
}
