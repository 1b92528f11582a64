/*
 * Calls the app's standalone helpers directly and checks each one against a reference the test
 * builds itself. The JDK cipher and Base64 check the crypto and codecs, a ZXing reader checks the
 * drawn barcode, and a loopback HttpServer checks the fetch. Robolectric's shadow build and
 * package manager drive the iris probe, and BouncyCastle-built certificates drive the CA code.
 * Every test also covers the refusal path: bad keys, bad hex, empty barcode text, an unknown path
 * or an unlisted authority. The time-stamp test changes the JVM default time zone and always
 * restores it in a finally block.
 */
package com.jalnefen.mobile.pguidea.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonParseException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code39Reader;
import com.samsung.android.authfw.pass.sdk.util.CertificateUtil;
import com.samsung.android.camera.sdk.iris.SIris;
import com.sun.net.httpserver.HttpServer;

import json.convert.JsonConverter;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sdk.common.support.check.UnsupportedSdkException;

/** The library calls: JSON tree, AES/hex/Base64 helpers, barcode bitmap, HTTP fetch, iris probe, CA codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublicCallsTest {

    @Test
    public void parseMapGivesTheJsonTreeAndRejectsANonObjectRootOrBrokenText() {
        // Numbers are read through Number rather than a fixed box type, so the checks hold whether
        // the tree stores 1 as an integer or as a double.
        Map<String, Object> map = new JsonConverter().parseMap("{\"a\":[1,\"x\",true,null],\"b\":{\"c\":2.5}}");
        List<?> a = (List<?>) map.get("a");
        assertEquals(1, ((Number) a.get(0)).intValue());
        // The JSON null stays in the list as a Java null, so subList(1, 4) equals ["x", true,
        // null].
        assertEquals(Arrays.asList("x", true, null), a.subList(1, 4));
        assertEquals(2.5, ((Number) ((Map<?, ?>) map.get("b")).get("c")).doubleValue(), 0);
        // A root array parses but cannot become a Map, so parseMap ends in a ClassCastException. A
        // cut-off object fails inside the parser itself with JsonParseException.
        assertThrows(ClassCastException.class, () -> new JsonConverter().parseMap("[1]"));
        assertThrows(JsonParseException.class, () -> new JsonConverter().parseMap("{\"a\":"));
    }

    @Test
    public void theAesHelpersEncryptEcbPkcs5AndRefuseABadKeyOrCiphertext() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The expected ciphertext comes from the JDK's own AES/ECB/PKCS5Padding with the same
        // 16-byte key, so AesEncryptor must produce the same bytes before its Base64 step.
        byte[] expected = aes.doFinal("환자 10000001".getBytes(StandardCharsets.UTF_8));

        assertEquals(Base64.getEncoder().encodeToString(expected), new AesEncryptor("0123456789abcdef").encrypt("환자 10000001"));
        AesCipher cipher = new AesCipher();
        // AesCipher takes its key as hex text, so the 16 key bytes arrive as a 32-character
        // string.
        cipher.setKey(HexCodec.toHex(key));
        String hex = cipher.encrypt("PID=10000001");
        assertEquals("PID=10000001", cipher.decrypt(hex));

        // Five bytes is not a valid AES key length, so the cipher refuses the key when it is
        // initialised.
        assertThrows(InvalidKeyException.class, () -> new AesEncryptor("short").encrypt("x"));
        // Dropping the first character leaves hex of odd length, which cannot be split into whole
        // bytes.
        assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(hex.substring(1)));
    }

    @Test
    public void hexAndBase64CodecsMatchTheStandardOnesAndRefuseBadInput() {
        byte[] bytes = {0, 15, 16, -1, 127, -128};
        // Each byte becomes two lowercase digits of its unsigned value, so -1 gives ff and -128
        // gives 80.
        assertEquals("000f10ff7f80", HexCodec.toHex(bytes));
        assertArrayEquals(bytes, HexCodec.parseRadix("000f10ff7f80", 16));
        // With radix 10 each byte takes three digits: "255" becomes (byte) -1 and "001" becomes 1.
        assertArrayEquals(new byte[]{-1, 1}, HexCodec.parseRadix("255001", 10));
        // n runs from 0 to 6, covering the empty array and every remainder of n mod 3. That is
        // every Base64 padding case: none, one "=" and two "=".
        for (int n = 0; n <= bytes.length; n++) {
            byte[] part = Arrays.copyOf(bytes, n);
            assertEquals(Base64.getEncoder().encodeToString(part), new String(Base64Encoder.encode(part)));
        }
        assertThrows(IllegalArgumentException.class, () -> HexCodec.parseRadix("0a1", 16));
        assertThrows(IllegalArgumentException.class, () -> HexCodec.parseRadix("0101", 2));
        // "zz" has a length that suits hex, so this failure comes from its digits rather than from
        // its length.
        assertThrows(NumberFormatException.class, () -> HexCodec.parseRadix("zz", 16));
    }

    @Test
    public void theBarcodeBitmapReadsBackAsItsTextAndEmptyTextGivesNoBitmap() throws Exception {
        Bitmap bitmap = QrCodeEncoder.encode("10000001", BarcodeFormat.CODE_39, 650, 130);
        assertEquals(650, bitmap.getWidth());
        int[] pixels = new int[bitmap.getWidth()];
        // Only row 65, the middle of the 130-pixel height, is read. Black pixels become set bits,
        // which is the row form Code39Reader.decodeRow expects.
        bitmap.getPixels(pixels, 0, pixels.length, 0, 65, pixels.length, 1);
        BitArray row = new BitArray(pixels.length);
        for (int x = 0; x < pixels.length; x++) {
            if (pixels[x] == Color.BLACK) row.set(x);
        }
        assertEquals("10000001", new Code39Reader().decodeRow(65, row, null).getText());
        // Empty and null text both give null rather than a blank bitmap.
        assertNull(QrCodeEncoder.encode("", BarcodeFormat.CODE_39, 650, 130));
        assertNull(QrCodeEncoder.encode(null, BarcodeFormat.CODE_39, 650, 130));
    }

    @Test
    public void fetchPostsToTheGivenAddressAndGivesNoReaderForAFailedAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notice", exchange -> {
            // The handler echoes the request method in its body, which shows which method fetch
            // used.
            byte[] body = (exchange.getRequestMethod() + " notice").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("POST notice", new BufferedReader(HttpFetcher.fetch(base + "/notice")).readLine());
            // No context serves /missing, so the server answers 404 and fetch gives null instead
            // of a reader.
            assertNull(HttpFetcher.fetch(base + "/missing"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theIrisProbeRefusesOtherMakersAndDevicesWithoutIrisHardware() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Before the manufacturer is set, the probe fails on its maker check.
        assertTrue(assertThrows(UnsupportedSdkException.class, () -> new SIris().initialize(context)).getMessage().contains("not Samsung"));
        ShadowBuild.setManufacturer("samsung");
        // With the maker right but no FEATURE_IRIS in the package manager, the probe fails on the
        // hardware check instead.
        assertTrue(assertThrows(UnsupportedSdkException.class, () -> new SIris().initialize(context)).getMessage().contains("not supported"));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_IRIS, true);
        SIris iris = new SIris();
        // With both conditions met, initialize returns normally and the iris device flag reports
        // enabled.
        iris.initialize(context);
        assertTrue(iris.isFeatureEnabled(SIris.DEVICE_SIRIS));
    }

    /**
     * Builds a certificate whose issuer and subject are both dn and which carries the given key.
     * CertificateFactory parses without checking the signature, so the signature bits only need to
     * be a well-formed bit string.
     */
    private static X509Certificate certificate(PublicKey key, String dn) throws Exception {
        AlgorithmIdentifier ecdsa = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(ecdsa);
        tbs.setIssuer(new X500Name(dn));
        tbs.setSubject(new X500Name(dn));
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        // A certificate is the DER SEQUENCE of the to-be-signed part, the signature algorithm and
        // the signature bits, in that order.
        byte[] der = new DERSequence(new ASN1Encodable[]{tbs.generateTBSCertificate(), ecdsa, new DERBitString(new byte[8])}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    public void caCodeGivesEachKnownAuthoritysBitAndZeroForOthers() throws Exception {
        PublicKey key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
        // Each authority that getCaCode knows maps to its own power of two, here 1, 4 and 32. An
        // unknown organization and a null certificate both give 0.
        assertEquals(1, CertificateUtil.getCaCode(certificate(key, "CN=홍길동,OU=personal,O=KICA,C=KR")));
        assertEquals(4, CertificateUtil.getCaCode(certificate(key, "CN=a,O=SignKorea,C=KR")));
        assertEquals(32, CertificateUtil.getCaCode(certificate(key, "CN=b,OU=bank,O=yessign,C=KR")));
        assertEquals(0, CertificateUtil.getCaCode(certificate(key, "CN=c,O=Example,C=KR")));
        assertEquals(0, CertificateUtil.getCaCode(null));
    }

    @Test
    public void theTimeStampCountsTheAfternoonHoursFromNoon() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a clock at 15:xx local time
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // The offset is floorMod(3 - utcHour, 24) - 12 hours, so the local hour is always 15
            // modulo 24. For utcHour 10 the zone is GMT+5 and the local hour 15. floorMod keeps
            // the offset within -12 to +11.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", Math.floorMod(3 - utcHour, 24) - 12)));
            String stamp = AppHelper.currentTimeString();
            // A stamp starting with 16 is also accepted, for when the hour turns over between
            // reading utcHour and taking the stamp.
            assertTrue(stamp, stamp.startsWith("15") || stamp.startsWith("16"));
        } finally {
            // Restoring the zone keeps the shifted clock out of later tests in the same JVM.
            TimeZone.setDefault(zone);
        }
    }
}
