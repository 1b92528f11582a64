// Stand-in key material shared by the pass service stand-in (DevicePassService) and the server
// stand-in (PassHandler), made fresh in each run: the app server's service key and certificate
// (what svrcert hands out; the server has registered it with the pass provider, which therefore can
// open the session key the app seals with it), and the secret with which the pass provider signs
// the sign-in tokens it issues for the app server.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

final class PassKeys {
    private static final byte[] TOKEN_SECRET = new byte[32];
    private static KeyPair serviceKey;
    private static X509Certificate serviceCert;

    static {
        new SecureRandom().nextBytes(TOKEN_SECRET);
    }

    @SuppressWarnings("deprecation")
    static synchronized X509Certificate serviceCert() throws GeneralSecurityException {
        if (serviceCert == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            serviceKey = generator.generateKeyPair();
            X500Principal name = new X500Principal("CN=pass service, O=stand-in app server");
            X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
            cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            cert.setIssuerDN(name);
            cert.setSubjectDN(name);
            cert.setNotBefore(new Date(System.currentTimeMillis() - 60_000L));
            cert.setNotAfter(new Date(System.currentTimeMillis() + 365L * 86_400_000L));
            cert.setPublicKey(serviceKey.getPublic());
            cert.setSignatureAlgorithm("SHA256withRSA");
            serviceCert = cert.generate(serviceKey.getPrivate());
        }
        return serviceCert;
    }

    /** Opens a session key the app sealed with the service certificate: AES key (32 bytes), then IV (16). */
    static byte[] openSessionKey(String sealed) throws GeneralSecurityException {
        serviceCert();
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, serviceKey.getPrivate());
        byte[] keyIv = cipher.doFinal(Base64.getMimeDecoder().decode(sealed));
        if (keyIv.length != 48) {
            throw new GeneralSecurityException("session key of " + keyIv.length + " bytes");
        }
        return keyIv;
    }

    /** Seals text with a session's AES key and IV the way the app opens it (AES-CBC, Base64). */
    static String seal(byte[] keyIv, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A sign-in token: the claims, then their HMAC under the provider's secret. */
    static String issueToken(JsonObject claims) throws GeneralSecurityException {
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(mac(body));
    }

    /** The claims of a token this provider issued, or null for anything else. */
    static JsonObject checkToken(String token) throws GeneralSecurityException {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String body = token.substring(0, dot);
        try {
            byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            if (!MessageDigest.isEqual(signature, mac(body))) {
                return null;
            }
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] mac(String body) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TOKEN_SECRET, "HmacSHA256"));
        return mac.doFinal(body.getBytes(StandardCharsets.US_ASCII));
    }
}
