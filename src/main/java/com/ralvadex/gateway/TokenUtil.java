/*
 * Maps gateway tokens to Android AccountManager accounts and back, and gets request signatures
 * from the v2 token account. A token's account name is built from its fields joined by SEPARATOR.
 * The token's version picks the layout, and the name is then matched against accounts of the v1
 * and v2 token types. A token is stored as its account's password in protected form: JSON,
 * encrypted by CryptoUtil, then base64. protectToken and recoverToken must therefore stay inverse
 * to each other. requestSignature finds the v2 account named in a GetAuthTokenRequest, asks its
 * authenticator for a signature bundle and copies the bundle's values onto the request.
 */
package com.ralvadex.gateway;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ralvadex.compat.function.Function1;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.CryptoUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.Predicate;
import com.ralvadex.util.Selector;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TokenUtil {
    /**
     * Joins the parts of an account name and also serves as the split pattern in
     * getTokenV2FromName; ":" has no special meaning as a regex.
     */
    public static final String SEPARATOR = ":";
    public static final int MIN_PIN_LENGTH = 4;

    public static final String SCAN = "com.ralvadex.token.SCAN";

    public static String getAccountName(GatewayToken token) {
        Log.d(LogUtil.getTag(), "In TokenUtil getAccountName GatewayToken " + token.version);
        // A token without a version is read as version 1. Any version other than 1 or 2 yields
        // null, which getAccount treats as no account.
        int version = token.version.orElse(1);
        if (version == 1) {
            return getAccountNameV1(token);
        } else if (version == 2) {
            return getAccountNameV2(token);
        }
        return null;
    }

    public static String getAccountNameV1(GatewayToken token) {
        Log.d(LogUtil.getTag(), "In TokenUtil getAccountName getAccountNameV1");
        GatewayTokenV1 v1 = new GatewayTokenV1(token);
        Log.d(LogUtil.getTag(), "In TokenUtil getAccountName getAccountNameV1 v1 " + v1.gatewayCode);
        // Absent fields become empty strings, so gateway "G", system "S" and no user give "G:S:".
        return v1.gatewayCode.orElse("") + SEPARATOR + v1.systemId.orElse("") + SEPARATOR + v1.userId.orElse("");
    }

    public static String getAccountNameV2(GatewayToken token) {
        Log.d(LogUtil.getTag(), "In TokenUtil getAccountName getAccountNameV2");
        GatewayTokenV2 v2 = new GatewayTokenV2(token);
        Log.d(LogUtil.getTag(), "In TokenUtil getAccountName getAccountNameV2 v2 " + v2.userId);

        return v2.userId.orElse("") + SEPARATOR + v2.email.orElse("");
    }

    public static Optional<GatewayTokenV2> getTokenV2FromName(String name) {
        Log.d(LogUtil.getTag(), "In TokenUtil getTokenV2FromName " + name);

        // String.split drops trailing empty parts. So "u1:" gives one part and is rejected,
        // "u1:a:b" gives three and is rejected, and ":a" gives two and yields an empty userId.
        String[] parts = name.split(SEPARATOR);

        if (parts.length != 2) {
            Log.w(LogUtil.getTag(), "Invalid v2 account name.");
            return Optional.empty();
        }

        GatewayTokenV2 v2 = new GatewayTokenV2();

        v2.userId.set(parts[0]);
        v2.email.set(parts[1]);

        return Optional.of(v2);
    }

    public static String protectToken(Context context, GatewayToken gatewayToken) {
        // The token's JSON is encrypted with the context's key material and then base64-encoded.
        // recoverToken reverses exactly these steps.
        return TextUtil.asBase64(CryptoUtil.encrypt(context, gatewayToken.toJson()));
    }

    public static GatewayToken recoverToken(Context context, String protectedToken) {
        byte[] encrypted = TextUtil.fromBase64(protectedToken);
        return new GatewayToken(CryptoUtil.decrypt(context, encrypted));
    }

    public static GatewayToken getToken(Context context, Account account) {
        AccountManager am = AccountManager.get(context);
        // The account password is expected to hold a string produced by protectToken.
        return recoverToken(context, am.getPassword(account));
    }

    public static boolean isValidPin(String pin) {
        // Only length is checked: null and "123" fail, "1234" passes.
        return pin != null && pin.length() >= MIN_PIN_LENGTH;
    }

    public static Optional<Account> getAccount(final Context context) {
        // Empty when SettingsManager holds no gateway token.
        return SettingsManager.getGatewayToken(context).flatMap(new Function1<GatewayToken, Optional<Account>>() {
            @Override
            public Optional<Account> apply(GatewayToken gatewayToken) {
                return getAccount(context, gatewayToken);
            }
        });
    }

    public static Optional<Account> getAccount(Context context, GatewayToken token) {
        String name = getAccountName(token);
        if (TextUtils.isEmpty(name)) {
            return Optional.empty();
        }

        return getAccount(context, name);
    }

    /**
     * Matches accounts whose name equals the requested name under TextUtil.equal.
     */
    private static Predicate<Account> accountPredicate(final String name) {
        return new Predicate<Account>() {
            @Override
            public boolean of(Account account) {
                return TextUtil.equal(name, account.name, true);
            }
        };
    }

    public static Optional<Account> getAccount(final Context context, final String name) {
        // Both lookups run before or() is applied, and a v1 match takes precedence over a v2
        // match.
        return getAccountV1(context, name).or(getAccountV2(context, name));
    }

    public static Optional<Account> getAccountV1(final Context context, final String name) {
        // Without the GET_ACCOUNTS permission the lookup yields empty instead of reading accounts.
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)) {
            return Optional.empty();
        }

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.clault.token");
        // Returns the first matching account in the order AccountManager lists them.
        return Selector.from(accounts).apply(accountPredicate(name)).first();
    }

    public static Optional<Account> getAccountV2(final Context context, final String name) {
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)) {
            return Optional.empty();
        }

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.clault.token.v2");
        return Selector.from(accounts).apply(accountPredicate(name)).first();
    }

    public static List<Account> getAllAccounts(Context context) {
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)) {
            // Returns null, not an empty list, when permission is missing, so callers must check
            // for null.
            return null;
        }

        // Accounts are collected in type order: v1 token accounts, then v2, then OTP accounts.
        LinkedList<Account> accounts = new LinkedList<>();

        Account[] tokenAccounts = AccountManager.get(context).getAccountsByType("com.clault.token");
        Log.d(LogUtil.getTag(), "Has token accounts: " + JsonUtil.toJsonString(tokenAccounts));
        ListUtil.addArray(accounts, tokenAccounts);

        Account[] tokenAccountsV2 = AccountManager.get(context).getAccountsByType("com.clault.token.v2");
        Log.d(LogUtil.getTag(), "Has token accounts v2: " + JsonUtil.toJsonString(tokenAccountsV2));
        ListUtil.addArray(accounts, tokenAccountsV2);

        Account[] otpAccounts = AccountManager.get(context).getAccountsByType("com.clault.otpauth");
        Log.d(LogUtil.getTag(), "Has otp accounts: " + JsonUtil.toJsonString(otpAccounts));
        ListUtil.addArray(accounts, otpAccounts);

        return accounts;
    }

    public static void requestSignature(GetAuthTokenRequest request) {
        try {
            String accountName = request.tokenAccountName
                    .orElseThrow(request.exceptionSupplier(LocalError.CLIENT_INVALID_TOKEN_ACCOUNT));

            Log.d(LogUtil.getTag(), "In TokenUtil, requestSignature accountName " + accountName);

            // Only the v2 account type is searched; a v1 account with the same name is not found
            // here.
            Account account = getAccountV2(request.getContext(), accountName)
                    .orElseThrow(request.exceptionSupplier(LocalError.CLIENT_TOKEN_ACCOUNT_NOT_FOUND));

            Log.d(LogUtil.getTag(), "In TokenUtil, requestSignature account name " + account.name);
            Log.d(LogUtil.getTag(), "In TokenUtil, requestSignature account type " + account.type);

            AccountManager accountManager = AccountManager.get(request.getContext());
            Bundle options = new Bundle();

            // notifyAuthFailure is false and no callback or handler is passed, so the result is
            // read synchronously just below.
            AccountManagerFuture<Bundle> accountManagerFuture = accountManager.getAuthToken(account, "com.clault.token.signature", options, false, null, null);
            // Blocks for up to 20 seconds. A timeout, cancellation or authenticator failure
            // throws, and the catch below wraps it.
            Bundle authTokenBundle = accountManagerFuture.getResult(20L, TimeUnit.SECONDS);

            if (authTokenBundle != null) {

                Log.d(LogUtil.getTag(), "In TokenUtil, requestSignature result keys " + authTokenBundle.keySet());

                // The signature is read before the error checks but is stored on the request only
                // when neither error key is present.
                String signature = authTokenBundle.getString("com.clault.token.signature");
                Log.d(LogUtil.getTag(), "Has signature: " + (signature != null));

                // An error code or an error message stops the request.
                if (authTokenBundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                    // The error code is checked first, so its exception text also carries any
                    // error message in the bundle.
                    int errorCode = authTokenBundle.getInt(AccountManager.KEY_ERROR_CODE);
                    Log.w(LogUtil.getTag(), "Has error code: " + errorCode);
                    throw new RuntimeException("Signing error code: " + errorCode + ", "
                            + authTokenBundle.getString(AccountManager.KEY_ERROR_MESSAGE));
                }

                if (authTokenBundle.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
                    String errorMessage = authTokenBundle.getString(AccountManager.KEY_ERROR_MESSAGE);
                    throw new RuntimeException("Signing error: " + errorMessage);
                }

                request.gatewaySignature.set(signature);
                // A missing timestamp is stored as 0.
                request.timestamp.set(authTokenBundle.getLong("com.clault.token.timestamp", 0));
                request.nonce.set(authTokenBundle.getString("com.clault.token.nonce"));
                request.gatewayTokenId.set(authTokenBundle.getString("com.clault.token.gateway_token_id"));
                request.account.set(authTokenBundle.getString("com.clault.token.gateway_account"));
                request.deviceType.set(PhoneUtil.DEVICE_TYPE);

            } else {
                // A null bundle leaves every signature field on the request unset and raises
                // nothing.
                Log.w(LogUtil.getTag(), "getAuthToken returns null.");
            }


        } catch (ServiceException ex) {
            // A ServiceException is rethrown as is, so it is not wrapped a second time.
            throw ex;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Error requesting signature.", ex);
            // Every other exception is wrapped, including the RuntimeExceptions raised above for
            // error keys.
            throw new ServiceException(ex);
        }
    }

}
