/*
 * Links the phone to a browser session named by a scanned QR code over a WebSocket. It then either
 * creates licenses for chosen recipients and sends them back (cloak), or turns a license that
 * arrives on the socket into a document key, re-encrypts it with the QR's AES key and sends that
 * back (uncloak). Control runs from the scan result through connectToWebSocket, whose open handler
 * sends a new-session message and then the QR-scanned message. Server operations started with
 * BaseOperations answer in the @ResponseHandler methods, which send the result and sign off
 * through closeWebSocket. The QR data, this device's session id, the file id, the socket and a
 * one-shot reconnect flag are shared across all these steps.
 */
package com.ralvadex.cloak.cloakweb;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralvadex.cloak.ClkManager;
import com.ralvadex.cloak.R;
import com.ralvadex.cloak.cloakweb.websocket.RxWebSocket;
import com.ralvadex.cloak.cloakweb.websocket.WebSocketApi;
import com.ralvadex.cloak.cloakweb.websocket.data.CloakWebDecoder;
import com.ralvadex.cloak.cloakweb.websocket.data.CloakWebEncoder;
import com.ralvadex.cloak.cloakweb.websocket.data.LicensesTransferMessage;
import com.ralvadex.cloak.contact.ChooseRecipientTypeActivity;
import com.ralvadex.cloak.ui.CloakActivity;
import com.ralvadex.cloak.utils.CloakConstants;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.crypto.License;
import com.ralvadex.crypto.ResourceKeyType;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.ResponseHandler;
import com.ralvadex.service.model.CreateCloakWebLicensesInput;
import com.ralvadex.service.model.CreateCloakWebLicensesOutput;
import com.ralvadex.service.model.GetDocKeyFromLicenseInput;
import com.ralvadex.service.model.GetDocKeyFromLicenseOutput;
import com.ralvadex.ui.BaseDialog;
import com.ralvadex.ui.OperationHelper;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceError;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen that drives one browser session per scan; it handles its own button taps and receives
 * asynchronous operation results through the annotated handler methods near the end.
 */
public class CloakWebActivity extends CloakActivity implements View.OnClickListener {

    /**
     * Views bound in setupViews; the three LinearLayout panels below are shown one at a time by
     * toggleViews.
     */
    Button mScanQR;
    Button mLearnMore;
    Button mCloakAndShare;
    Button mJustCloak;
    Button mDone;
    CheckBox mHide;
    TextView fileName;
    TextView txtfileId;
    TextView hostIp;
    TextView recipients;
    LinearLayout mWelcome;
    LinearLayout mCloakOrShare;
    LinearLayout mStatus;
    LinearLayout mHostIpLayout;

    /**
     * Null until the first scan connects; each new scan closes the old wrapper and creates a new
     * one, and the null checks in sendQRScannedMessage and handleCreateCloakWebLicensesOutput read
     * this field.
     */
    private RxWebSocket webSocketWpr;
    /**
     * Generated once per activity instance on the first connect and kept across rescans; it is
     * sent as the sender id in every outgoing message and in the sign-off.
     */
    private String sourceCWSessionId;
    /**
     * Filled either from the license-creation output (cloak) or from an incoming licenses message
     * (uncloak), then echoed in the licenses and doc key messages.
     */
    private String fileId;
    /**
     * Parsed QR data, null until a scan succeeds; justCloak, startAddRecipients, the message
     * builders and encryptDocKey all dereference it, and the panel holding the cloak buttons is
     * only switched on by code that runs after it is set.
     */
    CloakWebQR cwqr;
    /**
     * Guard that allows at most one reconnect attempt when the socket is missing; it is cleared
     * again on success and after the failure is reported.
     */
    private Boolean reconnected = false;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult;
     * handleCameraPermission launches the scanner directly only for this code.
     */
    public static final int PERMISSIONS_REQUEST_CLOAKWEB_CAMERA = 7;
    public static final String TAG_CLOAK_WEB_ERR = "tag_cloak_web_err";

    public static final String RES_CLOAK_WEB = "res_cloak_web";
    /**
     * Extra key under which the scanner activity returns the CloakWebQR parcelable.
     */
    public static final String RES_BARCODE_CAPTURE = "res_bar_code_capture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloakweb_main);
        setupActionBar();
        // setupViews may launch the scanner, or the camera permission prompt, straight away when
        // the welcome screen has been hidden.
        setupViews();
    }

    /**
     * Binds every view and registers this activity as the click listener, then picks the first
     * panel from the stored hide-welcome setting.
     */
    private void setupViews() {
        mWelcome = (LinearLayout) findViewById(R.id.ll_welcome);
        mHide = (CheckBox) findViewById(R.id.cb_hide_cloak_web_main);
        mScanQR = (Button) findViewById(R.id.bt_scan_qr);
        mScanQR.setOnClickListener(this);
        mLearnMore = (Button) findViewById(R.id.bt_learn_more);
        mLearnMore.setOnClickListener(this);
        mCloakOrShare = (LinearLayout) findViewById(R.id.ll_select_cloak_or_share);
        mCloakAndShare = (Button) findViewById(R.id.bt_cloak_and_share);
        mCloakAndShare.setOnClickListener(this);
        mJustCloak = (Button) findViewById(R.id.bt_cloak);
        mJustCloak.setOnClickListener(this);
        mStatus = (LinearLayout) findViewById(R.id.ll_status);
        fileName = (TextView) findViewById(R.id.filename);
        txtfileId = (TextView) findViewById(R.id.file_id);
        mHostIpLayout = (LinearLayout) findViewById(R.id.ll_host_ip);
        hostIp = (TextView) findViewById(R.id.host_ip);
        recipients = (TextView) findViewById(R.id.recipients);
        mDone = (Button) findViewById(R.id.bt_done);
        mDone.setOnClickListener(this);
        // Done stays disabled until a licenses or doc key message has been sent or the socket
        // fails; each of those paths also relabels it.
        mDone.setEnabled(false);

        mHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a checked box is written, so unchecking never stores false; once set, later
                // launches skip the welcome panel.
                if (mHide.isChecked()) {
                    SettingsManager.setHideCloakWebMain(getContext(), true);
                }
            }
        });

        // With the welcome panel hidden, the status panel is shown and scanning starts at once.
        if (SettingsManager.getHideCloakWebMain(getContext())) {
            toggleViews(3);
            handleCameraPermission(PERMISSIONS_REQUEST_CLOAKWEB_CAMERA);
        } else {
            toggleViews(1);
        }
    }

    /**
     * 1 shows the welcome panel, 2 the cloak-or-share choice, 3 the status panel; each valid value
     * leaves exactly one visible, and any other value only logs and leaves visibility as it was.
     */
    private void toggleViews(int viewId) {
        if (viewId == 1) {
            mWelcome.setVisibility(View.VISIBLE);
            mCloakOrShare.setVisibility(View.GONE);
            mStatus.setVisibility(View.GONE);
        } else if (viewId == 2) {
            mWelcome.setVisibility(View.GONE);
            mCloakOrShare.setVisibility(View.VISIBLE);
            mStatus.setVisibility(View.GONE);
        } else if (viewId == 3) {
            mWelcome.setVisibility(View.GONE);
            mCloakOrShare.setVisibility(View.GONE);
            mStatus.setVisibility(View.VISIBLE);
        } else {
            Log.w(LogUtil.getTag(), "Invalid viewId in CloakWebActivity");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_scan_qr:
                Log.d(LogUtil.getTag(), "bt_scan_qr tapped");
                handleCameraPermission(PERMISSIONS_REQUEST_CLOAKWEB_CAMERA);
                break;

            case R.id.bt_learn_more:
                // Opens the URL held in the string resource with whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.qlink_video)));
                startActivity(intent);
                break;

            case R.id.bt_cloak_and_share:
                Log.d(LogUtil.getTag(), "bt_cloak_and_share tapped");
                handleChooseRecipientType();
                break;

            case R.id.bt_cloak:
                Log.d(LogUtil.getTag(), "bt_cloak tapped");
                justCloak();
                break;

            case R.id.bt_done:
                Log.d(LogUtil.getTag(), "bt_done tapped");
                // Finishing leads to onDestroy, which signs off and closes the socket.
                finish();
        }
    }

    /**
     * Cloaks for the logged-in user alone: that user is shown as the recipient, the status panel
     * is displayed and license creation starts with the file name, key type and key from the
     * scanned QR.
     */
    public void justCloak() {
        String sharedUser = ApiManager.getInstance(this).getCredential().user.get();
        // This still reaches the TextView field, because the local list with the same name is
        // declared only after this line.
        recipients.setText(sharedUser);
        toggleViews(3);
        List<String> recipients = new ArrayList<String>();
        recipients.add(sharedUser);
        handleCreateCloakWebLicenses(recipients, cwqr.getFileName(), this.cwqr.getKeyType(), this.cwqr.getKey());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CLOAKWEB_CAMERA:
                // An empty grant array, which Android returns when the request is interrupted, is
                // treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeCaptureActivity();

                } else {
                    alertCloakWebFailed(getContext().getString(R.string.err_camera_permission_needed));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CloakConstants.REQ_CHOOSE_RECIPIENT_TYPE:
                Log.d(LogUtil.getTag(), "Returned from add recipients resultCode " + resultCode);
                Log.d(LogUtil.getTag(), "Returned from add recipients data " + data);
                // Only a confirmed choice that carries data continues; a cancel leaves the current
                // panel showing.
                if (resultCode == RESULT_OK && data != null) {
                    toggleViews(3);
                    startAddRecipients(data);
                } else {
                    Log.d(LogUtil.getTag(), "Add recipients cancelled");
                }
                break;

            // Result of startBarcodeCaptureActivity. A cancelled scan is ignored. A QR without a
            // session and host, or neither cloak nor uncloak, is rejected before any connection is made.
            case CloakConstants.REQ_BARCODE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // The returned QR object replaces any earlier scan before it is validated.
                    cwqr = data.getParcelableExtra(RES_BARCODE_CAPTURE);
                    if (cwqr == null || cwqr.getCwIP() == null) {
                        alertCloakWebFailed(getContext().getString(R.string.invalid_cloak_web_qr));
                    } else {
                        boolean isC = cwqr.isCloak();
                        boolean isU = cwqr.isUncloak();
                        if (!isC && !isU) {
                            alertCloakWebFailed(getText(R.string.invalid_cloak_web_qr).toString());
                        } else if (!cwqr.getKeyType().toLowerCase(Locale.getDefault()).equals(ResourceKeyType.AES.toString().toLowerCase(Locale.getDefault()))) {
                            alertCloakWebFailed(getText(R.string.invalid_key).toString());
                        } else {
                            Log.d(LogUtil.getTag(), "isCloak " + isC + " isUncloak " + isU);
                            // Cloak shows the choice panel right away; uncloak keeps the current
                            // panel until the socket's open handler switches to the status panel.
                            if (isC) {
                                toggleViews(2);
                            }
                            fileName.setText(cwqr.getFileName());
                            hostIp.setText(cwqr.getCwIP());
                            // Must come after cwqr is assigned, since connectToWebSocket reads the
                            // QR's host and type.
                            connectToWebSocket();
                        }

                    }
                }
                break;
        }
    }

    /**
     * Without the camera permission it asks for it and the answer arrives in
     * onRequestPermissionsResult; with it already granted, the scanner starts only for
     * PERMISSIONS_REQUEST_CLOAKWEB_CAMERA, and any other code does nothing.
     */
    public void handleCameraPermission(int requestCode) {
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Let's ask the user
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);

        } else {
            if (requestCode == PERMISSIONS_REQUEST_CLOAKWEB_CAMERA) {
                startBarcodeCaptureActivity();
            }

        }
    }

    public void startBarcodeCaptureActivity() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        // The scan result comes back to onActivityResult under REQ_BARCODE_CAPTURE.
        startActivityForResult(intent, CloakConstants.REQ_BARCODE_CAPTURE);
    }

    /**
     * Builds the text as the fixed failure message plus the given detail on a new line; when the
     * detail is empty by TextUtil.isEmpty, only the fixed message is shown.
     */
    private void alertCloakWebFailed(String errMessage) {
        String text = getContext().getString(R.string.dialog_failed_cloak_web);
        if (!TextUtil.isEmpty(errMessage)) {
            text = text + System.lineSeparator() + errMessage;
        }
        BaseDialog.alert(this)
                .setTag(TAG_CLOAK_WEB_ERR)
                .setTitle(R.string.err_dialog_title_cloak_web)
                .setText(text)
                .setNeutralButton(R.string.ok)
                .show();
    }

    public void handleChooseRecipientType() {
        // Display the Choose Recipient Type Activity.
        Intent intent = new Intent(this, ChooseRecipientTypeActivity.class);
        // The chooser's selection returns to onActivityResult, where startAddRecipients reads the
        // names from the "ex_selected_recipients" extra.
        startActivityForResult(intent, CloakConstants.REQ_CHOOSE_RECIPIENT_TYPE);
    }

    /**
     * Packs the recipients and QR key data into the operation input and starts it asynchronously;
     * its CreateCloakWebLicensesOutput reaches handleCreateCloakWebLicensesOutput, which carries
     * the flow on.
     */
    public void handleCreateCloakWebLicenses(List<String> recipients, String fileName, String keyType, String key) {
        CreateCloakWebLicensesInput input = new CreateCloakWebLicensesInput();
        input.recipients.set(recipients);
        input.fileName.set(fileName);
        input.keyType.set(keyType);
        input.key.set(key);
        Log.d(LogUtil.getTag(), "In handleCreateCloakWebLicenses recipients: " + JsonUtil.toJsonString(recipients));
        Log.d(LogUtil.getTag(), "In handleCreateCloakWebLicenses fileName: " + fileName);
        Log.d(LogUtil.getTag(), "In handleCreateCloakWebLicenses keyType: " + keyType);
        // Only the presence of the key is logged, not its value.
        Log.d(LogUtil.getTag(), "In handleCreateCloakWebLicenses key present: " + (key != null));
        Log.d(LogUtil.getTag(), "starting create cloak web licenses operation");
        BaseOperations.CREATE_CLOAK_WEB_LICENSES.start(this, input);

    }

    /**
     * Turns the chooser's selected names into the recipient list and a comma-joined label, then
     * starts license creation; an absent or empty selection only logs.
     */
    private void startAddRecipients(Intent data) {

        String[] arr = data.getStringArrayExtra("ex_selected_recipients");
        if (arr != null && arr.length > 0) {

            // Setup sharedUsers.
            List<String> recipients = new ArrayList<String>(arr.length);
            String sharedUsers = "";
            for (String userName : arr) {
                recipients.add(userName);
                // Each name is prefixed with ", " and the leading two characters are cut
                // afterwards, e.g. ["a","b"] gives ", a, b" and then "a, b"; the non-empty check
                // guarantees there is a prefix to cut.
                sharedUsers = sharedUsers + ", " + userName;
            }
            sharedUsers = sharedUsers.substring(2);
            Log.d(LogUtil.getTag(), "Has recipients: " + sharedUsers);
            this.recipients.setText(sharedUsers);
            // Relies on cwqr from the earlier scan for the file name and key.
            this.handleCreateCloakWebLicenses(recipients, this.cwqr.getFileName(), this.cwqr.getKeyType(), this.cwqr.getKey());

        } else {
            Log.i(LogUtil.getTag(), "No selected users.");
        }
    }

    /**
     * Builds a new socket for the QR host, with the URL chosen by the session type, attaches
     * handlers for open, close, text and failure events, and then connects.
     */
    public void connectToWebSocket() {
        String wsSvrIp;
        String cloakWebWSUrl;
        // Kept when present, so a rescan in the same activity reuses the same session id.
        if (this.sourceCWSessionId == null) {
            this.sourceCWSessionId = UUID.randomUUID().toString();
        }
        // A socket left from an earlier scan is closed before a new one replaces it.
        if (webSocketWpr != null) {
            webSocketWpr.close()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(gone -> Log.d(LogUtil.getTag(), "Previous Cloak Web socket closed"),
                            Throwable::printStackTrace);
        }
        // The QR's cloak or uncloak flag picks which WebSocketApi URL builder is applied to the
        // scanned host.
        if (cwqr.isCloak()) {
            wsSvrIp = cwqr.getCwIP();
            cloakWebWSUrl = WebSocketApi.load(this).getCloakWebWSUrl(wsSvrIp);
            Log.d(LogUtil.getTag(), "In connectToWebSocket cloak wsurl " + cloakWebWSUrl);
            webSocketWpr = new RxWebSocket(cloakWebWSUrl);
        } else if (cwqr.isUncloak()) {
            wsSvrIp = cwqr.getCwIP();
            String uncloakWebWSUrl = WebSocketApi.load(this).getUncloakWebWSUrl(wsSvrIp);
            Log.d(LogUtil.getTag(), "In connectToWebSocket uncloak wsurl " + uncloakWebWSUrl);
            webSocketWpr = new RxWebSocket(uncloakWebWSUrl);
        } else {
            Log.e(LogUtil.getTag(), "Invalid Cloak Web Type, Abort connecting");
            return;
        }

        // On open, the new-session message is sent first, and the QR-scanned message and the view
        // updates follow only after that send succeeds, so the peer learns this device's session
        // before the scan notice.
        webSocketWpr.onOpen()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    Log.d(LogUtil.getTag(), "WebSocket opened.");
                    if (webSocketWpr != null) {
                        String newCwSessionsIdMsg = CloakWebEncoder.newCWSessionMessage(sourceCWSessionId);
                        Log.d(LogUtil.getTag(), "newCWSessionMessage " + newCwSessionsIdMsg);
                        webSocketWpr.sendMessage(newCwSessionsIdMsg)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        onNext -> {
                                            Log.d(LogUtil.getTag(), "newCWSessionMessage sent");
                                            this.sendQRScannedMessage();
                                            // when opened, update the views for the session type
                                            if (cwqr.isCloak()) {
                                                Log.d(LogUtil.getTag(), "websocket opened for cloaking");
                                                mDone.setText(R.string.cloaking);
                                                toggleViews(2);
                                            } else if (cwqr.isUncloak()) {
                                                Log.d(LogUtil.getTag(), "websocket opened for uncloaking");
                                                mDone.setText(R.string.uncloaking);
                                                String sharedUser = ApiManager.getInstance(this).getCredential().user.get();
                                                recipients.setText(sharedUser);
                                                toggleViews(3);

                                            }
                                        },
                                        error -> Log.w(LogUtil.getTag(), "Failed to send newCWSessionMessage " + error.getMessage()));

                    }
                }, Throwable::printStackTrace);

        webSocketWpr.onClosed()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> Log.d(LogUtil.getTag(), "WebSocket closed."), Throwable::printStackTrace);

        webSocketWpr.onClosing()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> Log.d(LogUtil.getTag(), "WebSocket is closing."), Throwable::printStackTrace);

        // Every text frame is handled on the main thread, so handleIncomingMessage can update
        // views directly.
        webSocketWpr.onTextMessage()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    Log.d(LogUtil.getTag(), "OnTextMessage.");
                    this.handleIncomingMessage(event.getText());
                }, Throwable::printStackTrace);

        // A failure alerts the user and enables Done, relabelled, so the screen can be left.
        webSocketWpr.onFailure()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    Log.w(LogUtil.getTag(), "WebSocket failure!");
                    alertCloakWebFailed(getText(R.string.connect_web_socket_failed).toString());
                    mDone.setText(R.string.done);
                    mDone.setEnabled(true);
                }, Throwable::printStackTrace);

        // All handlers are registered before connect is called.
        webSocketWpr.connect();
    }

    /**
     * Announces the scan to the browser with the QR's session id, this device's session id and the
     * logged-in user. With no socket, the reconnected flag allows one reconnect followed by a
     * recursive retry; the next pass, with the flag set, clears it and reports failure instead.
     */
    public void sendQRScannedMessage() {
        if (webSocketWpr != null) {
            reconnected = false;
            String sharedUser = ApiManager.getInstance(this).getCredential().user.get();
            String qrScannedMessage = CloakWebEncoder.QRScannedMessage(cwqr.getCwSessionId(),
                    this.sourceCWSessionId, sharedUser);
            Log.d(LogUtil.getTag(), "qrScannedMessage " + qrScannedMessage);
            webSocketWpr.sendMessage(qrScannedMessage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onNext -> this.qrScannedAck(), onError -> this.qrScannedFailed(onError.getMessage()));
        } else {
            if (!this.reconnected) {
                this.reconnected = true;
                reconnectWebSocket();
                this.sendQRScannedMessage();
            } else {
                this.reconnected = false;
                this.qrScannedFailed(getText(R.string.connect_web_socket_failed).toString());
            }
        }
    }

    /**
     * Dispatches on the message prefix: "ncwmsg" checks the host, "licmsg" starts uncloaking, and
     * any other text is only logged.
     */
    public void handleIncomingMessage(String text) {
        Log.d(LogUtil.getTag(), "In handleIncomingMessage " + text);
        if (text.startsWith("ncwmsg")) {
            Log.d(LogUtil.getTag(), "found CWSESSIONID_MESSAGE");
            String androidSvrIp = CloakWebDecoder.ipFromNewCWSessionMsg(text);
            Log.d(LogUtil.getTag(), "androidSvrIp " + androidSvrIp);
            String cloakWebSvrIp = this.cwqr.getCwIP();
            Log.d(LogUtil.getTag(), "cloakWebSvrIp " + cloakWebSvrIp);
            // The host reported back must equal the QR host ignoring case; a null or different
            // host raises an alert but leaves the socket open.
            if (androidSvrIp == null || (!cloakWebSvrIp.equalsIgnoreCase(androidSvrIp))) {
                Log.w(LogUtil.getTag(), "Android client connected to the wrong websocket host");
                this.alertCloakWebFailed(getContext().getString(R.string.err_wrong_websocket_host));

            } else {
                Log.d(LogUtil.getTag(), "Android client connected to the same websocket host");
            }

        } else if (text.startsWith("licmsg")) {
            Log.d(LogUtil.getTag(), "found LICENSES_DATA_MESSAGE");
            LicensesTransferMessage ltm = CloakWebDecoder.licensesMessage(text);
            this.fileId = ltm.getFileId();
            this.txtfileId.setText(fileId);
            Log.d(LogUtil.getTag(), "fileId " + fileId);
            String licStr = ltm.getLicense();
            Log.d(LogUtil.getTag(), "licStr " + licStr);
            // The browser sends this literal in place of a license when it has none for the file.
            if ("NOT_FOUND".equals(licStr)) {
                Log.d(LogUtil.getTag(), "License not found");
                this.licensesTransferFailed(getText(R.string.cloak_web_no_license_found).toString());
            } else {
                Log.d(LogUtil.getTag(), "bf convert licStr to license");
                License lic = JsonUtil.fromJson(License.class, licStr);
                Log.d(LogUtil.getTag(), "lic " + lic.getRecipientUsername());
                String sharedUser = ApiManager.getInstance(this).getCredential().user.get();
                // The license must be addressed to the logged-in user; a license for anyone else
                // gets the same no-license message.
                if (!sharedUser.equals(lic.getRecipientUsername())) {
                    this.licensesTransferFailed(getText(R.string.cloak_web_no_license_found).toString());
                } else {
                    // The server answer continues asynchronously in
                    // handleGetDocCertFromLicenseOutput.
                    this.getDocKeyFromLicense(licStr, this.fileId);
                }
            }
        }
    }

    /**
     * Sends the encrypted doc key with both session ids, the file name, the file id and the user;
     * on success it enables Done and signs off, and on error it alerts through
     * docCertTransferFailed.
     */
    public void sendDocKeyMessage(String encodedEncryptedDocKey) {
        Log.d(LogUtil.getTag(), "In sendDocKeyMessage");
        String sharedUser = ApiManager.getInstance(this).getCredential().user.get();
        String docKeyMessage = CloakWebEncoder.docKeyMessage(cwqr.getCwSessionId(), this.sourceCWSessionId,
                cwqr.getFileName(), this.fileId, sharedUser, encodedEncryptedDocKey);
        Log.d(LogUtil.getTag(), "docKeyMessage " + docKeyMessage);
        webSocketWpr.sendMessage(docKeyMessage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        onNext -> {
                            Log.d(LogUtil.getTag(), "In CloakWebActivity, sendDocKeyMessage success, close websocket");
                            mDone.setText(R.string.done);
                            mDone.setEnabled(true);
                            closeWebSocket(webSocketWpr, this.sourceCWSessionId);

                        },
                        onError -> this.docCertTransferFailed(onError.getMessage()));
    }

    /**
     * Encrypts the UTF-8 bytes of the clear key with AES-CBC under the base64-decoded key from the
     * QR and returns the result as base64; any exception alerts the user and returns null, which
     * the caller checks before sending.
     */
    public String encryptDocKey(String clearDocKey) {
        Log.d(LogUtil.getTag(), "dockey length" + clearDocKey.length());
        byte[] docKeyValue = TextUtil.asUtf8(clearDocKey);
        Log.d(LogUtil.getTag(), "docKeyValue " + docKeyValue.length);
        String encodedEncryptedDocKey;
        try {
            AesCipher aesKey = AesCipher.cbc();
            encodedEncryptedDocKey = aesKey.encrypt(docKeyValue).withKey(TextUtil.fromBase64(this.cwqr.getKey())).asBase64();
        } catch (Exception exception) {
            Log.e(LogUtil.getTag(), "Error encrypting doc key");
            licensesTransferFailed(getText(R.string.err_encrypting_key).toString());
            return null;
        }
        return encodedEncryptedDocKey;
    }

    /**
     * Asks the server to open the license for the given file id; the result comes back to
     * handleGetDocCertFromLicenseOutput.
     */
    public void getDocKeyFromLicense(String lic, String fileId) {
        Log.d(LogUtil.getTag(), "In getDocKeyFromLicense");
        GetDocKeyFromLicenseInput input = new GetDocKeyFromLicenseInput();
        input.license.set(lic);
        input.fileId.set(fileId);
        Log.d(LogUtil.getTag(), "In getDocKeyFromLicense license: " + lic);
        Log.d(LogUtil.getTag(), "In getDocKeyFromLicense fileId: " + fileId);
        Log.d(LogUtil.getTag(), "starting getDocKeyFromLicense operation");
        BaseOperations.GET_DOC_KEY_FROM_LICENSE.start(this, input);


    }

    /**
     * Sends the created licenses to the browser with the file name, the file id from the creation
     * output and the logged-in user; success enables Done and signs off, and an error alerts
     * through licensesTransferFailed.
     */
    public void handleLicenses(String licenses) {
        String loginUser = ApiManager.getInstance(this).getCredential().user.get();
        Log.d(LogUtil.getTag(), "In handleLicenses sourceCWSessionId " + this.sourceCWSessionId);
        Log.d(LogUtil.getTag(), "In handleLicenses fileName " + this.cwqr.getFileName());
        Log.d(LogUtil.getTag(), "In handleLicenses fileId " + this.fileId);
        Log.d(LogUtil.getTag(), "In handleLicenses user " + loginUser);
        Log.d(LogUtil.getTag(), "In handleLicenses licenses " + licenses);
        String licsMessage = CloakWebEncoder.licensesMessage(cwqr.getCwSessionId(), this.sourceCWSessionId,
                cwqr.getFileName(), this.fileId, loginUser, licenses);
        Log.d(LogUtil.getTag(), "In handleLicenses licsMessage " + licsMessage);
        webSocketWpr.sendMessage(licsMessage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext -> {
                            Log.d(LogUtil.getTag(), "Send licsMessage success");
                            mDone.setText(R.string.done);
                            mDone.setEnabled(true);
                            closeWebSocket(webSocketWpr, sourceCWSessionId);
                        },
                        onError -> this.licensesTransferFailed(onError.getMessage()));

    }

    /**
     * On OK it reports the recipients that failed, stores and shows the file id, and sends the
     * licenses, allowing one reconnect when the socket is missing. Non-OK results get a dialog
     * picked by the error kind.
     */
    @ResponseHandler(CreateCloakWebLicensesOutput.class)
    public void handleCreateCloakWebLicensesOutput(Intent intent, CreateCloakWebLicensesOutput output) {

        Log.d(LogUtil.getTag(), "In handleCreateCloakWebLicensesOutput CloakWebActivity");
        ServiceError error = OperationHelper.getServiceError(intent, null);
        // Read before the OK check because the recipient certificate error dialog also lists these
        // users.
        List<String> errorUsers = (List<String>) output.errorUsers.get();
        if (error.equals(ServiceError.OK)) {
            ClkManager.handleErrRecipients(this, errorUsers);
            List<String> guestUsers = (List<String>) output.guestUsers.get();
            String licenses = output.licenses.get();
            this.fileId = output.fileId.get();
            this.txtfileId.setText(fileId);
            Log.d(LogUtil.getTag(), "guestUsers " + guestUsers);
            Log.d(LogUtil.getTag(), "licenses " + licenses);
            Log.d(LogUtil.getTag(), "fileId " + fileId);
            if (webSocketWpr != null) {
                this.reconnected = false;
                Log.d(LogUtil.getTag(), "bf handleLicenses");
                this.handleLicenses(licenses);
            } else {
                if (!this.reconnected) {
                    this.reconnected = true;
                    reconnectWebSocket();
                    Log.d(LogUtil.getTag(), "bf handleLicenses after reconnect");
                    this.handleLicenses(licenses);

                } else {
                    this.reconnected = false;
                    this.licensesTransferFailed(getText(R.string.connect_web_socket_failed).toString());

                }

            }

        }

        // A cloak-limit error shows the stored quota, a recipient certificate error names the
        // failed users, and any other non-OK error gets the generic dialog.
        if ((error.equals(LocalError.CLIENT_CLOAK_LIMIT_EXCEEDED))) {
            Dialogs.alert(this,
                    getString(R.string.cloak_limit_exceeded, String.valueOf(SettingsManager.getCloakQuota(this.getContext()))));
        } else if (error.equals(ServiceError.GET_RECIPIENT_CERT_ERROR)) {
            Dialogs.alert(this, error, StatusMessageHelper.listToSring(errorUsers));
        } else if (!error.equals(ServiceError.OK)) {
            Dialogs.alert(this, error);
        }


    }


    /**
     * Only a present doc key is encrypted and sent; a missing key ends the flow without any
     * dialog.
     */
    @ResponseHandler(GetDocKeyFromLicenseOutput.class)
    public void handleGetDocCertFromLicenseOutput(Intent intent, GetDocKeyFromLicenseOutput output) {
        Log.d(LogUtil.getTag(), "In handleGetDocCertFromLicenseOutput CloakWebActivity");
        String clearDocKey = output.docKey.get();
        Log.d(LogUtil.getTag(), "docKey present " + (clearDocKey != null));
        if (clearDocKey != null) {
            String encodedEncryptedDocKey = this.encryptDocKey(clearDocKey);
            Log.d(LogUtil.getTag(), "encryptedDocKey " + encodedEncryptedDocKey);
            if (encodedEncryptedDocKey != null) {
                sendDocKeyMessage(encodedEncryptedDocKey);
            }
        }
    }

    public void qrScannedAck() {

        Log.d(LogUtil.getTag(), "QR scanned message sent successfully");

    }

    /**
     * Sends the sign-off for the given session id and closes the socket only after that send
     * succeeds; a null wrapper does nothing, and a failed sign-off is only logged, so close is not
     * called then.
     */
    public static void closeWebSocket(RxWebSocket wsWpr, String sourceCWSessionId) {
        if (wsWpr != null) {
            String signOffMessage = CloakWebEncoder.signOffCWSessionMessage(sourceCWSessionId);
            wsWpr.sendMessage(signOffMessage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onNext -> {
                                Log.d(LogUtil.getTag(), "Signed off");
                                wsWpr.close()
                                        .subscribeOn(Schedulers.computation())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(gone -> Log.d(LogUtil.getTag(), "Cloak Web socket closed"),
                                                Throwable::printStackTrace);
                            },
                            onError -> CloakWebActivity.signOffFailed(onError.getMessage()));
        }
    }

    public void qrScannedFailed(String errMessage) {
        Log.w(LogUtil.getTag(), "Failed to send qrScannedMessage");
        this.alertCloakWebFailed(errMessage);
    }

    public void licensesTransferFailed(String errMessage) {
        Log.w(LogUtil.getTag(), "Failed to send licensesTransfer " + errMessage);
        this.alertCloakWebFailed(errMessage);
    }

    public void docCertTransferFailed(String errMessage) {
        Log.w(LogUtil.getTag(), "Failed to send docCertTransfer");
        this.alertCloakWebFailed(errMessage);
    }

    /**
     * Only logs; nothing is shown to the user.
     */
    public static void signOffFailed(String errMessage) {
        Log.w(LogUtil.getTag(), "Failed to signoff");
    }

    /**
     * Calls connect again on the existing wrapper; a new wrapper is created only in
     * connectToWebSocket.
     */
    public void reconnectWebSocket() {
        Log.d(LogUtil.getTag(), "reconnecting WebSocket");
        webSocketWpr.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LogUtil.getTag(), "In onStop");

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d(LogUtil.getTag(), "In onDestroy");
        // Signs off and closes the socket from the last scan; when nothing was scanned the wrapper
        // is null and closeWebSocket returns at once.
        closeWebSocket(webSocketWpr, sourceCWSessionId);
    }

}
