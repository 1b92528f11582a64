/*
 * Tests two CertificateUtil helpers. getDate reformats a fourteen-digit timestamp and gives an
 * empty text for any other input. getPolicyOid should give null for a certificate that has no
 * policies extension. That certificate is built by hand from Bouncy Castle ASN.1 parts, so it
 * carries no extensions at all, and is then parsed by the platform CertificateFactory.
 */
package com.samsung.android.authfw.pass.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CertificateUtilTest {
    @Test
    public void dateNotOfFourteenDigitsGivesAnEmptyText() {
        // The digits split as 2025, 12, 31, 23, 59, 59 and come back joined with dashes, a space
        // and colons.
        assertEquals("2025-12-31 23:59:59", CertificateUtil.getDate("20251231235959"));
        // Ten characters with dashes break the fourteen-digit rule, so nothing partly formatted is
        // returned.
        assertEquals("", CertificateUtil.getDate("2025-12-31"));
    }

    @Test
    public void certificateWithoutPoliciesHasNoPolicyOid() throws Exception {
        // The same identifier is used inside the to-be-signed part and in the outer certificate,
        // because X.509 requires the two algorithm fields to match.
        AlgorithmIdentifier ecdsa = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(ecdsa);
        tbs.setIssuer(new X500Name("CN=a,O=KICA,C=KR"));
        tbs.setSubject(new X500Name("CN=a,O=KICA,C=KR"));
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        // Any freshly generated EC public key will do; only its encoded form is needed for the key
        // info.
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(
                KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded()));
        // The outer Certificate SEQUENCE holds the TBS part, the algorithm and eight zero bytes as
        // the signature. generateCertificate parses it without verifying the signature, so no real
        // one is needed.
        byte[] der = new DERSequence(new ASN1Encodable[]{tbs.generateTBSCertificate(), ecdsa, new DERBitString(new byte[8])}).getEncoded();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));

        // No extensions were ever added to the TBS generator, so a policies lookup has nothing to
        // find.
        assertNull(CertificateUtil.getPolicyOid(certificate));
    }
}
