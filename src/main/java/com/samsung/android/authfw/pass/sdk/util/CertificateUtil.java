/*
 * Static helpers that read details out of X.509 certificates: they map an organization in the
 * subject DN to a name, code or label; reformat date strings; extract the common name; and read
 * the first certificate policy OID. getVid and getVirtualId go through getVidClass. It walks the
 * subject alternative names, which getSubjectAlternativeNames returns as [tag, value] pairs, and
 * keeps otherName entries of type oid1. From each one, getUserInfo reads a list of attributes, and
 * the attribute of type oid2 is parsed into a Vid. Vid models an ASN.1 SEQUENCE of an algorithm
 * identifier and an optional explicit [0] octet string, and can re-encode itself as DER.
 * CertificateFilter only holds criteria values.
 */
package com.samsung.android.authfw.pass.sdk.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * The type Certificate util.
 */
public class CertificateUtil {

    /**
     * Mirrors SEQUENCE { AlgorithmIdentifier, [0] EXPLICIT OCTET STRING OPTIONAL }; parsing and
     * toASN1Primitive use the same element order.
     */
    private static class Vid implements org.bouncycastle.asn1.ASN1Encodable {

        /**
         * The hash alg.
         */
        org.bouncycastle.asn1.x509.AlgorithmIdentifier m_hashAlg;
        /**
         * The virtual id.
         */
        ASN1OctetString m_virtualID;

        /**
         * Instantiates a new Vid.
         *
         * @param hashAlg     the hash alg
         * @param virtualID the virtual id
         */
        public Vid(org.bouncycastle.asn1.x509.AlgorithmIdentifier hashAlg, ASN1OctetString virtualID) {
            m_hashAlg = hashAlg;
            m_virtualID = virtualID;
        }

        /**
         * Reads at most two elements in order; a missing element leaves its field null, and any
         * elements after the second are ignored. A second element that is not a tagged object
         * fails the cast with ClassCastException.
         */
        private Vid(ASN1Sequence seq) {
            Enumeration e = seq.getObjects();
            if (e.hasMoreElements()) {
                m_hashAlg = org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(e.nextElement());
            }
            if (e.hasMoreElements()) {
                ASN1TaggedObject tObj = (ASN1TaggedObject) e.nextElement();
                if (tObj.getTagNo() == 0) {
                    // true selects explicit tagging, so the octet string is read from inside the
                    // [0] wrapper.
                    m_virtualID = ASN1OctetString.getInstance(tObj, true);
                } else {
                    throw new IllegalArgumentException(
                            "unknown tag number: " + tObj.getTagNo());
                }
            }
        }

        /**
         * The true flag matches the true passed to ASN1OctetString.getInstance when the constructor reads tag 0, so
         * encoding and parsing agree on the same shape.
         */
        private void addOptional(org.bouncycastle.asn1.ASN1EncodableVector v, int tagNo, org.bouncycastle.asn1.ASN1Encodable obj) {
            if (obj != null) {
                v.add(new DERTaggedObject(true, tagNo, obj));
            }
        }

        /**
         * Gets instance.
         *
         * @param obj the obj
         * @return the instance
         */
        public static Vid getInstance(Object obj) {
            // An existing Vid is returned as is; null matches neither type, so it reaches
            // obj.getClass() in the else branch and throws NullPointerException.
            if (obj instanceof Vid) {
                return (Vid) obj;
            }
            if (obj instanceof ASN1Sequence) {
                return new Vid((ASN1Sequence) obj);
            } else {
                throw new IllegalArgumentException(
                        "unknown object in factory: "
                                + obj.getClass().getName());
            }
        }

        /**
         * Gets instance.
         *
         * @param obj         the obj
         * @param explicit the explicit
         * @return the instance
         */
        public static Vid getInstance(ASN1TaggedObject obj, boolean explicit) {
            // Unwraps the sequence from a tagged object, explicitly or implicitly as requested,
            // before the normal parsing.
            return getInstance(ASN1Sequence.getInstance(obj,
                    explicit));
        }

        /**
         * Gets encoded.
         *
         * @return the encoded
         * @throws IOException the io exception
         */
        public byte[] getEncoded() throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Serializes through toASN1Primitive in DER, so the same field values always produce
            // the same bytes.
            ASN1OutputStream derOut = ASN1OutputStream.create(baos, org.bouncycastle.asn1.ASN1Encoding.DER);
            derOut.writeObject(this);
            return baos.toByteArray();
        }

        /**
         * Gets hash alg.
         *
         * @return the hash alg
         */
        public org.bouncycastle.asn1.x509.AlgorithmIdentifier getHashAlg() {
            return m_hashAlg;
        }

        /**
         * Gets virtual id.
         *
         * @return the virtual id
         */
        public ASN1OctetString getVirtualID() {
            return m_virtualID;
        }

        @Override
        public ASN1Primitive toASN1Primitive() {
            org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();

            v.add(m_hashAlg);

            // add the optional elements
            addOptional(v, 0, m_virtualID);

            return new DERSequence(v);
        }

    }



    private static final String TAG = CertificateUtil.class.getSimpleName();

    /**
     * Instantiates a new Certificate util.
     */
    public CertificateUtil() {
    }

    /**
     * Get ca code int.
     *
     * @param certificate the certificate
     * @return the int
     */
    public static int getCaCode(X509Certificate certificate) {
        // A null certificate gives 0, and so does any DN that getCaName does not recognize,
        // including its "test" result. Each recognized name maps to a distinct power of two from 1
        // to 32.
        if (certificate == null) {
            Log.e(TAG, "cert is null");
            return 0;
        }
        // Rewrites only upper-case attribute keys, for example "CN=a,O=b" to "cn=a,o=b"; attribute
        // values are left as they are.
        String dn = getLowerCaseDnName(certificate.getSubjectDN().getName());
        String caName = getCaName(dn);

        if ("KICA".equals(caName)) {
            return 1;
        }
        if ("CrossCert".equals(caName)) {
            return 2;
        }
        if ("NCASign".equals(caName)) {
            return 8;
        }
        if ("SignKorea".equals(caName)) {
            return 4;
        }
        if ("TradeSign".equals(caName)) {
            return 16;
        }
        if ("yessign".equals(caName)) {
            return 32;
        }
        return 0;
    }

    /**
     * Get ca name string.
     *
     * @param dnName the dn name
     * @return the string
     */
    public static String getCaName(String dnName) {
        // A null or empty DN gives null. The tests run in a fixed order and the first substring
        // match wins; because they are substring tests, "o=" followed by a longer word that starts
        // with a recognized name also matches. Any other non-empty DN gives "test".
        if (dnName == null || dnName.length() == 0) {
            Log.e(TAG, "dnName is null");
            return null;
        }
        if (dnName.toLowerCase(Locale.KOREA).indexOf("o=kica") > -1) {
            return "KICA";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=crosscert") > -1) {
            return "CrossCert";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=ncasign") > -1) {
            return "NCASign";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=signkorea") > -1) {
            return "SignKorea";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=tradesign") > -1) {
            return "TradeSign";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=yessign") > -1) {
            return "yessign";
        } else {
            return "test";
        }
    }

    /**
     * Get cert org string.
     *
     * @param dnName the dn name
     * @return the string
     */
    public static String getCertOrg(String dnName) {
        // Same order and substring tests as getCaName, but it returns a fixed localized label, or
        // null when nothing matches. It has no null guard, so a null dnName throws
        // NullPointerException.
        String org = null;

        if (dnName.toLowerCase(Locale.KOREA).indexOf("o=kica") > -1) {
            org = "한국정보인증";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=crosscert") > -1) {
            org = "한국전자인증";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=ncasign") > -1) {
            org = "한국전산원";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=signkorea") > -1) {
            org = "코스콤";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=tradesign") > -1) {
            org = "KTNET";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=yessign") > -1) {
            org = "금융결제원";
        }
        return org;
    }

    /**
     * Gets date.
     *
     * @param date the date
     * @return the date
     */
    public static String getDate(String date) {
        // Starts as null and is set only by a successful parse; on failure the method returns
        // before it is used.
        Date validityDate = null;

        try {
            // Reads yyyyMMddHHmmss and writes yyyy-MM-dd HH:mm:ss; text of another form gives "".
            // Both formats use the default time zone, so the clock fields pass through unshifted.
            validityDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(date);
        } catch (ParseException e) {
            return "";
        }

        // A default SimpleDateFormat is lenient, so out-of-range fields such as month 13 roll over
        // into the next year instead of failing the parse.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(validityDate);
    }

    /**
     * Gets last date.
     *
     * @param date the date
     * @return the last date
     */
    public static String getLastDate(String date) {
        String lastDate = "";

        try {
            // Takes the first 8 characters as year, month and day and appends fixed suffixes; the
            // digits are not validated. A null or too-short string throws inside the try and gives
            // "".
            lastDate = date.substring(0, 4) + "년"
                    + date.substring(4, 6) + "월"
                    + date.substring(6, 8) + "일"
                    + " 까지 유효함";
        } catch (Exception e) {
            return "";
        }

        return lastDate;
    }

    public static String getLowerCaseDnName(String dnName) {
        // Only keys in upper case are rewritten, and the replacement runs over the whole string,
        // so matching text inside a value is rewritten as well.
        return dnName.replace("CN=", "cn=").replace("OU=", "ou=").replace("O=", "o=").replace("C=", "c=").replace("L=", "l=").replace("ST=", "st=");
    }

    /**
     * Gets name.
     *
     * @param dn the dn
     * @return the name
     */
    public static String getName(String dn) {
        String name = null;
        try {
            // Takes the text after the first "CN=" (or "cn=") up to the first comma in the whole
            // string, so "cn=abc,o=x" gives "abc". A DN with no comma makes substring throw, and
            // the method returns null.
            if (dn.startsWith("CN=")) {
                name = dn.substring(dn.indexOf("CN=") + 3, dn.indexOf(","));
            } else {
                name = dn.substring(dn.indexOf("cn=") + 3, dn.indexOf(","));
            }

        } catch (Exception e) {
            return null;
        }
        return name;
    }

    /**
     * Get policy oid string.
     *
     * @param certificate the certificate
     * @return the string
     */
    public static String getPolicyOid(X509Certificate certificate) {

        // The extension value is a DER OCTET STRING that wraps the certificatePolicies SEQUENCE,
        // so it is unwrapped in two reads. A certificate without the extension gives null.
        byte[] certPolicy = certificate.getExtensionValue(X509Extension.certificatePolicies.getId());
        if (certPolicy == null) {
            return null;
        }

        String policyOid = null;

        ASN1OctetString oct = null;
        try {
            oct = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(certPolicy)).readObject();
        } catch (IOException e) {
            Log.e(TAG, "oct error");
            return null;
        }
        ASN1Sequence seq = null;
        try {
            seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
        } catch (IOException e) {
            Log.e(TAG, "seq error");
            return null;
        }

        // Only the first PolicyInformation is used; any further policies are ignored.
        PolicyInformation policyInfo = PolicyInformation.getInstance((ASN1Sequence) seq.getObjectAt(0));

        policyOid = policyInfo.getPolicyIdentifier().getId();

        return policyOid;
    }

    /**
     * Returns an unmodifiable list of [Integer tag, value] pairs, one per GeneralName. Any
     * exception, including a missing extension, is rethrown as CertificateParsingException
     * carrying the original message.
     */
    private static Collection getSubjectAlternativeNames(X509Certificate certificate) throws CertificateParsingException {
       try {
            @SuppressWarnings("rawtypes")
            Collection altNames = new ArrayList();
            byte[] altName = certificate.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());
            byte[] octs = ((ASN1OctetString) new ASN1InputStream(altName).readObject()).getOctets();
            ASN1Sequence seq = ASN1Sequence.getInstance(new ASN1InputStream(octs).readObject());

            Enumeration gns = seq.getObjects();

            while (gns.hasMoreElements()) {

                GeneralName gn = GeneralName.getInstance(gns.nextElement());

                @SuppressWarnings("rawtypes")
                List listItem = new ArrayList();

                listItem.add(new Integer(gn.getTagNo()));

                switch (gn.getTagNo()) {

                    case 0:
                    case 3:
                    // For otherName, x400Address and ediPartyName, the value is kept as an ASN.1
                    // object; getVidClass relies on otherName arriving as an ASN1Sequence.
                    case 5: {
                        listItem.add(gn.getName());
                        break;
                    }
                    case 1:
                    case 2:
                    case 6: {

                        // These are left as the ASN.1 string objects from getName(), not converted
                        // to Java Strings.
                        listItem.add(gn.getName());
                        break;
                    }
                    case 4: {
                        listItem.add(X509Name.getInstance(gn.getName()).toString());
                        break;
                    }
                    case 7: {
                        // iPAddress is kept as raw bytes: 4 for IPv4 and 16 for IPv6.
                        listItem.add((ASN1OctetString.getInstance(gn.getName())).getOctets());
                        break;
                    }
                    case 8: {
                        listItem.add(ASN1ObjectIdentifier.getInstance(gn.getName()).getId());
                        break;
                    }
                    default:
                        // An unknown tag becomes an IOException, which the outer catch turns into
                        // CertificateParsingException.
                        throw new IOException("tag error:" + gn.getTagNo());
                }

                altNames.add(listItem);

            }

            return Collections.unmodifiableCollection(altNames);

        } catch (Exception e) {

            throw new CertificateParsingException(e.getMessage());
        }

    }

    /**
     * Expects SEQUENCE { UTF8String, SEQUENCE OF AttributeTypeAndValue }. The first element is
     * only type-checked by DERUTF8String.getInstance and then discarded.
     */
    private static AttributeTypeAndValue[] getUserInfo(ASN1Sequence atts) {

        Enumeration atte = atts.getObjects();

        if (atte.hasMoreElements()) {
            DERUTF8String.getInstance(atte.nextElement());
        }

        AttributeTypeAndValue[] usrInfo = null;
        if (atte.hasMoreElements()) {
            ASN1Sequence userInfoSeq = (ASN1Sequence) atte.nextElement();
            // An empty attribute list yields null, the same result as a missing second element;
            // both make getVidClass give up.
            if (userInfoSeq.size() < 1) {
                Log.e(TAG, "atts size error");
                return null;
            }

            usrInfo = new AttributeTypeAndValue[userInfoSeq.size()];
            for (int i = 0; i < userInfoSeq.size(); i++) {
                usrInfo[i] = AttributeTypeAndValue.getInstance(userInfoSeq.getObjectAt(i));
            }
        }
        return usrInfo;
    }

    /**
     * Gets vid.
     *
     * @param certificate the certificate
     * @return the vid
     */
    public static byte[] getVid(X509Certificate certificate) {

        // Returns the DER encoding of the parsed Vid, or null when it cannot be found or encoded.
        Vid vid = getVidClass(certificate);

        byte[] result = null;

        if (vid != null) {
            try {
                result = vid.getEncoded();
            } catch (IOException e) {
                Log.e(TAG, "ioException");
                return null;
            }
        } else {
            Log.e(TAG, "vid is null");
            return null;
        }
        return result;
    }

    private static Vid getVidClass(X509Certificate certificate) {
        ASN1ObjectIdentifier oid1 = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
        // oid2 is oid1 with ".1" appended, and it names the attribute inside the user info that
        // holds the Vid.
        ASN1ObjectIdentifier oid2 = new ASN1ObjectIdentifier(oid1 + ".1");

        AttributeTypeAndValue[] usrInfo = null;
        Vid vid = null;
        ArrayList altNames = null;

        try {
            altNames = new ArrayList(getSubjectAlternativeNames(certificate));
        } catch (CertificateParsingException pe) {
            Log.e(TAG, "certificate parsing error");
            return null;
        }

        for (int i = 0; i < altNames.size(); i++) {
            List listItem = (List) altNames.get(i);

            // Only otherName entries (tag 0) are examined; each one is SEQUENCE { type-id OID, [0]
            // EXPLICIT value }.
            if (((Integer) listItem.get(0)).intValue() != 0) {
                continue;
            }

            ASN1Sequence otherNameSeq = (ASN1Sequence) listItem.get(1);

            ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(otherNameSeq.getObjectAt(0));
            if (!oid.equals(oid1)) {
                continue;
            }

            ASN1TaggedObject otherNameValue = ASN1TaggedObject.getInstance(otherNameSeq.getObjectAt(1));
            if (otherNameValue.getTagNo() == 0) {
                // If several otherName entries have type oid1, the user info from the last one is
                // kept.
                usrInfo = getUserInfo((ASN1Sequence) otherNameValue.getBaseObject());
            }
        }

        if (usrInfo != null) {
            for (int i = 0; i < usrInfo.length; ++i) {
                if (usrInfo[i].getType().equals(oid2)) {
                    // If several attributes have type oid2, the last one wins; if none does, vid
                    // stays null and is returned without a log.
                    vid = Vid.getInstance(usrInfo[i].getValue());
                }
            }
        } else {

            Log.e(TAG, "user info is null");
            return null;
        }
        return vid;
    }

    /**
     * Gets virtual id.
     *
     * @param certificate the certificate
     * @return the virtual id
     */
    public static byte[] getVirtualId(X509Certificate certificate) {
        // Shares getVidClass with getVid but returns only the contents of the [0] octet string.
        Vid vid = getVidClass(certificate);
        ASN1OctetString virtualID = null;
        if (vid != null) {
            virtualID = vid.getVirtualID();
        } else {

            Log.e(TAG, "vid is null");
            return null;
        }

        return virtualID.getOctets();
    }

    /**
     * Is kica cert boolean.
     *
     * @param dnName the string to check
     * @return the boolean
     */
    public static boolean isKICACert(String dnName) {
        // A plain substring search for a fixed OID string anywhere in the given text; lower-casing
        // does not affect digits and dots.
        if (dnName.toLowerCase(Locale.KOREA).indexOf("1.2.410.200004.5.2") > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plain holder of selection criteria with no logic of its own; mValidityCheck defaults to
     * false and mCaCode to 0.
     */
    public static class CertificateFilter {
        private boolean mValidityCheck = false;
        private int mCaCode;
        private String mDn;
        private List<String> mAuthenticatorTypeList;

        /**
         * @return the mAuthenticatorTypeList
         */
        public List<String> getAuthenticatorTypeList() {
            return mAuthenticatorTypeList;
        }

        /**
         * @return the mCaCode
         */
        public int getCa() {
            return mCaCode;
        }

        /**
         * @return the mDn
         */
        public String getDn() {
            return mDn;
        }

        /**
         * @return the mValidityCheck
         */
        public boolean getValidityCheck() {
            return mValidityCheck;
        }

        /**
         * @param authenticatorType the authenticator type to add
         */
        public void addAuthenticatorType(String authenticatorType) {
            // The list is created lazily, so getAuthenticatorTypeList returns null until the first
            // add. Duplicates are kept, and the getter returns this same list, not a copy.
            if (mAuthenticatorTypeList == null) {
                mAuthenticatorTypeList = new ArrayList<>();
            }
            mAuthenticatorTypeList.add(authenticatorType);
        }

        /**
         * @param caCode the mCaCode to set
         */
        public void setCa(int caCode) {
            this.mCaCode = caCode;
        }

        /**
         * @param dn the mDn to set
         */
        public void setDn(String dn) {
            this.mDn = dn;
        }

        /**
         * @param validityCheck the mValidityCheck to set
         */
        public void setValidityCheck(boolean validityCheck) {
            this.mValidityCheck = validityCheck;
        }

    }

}
