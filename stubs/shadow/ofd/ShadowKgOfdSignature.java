// Stand-in for the OFD engine natives of KgOfdSignature (not served): reads Signatures.xml, each Signature.xml and its SignedValue.dat (GB/T 38540) through OfdEngine, and verifies them.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdSignature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

@Implements(value = KgOfdSignature.class, isInAndroidSdk = false)
public class ShadowKgOfdSignature {

    private static String info(long sigHandle, String name, String attr) {
        Element e = OfdEngine.signatureInfo(sigHandle, name);
        return e == null ? null : attr == null ? OfdEngine.text(e) : e.getAttribute(attr);
    }

    @Implementation
    protected long getSignNext(long docHandle, long sigHandle) {
        return OfdEngine.signatureStep(sigHandle, 1);
    }

    @Implementation
    protected String getSignMethod(long docHandle, long sigHandle) {
        return info(sigHandle, "SignatureMethod", null);
    }

    @Implementation
    protected String getCompany(long docHandle, long sigHandle) {
        return info(sigHandle, "Provider", "Company");
    }

    @Implementation
    protected long getSignPrev(long docHandle, long sigHandle) {
        return OfdEngine.signatureStep(sigHandle, -1);
    }

    /** 0 when the signed parts are unchanged and the signature value verifies, -1 otherwise. */
    @Implementation
    protected long verify(long docHandle, long sigHandle, int certLen) {
        return OfdEngine.verify(sigHandle);
    }

    @Implementation
    protected String getSigner(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "Signer");
    }

    @Implementation
    protected String getSignedDate(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "SignedDate");
    }

    /** The seal's name. */
    @Implementation
    protected String getName(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "Name");
    }

    /** The list entry's Type (Seal or Sign). */
    @Implementation
    protected String getType(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "Type");
    }

    /** The SES_Signature's version. */
    @Implementation
    protected String getVersion(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "Version");
    }

    /** The seal's identifier (esID). */
    @Implementation
    protected String getFlag(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "Flag");
    }

    /** The seal's validity, yyyyMMddHHmmssZ. */
    @Implementation
    protected String getStartDate(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "StartDate");
    }

    @Implementation
    protected String getEndDate(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "EndDate");
    }

    /** The signer certificate (DER). */
    @Implementation
    protected byte[] getCertData(long docHandle, long sigHandle) {
        return (byte[]) OfdEngine.signatureDetail(sigHandle, "Cert");
    }

    /** The Provider's Version (the signing component). */
    @Implementation
    protected String getLibversion(long docHandle, long sigHandle) {
        return (String) OfdEngine.signatureDetail(sigHandle, "LibVersion");
    }
}
