// Stand-in for the on-device ZipSigner tool (no registry serves it): signs an APK with a test key,
// through Android's apksig. Arguments as MakeApk writes them: -M auto-testkey -I in.apk -O out.apk.
package zipsigner;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class ZipSigner {

    public static void main(String[] args) throws Exception {
        String in = null, out = null;
        // Only -I and -O are read, and -M is skipped, so every mode signs with the bundled test
        // key.
        for (int i = 0; i < args.length - 1; i++) {
            if ("-I".equals(args[i])) {
                in = args[++i];
            } else if ("-O".equals(args[i])) {
                out = args[++i];
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream key = ZipSigner.class.getResourceAsStream("testkey.p12");
        try {
            store.load(key, "android".toCharArray());
        } finally {
            key.close();
        }
        PrivateKey privateKey = (PrivateKey) store.getKey("testkey", "android".toCharArray());
        X509Certificate certificate = (X509Certificate) store.getCertificate("testkey");
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", privateKey,
                Collections.singletonList(certificate)).build();
        new ApkSigner.Builder(Collections.singletonList(signer))
                .setInputApk(new File(in))
                .setOutputApk(new File(out))
                .setMinSdkVersion(8)
                .build()
                .sign();
    }
}
