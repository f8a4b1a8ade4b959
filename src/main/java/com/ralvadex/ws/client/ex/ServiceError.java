/*
 * Holds a catalogue of service result values, each pairing an HTTP-style status with a numeric
 * code and a message, as shared constants that callers can compare against. Instances can cross
 * Android process or component boundaries as Parcelables, written and read in the fixed order
 * status, code, message. Identity rests on the code alone: equals matches another instance or a
 * boxed Long with the same code, and hashCode follows it. fromCode turns a raw status, code and
 * message back into a value by scanning the class's public static final ServiceError fields, so a
 * known code yields the shared constant and an unknown one yields a fresh instance.
 */
package com.ralvadex.ws.client.ex;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each constant's code is written as its status digits, an underscore and a five-digit suffix;
 * Java ignores the underscore, so 401_10001 is the long value 40110001. Callers that receive a
 * code can test it with equals against a constant or against a Long without caring which object
 * they hold.
 */
public class ServiceError implements Parcelable {
	/**
	 * Code 0 is handled directly in fromCode, which returns this instance without the reflective
	 * scan; its message is null.
	 */
	public static final ServiceError OK = new ServiceError(200, 0, null);
	/**
	 * PARTIAL_OK shares status 200 with OK and differs only by code 1, so equals tells them apart
	 * while getStatus does not.
	 */
	public static final ServiceError PARTIAL_OK = new ServiceError(200, 1,
			null);
	/**
	 * Unlike OK and PARTIAL_OK, this status-200 value follows the status-plus-suffix code pattern,
	 * giving 20000001.
	 */
	public static final ServiceError NOT_CHANGED = new ServiceError(200,
			200_00001, "Content has not changed.");

	/**
	 * The following status-302 values pair each outcome with its opposite, for example 30200001
	 * for a verified email and 30200002 for a failed verification; callers must check the code,
	 * since the status is the same for both.
	 */
	public static final ServiceError EMAIL_VERIFIED = new ServiceError(302,
			302_00001, "Email verified.");
	public static final ServiceError FAILED_TO_VERIFY_EMAIL = new ServiceError(
			302, 302_00002, "Failed to verify email address.");

	public static final ServiceError ACCOUNT_JOINED = new ServiceError(302,
			302_00003, "Account joined.");
	public static final ServiceError FAILED_TO_JOIN_ACCOUNT = new ServiceError(
			302, 302_00004, "Failed to join account.");
	public static final ServiceError FAILED_TO_MIGRATE_EMAIL = new ServiceError(
			302, 302_00005, "Failed to migrate email address.");

	public static final ServiceError EMAIL_MIGRATED = new ServiceError(302,
			302_00006, "Email migrated.");

	/**
	 * Status-500 values use the suffix range starting at 10001, giving codes 50010001 through
	 * 50010007 in this block.
	 */
	public static final ServiceError ERROR = new ServiceError(500, 500_10001,
			"System error.");
	public static final ServiceError DB_ERROR = new ServiceError(500, 500_10002,
			"Database error.");
	public static final ServiceError ERROR_DECRYPT = new ServiceError(500,
			500_10003, "Error occurred when decrypting data.");
	public static final ServiceError GATEWAY_ERROR = new ServiceError(500,
			500_10004, "Error occurred when processing gateway request.");
	public static final ServiceError SUBSYSTEM_UNREACHABLE = new ServiceError(
			500, 500_10005, "Sub system not reachable.");

	public static final ServiceError LDAP_ERROR = new ServiceError(500,
			500_10006, "LDAP error.");

	public static final ServiceError ERROR_KEYGEN = new ServiceError(500,
			500_10007, "Error occurred when generating keys.");

	/**
	 * Status-401 values cover session, login, certificate, password and token checks, with codes
	 * 40110001 through 40110009.
	 */
	public static final ServiceError INVALID_SESSION = new ServiceError(401,
			401_10001, "Invalid session.");
	public static final ServiceError LOGIN_FAILED = new ServiceError(401,
			401_10002, "Login failed.");
	public static final ServiceError CERTIFICATE_EXPIRED = new ServiceError(
			401, 401_10003, "Certificate expired.");

	public static final ServiceError PASSWORD_EXPIRED = new ServiceError(401,
			401_10004, "Password expired.");
	public static final ServiceError AUTHENTICATION_FAILED = new ServiceError(
			401, 401_10005, "Authentication failed.");
	public static final ServiceError EMAIL_NOT_VERIFIED = new ServiceError(
			401, 401_10006, "Email address has not been verified.");
	public static final ServiceError GATEWAY_TOKEN_EXPIRED = new ServiceError(
			401, 401_10007, "Gateway user token expired.");
	public static final ServiceError GATEWAY_TOKEN_REQUIRED = new ServiceError(
			401, 401_10008, "Missing required gateway token.");
	public static final ServiceError INVALID_INTERNAL_PASSPHRASE = new ServiceError(
			401, 401_10009, "Invalid internal passphrase.");

	/**
	 * Status-403 codes skip 40310002, so this block runs 40310001 and then 40310003 through
	 * 40310011.
	 */
	public static final ServiceError PERMISSION_DENIED = new ServiceError(403,
			403_10001, "Permission denied.");
	public static final ServiceError DEVICE_DISABLED = new ServiceError(403,
			403_10003, "Device disabled.");
	public static final ServiceError DEVICE_NOT_REGISTERED = new ServiceError(
			403, 403_10004, "Device not registered.");
	public static final ServiceError USER_DISABLED = new ServiceError(403,
			403_10005, "User disabled.");
	public static final ServiceError UNAUTHORIZED_USER = new ServiceError(403,
			403_10006, "Unauthorized user.");
	public static final ServiceError ACCOUNT_DISABLED = new ServiceError(403,
			403_10007, "Account disabled.");
	public static final ServiceError ACCOUNT_CLOSED = new ServiceError(403,
			403_10008, "Account closed.");
	public static final ServiceError UNAUTHORIZED_APP = new ServiceError(403,
			403_10009, "Unauthorized app.");

	public static final ServiceError ROLE_DISABLED = new ServiceError(403,
			403_10010, "User role has been disabled.");

	public static final ServiceError GATEWAY_DISABLED = new ServiceError(403,
			403_10011, "Gateway has been disabled.");

	/**
	 * Status-409 values report conflicts with existing state such as users, accounts, committed
	 * files and slices, codes 40910001 through 40910008.
	 */
	public static final ServiceError USER_EXISTS = new ServiceError(409,
			409_10001, "User already exists.");
	public static final ServiceError ACCOUNT_EXISTS = new ServiceError(409,
			409_10002, "Account already exists.");
	public static final ServiceError FILE_COMMITTED = new ServiceError(409,
			409_10003, "File already committed.");
	public static final ServiceError FILE_NOT_COMMITTED = new ServiceError(409,
			409_10004, "File not committed yet.");
	public static final ServiceError FILE_SLICE_EXISTS = new ServiceError(409,
			409_10005, "File slice already exists.");

	public static final ServiceError GATEWAY_EXISTS = new ServiceError(409,
			409_10006, "Gateway already exists.");

	public static final ServiceError USER_QUOTA_EXCEEDED = new ServiceError(
			409, 409_10007, "User quota exceeded.");

	public static final ServiceError USER_INVITED_TO_JOIN = new ServiceError(
			409, 409_10008, "Existing user is invited to join account.");

	/**
	 * The only status-413 value; its code is 41310001.
	 */
	public static final ServiceError FILE_TOO_LARGE = new ServiceError(413,
			413_10001, "File too large.");

	/**
	 * The status-400 block is split by suffix into ranges that start at 10001, 10051, 10101,
	 * 10151, 10201, 10251, 10301, 10351 and 10401, each following a group of related request
	 * checks.
	 */
	public static final ServiceError INVALID_REQUEST = new ServiceError(400,
			400_10001, "Invalid request.");
	public static final ServiceError INVALID_APP_ID = new ServiceError(400,
			400_10002, "Invalid App ID.");
	public static final ServiceError INVALID_APP_NAME = new ServiceError(400,
			400_10003, "Invalid client app name.");
	public static final ServiceError INVALID_APP_VERSION = new ServiceError(
			400, 400_10004, "Invalid client app version.");
	public static final ServiceError INVALID_APP_TYPE = new ServiceError(400,
			400_10005, "Invalid client app type.");
	public static final ServiceError INVALID_APP_STATUS = new ServiceError(400,
			400_10006, "Invalid client app status.");
	public static final ServiceError INVALID_TIMESTAMP = new ServiceError(400,
			400_10007, "Invalid timestamp.");
	public static final ServiceError INVALID_NONCE = new ServiceError(400,
			400_10008, "Invalid nonce.");
	public static final ServiceError INVALID_LIMIT = new ServiceError(400,
			400_10009, "Invalid query limit.");
	public static final ServiceError INVALID_OAUTH_PROVIDER = new ServiceError(
			400, 400_10010, "Invalid OAuth provider.");
	public static final ServiceError INVALID_OAUTH_TOKEN = new ServiceError(
			400, 400_10011, "Invalid OAuth token.");
	public static final ServiceError INVALID_ACCESS_CODE = new ServiceError(
			400, 400_10012, "Invalid access code.");
	public static final ServiceError INVALID_CURSOR = new ServiceError(400,
			400_10013, "Invalid query cursor.");
	public static final ServiceError INVALID_BOUND = new ServiceError(400,
			400_10014, "Invalid query bound.");
	public static final ServiceError INVALID_STATUS = new ServiceError(400,
			400_10015, "Invalid status.");
	public static final ServiceError INVALID_LOCATION = new ServiceError(400,
			400_10016, "Invalid location.");
	public static final ServiceError INVALID_JWT_ISSUER = new ServiceError(400,
			400_10017, "Invalid JWT issuer.");
	public static final ServiceError INVALID_JWT_USER = new ServiceError(400,
			400_10018, "Invalid JWT user.");

	/**
	 * Suffixes from 10051 cover account, configuration, role, gateway, subsystem and account-type
	 * checks, running up to 40010076.
	 */
	public static final ServiceError INVALID_ACCOUNT_STATUS = new ServiceError(
			400, 400_10051, "Invalid account status.");
	public static final ServiceError INVALID_ACCOUNT_NAME = new ServiceError(
			400, 400_10052, "Invalid account name.");
	public static final ServiceError INVALID_CONFIG_ITEM = new ServiceError(
			400, 400_10053, "Invalid configuration item.");
	public static final ServiceError INVALID_CONFIG_VALUE = new ServiceError(
			400, 400_10054, "Invalid configuration value.");
	public static final ServiceError INVALID_PASSWORD_POLICY = new ServiceError(
			400, 400_10055, "Invalid password policy.");
	public static final ServiceError INVALID_ROLE_NAME = new ServiceError(400,
			400_10056, "Invalid role recipientName.");
	public static final ServiceError INVALID_AUTHORIZATIONS = new ServiceError(
			400, 400_10057, "Invalid authorizations.");

	public static final ServiceError INVALID_GATEWAY_ID = new ServiceError(400,
			400_10058, "Invalid gateway id.");

	public static final ServiceError INVALID_GATEWAY_CONFIG = new ServiceError(
			400, 400_10059, "Invalid gateway configuration.");

	public static final ServiceError INVALID_GATEWAY_CODE = new ServiceError(
			400, 400_10060, "Invalid gateway code.");

	public static final ServiceError INVALID_JOB_TYPE = new ServiceError(400,
			400_10061, "Invalid job type.");
	public static final ServiceError INVALID_GATEWAY_REQUEST = new ServiceError(
			400, 400_10062, "Invalid gateway request.");
	public static final ServiceError INVALID_GATEWAY_RESPONSE = new ServiceError(
			400, 400_10063, "Invalid gateway response.");
	public static final ServiceError INVALID_SUBSYSTEM_ID = new ServiceError(
			400, 400_10064, "Invalid subsystem id.");

	public static final ServiceError INVALID_GATEWAY_UID = new ServiceError(
			400, 400_10065, "Invalid gateway user id.");

	public static final ServiceError INVALID_SUBSYSTEM_NAME = new ServiceError(
			400, 400_10066, "Invalid subsystem recipientName.");

	public static final ServiceError INVALID_SUBSYSTEM_TYPE = new ServiceError(
			400, 400_10067, "Invalid subsystem type.");

	public static final ServiceError INVALID_SUBSYSTEM = new ServiceError(400,
			400_10068, "Invalid subsystem configuration.");

	public static final ServiceError INVALID_OTP_REQUEST = new ServiceError(
			400, 400_10069, "Invalid otp auth request.");

	public static final ServiceError INVALID_GATEWAY_USER_ID = new ServiceError(
			400, 400_10070, "Invalid gateway user id.");

	public static final ServiceError INVALID_GATEWAY_TOKEN_ID = new ServiceError(
			400, 400_10071, "Invalid gateway token id.");

	public static final ServiceError INVALID_GATEWAY_SIGNATURE = new ServiceError(
			400, 400_10072, "Invalid gateway request signature.");

	public static final ServiceError INVALID_ACCOUNT_TYPE = new ServiceError(
			400, 400_10073, "Invalid account type.");
	public static final ServiceError USER_HAS_ACCOUNT = new ServiceError(400,
			400_10074, "User already belongs to an account.");

	public static final ServiceError INVALID_ACCOUNT = new ServiceError(400,
			400_10075, "Invalid account.");

	public static final ServiceError INVALID_ACCOUNT_CONFIG_NAME = new ServiceError(
			400, 400_10076, "Invalid account config name.");

	/**
	 * Suffixes from 10101 cover endpoint, device, certificate, license, solicitation and reply
	 * checks, running up to 40010121.
	 */
	public static final ServiceError INVALID_ENDPOINT_ID = new ServiceError(
			400, 400_10101, "Invalid endpoint id.");
	public static final ServiceError INVALID_ENDPOINT_STATUS = new ServiceError(
			400, 400_10102, "Invalid endpoint status.");

	public static final ServiceError INVALID_DEVICE = new ServiceError(400,
			400_10103, "Invalid device signature.");

	public static final ServiceError INVALID_CERTIFICATE = new ServiceError(
			400, 400_10104, "Invalid certificate.");

	public static final ServiceError INVALID_CERTIFICATE_TYPE = new ServiceError(
			400, 400_10105, "Invalid certificate type.");

	public static final ServiceError INVALID_CERTIFICATE_ID = new ServiceError(
			400, 400_10106, "Invalid certificate id.");

	public static final ServiceError INVALID_CERTIFICATE_SIG = new ServiceError(
			400, 400_10107, "Invalid certificate signature.");

	public static final ServiceError INVALID_CREATOR = new ServiceError(400,
			400_10108, "Invalid creator.");

	public static final ServiceError INVALID_RECIPIENT = new ServiceError(400,
			400_10109, "Invalid recipient.");

	public static final ServiceError INVALID_LICENSE_ID = new ServiceError(400,
			400_10110, "Invalid license id.");

	public static final ServiceError INVALID_LICENSE = new ServiceError(400,
			400_10111, "Invalid license.");

	public static final ServiceError INVALID_SOLICITOR = new ServiceError(400,
			400_10112, "Invalid solicitor.");

	public static final ServiceError INVALID_APPROVER = new ServiceError(400,
			400_10113, "Invalid approver.");

	public static final ServiceError INVALID_ACCESS_RIGHTS = new ServiceError(
			400, 400_10114, "Invalid access rights.");

	public static final ServiceError INVALID_SOLICITATION_ID = new ServiceError(
			400, 400_10115, "Invalid solicitation id.");

	public static final ServiceError INVALID_REPLY_ID = new ServiceError(400,
			400_10116, "Invalid reply id.");

	public static final ServiceError INVALID_SOLICITATION = new ServiceError(
			400, 400_10117, "Invalid solicitation.");

	public static final ServiceError INVALID_REPLY = new ServiceError(400,
			400_10118, "Invalid reply.");

	public static final ServiceError INVALID_DEVICE_TYPE = new ServiceError(
			400, 400_10119, "Invalid device type.");
	public static final ServiceError INVALID_CERTIFICATE_DATA = new ServiceError(
			400, 400_10120, "Invalid certificate data.");
	public static final ServiceError GET_RECIPIENT_CERT_ERROR = new ServiceError(
			400, 400_10121, "Unable to get recipient certificate.");

	/**
	 * Suffixes from 10151 cover user, password, OTP, keystore and sign-in checks, running up to
	 * 40010163.
	 */
	public static final ServiceError INVALID_USER = new ServiceError(400,
			400_10151, "Invalid user.");
	public static final ServiceError INVALID_USER_ROLE = new ServiceError(400,
			400_10152, "Invalid user role.");
	public static final ServiceError INVALID_USER_STATUS = new ServiceError(
			400, 400_10153, "Invalid user status.");

	public static final ServiceError INVALID_EMAIL = new ServiceError(400,
			400_10154, "Invalid email address.");
	public static final ServiceError INVALID_PASSWORD = new ServiceError(400,
			400_10155, "Invalid password.");
	public static final ServiceError INVALID_OTP = new ServiceError(400,
			400_10156, "Invalid OTP.");
	public static final ServiceError INVALID_ORIG_PASSWORD = new ServiceError(
			400, 400_10157, "Invalid original password.");
	public static final ServiceError INVALID_CHANGE_PWD_USR = new ServiceError(
			400, 400_10158, "Cannot change password for another user.");
	public static final ServiceError INVALID_KEYSTORE_TYPE = new ServiceError(
			400, 400_10159, "Invalid keystore type.");

	public static final ServiceError INVALID_USER_NAME = new ServiceError(400,
			400_10160, "Invalid user name.");
	public static final ServiceError INVALID_SIGNIN_TYPE = new ServiceError(
			400, 400_10161, "Invalid signin type.");
	public static final ServiceError INVALID_SIGNIN_TYPE_DATA = new ServiceError(
			400, 400_10162, "Invalid signin type data.");

	public static final ServiceError INVALID_APPLEUSER = new ServiceError(400,
			400_10163, "Invalid apple user.");

	/**
	 * Suffixes from 10201 cover group checks, codes 40010201 through 40010206.
	 */
	public static final ServiceError INVALID_GROUP_ID = new ServiceError(400,
			400_10201, "Invalid group id.");
	public static final ServiceError INVALID_PARENT_GROUP_ID = new ServiceError(
			400, 400_10202, "Invalid parent group id.");
	public static final ServiceError INVALID_GROUP_TYPE = new ServiceError(
			400, 400_10203, "Invalid group type.");
	public static final ServiceError INVALID_GROUP_MEMBERS = new ServiceError(
			400, 400_10204, "Invalid group members.");
	public static final ServiceError INVALID_GROUP_OWNER = new ServiceError(
			400, 400_10205, "Invalid group owner.");
	public static final ServiceError INVALID_GROUP_NAME = new ServiceError(400,
			400_10206, "Invalid group name.");

	/**
	 * Suffixes from 10251 cover file and upload checks; UPLOAD_EXISTS sits here with status 400
	 * rather than in the 409 block.
	 */
	public static final ServiceError INVALID_FILE_ID = new ServiceError(400,
			400_10251, "Invalid file id.");
	public static final ServiceError INVALID_FILE_OWNER = new ServiceError(400,
			400_10252, "Invalid file owner.");
	public static final ServiceError INVALID_FILE_SLICE = new ServiceError(400,
			400_10253, "Invalid file slice index.");
	public static final ServiceError INVALID_FILE_SLICE_COUNT = new ServiceError(
			400, 400_10254, "Invalid file slice count.");
	public static final ServiceError INVALID_FILE_DATA = new ServiceError(400,
			400_10255, "Invalid file data.");
	public static final ServiceError INVALID_FILE_NAME = new ServiceError(400,
			400_10256, "Invalid file name.");
	public static final ServiceError INVALID_FILE_SIZE = new ServiceError(400,
			400_10257, "Invalid file size.");
	public static final ServiceError UPLOAD_EXISTS = new ServiceError(400,
			400_10258, "Upload exists.");

	/**
	 * Suffixes from 10301 cover resource, key and expiry checks, codes 40010301 through 40010305.
	 */
	public static final ServiceError INVALID_RESOURCE_TYPE = new ServiceError(
			400, 400_10301, "Invalid resource type.");

	public static final ServiceError INVALID_RESOURCE_ID = new ServiceError(
			400, 400_10302, "Invalid resource id.");

	public static final ServiceError INVALID_KEY_ID = new ServiceError(400,
			400_10303, "Invalid key id.");

	public static final ServiceError INVALID_KEY_DATA = new ServiceError(400,
			400_10304, "Invalid key data.");
	public static final ServiceError INVALID_EXPIRY_DATE = new ServiceError(
			400, 400_10305, "Invalid expiry date.");

	/**
	 * Suffixes from 10351 cover the token and chat message checks that follow, codes 40010351
	 * through 40010353.
	 */
	public static final ServiceError INVALID_FCM_TOKEN = new ServiceError(400,
			400_10351, "Invalid FCM token.");

	public static final ServiceError INVALID_CHAT_MSG_TYPE = new ServiceError(
			400, 400_10352, "Invalid chat message type.");
	public static final ServiceError INVALID_CHAT_MSG_ID = new ServiceError(
			400, 400_10353, "Invalid chat message id.");

	/**
	 * Suffixes from 10401 cover usage types, date range and campaign checks; CAMPAIGN_NOT_FOUND
	 * carries status 400 here, not 404.
	 */
	public static final ServiceError INVALID_SVC_USAGE_TYPE = new ServiceError(
			400, 400_10401, "Invalid service usage type.");

	public static final ServiceError INVALID_USR_USAGE_TYPE = new ServiceError(
			400, 400_10402, "Invalid user usage type.");

	public static final ServiceError INVALID_GUEST_USAGE_TYPE = new ServiceError(
			400, 400_10403, "Invalid guest usage type.");

	public static final ServiceError INVALID_START_DATE = new ServiceError(400,
			400_10404, "Invalid start date.");
	public static final ServiceError INVALID_END_DATE = new ServiceError(400,
			400_10405, "Invalid end date.");
	public static final ServiceError CAMPAIGN_NOT_FOUND = new ServiceError(400,
			400_10406, "Campaign not found.");

	public static final ServiceError INVALID_CAMPAIGN_ID = new ServiceError(
			400, 400_10407, "Invalid campaign id.");

	/**
	 * Status-404 values run from 40410001 through 40410028 with no gaps in the suffix.
	 */
	public static final ServiceError SERVICE_NOT_IMPLEMENTED = new ServiceError(
			404, 404_10001, "Service not implemented.");
	public static final ServiceError APP_NOT_FOUND = new ServiceError(404,
			404_10002, "App ID not found.");
	public static final ServiceError ACCOUNT_NOT_FOUND = new ServiceError(404,
			404_10003, "Account not found.");
	public static final ServiceError USER_NOT_FOUND = new ServiceError(404,
			404_10004, "User not found.");
	public static final ServiceError FILE_NOT_FOUND = new ServiceError(404,
			404_10005, "File not found.");
	public static final ServiceError FILE_SLICE_NOT_FOUND = new ServiceError(
			404, 404_10006, "File slice not found.");
	public static final ServiceError GROUP_NOT_FOUND = new ServiceError(404,
			404_10007, "Group not found.");
	public static final ServiceError PARENT_GROUP_NOT_FOUND = new ServiceError(
			404, 404_10008, "Parent group not found.");
	public static final ServiceError ROSTER_NOT_FOUND = new ServiceError(404,
			404_10009, "Roster not found.");
	public static final ServiceError PASSWORD_POLICY_NOT_FOUND = new ServiceError(
			404, 404_10010, "Password policy not found.");
	public static final ServiceError ENDPOINT_NOT_FOUND = new ServiceError(404,
			404_10011, "Endpoint not found.");

	public static final ServiceError ACCESS_CODE_NOT_FOUND = new ServiceError(
			404, 404_10012, "Access code not found.");
	public static final ServiceError ACCESS_KEY_NOT_FOUND = new ServiceError(
			404, 404_10013, "Access key not found.");

	public static final ServiceError ROLE_NOT_FOUND = new ServiceError(404,
			404_10014, "Role not found.");

	public static final ServiceError GATEWAY_NOT_FOUND = new ServiceError(404,
			404_10015, "Gateway not found.");

	public static final ServiceError SUBSYSTEM_NOT_FOUND = new ServiceError(
			404, 404_10016, "Subsystem not found.");

	public static final ServiceError SUBSYSTEM_USER_NOT_FOUND = new ServiceError(
			404, 404_10017, "Subsystem user not found.");

	public static final ServiceError GATEWAY_KEY_NOT_FOUND = new ServiceError(
			404, 404_10018, "Gateway key not found.");

	public static final ServiceError LICENSE_NOT_FOUND = new ServiceError(404,
			404_10019, "LicenseEntity not found.");
	public static final ServiceError SOLICITATION_NOT_FOUND = new ServiceError(
			404, 404_10020, "LicenseEntity solicitation not found.");

	public static final ServiceError REPLY_NOT_FOUND = new ServiceError(404,
			404_10021, "LicenseEntity reply not found.");

	public static final ServiceError CERTIFICATE_NOT_FOUND = new ServiceError(
			404, 404_10022, "Certificate not found.");
	public static final ServiceError UPLOAD_NOT_FOUND = new ServiceError(404,
			404_10023, "Upload not found.");

	/**
	 * FORCED_CERT_REG and FORCED_CSR_ENROLLMENT reuse status 404, so a caller that only checks the
	 * status cannot tell them from a plain not-found; compare the code instead.
	 */
	public static final ServiceError FORCED_CERT_REG = new ServiceError(404,
			404_10024, "Forced cloak cert registration.");
	public static final ServiceError USER_PROFILE_NOT_FOUND = new ServiceError(
			404, 404_10025, "User profile not found.");

	public static final ServiceError CSR_NOT_FOUND = new ServiceError(404,
			404_10026, "CSR not found.");

	public static final ServiceError FORCED_CSR_ENROLLMENT = new ServiceError(
			404, 404_10027, "Forced CSR enrollment.");
	/**
	 * INVALID_SENDER carries status 404 even though its message reads like the status-400
	 * validation values.
	 */
	public static final ServiceError INVALID_SENDER = new ServiceError(404,
			404_10028, "Invalid sender.");

	/**
	 * HTTP-style status; written first to a Parcel and read first back.
	 */
	private int status;
	/**
	 * Sole basis for equals and hashCode; a long so it can hold status-prefixed values like
	 * 40410028 and unknown codes passed to fromCode.
	 */
	private long code;
	/**
	 * May be null, as for OK and PARTIAL_OK; Parcel.writeString and readString carry a null
	 * through.
	 */
	private String msg;

	/**
	 * Required by the Android Parcelable contract; the platform finds this public static field by
	 * name to rebuild instances.
	 */
	public static final Parcelable.Creator<ServiceError> CREATOR = new Parcelable.Creator<ServiceError>() {
		// Always builds a new object, so an unparcelled value is never the same reference as a
		// constant; compare with equals, or map it back with fromCode to get the shared instance.
		public ServiceError createFromParcel(Parcel in) {
			return new ServiceError(in);
		}

		public ServiceError[] newArray(int size) {
			return new ServiceError[size];
		}
	};

	/**
	 * Reads int, long and String in the same order writeToParcel writes them; changing one order
	 * without the other would shift every later field.
	 */
	protected ServiceError(Parcel in) {
		this.status = in.readInt();
		this.code = in.readLong();
		this.msg = in.readString();
	}

	/**
	 * Public so callers can build values outside the catalogue; fromCode uses it for codes that
	 * match no constant.
	 */
	public ServiceError(int status, long code, String msg) {
		this.status = status;
		this.code = code;
		this.msg = msg;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Changes only the status; code, and therefore equals and hashCode, are unaffected.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public long getCode() {
		return code;
	}

	/**
	 * Returns the stored text, which is null for OK and PARTIAL_OK and whatever fromCode received
	 * for codes outside the catalogue.
	 */
	public String getMessage() {
		return msg;
	}

	/**
	 * Returns 0 because only an int, a long and a String are written, none of which is a file
	 * descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public String toString() {
		// Produces, for example, "[status=401, code=40110001, msg=Invalid session.]"; a null
		// message prints as "null".
		return "[status=" + status + ", code=" + code + ", msg=" + msg + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null) return false;
		if(obj instanceof ServiceError) {
			return code == ((ServiceError)obj).getCode();
		}
		else if(obj instanceof Long) {
			return code == (Long)obj;
		}
		else return false;
	}

	@Override
	public int hashCode() {
		// Derived from code alone, matching equals and the hash of a Long with the same value.
		return (int) (code ^ (code >>> 32));
	}

	/**
	 * Flags are ignored because every field is written the same way regardless of context.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(status);
		parcel.writeLong(code);
		parcel.writeString(msg);
	}

	/**
	 * Takes boxed arguments so absent values can be passed as null. A matching constant is
	 * returned as-is and the given status and msg are discarded; for example fromCode(500,
	 * 40110001L, "x") returns INVALID_SESSION with status 401 and its own message.
	 */
	public static ServiceError fromCode(Integer status, Long code, String msg) {
		// A null code gives the generic ERROR constant (50010001) before any lookup.
		if (code == null)
			return ERROR;
		// Unboxes code and compares numerically, returning OK without reflection; a code of 1
		// still goes through the scan and finds PARTIAL_OK.
		if (code == 0)
			return OK;

		// Look up a predefined error with the same code
		for (Field field : ServiceError.class.getFields()) {
			try {
				int modifiers = field.getModifiers();
				// The type check excludes CREATOR, whose declared type is Parcelable.Creator, so
				// the cast below only ever sees ServiceError fields.
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)
						&& Modifier.isFinal(modifiers) && field.getType() == ServiceError.class) {
					// Passing null is valid because the fields are static; the value is the shared
					// constant instance.
					ServiceError e = (ServiceError) field.get(null);
					// Compares the primitive long with the unboxed Long, so a match works on value
					// rather than on object identity.
					if (e.code == code)
						return e;
				}
			} catch (Exception e) {
				// A failure reading one field is printed and skipped, and the scan continues with
				// the next field rather than aborting the lookup.
				e.printStackTrace();
			}
		}
		
		// Reached only when no constant has the code; a missing status defaults to 900, so
		// fromCode(null, 12345L, "x") yields [status=900, code=12345, msg=x].
		if(status == null)
			status = 900;
		// Returns a new, uncached instance each call, so two lookups of the same unknown code give
		// different objects that are still equal by code.
		return new ServiceError(status, code, msg);
	}
}
