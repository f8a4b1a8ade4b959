/*
 * Declares the app's catalogue of Operator constants. Each one pairs a request or input class with
 * its response or output class and sets a concurrency flag through allowConcurrent. Callers start
 * an operation through its constant, as the FCM listener does with FCM_REGISTER. When the class
 * initializes, the static block uses reflection to scan these fields and adds every non-null
 * Operator value to one shared set, which getOperations exposes. addAllOperations can also be
 * called with other classes to register their constants into the same set. The scan depends on
 * textual order: the operator fields come first, then the set, then the static block.
 */
package com.ralvadex.service;

import com.ralvadex.service.model.AddRecipientsInput;
import com.ralvadex.service.model.AddRecipientsOutput;
import com.ralvadex.service.model.CSREnrollmentCloakCertInput;
import com.ralvadex.service.model.CSREnrollmentCloakCertOutput;
import com.ralvadex.service.model.CloakFileInput;
import com.ralvadex.service.model.CloakFileOutput;
import com.ralvadex.service.model.CreateAccountInput;
import com.ralvadex.service.model.CreateAccountOutput;
import com.ralvadex.service.model.CreateCloakWebLicensesInput;
import com.ralvadex.service.model.CreateCloakWebLicensesOutput;
import com.ralvadex.service.model.DownloadFileInput;
import com.ralvadex.service.model.DownloadFileOutput;
import com.ralvadex.service.model.GetAccountInput;
import com.ralvadex.service.model.GetAccountOutput;
import com.ralvadex.service.model.GetDocKeyFromLicenseInput;
import com.ralvadex.service.model.GetDocKeyFromLicenseOutput;
import com.ralvadex.service.model.ListCloakFilesInput;
import com.ralvadex.service.model.ListCloakFilesOutput;
import com.ralvadex.service.model.LoadAccountConfigsInput;
import com.ralvadex.service.model.LoadAccountConfigsOutput;
import com.ralvadex.service.model.LoadCompanyGroupsInput;
import com.ralvadex.service.model.LoadCompanyGroupsOutput;
import com.ralvadex.service.model.LoadCompanyUsersInput;
import com.ralvadex.service.model.LoadCompanyUsersOutput;
import com.ralvadex.service.model.LoadGroupMembersInput;
import com.ralvadex.service.model.LoadGroupMembersOutput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsInput;
import com.ralvadex.service.model.LoadUserProfileAndAccountConfigsOutput;
import com.ralvadex.service.model.ProcessCACertInput;
import com.ralvadex.service.model.ProcessCACertOutput;
import com.ralvadex.service.model.RefreshChatInput;
import com.ralvadex.service.model.RefreshChatOutput;
import com.ralvadex.service.model.RefreshLicenseInput;
import com.ralvadex.service.model.RefreshLicenseOutput;
import com.ralvadex.service.model.RegisterCloakCertInput;
import com.ralvadex.service.model.RegisterCloakCertOutput;
import com.ralvadex.service.model.RevokeCloakCertInput;
import com.ralvadex.service.model.RevokeCloakCertOutput;
import com.ralvadex.service.model.SendChatInput;
import com.ralvadex.service.model.SendChatOutput;
import com.ralvadex.service.model.SendLicenseReplyInput;
import com.ralvadex.service.model.SendLicenseReplyOutput;
import com.ralvadex.service.model.SendLicenseSolicitationInput;
import com.ralvadex.service.model.SendLicenseSolicitationOutput;
import com.ralvadex.service.model.UncloakFileInput;
import com.ralvadex.service.model.UncloakFileOutput;
import com.ralvadex.service.model.UpdateAccountInput;
import com.ralvadex.service.model.UpdateAccountOutput;
import com.ralvadex.service.model.UploadFileInput;
import com.ralvadex.service.model.UploadFileOutput;
import com.ralvadex.ws.client.model.analytics.CreateSvcUsageRequest;
import com.ralvadex.ws.client.model.analytics.CreateSvcUsageResponse;
import com.ralvadex.ws.client.model.analytics.GetCloakSvcUsageByAccountRequest;
import com.ralvadex.ws.client.model.analytics.GetCloakSvcUsageByAccountResponse;
import com.ralvadex.ws.client.model.analytics.GetCloakSvcUsageRequest;
import com.ralvadex.ws.client.model.analytics.GetCloakSvcUsageResponse;
import com.ralvadex.ws.client.model.auth.GetAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.GetAuthTokenResponse;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenRequest;
import com.ralvadex.ws.client.model.auth.RevokeAuthTokenResponse;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenRequest;
import com.ralvadex.ws.client.model.fcm.UpdateFcmTokenResponse;
import com.ralvadex.ws.client.model.file.GetFileStreamCodeRequest;
import com.ralvadex.ws.client.model.file.GetFileStreamCodeResponse;
import com.ralvadex.ws.client.model.file.StreamFileRequest;
import com.ralvadex.ws.client.model.file.StreamFileResponse;
import com.ralvadex.ws.client.model.group.QueryGroupsRequest;
import com.ralvadex.ws.client.model.group.QueryGroupsResponse;
import com.ralvadex.ws.client.model.key.CSREnrollmentCloakCertRequest;
import com.ralvadex.ws.client.model.key.CSREnrollmentCloakCertResponse;
import com.ralvadex.ws.client.model.key.RegisterCloakCertRequest;
import com.ralvadex.ws.client.model.key.RegisterCloakCertResponse;
import com.ralvadex.ws.client.model.key.RevokeCloakCertRequest;
import com.ralvadex.ws.client.model.key.RevokeCloakCertResponse;
import com.ralvadex.ws.client.model.reg.ForgotPasswordRequest;
import com.ralvadex.ws.client.model.reg.ForgotPasswordResponse;
import com.ralvadex.ws.client.model.reg.InviteGuestRequest;
import com.ralvadex.ws.client.model.reg.InviteGuestResponse;
import com.ralvadex.ws.client.model.reg.RegisterUserRequest;
import com.ralvadex.ws.client.model.reg.RegisterUserResponse;
import com.ralvadex.ws.client.model.reg.ResetPasswordRequest;
import com.ralvadex.ws.client.model.reg.ResetPasswordResponse;
import com.ralvadex.ws.client.model.reg.SendEmailVerificationRequest;
import com.ralvadex.ws.client.model.reg.SendEmailVerificationResponse;
import com.ralvadex.ws.client.model.reg.VerifyEmailRequest;
import com.ralvadex.ws.client.model.reg.VerifyEmailResponse;
import com.ralvadex.ws.client.model.user.admin.ChangePasswordRequest;
import com.ralvadex.ws.client.model.user.admin.ChangePasswordResponse;
import com.ralvadex.ws.client.model.user.admin.GetUserProfileRequest;
import com.ralvadex.ws.client.model.user.admin.GetUserProfileResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base collection of operations
 */
public class BaseOperations {

    // Add the public/static/final operation fields of the given class to the "all ops" set.
    public static void addAllOperations(Class<?> opClass) {
        // getDeclaredFields returns only fields declared directly on opClass, private ones
        // included, and none inherited from superclasses. Passing a subclass therefore does not
        // re-add the constants declared here; the static block below adds those.
        for (Field f : opClass.getDeclaredFields()) {
            // The test passes when any one of the three bits is set. PUBLIC (1), STATIC (8) and
            // FINAL (16) combine to 25, so a field marked only public gives 1 & 25 = 1, which is
            // greater than 0 and passes.
            if((f.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) > 0){
                // Only fields whose declared type is Operator or a subtype go further. ALL_OPS
                // itself is typed as Set, so it is skipped here.
                if(Operator.class.isAssignableFrom(f.getType())){
                    try {
                        // Passing null as the target reads a static field's value. On an instance
                        // field this throws instead, and the exception lands in the catch below.
                        final Object operatorObj = f.get(null);
                        // A static Operator field declared after the static block that starts this
                        // scan is still null when it is read. This check keeps such nulls out of
                        // the set.
                        if(null != operatorObj){
                            // A HashSet keeps the same Operator instance only once, so scanning
                            // the same class twice adds no duplicate entries. The add sits inside
                            // the try, so if ALL_OPS were still null the resulting exception would
                            // be caught and printed.
                            ALL_OPS.add((Operator)operatorObj);
                        }
                    } catch (Exception e) {
                        // A failure on one field is printed and skipped. The remaining fields are
                        // still scanned, and nothing propagates out to the static initializer that
                        // called this method.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // List of all operations in the system.
    public static Collection<Operator> getOperations() {
        // Returns the set itself rather than a copy, so operators registered later through
        // addAllOperations show up in it. Because it is a HashSet, its iteration order does not
        // follow the order of the declarations.
        return ALL_OPS;
    }


    //
    // SESSION OPERATIONS
    //
    public static final Operator<GetAuthTokenRequest, GetAuthTokenResponse> LOGIN = new Operator<GetAuthTokenRequest, GetAuthTokenResponse>(GetAuthTokenRequest.class, GetAuthTokenResponse.class).allowConcurrent(false);
    /**
     * Each constant passes, as class literals, the same two classes that appear as its type
     * arguments. Generic type arguments are erased at run time, so these Class objects are the
     * only runtime record of an operation's request and response types. A new constant should keep
     * the pair in step with its type arguments.
     */
    public static final Operator<RevokeAuthTokenRequest, RevokeAuthTokenResponse> LOGOUT = new Operator<RevokeAuthTokenRequest, RevokeAuthTokenResponse>(RevokeAuthTokenRequest.class, RevokeAuthTokenResponse.class).allowConcurrent(false);



    //
    // USER REGISTRATION OPERATIONS
    //
    public static final Operator<InviteGuestRequest, InviteGuestResponse> INVITE = new Operator<InviteGuestRequest, InviteGuestResponse>(InviteGuestRequest.class, InviteGuestResponse.class).allowConcurrent(false);
    public static final Operator<RegisterUserRequest, RegisterUserResponse> SIGN_UP = new Operator<RegisterUserRequest, RegisterUserResponse>(RegisterUserRequest.class, RegisterUserResponse.class).allowConcurrent(false);
    /**
     * FORGOT_PASSWORD and RESET_PASSWORD are separate constants with separate request and response
     * types, so each gets its own entry in ALL_OPS.
     */
    public static final Operator<ForgotPasswordRequest, ForgotPasswordResponse> FORGOT_PASSWORD = new Operator<ForgotPasswordRequest, ForgotPasswordResponse>(ForgotPasswordRequest.class, ForgotPasswordResponse.class).allowConcurrent(false);
    public static final Operator<ResetPasswordRequest, ResetPasswordResponse> RESET_PASSWORD = new Operator<ResetPasswordRequest, ResetPasswordResponse>(ResetPasswordRequest.class, ResetPasswordResponse.class).allowConcurrent(false);
    /**
     * CHANGE_PASSWORD sits in the registration group, but its request and response classes come
     * from the user.admin package, as its imports show.
     */
    public static final Operator<ChangePasswordRequest, ChangePasswordResponse> CHANGE_PASSWORD = new Operator<ChangePasswordRequest, ChangePasswordResponse>(ChangePasswordRequest.class, ChangePasswordResponse.class).allowConcurrent(false);
    public static final Operator<SendEmailVerificationRequest, SendEmailVerificationResponse> SEND_VERIFICATION_EMAIL = new Operator<SendEmailVerificationRequest, SendEmailVerificationResponse>(SendEmailVerificationRequest.class, SendEmailVerificationResponse.class).allowConcurrent(false);
    /**
     * VERIFY_EMAIL is the one registration-group operation created with allowConcurrent(true).
     * INVITE, SIGN_UP, FORGOT_PASSWORD, RESET_PASSWORD, CHANGE_PASSWORD and
     * SEND_VERIFICATION_EMAIL all pass false.
     */
    public static final Operator<VerifyEmailRequest, VerifyEmailResponse> VERIFY_EMAIL = new Operator<VerifyEmailRequest, VerifyEmailResponse>(VerifyEmailRequest.class, VerifyEmailResponse.class).allowConcurrent(true);


    //
    // FCM OPERATIONS
    //
    public static final Operator<UpdateFcmTokenRequest, UpdateFcmTokenResponse> FCM_REGISTER = new Operator<UpdateFcmTokenRequest, UpdateFcmTokenResponse>(UpdateFcmTokenRequest.class, UpdateFcmTokenResponse.class).allowConcurrent(true);



    //
    // GROUP OPERATIONS
    //
    public static final Operator<QueryGroupsRequest, QueryGroupsResponse> QUERY_GROUPS = new Operator<QueryGroupsRequest, QueryGroupsResponse>(QueryGroupsRequest.class, QueryGroupsResponse.class).allowConcurrent(true);




    //
    // KEY OPERATIONS
    //
    public static final Operator<RegisterCloakCertRequest, RegisterCloakCertResponse> REGISTER_CLOAK_CERT = new Operator<RegisterCloakCertRequest, RegisterCloakCertResponse>(RegisterCloakCertRequest.class, RegisterCloakCertResponse.class).allowConcurrent(false);
    /**
     * CSR_ENROLLMENT_CLOAK_CERT uses the ws.client Request/Response pair. CHECK_CSR_CLOAK_CERT
     * further down pairs the service.model Input/Output classes of a similar name. The two are
     * distinct constants with different types and cannot stand in for each other.
     */
    public static final Operator<CSREnrollmentCloakCertRequest, CSREnrollmentCloakCertResponse> CSR_ENROLLMENT_CLOAK_CERT = new Operator<CSREnrollmentCloakCertRequest, CSREnrollmentCloakCertResponse>(CSREnrollmentCloakCertRequest.class, CSREnrollmentCloakCertResponse.class).allowConcurrent(false);
    /**
     * REVOKE_CLOAK_CERT likewise has a service.model counterpart, REVOKE_CLOAK_CERT_AND_GEN_CERT,
     * which uses RevokeCloakCertInput and RevokeCloakCertOutput instead of this Request/Response
     * pair.
     */
    public static final Operator<RevokeCloakCertRequest, RevokeCloakCertResponse> REVOKE_CLOAK_CERT = new Operator<RevokeCloakCertRequest, RevokeCloakCertResponse>(RevokeCloakCertRequest.class, RevokeCloakCertResponse.class).allowConcurrent(false);


    //
    // USER ADMIN OPERATIONS
    //
    public static final Operator<GetUserProfileRequest, GetUserProfileResponse> GET_USER_PROFILE = new Operator<GetUserProfileRequest, GetUserProfileResponse>(GetUserProfileRequest.class, GetUserProfileResponse.class).allowConcurrent(false);


    //
    // ANALYTICS OPERATIONS
    //
    public static final Operator<CreateSvcUsageRequest, CreateSvcUsageResponse> CREATE_SVC_USAGE = new Operator<CreateSvcUsageRequest, CreateSvcUsageResponse>(CreateSvcUsageRequest.class, CreateSvcUsageResponse.class).allowConcurrent(true);
    /**
     * GET_SVC_USAGE, GET_SVC_USAGE_ACCOUNT and CREATE_SVC_USAGE above are each created with
     * allowConcurrent(true), so the whole analytics group shares the same flag.
     */
    public static final Operator<GetCloakSvcUsageRequest, GetCloakSvcUsageResponse> GET_SVC_USAGE = new Operator<GetCloakSvcUsageRequest, GetCloakSvcUsageResponse>(GetCloakSvcUsageRequest.class, GetCloakSvcUsageResponse.class).allowConcurrent(true);
    /**
     * The by-account variant has its own request and response classes rather than reusing
     * GET_SVC_USAGE's, so it is registered as a separate operator.
     */
    public static final Operator<GetCloakSvcUsageByAccountRequest, GetCloakSvcUsageByAccountResponse> GET_SVC_USAGE_ACCOUNT = new Operator<GetCloakSvcUsageByAccountRequest, GetCloakSvcUsageByAccountResponse>(GetCloakSvcUsageByAccountRequest.class, GetCloakSvcUsageByAccountResponse.class).allowConcurrent(true);


    //
    // FILE OPERATIONS
    //
    public static final Operator<GetFileStreamCodeRequest, GetFileStreamCodeResponse> GET_FILE_STREAM_CODE = new Operator<GetFileStreamCodeRequest, GetFileStreamCodeResponse>(GetFileStreamCodeRequest.class, GetFileStreamCodeResponse.class).allowConcurrent(false);
    /**
     * GET_FILE_STREAM_CODE and STREAM_FILE both pass false, and each has its own ws.client request
     * and response types.
     */
    public static final Operator<StreamFileRequest, StreamFileResponse> STREAM_FILE = new Operator<StreamFileRequest, StreamFileResponse>(StreamFileRequest.class, StreamFileResponse.class).allowConcurrent(false);



    //
    // CHAT OPERATIONS
    //
    public static final Operator<SendChatInput, SendChatOutput> SEND_CHAT = new Operator<SendChatInput, SendChatOutput>(SendChatInput.class, SendChatOutput.class).allowConcurrent(true);
    /**
     * Within the chat group, SEND_CHAT passes true while REFRESH_CHAT passes false, so two
     * operations on the same feature carry different flags.
     */
    public static final Operator<RefreshChatInput, RefreshChatOutput> REFRESH_CHAT = new Operator<RefreshChatInput, RefreshChatOutput>(RefreshChatInput.class, RefreshChatOutput.class).allowConcurrent(false);



    //
    // GROUP OPERATIONS
    //
    public static final Operator<LoadGroupMembersInput, LoadGroupMembersOutput> LOAD_GROUP_MEMBERS = new Operator<LoadGroupMembersInput, LoadGroupMembersOutput>(LoadGroupMembersInput.class, LoadGroupMembersOutput.class).allowConcurrent(false);



    //
    // FILE SHARING OPERATIONS
    //
    public static final Operator<DownloadFileInput, DownloadFileOutput> DOWNLOAD_FILE = new Operator<DownloadFileInput, DownloadFileOutput>(DownloadFileInput.class, DownloadFileOutput.class).allowConcurrent(false);
    /**
     * DOWNLOAD_FILE and UPLOAD_FILE both pass false. They pair service.model Input/Output classes
     * rather than ws.client requests.
     */
    public static final Operator<UploadFileInput, UploadFileOutput> UPLOAD_FILE = new Operator<UploadFileInput, UploadFileOutput>(UploadFileInput.class, UploadFileOutput.class).allowConcurrent(false);



    //
    // ACCOUNT OPERATIONS
    //
    public static final Operator<CreateAccountInput, CreateAccountOutput> CREATE_ACCOUNT = new Operator<CreateAccountInput, CreateAccountOutput>(CreateAccountInput.class, CreateAccountOutput.class).allowConcurrent(false);
    /**
     * UPDATE_ACCOUNT, like CREATE_ACCOUNT just above, is created with allowConcurrent(false).
     */
    public static final Operator<UpdateAccountInput, UpdateAccountOutput> UPDATE_ACCOUNT = new Operator<UpdateAccountInput, UpdateAccountOutput>(UpdateAccountInput.class, UpdateAccountOutput.class).allowConcurrent(false);
    /**
     * The constant is named LOAD_ACCOUNT, but its type pair is GetAccountInput and
     * GetAccountOutput.
     */
    public static final Operator<GetAccountInput, GetAccountOutput> LOAD_ACCOUNT = new Operator<GetAccountInput, GetAccountOutput>(GetAccountInput.class, GetAccountOutput.class).allowConcurrent(false);
    public static final Operator<LoadCompanyUsersInput, LoadCompanyUsersOutput> LOAD_COMPANY_USERS = new Operator<LoadCompanyUsersInput, LoadCompanyUsersOutput>(LoadCompanyUsersInput.class, LoadCompanyUsersOutput.class).allowConcurrent(false);
    public static final Operator<LoadCompanyGroupsInput, LoadCompanyGroupsOutput> LOAD_COMPANY_GROUPS = new Operator<LoadCompanyGroupsInput, LoadCompanyGroupsOutput>(LoadCompanyGroupsInput.class, LoadCompanyGroupsOutput.class).allowConcurrent(false);
    /**
     * LOAD_ACCOUNT_CONFIGS and the combined profile operation on the next line are the only
     * account-group constants created with allowConcurrent(true). CREATE_ACCOUNT, UPDATE_ACCOUNT,
     * LOAD_ACCOUNT, LOAD_COMPANY_USERS and LOAD_COMPANY_GROUPS pass false.
     */
    public static final Operator<LoadAccountConfigsInput, LoadAccountConfigsOutput> LOAD_ACCOUNT_CONFIGS = new Operator<LoadAccountConfigsInput, LoadAccountConfigsOutput>(LoadAccountConfigsInput.class, LoadAccountConfigsOutput.class).allowConcurrent(true);
    public static final Operator<LoadUserProfileAndAccountConfigsInput, LoadUserProfileAndAccountConfigsOutput> LOAD_USER_PROFILE_ACCOUNT_CONFIGS = new Operator<LoadUserProfileAndAccountConfigsInput, LoadUserProfileAndAccountConfigsOutput>(LoadUserProfileAndAccountConfigsInput.class, LoadUserProfileAndAccountConfigsOutput.class).allowConcurrent(true);


    //
    // Cloak Document Operations
    //
    public static final Operator<CloakFileInput, CloakFileOutput> CLOAK_FILE = new Operator<CloakFileInput, CloakFileOutput>(CloakFileInput.class, CloakFileOutput.class).allowConcurrent(true);
    /**
     * CLOAK_FILE and UNCLOAK_FILE both pass true, while LIST_CLOAK_FILES on the next line passes
     * false.
     */
    public static final Operator<UncloakFileInput, UncloakFileOutput> UNCLOAK_FILE = new Operator<UncloakFileInput, UncloakFileOutput>(UncloakFileInput.class, UncloakFileOutput.class).allowConcurrent(true);
    public static final Operator<ListCloakFilesInput, ListCloakFilesOutput> LIST_CLOAK_FILES = new Operator<ListCloakFilesInput, ListCloakFilesOutput>(ListCloakFilesInput.class, ListCloakFilesOutput.class).allowConcurrent(false);


    //
    // License Operations
    //
    public static final Operator<RefreshLicenseInput, RefreshLicenseOutput> REFRESH_LICENSE = new Operator<RefreshLicenseInput, RefreshLicenseOutput>(RefreshLicenseInput.class, RefreshLicenseOutput.class).allowConcurrent(false);
    /**
     * SEND_LICENSE_SOLICITATION, SEND_LICENSE_REPLY and ADD_RECIPIENTS all pass true.
     * REFRESH_LICENSE is the one license-group constant that passes false.
     */
    public static final Operator<SendLicenseSolicitationInput, SendLicenseSolicitationOutput> SEND_LICENSE_SOLICITATION = new Operator<SendLicenseSolicitationInput, SendLicenseSolicitationOutput>(SendLicenseSolicitationInput.class, SendLicenseSolicitationOutput.class).allowConcurrent(true);
    public static final Operator<SendLicenseReplyInput, SendLicenseReplyOutput> SEND_LICENSE_REPLY = new Operator<SendLicenseReplyInput, SendLicenseReplyOutput>(SendLicenseReplyInput.class, SendLicenseReplyOutput.class).allowConcurrent(true);
    /**
     * ADD_RECIPIENTS follows the same declaration pattern as the others, so the static block's
     * scan collects it in the same way.
     */
    public static final Operator<AddRecipientsInput, AddRecipientsOutput> ADD_RECIPIENTS = new Operator<AddRecipientsInput,AddRecipientsOutput>(AddRecipientsInput.class, AddRecipientsOutput.class).allowConcurrent(true);


    //
    // Transaction polling Operations
    //
    public static final Operator<RegisterCloakCertInput, RegisterCloakCertOutput> CHECK_REGISTER_CLOAK_CERT = new Operator<RegisterCloakCertInput, RegisterCloakCertOutput>(RegisterCloakCertInput.class, RegisterCloakCertOutput.class).allowConcurrent(false);
    /**
     * The two polling constants reuse key-operation names but pair service.model Input/Output
     * types, and both pass false. As public static final Operator fields, they are collected like
     * the rest.
     */
    public static final Operator<CSREnrollmentCloakCertInput, CSREnrollmentCloakCertOutput> CHECK_CSR_CLOAK_CERT = new Operator<CSREnrollmentCloakCertInput, CSREnrollmentCloakCertOutput>(CSREnrollmentCloakCertInput.class, CSREnrollmentCloakCertOutput.class).allowConcurrent(false);

    //
    // CloakWebLicense Operations
    //
    public static final Operator<CreateCloakWebLicensesInput, CreateCloakWebLicensesOutput> CREATE_CLOAK_WEB_LICENSES = new Operator<CreateCloakWebLicensesInput, CreateCloakWebLicensesOutput>(CreateCloakWebLicensesInput.class, CreateCloakWebLicensesOutput.class).allowConcurrent(true);
    /**
     * GET_DOC_KEY_FROM_LICENSE and CREATE_CLOAK_WEB_LICENSES both pass true.
     */
    public static final Operator<GetDocKeyFromLicenseInput, GetDocKeyFromLicenseOutput> GET_DOC_KEY_FROM_LICENSE = new Operator<GetDocKeyFromLicenseInput, GetDocKeyFromLicenseOutput>(GetDocKeyFromLicenseInput.class, GetDocKeyFromLicenseOutput.class).allowConcurrent(true);



    /**
     * This constant sits under no section heading. It is still collected, because the scan looks
     * only at a field's modifiers and type, not at its place among the headings.
     */
    public static final Operator<RevokeCloakCertInput, RevokeCloakCertOutput> REVOKE_CLOAK_CERT_AND_GEN_CERT = new Operator<RevokeCloakCertInput, RevokeCloakCertOutput>(RevokeCloakCertInput.class, RevokeCloakCertOutput.class).allowConcurrent(false);



    //
    // Server CA Certificate Operations
    //
    public static final Operator<ProcessCACertInput, ProcessCACertOutput> PROCESS_CA_CERT = new Operator<ProcessCACertInput, ProcessCACertOutput>(ProcessCACertInput.class, ProcessCACertOutput.class).allowConcurrent(false);

    // Private list of all operations in the system.
    private static Set<Operator> ALL_OPS = new HashSet<Operator>();

    // Must come after the operation fields so that they are already initialized.
    static {
        // Static initializers run in textual order, so by this point every Operator field above
        // and ALL_OPS have been assigned. If this ran before ALL_OPS was set, each add would throw
        // inside the try, be printed, and leave no operator registered.
        addAllOperations(BaseOperations.class);
    }
}
