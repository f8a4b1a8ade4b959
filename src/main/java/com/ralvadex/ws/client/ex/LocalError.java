/*
 * Holds the client-side catalogue of errors as shared ServiceError constants. ServiceException
 * uses CLIENT_EXCEPTION from this catalogue as its fallback whenever it is given no error. Every
 * constant passes the same first argument, 900, and a second argument of 90010000 plus a running
 * index. The indexes run from 1 to 67 with no gaps or repeats, which gives values from 90010001 to
 * 90010067. Each constant also carries a short human-readable text. The constants are created
 * once, when the class is first loaded, and are then reused by reference.
 */
package com.ralvadex.ws.client.ex;

/**
 * Serves only as a holder for static constants and has no instance state or behaviour. A new
 * constant should take the next index, 68, so that no two entries share a second argument. For
 * example, 90010000+68 gives 90010068, which no existing entry uses.
 */
public class LocalError {
	/**
	 * Index 1 gives 90010001, the lowest value in the range. It marks a call that needs a user
	 * session when none is available.
	 */
	public static final ServiceError CLIENT_NO_SESSION = new ServiceError(900, 90010000+1, "User session required but not available.");
	/**
	 * Serves as the general-purpose entry. ServiceException falls back to it whenever it is built
	 * without an error, with a null error, or with a null error set later.
	 */
	public static final ServiceError CLIENT_EXCEPTION = new ServiceError(900, 90010000+2, "Api Client Exception.");
	public static final ServiceError CLIENT_INVALID_INPUT = new ServiceError(900, 90010000+3, "Client invalid input.");
	public static final ServiceError CLIENT_CONNECT_FAILED = new ServiceError(900, 90010000+4, "Client connection failed.");
	public static final ServiceError CLIENT_NO_URI = new ServiceError(900, 90010000+5, "Service URI required but not available.");
	public static final ServiceError CLIENT_NO_URI_PARAM = new ServiceError(900, 90010000+6, "URI parameter required but not available in request.");
	public static final ServiceError CLIENT_URL_ENCODE_ERROR = new ServiceError(900, 90010000+7, "URL encoding error.");
	/**
	 * Two separate constants cover email problems: index 8 for a missing value and index 9 for a
	 * malformed one. Callers can therefore tell an empty field from a bad address.
	 */
	public static final ServiceError CLIENT_EMPTY_EMAIL = new ServiceError(900, 90010000+8, "The email field is required.");
	public static final ServiceError CLIENT_INVALID_EMAIL = new ServiceError(900, 90010000+9, "Invalid email address.");
	public static final ServiceError CLIENT_WEAK_PASSWORD = new ServiceError(900, 90010000+10, "Weak Password.");
	public static final ServiceError CLIENT_IO_EXCEPTION = new ServiceError(900, 90010000+11, "IO Exception.");
	public static final ServiceError CLIENT_NO_HTTP_METHOD = new ServiceError(900, 90010000+12, "HTTP method for the service is undefined.");
	public static final ServiceError CLIENT_NO_CREDENTIAL = new ServiceError(900, 90010000+13, "User credential not found.");
	public static final ServiceError CLIENT_INVALID_AUTH_METHOD = new ServiceError(900, 90010000+14, "Invalid authentication method.");
	/**
	 * Certificate problems are spread over several entries: index 15 here, and indexes 32, 44, 53,
	 * 54, 60 to 64, 66 and 67 further down. Each has its own text.
	 */
	public static final ServiceError CLIENT_INVALID_CERT = new ServiceError(900, 90010000+15, "Invalid certificate.");
	public static final ServiceError CLIENT_NETWORK_UNAVAILABLE = new ServiceError(900, 90010000+16, "Network unavailable.");
	public static final ServiceError CLIENT_INVALID_TOKEN_ID = new ServiceError(900, 90010000+17, "Invalid token id.");
	/**
	 * Tokens have three distinct checks, each with its own index: the id (17), the token itself
	 * (18) and its expiry date (19).
	 */
	public static final ServiceError CLIENT_INVALID_TOKEN = new ServiceError(900, 90010000+18, "Invalid token.");
	public static final ServiceError CLIENT_INVALID_TOKEN_EXPIRY = new ServiceError(900, 90010000+19, "Invalid token expiry date.");
	public static final ServiceError CLIENT_FCM_CONFIG = new ServiceError(900, 90010000+20, "Invalid FCM configuration.");
	public static final ServiceError CLIENT_ENCRYPTION_ERROR = new ServiceError(900, 90010000+21, "Encryption error.");
	public static final ServiceError CLIENT_KEY_NOT_FOUND = new ServiceError(900, 90010000+22, "Key not found.");
	public static final ServiceError CLIENT_INCONSISTENT_VERSION = new ServiceError(900, 90010000+23, "Inconsistent data version.");
	public static final ServiceError CLIENT_INVALID_ACCOUNT = new ServiceError(900, 90010000+24, "Invalid account.");
	public static final ServiceError CLIENT_INVALID_TOKEN_ACCOUNT = new ServiceError(900, 90010000+25, "Invalid token account.");
	public static final ServiceError CLIENT_TOKEN_ACCOUNT_NOT_FOUND = new ServiceError(900, 90010000+26, "Token account not found.");
	public static final ServiceError CLIENT_CONCURRENT_OP_NOT_ALLOWED = new ServiceError(900, 90010000+27, "Concurrent operation not allowed.");
	public static final ServiceError CLIENT_INVALID_PATH = new ServiceError(900, 90010000+28, "Invalid path.");
	public static final ServiceError CLIENT_INVALID_URI = new ServiceError(900, 90010000+29, "Invalid URI.");
	public static final ServiceError CLIENT_INVALID_DOC_NAME = new ServiceError(900, 90010000+30, "Invalid document name.");
	public static final ServiceError CLIENT_CLOAK_LIMIT_EXCEEDED = new ServiceError(900, 90010000+31, "Cloak limit exceeded.");
	public static final ServiceError CLIENT_CERT_GEN_ERR = new ServiceError(900, 90010000+32, "Failed to generate certificate.");
	public static final ServiceError CLIENT_DECRYPTION_ERROR = new ServiceError(900, 90010000+33, "Decryption error.");
	public static final ServiceError CLIENT_LICENSE_NOT_FOUND = new ServiceError(900, 90010000+34, "License not found.");
	/**
	 * Index 35 is kept apart from index 36. A cloak file that is too recent therefore reports
	 * differently from one that is simply invalid.
	 */
	public static final ServiceError CLIENT_CLOAK_FILE_VERSION_TOO_RECENT = new ServiceError(900, 90010000+35, "Cloak file version too recent.");
	public static final ServiceError CLIENT_INVALID_CLOAK_FILE = new ServiceError(900, 90010000+36, "Invalid cloak file.");
	public static final ServiceError CLIENT_DB_SAVE_ERROR = new ServiceError(900, 90010000+37, "Failed to save to cache.");
	public static final ServiceError CLIENT_DB_UPDATE_ERROR = new ServiceError(900, 90010000+38, "Failed to update cache.");
	/**
	 * Index 39 is the last entry before the blank line. The numbering carries on unbroken after
	 * the gap, so the blank line does not start a new range.
	 */
	public static final ServiceError CLIENT_CANCELLED = new ServiceError(900, 90010000+39, "Service Cancelled.");

	/**
	 * From index 40 onward, most texts describe a whole operation that failed, such as creating,
	 * loading, querying or sending something, rather than a single bad input.
	 */
	public static final ServiceError CLIENT_CREATE_LICENSE_ERROR = new ServiceError(900, 90010000+40, "Create License Error.");
	public static final ServiceError CLIENT_CLOAK_ERROR = new ServiceError(900, 90010000+41, "Failed to cloak.");
	public static final ServiceError CLIENT_UNCLOAK_ERROR = new ServiceError(900, 90010000+42, "Failed to uncloak.");
	public static final ServiceError CLIENT_UNCLOAK_SIGNATURE_ERROR = new ServiceError(900, 90010000+43, "Failed to uncloak, invalid signature.");
	public static final ServiceError CLIENT_CERTIFICATE_EXPIRED = new ServiceError(900, 90010000+44, "Certificate expired. Please revoke cert.");
	public static final ServiceError CLIENT_CREATE_ACCOUNT_ERROR = new ServiceError(900, 90010000+45, "Failed to create account.");
	public static final ServiceError CLIENT_DOWNLOAD_FILE_FAILED = new ServiceError(900, 90010000+46, "Failed to download file.");
	public static final ServiceError CLIENT_LOAD_GROUPS_FAILED = new ServiceError(900, 90010000+47, "Failed to load groups.");
	public static final ServiceError CLIENT_LOAD_GROUP_MEMBERS_FAILED = new ServiceError(900, 90010000+48, "Failed to load group members.");
	public static final ServiceError CLIENT_UPDATE_ALL_GROUPS_ERROR = new ServiceError(900, 90010000+49, "Failed to update all groups.");
	public static final ServiceError CLIENT_REFRESH_CHAT_ERROR = new ServiceError(900, 90010000+50, "Failed to refresh chat.");
	public static final ServiceError CLIENT_QUERY_SOLICITATIONS_ERROR = new ServiceError(900, 90010000+51, "Failed to refresh solicitations.");
	public static final ServiceError CLIENT_QUERY_REPLIES_ERROR = new ServiceError(900, 90010000+52, "Failed to refresh replies.");
	public static final ServiceError CLIENT_REG_CERT_ERROR = new ServiceError(900, 90010000+53, "Failed to register cloak cert.");
	public static final ServiceError CLIENT_REVOKE_CLOAK_CERT = new ServiceError(900, 90010000+54, "Failed to revoke cloak cert.");
	public static final ServiceError CLIENT_SEND_CHAT_ERROR = new ServiceError(900, 90010000+55, "Failed to send chat.");
	public static final ServiceError CLIENT_UDPATE_ACCOUNT_FAILED = new ServiceError(900, 90010000+56, "Failed to update account.");
	public static final ServiceError CLIENT_UPLOAD_FILE_ERROR = new ServiceError(900, 90010000+57, "Failed to upload file.");
	public static final ServiceError CLIENT_QUERY_USERS_ERROR = new ServiceError(900, 90010000+58, "Failed to query users.");
	public static final ServiceError CLIENT_QUERY_ACCOUNT_CONFIG_ERROR = new ServiceError(900, 90010000+59, "Failed to query account configs.");
	/**
	 * Index 60 and index 62 both tell the user to import a cert. They differ only in whether the
	 * missing cert is self-managed or partner-managed.
	 */
	public static final ServiceError CLIENT_CLK_USER_MANAGED_CERT_ERROR = new ServiceError(900, 90010000+60, "Your self-managed Cloak cert is not found locally. Please import your cert.");
	public static final ServiceError CLIENT_CLK_CERT_ERROR = new ServiceError(900, 90010000+61, "Invalid certificate file.");
	public static final ServiceError CLIENT_CLK_PARTNER_MANAGED_CERT_ERROR = new ServiceError(900, 90010000+62, "Your partner-managed Cloak cert is not found locally. Please import your cert.");
	public static final ServiceError CLIENT_CSR_CERT_ERROR = new ServiceError(900, 90010000+63, "Failed to enroll cloak cert CSR.");
	public static final ServiceError CLIENT_CA_CERT_ERROR = new ServiceError(900, 90010000+64, "Failed to get CA cert.");
	public static final ServiceError CLIENT_QUERY_USER_PROFILE_ERROR = new ServiceError(900, 90010000+65, "Failed to get user profile.");
	/**
	 * Indexes 66 and 67 describe states in the CSR enrollment flow, a pending CSR and a
	 * partner-managed key that needs no CSR. They are not input faults.
	 */
	public static final ServiceError CLIENT_CSR_CERT_PENDING = new ServiceError(900, 90010000+66, "CSR still pending.");
	public static final ServiceError CLIENT_PARTNER_MANAGED_CERT = new ServiceError(900, 90010000+67, "Partner managed key. CSR enrollment not needed.");
}
