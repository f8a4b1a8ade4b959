package com.ralvadex.cloak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.ralvadex.compat.function.Function2;
import com.ralvadex.crypto.CertType;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.CloakFileKeyType;
import com.ralvadex.crypto.KeyGen;
import com.ralvadex.crypto.Signer;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.module.CloakFileProcessor;
import com.ralvadex.service.module.UncloakFileProcessor;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.model.common.UserCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A file cloaked by ClkManager for a recipient, as CloakFileProcessor does, and read back by them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ClkFileTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BaseService service = Robolectric.buildService(BaseService.class).create().get();
    private final File dir = context.getCacheDir();

    private final Certificate ann = KeyGen.generateCert(context, CertType.RSA, "ann@example.com").get();
    private final Certificate bob = KeyGen.generateCert(context, CertType.RSA, "bob@example.com").get();
    private final Map<String, Certificate> published = new HashMap<>();

    private Certificate published(Certificate cert) {
        Certificate pub = JsonUtil.fromJson(Certificate.class, JsonUtil.toJson(cert.getPublicCert()));
        published.put(cert.getUserId(), pub);
        return pub;
    }

    private String cloak(byte[] data) throws Exception {
        return new ClkManager(context).withCreator("ann@example.com", ann)
                .withRecipients(Collections.singletonMap("bob@example.com", published(bob)))
                .withOriginalData(data).withOriginalFileName("report.pdf").withClkFileName("report")
                .withClkFileDirectory(dir.getAbsolutePath()).withFileId(UUID.randomUUID().toString())
                .cloak(new CloakFileProcessor(service)).getClkFilePath();
    }

    /** Uncloaks as the given user would, holding their own certificate and the others' published ones. */
    private byte[] uncloak(Certificate own, String clkPath) throws Exception {
        UserCredential cred = new UserCredential();
        cred.user.set(own.getUserId());
        ApiManager.getInstance(context).setCredential(cred);
        published(ann);
        Function2<String, String, Certificate> certs = (user, certId) ->
                own.getUserId().equals(user) ? own : published.get(user);
        File out = new File(dir, "out-" + UUID.randomUUID());
        out.mkdir();
        String path = new ClkManager(context).withClkFilePath(clkPath).withOriginalDirectory(out.getAbsolutePath())
                .withCertProvider(certs).uncloak(new UncloakFileProcessor(service)).getOriginalFilePath();
        assertEquals(new File(out, "report.pdf").getAbsolutePath(), path);
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void theCreatorAndTheRecipientUncloakWhatWasCloakedWithEitherKeyType() throws Exception {
        // XTS runs over two slices of 512 KiB
        for (CloakFileKeyType type : new CloakFileKeyType[] {CloakFileKeyType.AESXTS, CloakFileKeyType.AESCBC}) {
            SettingsManager.setCloakFileKeyType(context, type);
            byte[] data = KeyGen.random(type == CloakFileKeyType.AESXTS ? 600000 : 3000);
            String clk = cloak(data);

            ClkFile file = new ClkFile().read(clk);
            assertEquals("report.pdf", file.getMetadata().name.get());
            assertEquals(type.toString(), file.getMetadata().cipher.get());
            assertEquals(2, file.getLicenses().size());
            assertArrayEquals(type.toString(), data, uncloak(bob, clk));
            assertArrayEquals(type.toString(), data, uncloak(ann, clk));
        }
    }

    @Test
    public void uncloakingRefusesOthersAlteredLicencesAndFilesThatAreNotClk() throws Exception {
        SettingsManager.setCloakFileKeyType(context, CloakFileKeyType.AESXTS);
        String clk = cloak(KeyGen.random(100));
        Certificate eve = KeyGen.generateCert(context, CertType.RSA, "eve@example.com").get();
        assertThrows(ClkManager.LicenseNotFoundException.class, () -> uncloak(eve, clk));

        // the names signed into the licences changed afterwards
        File altered = new File(dir, "altered.clk");
        byte[] bytes = Files.readAllBytes(new File(clk).toPath());
        String text = new String(bytes, "ISO-8859-1").replace("\"report.pdf\"", "\"report.PDF\"");
        Files.write(altered.toPath(), text.getBytes("ISO-8859-1"));
        assertThrows(Signer.SignerException.class, () -> uncloak(bob, altered.getPath()));

        File plain = new File(dir, "plain.clk");
        Files.write(plain.toPath(), "not a cloaked file".getBytes("UTF-8"));
        assertThrows(ClkFile.InvalidCloakFileException.class, () -> uncloak(bob, plain.getPath()));
    }
}
