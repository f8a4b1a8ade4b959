/*
 * Builds, signs, checks and opens licenses that carry data encrypted for a recipient. A caller
 * sets up one helper through the chained with* setters, then calls lock or lockForGuest to get a
 * License, or unlock, unlockForGuest or unlockAs to get the clear bytes back. The regular path
 * encrypts with the cipher chosen by the recipient certificate's type, while the guest path
 * fetches a user cloak key from the server and uses AES in CBC mode. Both lock paths store the new
 * license in the shared lic field and sign it through signLicense, and both unlock paths check the
 * license's dates and signature before decrypting.
 */
package com.ralvadex.crypto;

import android.content.Context;
import android.util.Log;

import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.util.DateUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.common.ResourceType;
import com.ralvadex.ws.client.model.key.GetUserCloakKeyRequest;
import com.ralvadex.ws.client.model.key.GetUserCloakKeyResponse;
import com.ralvadex.ws.client.model.key.ResourceKeyInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the inputs for one lock or unlock run; fields stay null or false until the matching with*
 * method is called, so a missing certificate, data or license is reported by the check methods as
 * an exception.
 */
public class LicenseHelper {
	/**
	 * Recipient certificate: its type selects the cipher, and its key encrypts in lock and
	 * decrypts in unlock.
	 */
	private Certificate certificate = null;
	/**
	 * Optional when locking, where null leaves the license unsigned; required when unlocking
	 * unless allowUnsigned is true.
	 */
	private Certificate creatorCert = null;
	/**
	 * Set by withLicense for unlocking, and replaced by the license that lock or lockForGuest
	 * builds.
	 */
	private License lic = null;
	private byte[] data = null;
	private byte[] result = null;
	/**
	 * Also sent as the clkFileId on both guest paths.
	 */
	private String resourceId = null;
	private String recipient = null;
	private String recipientUsername = null;
	private String resourceName = null;
	private String creator = null;
	private String creatorUsername = null;
	/**
	 * When true, checkSignature skips every signature check.
	 */
	private boolean allowUnsigned = false;
	/**
	 * Passed to the OpenPGP signer, and to the cipher for any certificate type other than RSA and
	 * X509.
	 */
	private String passphrase = null;
	
	
	/**
	 * Each with* setter stores its argument as given and returns this, so the calls can be chained
	 * before lock or unlock.
	 */
	public LicenseHelper withData(byte[] data) {
		this.data = data;
		return this;
	}
	
	public LicenseHelper withCertificate(Certificate certificate) {
		this.certificate = certificate;
		return this;
	}
	
	public LicenseHelper withCreatorCert(Certificate creatorCert) {
		this.creatorCert = creatorCert;
		return this;
	}

	public LicenseHelper withLicense(License license) {
		this.lic = license;
		return this;
	}
	
	public LicenseHelper withResourceId(String resourceId) {
		this.resourceId = resourceId;
		return this;
	}
	
	public LicenseHelper withResourceName(String resourceName) {
		this.resourceName = resourceName;
		return this;
	}
	
	public LicenseHelper withRecipient(String recipient) {
		this.recipient = recipient;
		return this;
	}
	
	public LicenseHelper withRecipientUsername(String recipientUsername) {
		this.recipientUsername = recipientUsername;
		return this;
	}
	
	public LicenseHelper withCreator(String creator) {
		this.creator = creator;
		return this;
	}
	
	public LicenseHelper withCreatorUsername(String creatorUsername) {
		this.creatorUsername = creatorUsername;
		return this;
	}
	
	public LicenseHelper withUnsignedAllowed(boolean allowUnsigned) {
		this.allowUnsigned = allowUnsigned;
		return this;
	}

	public LicenseHelper withPassphrase (String passphrase) {
		this.passphrase = passphrase;
		return this;
	}
	
	// Certificate validity checks -------------------------------------------------------
	public Certificate checkCertificateValidity() throws IllegalArgumentException {
		if (certificate == null) {
			throw new IllegalArgumentException("No encryption cert.");
		}

		Date expiry = certificate.getExpiryDate();
		// A null expiry, or one whose time is zero or less, counts as no expiry; e.g. an expiry
		// one second in the past fails, while an expiry at time 0 passes.
		if (expiry != null &&
				expiry.getTime() > 0l &&
				expiry.before(new Date())) {
			throw new IllegalArgumentException("Certificate expired.");
		}
		
		return certificate;
	}
	
	
	/**
	 * DATA VALIDITY CHECK.
	 * 
	 * Used during lock procedure.
	 * 
	 * @return
	 * @throws IllegalArgumentException
	 */
	public byte[] checkDataValidityForLock() throws IllegalArgumentException {
		// Both null and zero-length data are rejected, so an empty payload never reaches the
		// cipher.
		if (data == null || data.length == 0) {
			throw new IllegalArgumentException("No data to create license.");
		}
		return data;
	}
	
	
	// ------------------------------------------------------------------------
	// License creation operation
	// ------------------------------------------------------------------------
	
	/**
	 * CERTIFICATE KEY VALIDITY CHECK.
	 * 
	 * This checks for a valid key used for locking.
	 * 
	 * @param cipher
	 * @param certificate
	 * @return
	 * @throws RuntimeException
	 */
	public CryptoKey checkCertificateKey(Cipher cipher, Certificate certificate) throws RuntimeException {

		// lock passes the certificate field as the parameter, so the type in the message and the
		// returned key come from the same certificate.
		if (cipher == null) {
			throw new RuntimeException("Could not determine cipher for cert type " + certificate.getCertType());
		}

		return this.certificate.getKey();
	}

	
	
	/**
	 * Signs lic in place with the creator certificate and returns the same object. OpenPGP signs
	 * the SHA-256 hash of the auth data using the passphrase; RSA and X509 sign the auth data
	 * directly. Any other type is only logged and leaves the license unsigned, as does a null
	 * creatorCert. A missing signer for the type throws.
	 */
	public License signLicense(License lic) throws RuntimeException {
		if (creatorCert != null) {
			CertType certType = creatorCert.getCertType();
			Signer signer = SignerFactory.get(certType);
			if (signer == null) {
				throw new RuntimeException("No signer available for creator cert type: " + creatorCert.getCertType());
			}
			
			// checkSignature hashes getAuthData the same way and compares the result with what the
			// verifier returns, so both sides must hash the same bytes.
			if (certType == CertType.OPENPGP) {
				byte[] h = Hash.sha256().putBytes(lic.getAuthData()).hash().asBytes();
				Log.d(LogUtil.getTag(), "In signLicense lic.getAuthData: " + lic.getAuthData());
				Log.d(LogUtil.getTag(), "In signLicense h: " + h);
				byte[] sig = signer.sign(h).withKey(creatorCert.getKey()).withPassphrase(passphrase).asBytes();

				Log.d(LogUtil.getTag(), "In signLicense sig " + sig.length);
				Log.d(LogUtil.getTag(), "In signLicense sig b64 " + TextUtil.asBase64(sig));
				lic.setSignature(sig);
			} else if (certType == CertType.RSA || certType == CertType.X509) {
				byte[] licData=lic.getAuthData();
				Log.d(LogUtil.getTag(), "In signLicense lic.getAuthData: " + licData.length);
				byte[] sig = signer.sign(licData).withKey(creatorCert.getKey()).asBytes();

				Log.d(LogUtil.getTag(), "In signLicense sig " + sig.length);
				Log.d(LogUtil.getTag(), "In signLicense sig b64 " + TextUtil.asBase64(sig));
				lic.setSignature(sig);
			} else {
				Log.w(LogUtil.getTag(), "Invalid certificate type.");
			}
		}
		return lic;
	}
	
	
	
	/**
	 * License creation.
		Op: create_license
			Param: Cert
			Param: Data
			
			1. Check validity
			2. Check certificate key
			3. Lock data --> cipher text
			4. Assign fields to Lic
			5. Sign --> Lic signature
			6. Fini
	 * 
	 * 
	 * @return
	 * @throws Exception
	 */
	public License lock() throws Exception {

		// 1. CHECK VALIDITY (certificate and data)
		Certificate certificate = checkCertificateValidity();
		byte[] data = checkDataValidityForLock();

		// 2. CHECK CERTIFICATE KEY
		Cipher cipher = CipherFactory.get(certificate.getCertType());
		// CipherFactory may return null for an unsupported type; checkCertificateKey turns that
		// into an exception before the cipher is used.
		CryptoKey key = checkCertificateKey(cipher, certificate);


		// 3. LOCK DATA --> CIPHER TEXT
		byte[] ciphertext = null;

		// RSA and X509 keys are used without a passphrase; any other type, such as OPENPGP, gets
		// the passphrase field, which is null if it was never set.
		if ((certificate.getCertType() == CertType.RSA) || (certificate.getCertType() == CertType.X509)) {
			ciphertext = cipher.encrypt(data).withKey(key).asBytes();
		} else {
			ciphertext = cipher.encrypt(data).withKey(key).withPassphrase(passphrase).asBytes();
		}

		
		// 4. ASSIGN FIELDS TO LICENSE OBJECT
		lic = new License();
		lic.setRecipient(certificate.getId());
		if (creatorCert != null) {
			lic.setCreator(creatorCert.getId());
		}
		
		lic.setCreation(new Date());
		lic.setData(ciphertext);
		lic.setResourceId(resourceId);
		lic.setResourceName(resourceName);
		lic.setRecipient(recipient);
		lic.setRecipientUsername(recipientUsername);
		lic.setCreator(creator);
		lic.setCreatorUsername(creatorUsername);
		// Access rights are stored as the decimal string "65535".
		lic.setAccessRights(Integer.toString(65535));
		
		// 5. SIGN TO GET LICENSE SIGNATURE
		lic = signLicense(lic);
		// signLicense returns the object it was given, signed only when creatorCert is set and its
		// type is supported.
		return lic;
	}
	
	

	/**
	 * Guest form of lock: instead of using the recipient certificate, it fetches a user cloak key
	 * from the server, keyed by creator username, recipient username and resourceId, and encrypts
	 * the data with AES-CBC. It returns null when the server reports an error, when no keys come
	 * back, or when encryption fails.
	 */
	public License lockForGuest(Context context) throws Exception {
		
		byte[] cipherTextGuest = null;
		Log.d(LogUtil.getTag(), "in lockForGuest");
		

		// -- CHECK VALIDITY (data only; the certificate is not checked for guests) --
		byte[] data = checkDataValidityForLock();

		// resourceId serves both as the request's clkFileId and as part of the composite resource
		// id.
		String clkFileId = resourceId;
		// To include the clkFileId as part of resourceId.
		String resKeyResourceId = GetUserCloakKeyRequest.getResourceId(creatorUsername, recipientUsername, clkFileId);
		ApiClient client = ApiManager.getInstance(context).getClient();

		GetUserCloakKeyRequest req = new GetUserCloakKeyRequest(context);
		req.userId.set(creatorUsername);
		req.recipientId.set(recipientUsername);
		req.clkFileId.set(clkFileId);
		
		GetUserCloakKeyResponse resp = new GetUserCloakKeyResponse();
		
		//now send the request to the server.		
		client.getResponse(req, resp);
		
		// A failed response gives null rather than an exception, so callers must check the result.
		if (!resp.isOk()) {
			Log.w(LogUtil.getTag(), "Failed to retrieving user cloak keys from server: " + resp.errorMessage);
			return null;
		}

		List<ResourceKeyInfo> userKeys = new ArrayList<ResourceKeyInfo>();
		// Only the first returned user cloak key is used.
		userKeys = resp.keys.get();
		
		// Keys after the first are ignored; an empty list falls through to the final null return.
		if (userKeys.size() > 0) {	
			// Debug
			Log.d(LogUtil.getTag(), "Received " + userKeys.size() + " keys");
			
			// Uses the same composite resource id that unlockForGuest derives; the key's keyId
			// becomes the license recipient.
			ResourceKey cloakKey = new ResourceKey(ResourceType.USER_CLOAK, resKeyResourceId, userKeys.get(0));
			String keyId = cloakKey.keyId.get();
			byte[] keyData = cloakKey.data.asBytes();
			
			try {
				// The key bytes from the server are used directly as the AES key; any failure is
				// logged and gives null.
				cipherTextGuest = AesCipher.cbc().encrypt(data).withKey(keyData).asBytes();
			} catch (Exception e) {
				Log.w(LogUtil.getTag(), "Error encrypting in lockForGuest", e);
				return null;
			}
			
			// Debug
			Log.d(LogUtil.getTag(), "bf set up license");
			
			lic = new License();
			lic.setRecipient(keyId);
	            
			if (creatorCert != null) {
				lic.setCreator(creatorCert.getId());
			}
			// Only the guest path sets a license type here; lock does not call setLicenseType.
			lic.setLicenseType(License.LicenseType.DOCUMENT_PROV);
			lic.setCreation(new Date());
			lic.setData(cipherTextGuest);
			lic.setResourceId(resourceId); 
			lic.setResourceName(resourceName);
			lic.setRecipientUsername(recipientUsername); 
			lic.setCreator(creator);
			lic.setCreatorUsername(creatorUsername);
			lic.setAccessRights(Integer.toString(65535));
			// Signing follows the same rules as in lock, so a guest license stays unsigned when
			// creatorCert is null.
			lic = signLicense(lic);
			return lic;
		} else {
			Log.d(LogUtil.getTag(), "No keys returned by server.");
		}

		return null;
	}
	
	/**
	 * Reads the output of the regular certificate-based unlock as JSON of type objectClazz; that
	 * path needs no context.
	 */
	public <T> T unlockAs(Class<T> objectClazz) throws Exception {
		return unlockAs(null, objectClazz, false);
	}
	
	/**
	 * isForGuest selects unlockForGuest, which needs the context for the server call, or unlock,
	 * which ignores it.
	 */
	public <T> T unlockAs(Context context, Class<T> objectClazz, boolean isForGuest) throws Exception {
		T lockedObject =null;
		if (isForGuest) {
			lockedObject = JsonUtil.fromJson(objectClazz, unlockForGuest(context));
		} else {
			lockedObject = JsonUtil.fromJson(objectClazz, unlock());
		}
		return lockedObject;
	}
		
	/**
	 * Only a null payload is rejected here; an empty array passes on to the cipher.
	 */
	public byte[] checkDataValidityForUnlock() throws IllegalArgumentException {
		if (lic.getData() == null) {
			throw new IllegalArgumentException("No data to unlock.");
		}
		return lic.getData();
	}
	
	/**
	 * Throws IllegalArgumentException when no license is set, and RuntimeException when the
	 * license has expired or is not yet valid, both judged against DateUtil.now(); a null expiry
	 * or validFrom removes that bound.
	 */
	public License checkLicenseValidity() throws RuntimeException {
		if (lic == null) {
			throw new IllegalArgumentException("No license to unlock.");
		}
		
		Date expiry = lic.getExpiry();
		// before is strict, so an expiry one minute ago fails, while one equal to now passes.
		if (expiry != null && (expiry.before(DateUtil.now()))) {
			throw new RuntimeException("License expired.");
		}
		
		Date validFrom = lic.getValidFrom();
		if (validFrom != null && validFrom.after(DateUtil.now())) {
			throw new RuntimeException("Invalid license.");
		}
		
		return lic;
		
	}
	
	/**
	 * SIGNATURE VALIDATION.
	 * 
	 * Verifies the license signature with the creator certificate,
	 * unless unsigned licenses are allowed.
	 * 
	 * @param lic
	 * @throws Signer.SignerException
	 */
	public void checkSignature(License lic) throws Signer.SignerException {
		// With allowUnsigned set, the method returns without examining the license.
		if (!allowUnsigned) {
			if (!lic.isSigned()) {
				throw new RuntimeException("Unable to verify license signature: License not signed.");
			}
			
			if (creatorCert == null) {
				throw new RuntimeException("Unable to verify license signature: Creator certificate not specified.");
			}
			
			Log.d(LogUtil.getTag(), "licensehelper unlock lic: " + JsonUtil.toJsonString(lic));
			
			CertType certType = creatorCert.getCertType();
			Signer signer = SignerFactory.get(certType);
			if (signer != null) {
				byte[] sig = lic.getSignature();
				Log.d(LogUtil.getTag(), "In checkSignature sig " + sig.length);
				Log.d(LogUtil.getTag(), "In checkSignature sig b64 " + TextUtil.asBase64(sig));

				try {
				if (certType == CertType.OPENPGP) {
					byte[] signedHash = signer.verify(sig).withKey(creatorCert.getKey()).asBytes();
					byte[] h = Hash.sha256().putBytes(lic.getAuthData()).hash().asBytes();
					// The OpenPGP verifier returns the signed hash, which must equal a fresh
					// SHA-256 of the auth data compared with MessageDigest.isEqual; a null or
					// different hash throws.
					if (signedHash == null || !MessageDigest.isEqual(signedHash, h)) {
						Log.w(LogUtil.getTag(), "Invalid signature.");
						throw new RuntimeException("Unable to verify license signature: Signature does not match license data.");
					}

				} else if (certType == CertType.RSA || certType == CertType.X509 ) {
					// The returned bytes are not used, so only an exception from the signer ends
					// verification in this branch.
					signer.verify(lic.getAuthData()).withSignature(sig).withKey(creatorCert.getKey()).asBytes();
				} else {
					Log.w(LogUtil.getTag(), "Invalid certificate type.");
					throw new RuntimeException("Unable to verify license signature: Invalid certificate type.");
				}
				} catch (Signer.SignerException e) {
					// A SignerException from either branch is logged and rethrown unchanged; the
					// RuntimeExceptions raised inside the try pass through without this logging.
					Log.w(LogUtil.getTag(), "Invalid signature.", e);
					throw e;
				}
			} else {
				Log.w(LogUtil.getTag(), "No signer available for creator cert type " + creatorCert.getCertType());
				throw new RuntimeException("Unable to verify license signature: No signer available for creator cert type " + creatorCert.getCertType());
			}
		}
	}
	
	/**
	 * Regular unlock: it requires the certificate, then the ciphertext, valid dates and (unless
	 * allowUnsigned) a verified signature, in that order, and then decrypts with the cipher for
	 * the certificate type. Each failed check throws.
	 */
	public byte[] unlock() throws Exception {

		// -- CHECK VALIDITY (certificate and data) --
		if (certificate == null) {
			throw new IllegalArgumentException("Certificate wasn't set.");
		}
		
		byte[] ciphertext = checkDataValidityForUnlock();
		License lic = checkLicenseValidity();		
		checkSignature(lic);
		
		Cipher cipher = CipherFactory.get(certificate.getCertType());
		if (cipher == null) {
			throw new RuntimeException("Invalid license: No cipher can handle cert type " + certificate.getCertType());
		}

		// Debug
		Log.d(LogUtil.getTag(), "Has cipher of type " + cipher.getClass() + " for cert type " + certificate.getCertType());
		byte[] clearText = null;

		// Follows the same passphrase rule as lock, so a license locked with a passphrase needs
		// the same passphrase here.
		if ((certificate.getCertType() == CertType.RSA) || (certificate.getCertType() == CertType.X509)) {
			clearText = cipher.decrypt(ciphertext).withKey(certificate.getKey()).asBytes();
		} else {
			clearText = cipher.decrypt(ciphertext).withKey(certificate.getKey()).withPassphrase(passphrase).asBytes();
		}
		//return decrypted file data bytes
		return clearText;
	}
	
	
	/**
	 * The difference between this and "unlock()" is that user will get the key from 
	 * server instead of locally.
	 * 
	 * @return
	 * @throws Exception
	 */
	public byte[] unlockForGuest(Context context) throws Exception {
		byte[] clearText = null;
		
		Log.d(LogUtil.getTag(), "In unlockForGuest");
		// -- CHECK VALIDITY (certificate and data) --
		byte[] data = checkDataValidityForUnlock();
		License lic = checkLicenseValidity();		
		checkSignature(lic);
		

		ApiClient client = ApiManager.getInstance(context).getClient();
		byte[] guestClearKeyData = null;
		String clkFileId = resourceId;
		Log.d(LogUtil.getTag(), "In unlockForGuest, resourceId " + resourceId);
		// To include the clkFileId as part of resourceId.
		String resKeyResourceId = GetUserCloakKeyRequest.getResourceId(creatorUsername, recipientUsername, clkFileId);
		Log.d(LogUtil.getTag(), "In unlockForGuest, resKeyResourceId " + resKeyResourceId);

		
		GetUserCloakKeyRequest req = new GetUserCloakKeyRequest(context);
		req.userId.set(creatorUsername);
		req.recipientId.set(recipientUsername);
		req.clkFileId.set(clkFileId);
		Log.d(LogUtil.getTag(), "In unlockForGuest, clkFileId " + req.clkFileId.get());

		
		GetUserCloakKeyResponse resp = new GetUserCloakKeyResponse();
		
		//now send the request to the server.		
		client.getResponse(req, resp);
		
		if (!resp.isOk()) {
			Log.w(LogUtil.getTag(), "Failed to retrieving user cloak keys from server: " + resp.errorMessage);
			return null;
		}
		List<ResourceKeyInfo> userKeys = new ArrayList<ResourceKeyInfo>();
		userKeys = resp.keys.get();
		
		// With no keys, clearText stays null and null is returned.
		if (userKeys.size() > 0) {	
			Log.d(LogUtil.getTag(), "In unlockForGuest received " + userKeys.size() + " keys");
			ResourceKey cloakKey = new ResourceKey(ResourceType.USER_CLOAK, resKeyResourceId, userKeys.get(0));
			guestClearKeyData = cloakKey.data.asBytes();
			
			try {
				// Decryption failures, including one caused by a wrong key, are logged and give
				// null.
				clearText = AesCipher.cbc().decrypt(data).withKey(guestClearKeyData).asBytes();
			} catch (Exception e) {
				Log.w(LogUtil.getTag(), "Error encrypting in lockForGuest", e);
				return null;
			}
		} else {
			Log.d(LogUtil.getTag(), "No keys returned by server.");
		}		
		//return decrypted file data bytes
		return clearText;
	}
	
}
