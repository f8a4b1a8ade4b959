/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * The error answers it gives: the status, code and message the app's ServiceError knows.
 */
package com.ralvadex.stubs;

/**
 * A service error, thrown by a handler and written as {@code status}, {@code error_code} and
 * {@code error_msg}. The code is the status times 100000 plus a number, as the client reads it.
 */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    static final ApiError NOT_CHANGED = new ApiError(200, 200_00001, "Content has not changed.");
    static final ApiError ERROR = new ApiError(500, 500_10001, "System error.");
    static final ApiError ERROR_DECRYPT = new ApiError(500, 500_10003, "Error occurred when decrypting data.");
    static final ApiError INVALID_SESSION = new ApiError(401, 401_10001, "Invalid session.");
    static final ApiError LOGIN_FAILED = new ApiError(401, 401_10002, "Login failed.");
    static final ApiError AUTHENTICATION_FAILED = new ApiError(401, 401_10005, "Authentication failed.");
    static final ApiError EMAIL_NOT_VERIFIED = new ApiError(401, 401_10006, "Email address has not been verified.");
    static final ApiError PERMISSION_DENIED = new ApiError(403, 403_10001, "Permission denied.");
    static final ApiError USER_EXISTS = new ApiError(409, 409_10001, "User already exists.");
    static final ApiError FILE_COMMITTED = new ApiError(409, 409_10003, "File already committed.");
    static final ApiError FILE_NOT_COMMITTED = new ApiError(409, 409_10004, "File not committed yet.");
    static final ApiError INVALID_REQUEST = new ApiError(400, 400_10001, "Invalid request.");
    static final ApiError INVALID_APP_ID = new ApiError(400, 400_10002, "Invalid App ID.");
    static final ApiError INVALID_TIMESTAMP = new ApiError(400, 400_10007, "Invalid timestamp.");
    static final ApiError INVALID_LIMIT = new ApiError(400, 400_10009, "Invalid query limit.");
    static final ApiError INVALID_OAUTH_TOKEN = new ApiError(400, 400_10011, "Invalid OAuth token.");
    static final ApiError INVALID_ACCESS_CODE = new ApiError(400, 400_10012, "Invalid access code.");
    static final ApiError INVALID_CURSOR = new ApiError(400, 400_10013, "Invalid query cursor.");
    static final ApiError INVALID_JWT_ISSUER = new ApiError(400, 400_10017, "Invalid JWT issuer.");
    static final ApiError INVALID_JWT_USER = new ApiError(400, 400_10018, "Invalid JWT user.");
    static final ApiError INVALID_ACCOUNT_CONFIG_NAME = new ApiError(400, 400_10076, "Invalid account config name.");
    static final ApiError INVALID_CERTIFICATE_TYPE = new ApiError(400, 400_10105, "Invalid certificate type.");
    static final ApiError INVALID_CERTIFICATE_ID = new ApiError(400, 400_10106, "Invalid certificate id.");
    static final ApiError INVALID_CREATOR = new ApiError(400, 400_10108, "Invalid creator.");
    static final ApiError INVALID_LICENSE = new ApiError(400, 400_10111, "Invalid license.");
    static final ApiError INVALID_REPLY = new ApiError(400, 400_10118, "Invalid reply.");
    static final ApiError INVALID_CERTIFICATE_DATA = new ApiError(400, 400_10120, "Invalid certificate data.");
    static final ApiError INVALID_EMAIL = new ApiError(400, 400_10154, "Invalid email address.");
    static final ApiError INVALID_PASSWORD = new ApiError(400, 400_10155, "Invalid password.");
    static final ApiError INVALID_ORIG_PASSWORD = new ApiError(400, 400_10157, "Invalid original password.");
    static final ApiError INVALID_GROUP_TYPE = new ApiError(400, 400_10203, "Invalid group type.");
    static final ApiError INVALID_GROUP_MEMBERS = new ApiError(400, 400_10204, "Invalid group members.");
    static final ApiError INVALID_GROUP_OWNER = new ApiError(400, 400_10205, "Invalid group owner.");
    static final ApiError INVALID_FILE_SLICE = new ApiError(400, 400_10253, "Invalid file slice index.");
    static final ApiError INVALID_FILE_SLICE_COUNT = new ApiError(400, 400_10254, "Invalid file slice count.");
    static final ApiError INVALID_KEY_ID = new ApiError(400, 400_10303, "Invalid key id.");
    static final ApiError INVALID_FCM_TOKEN = new ApiError(400, 400_10351, "Invalid FCM token.");
    static final ApiError INVALID_SVC_USAGE_TYPE = new ApiError(400, 400_10401, "Invalid service usage type.");
    static final ApiError SERVICE_NOT_IMPLEMENTED = new ApiError(404, 404_10001, "Service not implemented.");
    static final ApiError USER_NOT_FOUND = new ApiError(404, 404_10004, "User not found.");
    static final ApiError FILE_NOT_FOUND = new ApiError(404, 404_10005, "File not found.");
    static final ApiError FILE_SLICE_NOT_FOUND = new ApiError(404, 404_10006, "File slice not found.");
    static final ApiError GROUP_NOT_FOUND = new ApiError(404, 404_10007, "Group not found.");
    static final ApiError SOLICITATION_NOT_FOUND = new ApiError(404, 404_10020, "LicenseEntity solicitation not found.");
    static final ApiError CERTIFICATE_NOT_FOUND = new ApiError(404, 404_10022, "Certificate not found.");
    static final ApiError CSR_NOT_FOUND = new ApiError(404, 404_10026, "CSR not found.");

    final int status;
    final long code;

    ApiError(int status, long code, String message) {
        super(message, null, false, false);
        this.status = status;
        this.code = code;
    }
}
