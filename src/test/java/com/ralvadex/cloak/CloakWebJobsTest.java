/*
 * Tests the app's CloakWeb flow end to end under Robolectric, with one local WebSocket relay
 * shared by every test and a scripted page that sends and reads frames through it. Each test signs
 * users in and hands CloakWebActivity a QR text as a scanner result. It then reads the frames that
 * reach the page, or the error dialog the screen shows. The helpers are used in a fixed order:
 * scan, then frame, then leave. Tests also wait for the relay to be back to one connection before
 * moving on, which they treat as the app having signed off.
 */
package com.ralvadex.cloak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvadex.cloak.cloakweb.BarcodeCaptureActivity;
import com.ralvadex.cloak.cloakweb.CloakWebActivity;
import com.ralvadex.cloak.cloakweb.CloakWebQR;
import com.ralvadex.cloak.cloakweb.websocket.data.CloakWebDecoder;
import com.ralvadex.cloak.cloakweb.websocket.data.CloakWebEncoder;
import com.ralvadex.cloak.cloakweb.websocket.data.LicensesTransferMessage;
import com.ralvadex.cloak.contact.ChooseRecipientTypeActivity;
import com.ralvadex.service.helper.ClkCertHelper;
import com.ralvadex.stubs.CloakWebPage;
import com.ralvadex.stubs.CloakWebRelay;
import com.ralvadex.util.TextUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CloakWeb jobs: the app scans a web page's QR code and talks to the page through the relay that
 * res/raw/dev_ws.json names (ws://127.0.0.1:8081); {@link CloakWebPage} plays the page.
 */
public class CloakWebJobsTest extends AppTestBase {

    /**
     * One mapper shared by all tests; only licences uses it, to parse the JSON array carried in a
     * licmsg.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Static so that one relay serves every test of the class; it is started before the first test
     * and stopped after the last.
     */
    private static CloakWebRelay relay;

    @BeforeClass
    public static void startRelay() throws Exception {
        relay = new CloakWebRelay(new InetSocketAddress("127.0.0.1", 8081), "127.0.0.1");
        relay.start();
        // start() can return before the port accepts connections, so this polls a plain socket
        // connect every 20 ms. It returns on the first success and fails once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            try (Socket probe = new Socket("127.0.0.1", 8081)) {
                return;
            } catch (java.io.IOException notYet) {
                assertTrue("relay did not start", System.currentTimeMillis() < end);
            }
        }
    }

    @AfterClass
    public static void stopRelay() throws InterruptedException {
        // Waits at most 1000 ms for the relay to shut down.
        relay.stop(1000);
    }

    @Test
    public void scanningThePageCodeRegistersWithTheRelayAndChecksItsHost() throws Exception {
        ActivityController<MainActivity> main = signInWithCert("cora@example.com");
        try (CloakWebPage page = openPage()) {
            String qr = page.qrCode(true, "plan.pdf", aesKey());
            ActivityController<CloakWebActivity> web = scan(main, qr);
            // A qrsmsg carries the page's session id, the app's own session id and the user, in
            // that order; only the first and third are known here.
            List<String> scanned = CloakWebPage.fields(frame(page, "qrsmsg"));
            assertEquals(List.of(page.sessionId(), "cora@example.com"), List.of(scanned.get(0), scanned.get(2)));
            leave(web, main);

            web = scan(main, qr.replace("@127.0.0.1#", "@10.1.2.3#"));
            waitForAlert(web.get(), R.string.err_wrong_websocket_host);
            frame(page, "qrsmsg"); // that scan registered before the relay named its host
            leave(web, main);

            // Changing the key-type token makes the app reject the key before it registers, so the
            // page gets no qrsmsg within a second.
            web = scan(main, qr.replace("#aes#", "#rsa#"));
            waitForAlert(web.get(), R.string.invalid_key);
            assertNull("no session opened with the page", page.await("qrsmsg", 1000));
            leave(web, main);

            // Without the @host part, the QR text fails to parse at all. This last screen is not
            // left and stays open until the test ends.
            web = scan(main, qr.replace("@127.0.0.1#", "#"));
            waitForAlert(web.get(), R.string.invalid_cloak_web_qr);
        }
    }

    @Test
    public void cloakingSendsThePageALicenceForEachRecipientAndSignsOff() throws Exception {
        // Signing bea in once registers her certificate, so she can be a recipient after she signs
        // out.
        signOut(signInWithCert("bea@example.com"));
        ActivityController<MainActivity> main = signInWithCert("abe@example.com");
        try (CloakWebPage page = openPage()) {
            // The licmsg fields are target session, source session, file name, file id, sender and
            // the licence JSON, at indexes 0 to 5.
            List<String> shared = cloakAndShare(main, page, aesKey(), "bea@example.com");
            assertEquals(List.of(page.sessionId(), "plan.pdf", "abe@example.com"),
                    List.of(shared.get(0), shared.get(2), shared.get(4)));
            // Cloak & share licenses both the sender and the typed recipient, so two licences come
            // back keyed by recipient.
            assertEquals(Set.of("abe@example.com", "bea@example.com"), licences(shared.get(5)).keySet());

            ActivityController<CloakWebActivity> web = scan(main, page.qrCode(true, "memo.txt", aesKey()));
            frame(page, "qrsmsg");
            // A plain cloak with no recipient step yields a licence for the signed-in user alone.
            click(web.get(), R.id.bt_cloak);
            List<String> own = CloakWebPage.fields(frame(page, "licmsg"));
            assertEquals("memo.txt", own.get(2));
            assertEquals(Set.of("abe@example.com"), licences(own.get(5)).keySet());
            waitFor("the app to sign off", () -> relay.getConnections().size() == 1);
        }
    }

    @Test
    public void uncloakingAnswersTheRecipientsLicenceWithTheKeyUnderTheCodeKey() throws Exception {
        signOut(signInWithCert("dee@example.com"));
        ActivityController<MainActivity> creator = signInWithCert("cal@example.com");
        byte[] key = aesKey();
        try (CloakWebPage page = openPage()) {
            List<String> shared = cloakAndShare(creator, page, key, "dee@example.com");
            // Kept so the page can later send back whichever user's licence the test needs.
            Map<String, JsonNode> licences = licences(shared.get(5));
            signOut(creator);
            ActivityController<MainActivity> main = signInWithCert("dee@example.com");

            // Unlike the cloak tests, the QR is built with false as its first argument. The QR key
            // is the same 32 bytes used when the document was cloaked.
            ActivityController<CloakWebActivity> web = scan(main, page.qrCode(false, "plan.pdf", key));
            String app = CloakWebPage.fields(frame(page, "qrsmsg")).get(1);
            // The page sends dee's licence for the file id taken from field 3 of the earlier
            // licmsg.
            page.sendLicense(app, "plan.pdf", shared.get(3), "dee@example.com", licences.get("dee@example.com").toString());
            List<String> answer = CloakWebPage.fields(frame(page, "dkymsg"));
            assertEquals(List.of(page.sessionId(), app, "plan.pdf", shared.get(3), "dee@example.com"), answer.subList(0, 5));
            // Field 5 of the dkymsg must decrypt under the QR key to those same 32 bytes, in
            // Base64.
            assertEquals(TextUtil.asBase64(key), CloakWebPage.decryptDocKey(answer.get(5), key));
            assertNull("the relay's host passes the check", tagged(web.get(), CloakWebActivity.TAG_CLOAK_WEB_ERR));
            waitFor("the app to sign off", () -> relay.getConnections().size() == 1);
            leave(web, main);

            web = scan(main, page.qrCode(false, "plan.pdf", key));
            app = CloakWebPage.fields(frame(page, "qrsmsg")).get(1);
            // cal's licence sent to dee leads to the no-licence alert rather than a dkymsg.
            page.sendLicense(app, "plan.pdf", shared.get(3), "dee@example.com", licences.get("cal@example.com").toString());
            waitForAlert(web.get(), R.string.cloak_web_no_license_found);
        }
    }

    @Test
    public void framesCarryTheirFieldsInWireOrderAndMalformedOnesDecodeToNothing() {
        String frame = CloakWebEncoder.licensesMessage("t1", "s1", "a.clk", "f9", "u", "[]");
        // The frame is the type prefix followed by the six fields joined by '#', with no separator
        // after the prefix.
        assertEquals("licmsgt1#s1#a.clk#f9#u#[]", frame);
        LicensesTransferMessage decoded = CloakWebDecoder.licensesMessage(frame);
        assertEquals(List.of("t1", "s1", "a.clk", "f9", "u", "[]"), List.of(decoded.getTargetCWSessionId(),
                decoded.getSourceCWSessionId(), decoded.getFileName(), decoded.getFileId(), decoded.getUser(),
                decoded.getLicense()));
        // An empty file id makes the encoder return null instead of a frame, and an empty key does
        // the same for a dkymsg.
        assertNull(CloakWebEncoder.licensesMessage("t1", "s1", "a.clk", "", "u", "[]"));
        assertNull(CloakWebEncoder.docKeyMessage("t1", "s1", "a.clk", "f9", "u", ""));
        assertEquals("qrsmsgt1#s1#u", CloakWebEncoder.QRScannedMessage("t1", "s1", "u"));
        assertEquals("socmsgs1", CloakWebEncoder.signOffCWSessionMessage("s1"));
        // A frame with the wrong prefix does not decode as a licmsg.
        assertNull(CloakWebDecoder.licensesMessage("dkymsgt1#s1#a.clk#f9#u#K"));
        // A '#' inside the licence JSON splits the frame into seven parts instead of six, and the
        // frame decodes to null.
        assertNull(CloakWebDecoder.licensesMessage("licmsgt1#s1#a.clk#f9#u#{\"a\":\"#\"}"));
        assertNull(CloakWebDecoder.licensesMessage("licmsgt1#s1##f9#u#NOT_FOUND"));

        // The IP is the part after a single '@'. No '@', or more than one, gives null.
        assertEquals("10.0.0.2", CloakWebDecoder.ipFromNewCWSessionMsg("ncwmsgs1@10.0.0.2"));
        assertNull(CloakWebDecoder.ipFromNewCWSessionMsg("ncwmsgs1"));
        assertNull(CloakWebDecoder.ipFromNewCWSessionMsg("ncwmsgs1@h@10.0.0.2"));
    }

    /** Cloak & share for one recipient typed in ChooseRecipientTypeActivity; the licmsg fields the page gets. */
    private List<String> cloakAndShare(ActivityController<MainActivity> main, CloakWebPage page, byte[] key,
            String recipient) {
        ActivityController<CloakWebActivity> web = scan(main, page.qrCode(true, "plan.pdf", key));
        frame(page, "qrsmsg");
        click(web.get(), R.id.bt_cloak_and_share);
        ActivityController<ChooseRecipientTypeActivity> chooser = next(web.get(), ChooseRecipientTypeActivity.class);
        // The CloakWeb screen pauses as the chooser comes to the front, as Android would do it.
        web.pause();
        click(chooser.get(), R.id.button_add_email);
        // Idling runs the click's posted work so the e-mail dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog email = ShadowDialog.getLatestDialog();
        ((TextView) email.findViewById(R.id.et_text)).setText(recipient);
        email.findViewById(R.id.button_ok).performClick();
        click(chooser.get(), R.id.button_continue_add_recipients);
        // Robolectric does not route results between controllers, so the chooser's code and data
        // are handed to the CloakWeb screen here.
        shadowOf(web.get()).receiveResult(chooser.getIntent(), shadowOf(chooser.get()).getResultCode(),
                shadowOf(chooser.get()).getResultIntent());
        leave(chooser, web);
        List<String> fields = CloakWebPage.fields(frame(page, "licmsg"));
        // Waiting for sign-off before leaving keeps the relay's connection count right for
        // whatever scans next.
        waitFor("the app to sign off", () -> relay.getConnections().size() == 1);
        leave(web, main);
        return fields;
    }

    /** Signs the user in on this device and lets the app register the user's certificate. */
    private ActivityController<MainActivity> signInWithCert(String email) {
        server.addUser(email, "Passw0rd1", "default", "member");
        ActivityController<MainActivity> main = signIn(email, "Passw0rd1");
        // Certificate registration runs in the background, so this polls until the local store has
        // one for the user.
        waitFor("the certificate of " + email, () -> ClkCertHelper.getLocalCert(app, email, null) != null);
        return main;
    }

    /** The screen goes away, as it does when finished, and the one under it (if any) comes back. */
    private static void leave(ActivityController<?> screen, ActivityController<?> under) {
        // Pausing first, then resuming the screen underneath, then stopping and destroying follows
        // Android's order when a screen finishes.
        screen.pause();
        if (under != null) {
            under.resume();
        }
        screen.stop().destroy();
    }

    private CloakWebPage openPage() throws Exception {
        // The page connects on the relay's /ws/cloakweb path, and open() returns it ready to use.
        return new CloakWebPage("ws://127.0.0.1:8081/ws/cloakweb").open();
    }

    /** Opens CloakWeb from the main menu and hands it the scanner's result for the QR text, as the host would. */
    private ActivityController<CloakWebActivity> scan(ActivityController<MainActivity> main, String qr) {
        shadowOf(main.get()).clickMenuItem(R.id.action_cloak_qr);
        ActivityController<CloakWebActivity> web = next(main.get(), CloakWebActivity.class);
        main.pause();
        // Camera permission is granted before the tap, so the tap goes on to start
        // BarcodeCaptureActivity, as asserted next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(web.get(), R.id.bt_scan_qr);
        Intent scanner = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // Writing the result intent to a Parcel and reading it back makes CloakWebQR go through
        // its Parcelable code, as a real result from another activity would.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra(CloakWebActivity.RES_BARCODE_CAPTURE, new CloakWebQR(qr)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The result arrives while the screen is paused and before it resumes, the order Android
        // uses for onActivityResult.
        web.pause();
        shadowOf(web.get()).receiveResult(scanner, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
        web.resume();
        parcel.recycle();
        return web;
    }

    /** The next frame of the type that reaches the page, while the app runs. */
    private String frame(CloakWebPage page, String type) {
        // A one-slot array, because the lambda can only write to an effectively final holder.
        String[] got = new String[1];
        waitFor(type + " at the page", () -> {
            try {
                // Each poll waits only 1 ms on the page, so waitFor sets the overall timeout; the
                // first frame of that type is kept.
                return (got[0] = page.await(type, 1)) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return got[0];
    }

    private void waitForAlert(CloakWebActivity web, int message) {
        waitFor("the CloakWeb alert", () -> tagged(web, CloakWebActivity.TAG_CLOAK_WEB_ERR) != null);
        // The dialog text is the failure header and the specific message, joined by the platform
        // line separator.
        assertEquals(app.getString(R.string.dialog_failed_cloak_web) + System.lineSeparator() + app.getString(message),
                tagged(web, CloakWebActivity.TAG_CLOAK_WEB_ERR));
    }

    /** The licences of a licmsg by recipient. */
    private static Map<String, JsonNode> licences(String json) throws Exception {
        // Keyed by recipientUsername; if two licences share a recipient, the later one replaces
        // the earlier.
        Map<String, JsonNode> byRecipient = new HashMap<>();
        for (JsonNode licence : JSON.readTree(json)) {
            byRecipient.put(licence.path("recipientUsername").asText(), licence);
        }
        return byRecipient;
    }

    private static byte[] aesKey() {
        // 32 fresh random bytes per call, so each test cloaks under its own key.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }
}
