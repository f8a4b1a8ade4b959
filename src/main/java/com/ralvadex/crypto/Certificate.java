package com.ralvadex.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.data.DataObject;
import com.ralvadex.data.DataObjectType;
import com.ralvadex.util.LogUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * A cryptographic certificate associated with a specific user or entity.
 * 
 * <p> Supported cryptographic methods include, AES (Symmetric), RSA (Public/Private Key), X.509 (Public/Private Key), and Open PGP (Public/Private Key).
 * 
 * <p> Supports the following forms:
 * <li> Private/Secret certs (include the private key)
 * <li> Public certs (include only the public key)
 */
@JsonIgnoreProperties({"ctx"})
@JsonPropertyOrder({"type", "id", "certType", "userId", "key", "data", "passphrase", "creationDate", "expiryDate"})

public class Certificate extends DataObject implements Cloneable
{
	// Runs CryptoUtil.init() once when the class loads, before any key work in this class.
	static
	{
		CryptoUtil.init();
	}

	// Must be set before init(), because init() generates the key for this type.
	protected CertType certType = null;
	protected String userId = null;
	protected CryptoKey key = null;
	protected String passphrase = null;
	protected java.util.Date creationDate = null;
	protected java.util.Date expiryDate = null;
	
	public Certificate()
	{
		super(DataObjectType.CERTIFICATE, null);
	}
	
	public Certificate(String id)
	{
		super(DataObjectType.CERTIFICATE, id);
	}

	/**
	 * Returns the key id.
	 * 
	 * @return the key id or null if no key is set
	 */
	@JsonIgnore
	public String getKeyId()
	{
		return key != null ? key.getId() : null;
	}
	
	/**
	 * Returns the encryption type for this certificate.
	 * 
	 * @return the encryption type
	 */
	public CertType getCertType()
	{
		return certType;
	}

	/**
	 * Set the encryption type for this certificate.
	 *  
	 * @param certType the encryption type
	 */
	public void setCertType(CertType certType)
	{
		this.certType = certType;
	}
	
	/**
	 * Returns the user id for this certificate.
	 * 
	 * @return the user id
	 */
	public String getUserId()
	{
		return userId;
	}

	/**
	 * Sets the user id for this certificate
	 *  
	 * @param id the user id
	 */
	public void setUserId(String id)
	{
		this.userId = id;
	}
	
	/**
	 * Initializes a certificate by generating and storing a encryption key.
	 * <p> Once initialized, you can extract either the full or public cert. 
	 * 
	 * @param ctx an application context
	 * @param userId a unique id for the cert
	 * @param passphrase a password
	 * @return a handle to the new certificate
	 * @throws CertException an exception was encountered during initialization
	 */
	@JsonIgnore
	public Certificate init(Context ctx, String userId, String passphrase) throws CertException
	{
		// An empty or null user id is rejected before any key is generated.
		if(userId == null || TextUtils.isEmpty(userId))
			throw new IllegalArgumentException("Cannot initialize certificate with empty user id");

		// The new id is applied only after key generation succeeds. On failure, id and userId keep
		// their old values.
		String newId = UUID.randomUUID().toString();
		
		try
		{
			// The key field is assigned only if generateKey returns, so a failed call leaves the
			// previous key in place.
			key = RandomGenerator.getInstance().generateKey(ctx, certType, userId, passphrase);
		}
		catch (Exception e)
		{
			Log.e(LogUtil.getTag(), "Unable to create crypto key: ", e);
			// The cause goes only to the log. Callers see just this message.
			throw new CertException("Unable to create crypto key.");
		}
	
		this.userId = userId;
		super.id = newId;
		
		return this;
	}

	/**
	 * Returns the public cert from a full (private/secret with private key) cert.
	 * 
	 * <p> If the cert is not secret (with a private key), this returns null.
	 * 
	 * @return the public cert or null (if not secret)
	 */
	@JsonIgnore
	public Certificate getPublicCert()
	{
		// Only key types that hold private or secret material qualify. A public-only cert or a
		// cert with no key returns null.
		if(key != null
				&& (key.keyType == CryptoKeyType.PGP_SECRET || key.keyType == CryptoKeyType.X509_PRIVATE || key.keyType == CryptoKeyType.RSA_PRIVATE || key.keyType == CryptoKeyType.SECRET))
		{
			// The copy keeps this cert's id, user id and dates, so it names the same certificate
			// without the private part.
			Certificate publicCert = new Certificate();
			
			// The type-specific setters below replace this cert type with their own.
			publicCert.setCertType(certType);
			publicCert.setUserId(userId);
			publicCert.setId(id);
			publicCert.setCreationDate(creationDate);
			publicCert.setExpiryDate(expiryDate);
			
			if(key.keyType == CryptoKeyType.PGP_SECRET)
			{			
				PGPPublicKey publicKey = key.getPGPPublicKey();
				publicCert.setPGPPublicKey(publicKey);
			}
			else if(key.keyType == CryptoKeyType.X509_PRIVATE)
			{
				publicCert.setX509Key(key.getX509Key(false), false);
			}
			else if(key.keyType == CryptoKeyType.RSA_PRIVATE)
			{
				publicCert.setRSAKey(key.getRSAKey(false), false);
			}
			else if(key.keyType == CryptoKeyType.SECRET)
			{
				publicCert.setCertType(CertType.SECRET);
				
				publicCert.setPGPPublicKey(key.getPGPPublicKey());
			}
			
			return publicCert;
		}
		else
		{
			Log.w(LogUtil.getTag(), "Public cert can only be created from an initialized secret key.");
			return null;
		}
	}

	/**
	 * Sets the underlying symmetric key for this certificate.
	 * 
	 * <p> The cert type is set to symmetric.
	 * 
	 * @param key the symmetric key
	 * @param userId the user id (kept unchanged if null)
	 * @return the certificate
	 */
	@JsonIgnore
	public Certificate setSymmetricKey(SecretKey key, String userId)
	{
		this.certType = CertType.SYMMETRIC;
		
		// An existing CryptoKey is updated in place rather than replaced.
		if(this.key == null)
			this.key = new CryptoKey();
			
		this.key.setSymmetricKey(key);
		
		// A null userId keeps the current user id.
		if(userId != null)
			this.userId = userId;
		
		return this;
	}
	
	/**
	 * Sets the underlying Open PGP public key for this certificate.
	 * 
	 * @param key the Open PGP public key
	 * @return the certificate
	 */
	@JsonIgnore
	public Certificate setPGPPublicKey(PGPPublicKey key)
	{
		this.certType = CertType.OPENPGP;
		
		if(this.key == null)
			this.key = new CryptoKey();
		
		this.key.setPGPPublicKey(key);
		
		// user id is from the embedded key (for Open PGP)
		setUserIdFromPGPPublicKey();
		
		return this;
	}

	/**
	 * Sets the underlying Open PGP secret key for this certificate.
	 * 
	 * @param key the Open PGP secret key
	 * @return the certificate
	 */
	@JsonIgnore
	public Certificate setPGPSecretKey(PGPSecretKey key)
	{
		this.certType = CertType.OPENPGP;
		
		if(this.key == null)
			this.key = new CryptoKey();
		
		this.key.setPGPSecretKey(key);
		
		// user id is from the embedded key (for Open PGP)
		setUserIdFromPGPPublicKey();
		
		return this;
	}

	/**
	 * Sets the underlying X.509 key for this certificate.
	 * 
	 * @param key the X.509 key
	 * @param isPrivateKey whether the key is private
	 * 
	 * @return the certificate
	 */
	@JsonIgnore
	public Certificate setX509Key(X509Key key, boolean isPrivateKey)
	{
		this.certType = CertType.X509;
		
		if(this.key == null)
			this.key = new CryptoKey();
		
		this.key.setX509Key(key, isPrivateKey);
		return this;
	}
	
	/**
	 * Sets the underlying RSA key for this certificate.
	 * 
	 * @param key the RSA key
	 * @param isPrivateKey whether the key is private
	 * 
	 * @return the certificate
	 */
	@JsonIgnore
	public Certificate setRSAKey(RSAKey key, boolean isPrivateKey)
	{
		this.certType = CertType.RSA;
		
		if(this.key == null)
			this.key = new CryptoKey();
		
		this.key.setRSAKey(key, isPrivateKey);
		return this;
	}
	
	/**
	 * Sets the user id from the first user id embedded within the Open PGP key
	 */
	@JsonIgnore
	protected void setUserIdFromPGPPublicKey()
	{
		// Requires a non-null key with a PGP public key. next() throws NoSuchElementException if
		// the key carries no user id.
		@SuppressWarnings("unchecked")
		Iterator<String> iter = key.getPGPPublicKey().getUserIDs();
		
		// Only the first user id is used. Any others are ignored.
		String userId = iter.next();
				
		this.userId = userId;
	}
	
	/**
	 * Sets the creation date for this cert.
	 * 
	 * @param creationDate the creation date
	 */
	public void setCreationDate(java.util.Date creationDate)
	{
		this.creationDate = convertDate(creationDate);
	}

	/**
	 * Returns the creation date for this cert.
	 * 
	 * @return the creation date
	 */
	public java.util.Date getCreationDate()
	{
		return creationDate;
	}
	
	/**
	 * Sets the expiration date for this cert.
	 * 
	 * @param expiryDate the expiration date
	 */
	public void setExpiryDate(java.util.Date expiryDate)
	{
		this.expiryDate = convertDate(expiryDate);
	}

	/**
	 * Returns the expiration date for this cert.
	 * 
	 * @return null if no expiration date set
	 */
	public java.util.Date getExpiryDate()
	{
		return expiryDate;
	}

	/**
	 * Returns the crypto key associated with this cert.
	 * 
	 * @return the crypto key
	 */
	public CryptoKey getKey()
	{
		return key;
	}

	/**
	 * Sets the crypto key associated with this cert.
	 * 
	 * @param key a fully initialized crypto key
	 */
	public void setKey(CryptoKey key)
	{
		this.key = key;
	}

	/**
	 * Returns the passphrase for this cert.
	 * 
	 * @return the passphrase for this cert
	 */
	public String getPassphrase()
	{
		return passphrase;
	}

	/**
	 * Set the passphrase for this cert.
	 * 
	 * @param passphrase the passphrase for this cert
	 */	
	public void setPassphrase(String passphrase)
	{
		this.passphrase = passphrase;
	}
	
	@JsonIgnore
	public Certificate clone()
	{
		// Returns whatever copy DataObject.clone() makes, cast to this type.
		return (Certificate)super.clone();
	}

	// Only RSA and X.509 keys receive the context. Other types are left untouched. For those two
	// types, key must not be null.
	@JsonIgnore
	public void setKeyContext(Context ctx)
	{
		if(certType == CertType.RSA)
			key.setRSAKeyContext(ctx);
		else if(certType == CertType.X509)
			key.setX509KeyContext(ctx);
		
	}

	public boolean checkExpired(){
        Log.d(LogUtil.getTag(), "Certificate checkExpired userId: " + userId);
        Log.d(LogUtil.getTag(), "Certificate checkExpired expiryDate: " + expiryDate);
		// A cert counts as expired once the current time reaches expiryDate: a date equal to now
		// is expired. A null expiryDate never expires.
		if (expiryDate != null && !expiryDate.after(new Date())){
			return true;
		} else {return false;}

	}

	public class CertException extends Exception {
		private static final long serialVersionUID = 1L;

		public CertException(String msg) {
			super(msg);
		}
	}
}
