// Stand-in for the PDF engine natives of SPSignature (libistylepdfengine, not served): Robolectric shadow signing with Apache PDFBox, calling back IAppPDFView for the signature value.
package com.sydanor.pdf.core;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A signature is the /V dictionary of a signature field. Saving signs the document incrementally:
 * the engine reserves /Contents (size from IAppPDFView.getPDFSignatureLength()), and hands the
 * signed byte range to IAppPDFView.pdfSignature(byte[]) as the library does through JNI: PKCS#7
 * (adbe.pkcs7.sha1) gets its SHA-1 digest and its answer is embedded at once; SM2 gets the bytes
 * themselves and its signature comes later through nativeSigMergeSignature.
 */
@Implements(value = SPSignature.class, isInAndroidSdk = false)
public class ShadowSPSignature {
    static final String VIEW_CLASS = "com.almetix.iapppdf.ui.viewer.IAppPDFView";
    static final COSName GM_FILTER = COSName.getPDFName("GM.PKILite");
    static final COSName GM_SUB_FILTER = COSName.getPDFName("GM.sm2seal");

    /** An SM2 signature saved with room for its value, waiting for nativeSigMergeSignature. */
    static final class Pending {
        final PdfEngine.Doc doc;
        final PDDocument signing;
        final ExternalSigningSupport external;
        final ByteArrayOutputStream out;
        final String target;

        Pending(PdfEngine.Doc doc, PDDocument signing, ExternalSigningSupport external, ByteArrayOutputStream out,
                String target) {
            this.doc = doc;
            this.signing = signing;
            this.external = external;
            this.out = out;
            this.target = target;
        }
    }

    private static final Map<Long, Pending> PENDING = new HashMap<Long, Pending>();

    private static PdfEngine.Obj sig(long h) {
        return PdfEngine.obj(h, "signature");
    }

    private static long set(long h, COSName key, String value) {
        PdfEngine.Obj s = sig(h);
        if (s == null) {
            return -1;
        }
        s.dict.setString(key, value);
        s.doc.modified = true;
        return 0;
    }

    @Implementation
    protected long nativeSigSetName(long h, String name) {
        return set(h, COSName.NAME, name);
    }

    @Implementation
    protected long nativeSigSetLocation(long h, String location) {
        return set(h, COSName.LOCATION, location);
    }

    @Implementation
    protected long nativeSigSetGMFilter(long h) {
        PdfEngine.Obj s = sig(h);
        if (s == null) {
            return -1;
        }
        s.dict.setItem(COSName.FILTER, GM_FILTER);
        s.dict.setItem(COSName.SUB_FILTER, GM_SUB_FILTER);
        return 0;
    }

    @Implementation
    protected String nativeSigGetSubFilter(long h) {
        PdfEngine.Obj s = sig(h);
        return s == null ? "" : String.valueOf(s.dict.getNameAsString(COSName.SUB_FILTER));
    }

    @Implementation
    protected int[] nativeSigGetByteRange(long h) {
        PdfEngine.Obj s = sig(h);
        return s == null ? null : new PDSignature(s.dict).getByteRange();
    }

    @Implementation
    protected byte[] nativeSigGetSignatureContent(long h) {
        PdfEngine.Obj s = sig(h);
        COSBase contents = s == null ? null : s.dict.getDictionaryObject(COSName.CONTENTS);
        return contents instanceof COSString ? ((COSString) contents).getBytes() : null;
    }

    @Implementation
    protected long nativeSigFree(long h) {
        synchronized (PENDING) {
            PENDING.remove(h);
        }
        return 0;
    }

    @Implementation
    protected long nativeSigSavePKCS7(long h, String path, String password) {
        return save(h, path, false);
    }

    @Implementation
    protected long nativeSigSaveSM2(long h) {
        return save(h, "", true);
    }

    /** Writes the SM2 signature value into the room left by nativeSigSaveSM2 and saves. */
    @Implementation
    protected long nativeSigMergeSignature(long h, byte[] signature) {
        Pending p;
        synchronized (PENDING) {
            p = PENDING.remove(h);
        }
        if (p == null || signature == null) {
            return -1;
        }
        try {
            p.external.setSignature(signature);
            return finish(p.doc, p.signing, p.out, p.target);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private long save(long h, String path, boolean sm2) {
        PdfEngine.Obj s = sig(h);
        String target = path == null || path.isEmpty() ? (s == null ? null : s.doc.path) : path;
        if (s == null || target == null) {
            return -1;
        }
        synchronized (s.doc) {
            try {
                // the document as it is now (with the new field), then signed incrementally
                ByteArrayOutputStream current = new ByteArrayOutputStream();
                s.doc.pd.save(current);
                PDDocument signing = Loader.loadPDF(current.toByteArray());
                PDSignature signature = findSignature(signing, ShadowSPField.nameOfSignature(s.doc.pd, s.dict));
                if (signature == null) {
                    signing.close();
                    return -1;
                }
                if (!sm2) {
                    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                    signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1);
                }
                signature.setSignDate(Calendar.getInstance());
                SignatureOptions options = new SignatureOptions();
                options.setPreferredSignatureSize(((Number) callView("getPDFSignatureLength")).intValue());
                signing.addSignature(signature, options);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ExternalSigningSupport external = signing.saveIncrementalForExternalSigning(out);
                byte[] content = readAll(external.getContent());
                options.close();
                if (sm2) {
                    // the value comes back from Java through mergeSignature
                    callView("pdfSignature", content);
                    synchronized (PENDING) {
                        PENDING.put(h, new Pending(s.doc, signing, external, out, target));
                    }
                    return 0;
                }
                byte[] value = (byte[]) callView("pdfSignature", MessageDigest.getInstance("SHA-1").digest(content));
                if (value == null) {
                    signing.close();
                    return -1;
                }
                external.setSignature(value);
                return finish(s.doc, signing, out, target);
            } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                return -1;
            }
        }
    }

    /** The signature of the reloaded document that belongs to the field of the given name. */
    private static PDSignature findSignature(PDDocument signing, String fieldName) {
        for (PDField field : signing.getDocumentCatalog().getAcroForm(null).getFieldTree()) {
            if (field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() != null
                    && field.getPartialName() != null && field.getPartialName().equals(fieldName)) {
                return ((PDSignatureField) field).getSignature();
            }
        }
        return null;
    }

    /** Writes the signed file and makes it the engine's document. */
    private static long finish(PdfEngine.Doc doc, PDDocument signing, ByteArrayOutputStream out, String target)
            throws IOException {
        signing.close();
        byte[] signed = out.toByteArray();
        FileOutputStream file = new FileOutputStream(new File(target));
        try {
            file.write(signed);
        } finally {
            file.close();
        }
        synchronized (doc) {
            if (target.equals(doc.path)) {
                PDDocument old = doc.pd;
                doc.pd = Loader.loadPDF(signed);
                doc.objectHandles.clear();
                doc.modified = false;
                old.close();
            }
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** The up-call of the library into the viewer's static signing methods. */
    private static Object callView(String method, Object... args) {
        try {
            Class<?> view = Class.forName(VIEW_CLASS, true, ShadowSPSignature.class.getClassLoader());
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = byte[].class;
            }
            return view.getMethod(method, types).invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
