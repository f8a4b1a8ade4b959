/*
 * Registers a cloak certificate for the signed-in user with the server and stores it locally. When
 * a certificate already exists and the request is not forced, nothing is registered and OK is
 * returned. A forced request throws a FORCED_CERT_REG ServiceException on purpose, so it reaches
 * the same catch branch as a missing certificate. That branch requires the account's cloak cert
 * expiry setting to be true. It then builds a certificate either from supplied X509 material or by
 * key generation, uploads it, and saves it locally under the id that the server assigns.
 */
package com.ralvadex.service.module;

import android.content.Intent;
import android.util.Log;

import com.ralvadex.crypto.CertType;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.CloakCertType;
import com.ralvadex.crypto.CryptoKey;
import com.ralvadex.crypto.KeyGen;
import com.ralvadex.crypto.X509CSR;
import com.ralvadex.crypto.X509Key;
import com.ralvadex.enumeration.ClientAppType;
import com.ralvadex.enumeration.KeystoreType;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.helper.AccountConfigHelper;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.service.model.RegisterCloakCertInput;
import com.ralvadex.service.model.RegisterCloakCertOutput;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.RegisterCloakCertRequest;
import com.ralvadex.ws.client.model.key.RegisterCloakCertResponse;

import java.util.Date;
import java.util.UUID;

public class RegisterCloakCertProcessor extends ServiceProcessor {

    /**
     * The client type is sent with every registration request.
     */
    public static String CLIENT_TYPE = ClientAppType.ANDROID.toString();


    public RegisterCloakCertProcessor(BaseService context) {
        super(context, RegisterCloakCertInput.class, RegisterCloakCertOutput.class);
    }

    @Override
    public ServiceError doWork(Intent intent, Model inputModel, Model outputModel) throws Exception {
        Log.d(LogUtil.getTag(), "In RegisterCloakCertProcessor doWork");
        RegisterCloakCertInput req = (RegisterCloakCertInput) inputModel;
        RegisterCloakCertOutput resp = (RegisterCloakCertOutput) outputModel;

        // The flag may be null, and a null flag counts as not forced.
        Boolean isForced = req.isForced.get();
        Log.d(LogUtil.getTag(), "In RegisterCloakCertProcessor isForced " + isForced);

        BaseService context = getContext();
        UserCredential credential = UserCredential.load(context);
        String userId = credential.user.get();

        try {
            // check if any existing cloak cert unless it is forced
            if (null != isForced && isForced) {
                Log.d(LogUtil.getTag(), "In RegisterCloakCertProcessor isForced");
                throw new ServiceException(ServiceError.FORCED_CERT_REG);
            }

            // When the lookup returns normally, a certificate exists and the method falls through
            // to OK without registering.
            Certificate creatorCert = ClkCertHelper.getCert(getContext(), userId);
            Log.d(LogUtil.getTag(), "Found creatorCert: " + creatorCert);
        } catch (ServiceException sEx) {
            if (sEx.getServiceError() == ServiceError.CERTIFICATE_NOT_FOUND ||
                    sEx.getServiceError() == ServiceError.FORCED_CERT_REG) {
                Log.i(LogUtil.getTag(), "User certificate not found for " + userId);

                // reaching here means we should continue with CloakCert registration and creation, if account config approve it
                Boolean cloakCertExpiry = AccountConfigHelper.loadCloakCertExpiry(context);
                // When this setting is false, registration is refused with CLIENT_REG_CERT_ERROR
                // before any key work starts.
                if(!cloakCertExpiry) {

                    return LocalError.CLIENT_REG_CERT_ERROR;
                }

                // determine whether the key is user managed or partner managed
                KeystoreType keystoreType = req.keystore.get();
                Log.d(LogUtil.getTag(), "keystoreType " + keystoreType.toString());
                // USER, GATEWAY_USER, CLOAK_PARTNER and GATEWAY_PARTNER count as user managed, and
                // only the two partner types also count as partner managed. For example,
                // GATEWAY_PARTNER sets both flags true, USER sets only the user flag, and any
                // other type sets neither.
                Boolean keyUserManaged = (KeystoreType.USER == keystoreType);
                keyUserManaged = keyUserManaged || (KeystoreType.GATEWAY_USER == keystoreType);
                keyUserManaged = keyUserManaged || (KeystoreType.CLOAK_PARTNER == keystoreType);
                keyUserManaged = keyUserManaged || (KeystoreType.GATEWAY_PARTNER == keystoreType);
                Log.d(LogUtil.getTag(), "isKeyUserManaged: " + keyUserManaged);
                resp.isKeyUserManaged.set(keyUserManaged);
                Boolean keyPartnerManaged = (KeystoreType.CLOAK_PARTNER == keystoreType);
                keyPartnerManaged = keyPartnerManaged || (KeystoreType.GATEWAY_PARTNER == keystoreType);
                Log.d(LogUtil.getTag(), "isKeyPartnerManaged: " + keyPartnerManaged);
                resp.isKeyPartnerManaged.set(keyPartnerManaged);

                // obtain the preferred cert type
                CloakCertType cloakCertType = SettingsManager.getCloakCertType(getContext());
                Log.d(LogUtil.getTag(), "cloakCertType: " + cloakCertType);

                // default to OPENPGP
                CertType preferredCertType = CertType.OPENPGP;
                // Any settings value other than these three keeps the OPENPGP default.
                if (cloakCertType == CloakCertType.OPENPGP) {
                    preferredCertType = CertType.OPENPGP;
                } else if (cloakCertType == CloakCertType.X509) {
                    preferredCertType = CertType.X509;
                } else if (cloakCertType == CloakCertType.RSA) {
                    preferredCertType = CertType.RSA;
                }

                Certificate creatorCert = null;
                if (cloakCertType == CloakCertType.X509) {
                    // X509 registration uses the certificate and private key from the input;
                    // test on the presence of the minimum data required
                    String x509CertData = req.x509Cert.get();
                    String securedPrivateKeyData = req.securedPrivateKey.get();
                    String privateKeyData = req.privateKey.get();
                    // The X509 certificate is required, plus at least one form of the private key.
                    // When both forms are supplied, the decrypted secured key replaces the plain
                    // one.
                    if (null == x509CertData || (null == securedPrivateKeyData && null == privateKeyData)) {
                        return LocalError.CLIENT_INVALID_INPUT;
                    }
                    if (null != securedPrivateKeyData) {
                        privateKeyData = X509CSR.decryptPrivateKey(getContext(), securedPrivateKeyData);
                    }
                    // now we can create a creatorCert from the provided x509 certData and privateKeyData
                    X509Key x509Key = new X509Key(getContext(), x509CertData, privateKeyData);
                    creatorCert = getCertFromX509Key(x509Key);
                } else {
                    // Non-X509 types generate a new certificate. An empty result throws the
                    // CLIENT_CERT_GEN_ERR exception, which propagates out of doWork because it is
                    // thrown inside the catch block.
                    creatorCert = KeyGen.generateCert(getContext(), preferredCertType, userId)
                            .orElseThrow(exceptionSupplier(LocalError.CLIENT_CERT_GEN_ERR));
                }

                creatorCert.setUserId(userId);
                Log.d(LogUtil.getTag(), "af generateCert cert: " + creatorCert);

                // User-managed keystores upload only the public certificate. Otherwise creatorCert
                // itself is serialized.
                Certificate uploadCert = creatorCert;
                if (keyUserManaged) {
                    uploadCert = creatorCert.getPublicCert();
                    Log.d(LogUtil.getTag(), "uploadCert pub key: " + uploadCert);
                }
                // register the cloak cert
                RegisterCloakCertRequest rccReq = new RegisterCloakCertRequest(context);
                Log.d(LogUtil.getTag(), "RegisterCloakCertProcessor uploadCert: " + uploadCert);
                Log.d(LogUtil.getTag(), "RegisterCloakCertProcessor uploadCert expiryDate: " + uploadCert.getExpiryDate());
                Log.d(LogUtil.getTag(), "RegisterCloakCertProcessor uploadCert key: " + uploadCert.getKey());
                Log.d(LogUtil.getTag(), "RegisterCloakCertProcessor uploadCert has encodedKey: " + (uploadCert.getKey().getEncodedKey() != null));
                String certJson = JsonUtil.toJsonString(uploadCert);
                Log.d(LogUtil.getTag(), "Bf registerCloakCert certData present " + (certJson != null));
                rccReq.certData.set(JsonUtil.toJsonString(uploadCert));
                // The request carries the type from settings, not preferredCertType, so an
                // unmatched setting is sent as it is while the key is generated as OPENPGP.
                rccReq.certType.set(cloakCertType);
                rccReq.clientType.set(CLIENT_TYPE);
                // The expiry date is taken from the uploaded certificate.
                rccReq.expiresAt.set(uploadCert.getExpiryDate());
                RegisterCloakCertResponse rccResp = new RegisterCloakCertResponse();
                ApiManager.getInstance(getContext()).getClient().getResponse(rccReq, rccResp);
                // On failure nothing is saved locally and CLIENT_REG_CERT_ERROR is returned.
                if (!rccResp.isOk()) {
                    Log.e(LogUtil.getTag(), "Failed to register cloak cert " + rccResp.getServiceError());
                    return (LocalError.CLIENT_REG_CERT_ERROR);
                } else {
                    // The server-assigned id replaces the local id on creatorCert, which holds the
                    // full key rather than just the uploaded part, and that id is what gets saved.
                    String certId = rccResp.certId.get();
                    Log.d(LogUtil.getTag(), "bf save cloak cert" + userId + " cert id " + certId);
                    Log.d(LogUtil.getTag(), "bf save cloak cert cryptoKeyType " + creatorCert.getKey().getKeyType());
                    // use the id assigned by the server
                    creatorCert.setId(certId);
                    // store the certificate locally if successful
                    ClkCertHelper.saveCertificate(context, userId, creatorCert, certId);
                }
            }
        }
        return ServiceError.OK;
    }

    // helper called by this processor to obtain Certificate from X509Key
    private Certificate getCertFromX509Key(X509Key x509Key) {
        // Wraps the supplied X509 key in a CryptoKey and an X509 Certificate owned by the
        // signed-in user.
        BaseService context = getContext();
        UserCredential credential = UserCredential.load(context);
        String userId = credential.user.get();

        CryptoKey cryptoKey = new CryptoKey(context);
        cryptoKey.setX509Key(x509Key, true);
        // The random id is only provisional, because doWork replaces it with the server's certId
        // before saving.
        String certId = java.util.UUID.randomUUID().toString();
        Certificate cert = new Certificate(certId);
        cert.setCertType(CertType.X509);
        cert.setKey(cryptoKey);
        cert.setCreationDate(new Date());
        cert.setUserId(userId);
        return cert;
    }
}
