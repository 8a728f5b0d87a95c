// Stand-in for the OFD engine natives of KgOfdSignature (not served): reads Signatures.xml and each Signature.xml through OfdEngine.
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
    protected long getSignPrev(long docHandle, long sigHandle) {
        return OfdEngine.signatureStep(sigHandle, -1);
    }

    @Implementation
    protected String getType(long docHandle, long sigHandle) {
        return info(sigHandle, null, "Type");
    }

    @Implementation
    protected String getSignMethod(long docHandle, long sigHandle) {
        return info(sigHandle, "SignatureMethod", null);
    }

    @Implementation
    protected String getSignedDate(long docHandle, long sigHandle) {
        return info(sigHandle, "SignatureDateTime", null);
    }

    @Implementation
    protected String getCompany(long docHandle, long sigHandle) {
        return info(sigHandle, "Provider", "Company");
    }

    @Implementation
    protected String getLibversion(long docHandle, long sigHandle) {
        return info(sigHandle, "Provider", "Version");
    }
}
