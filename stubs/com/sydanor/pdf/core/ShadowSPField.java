// Stand-in for the PDF engine natives of SPField (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = SPField.class, isInAndroidSdk = false)
public class ShadowSPField {
    private static final Pattern FONT_SIZE = Pattern.compile("/\\S+\\s+([0-9.]+)\\s+Tf");

    static PDTerminalField terminal(PdfEngine.Obj f) {
        for (PDTerminalField field : ShadowSPFields.terminals(f.doc.pd)) {
            if (field.getCOSObject() == f.dict) {
                return field;
            }
        }
        return null;
    }

    private static PDTerminalField field(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        return f == null ? null : terminal(f);
    }

    private static PDAnnotationWidget widget(PDTerminalField field) {
        List<PDAnnotationWidget> widgets = field == null ? null : field.getWidgets();
        return widgets == null || widgets.isEmpty() ? null : widgets.get(0);
    }

    private static long changed(long h) {
        PdfEngine.obj(h, "field").doc.modified = true;
        return 0;
    }

    @Implementation
    protected long nativeFieldNext(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        if (f == null) {
            return 0;
        }
        List<PDTerminalField> all = ShadowSPFields.terminals(f.doc.pd);
        for (int i = 0; i + 1 < all.size(); i++) {
            if (all.get(i).getCOSObject() == f.dict) {
                return PdfEngine.handleOf(f.doc, all.get(i + 1).getCOSObject(), "field");
            }
        }
        return 0;
    }

    /** The SPFields.FieldType ordinal. */
    @Implementation
    protected long nativeFieldGetType(long h) {
        PDTerminalField f = field(h);
        if (f instanceof PDPushButton) return 0;
        if (f instanceof PDCheckBox) return 1;
        if (f instanceof PDRadioButton) return 2;
        if (f instanceof PDTextField) return 3;
        if (f instanceof PDComboBox) return 4;
        if (f instanceof PDListBox) return 5;
        if (f instanceof PDSignatureField) return 6;
        return 7;
    }

    @Implementation
    protected String nativeFieldGetName(long h) {
        PDTerminalField f = field(h);
        return f == null ? null : f.getFullyQualifiedName();
    }

    @Implementation
    protected long nativeFieldSetName(long h, String name) {
        PDTerminalField f = field(h);
        if (f == null || name == null) {
            return -1;
        }
        f.setPartialName(name);
        return changed(h);
    }

    /** Choice fields give their selected values joined by ",". */
    @Implementation
    protected String nativeFieldGetValue(long h) {
        PDTerminalField f = field(h);
        if (f instanceof PDChoice) {
            return String.join(",", ((PDChoice) f).getValue());
        }
        return f == null ? null : f.getValueAsString();
    }

    @Implementation
    protected long nativeFieldSetValue(long h, String value) {
        PDTerminalField f = field(h);
        if (f == null || f instanceof PDSignatureField) {
            return -1;
        }
        try {
            synchronized (PdfEngine.obj(h, "field").doc) {
                f.setValue(value);
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return changed(h);
    }

    @Implementation
    protected long nativeFieldGetRect(long h, float[] result) {
        PDAnnotationWidget w = widget(field(h));
        if (w == null || w.getRectangle() == null) {
            return -1;
        }
        PdfEngine.copyRect(PdfEngine.rectOf(w.getCOSObject()), result);
        return 0;
    }

    /** Page of the field's first widget, -1 when it is on no page. */
    @Implementation
    protected int nativeFieldGetPageIndex(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        PDAnnotationWidget w = widget(field(h));
        if (w == null) {
            return -1;
        }
        PDPage page = w.getPage();
        int index = page == null ? -1 : f.doc.pd.getPages().indexOf(page);
        return index >= 0 ? index : PdfEngine.pageOf(f.doc.pd, w.getCOSObject());
    }

    @Implementation
    protected int nativeFieldGetFlags(long h) {
        PDTerminalField f = field(h);
        return f == null ? 0 : f.getFieldFlags();
    }

    @Implementation
    protected int nativeFieldGetWidgetFlags(long h) {
        PDAnnotationWidget w = widget(field(h));
        return w == null ? 0 : w.getAnnotationFlags();
    }

    /** Font size from /DA, alignment from /Q (single-line text centred vertically), /MaxLen. */
    @Implementation
    protected long nativeFieldGetWidgetInfo(long h, SPFieldInfo info) {
        PDTerminalField f = field(h);
        if (f == null || info == null) {
            return -1;
        }
        if (f instanceof PDVariableText) {
            PDVariableText t = (PDVariableText) f;
            Matcher m = FONT_SIZE.matcher(t.getDefaultAppearance() == null ? "" : t.getDefaultAppearance());
            info.mFontsize = m.find() ? Float.parseFloat(m.group(1)) : 0;
            info.mHalign = t.getQ();
        }
        if (f instanceof PDTextField) {
            PDTextField t = (PDTextField) f;
            info.mMaxlen = Math.max(0, t.getMaxLen());
            info.mValign = t.isMultiline() ? 0 : 1;
        } else {
            info.mValign = 1;
        }
        return 0;
    }

    @Implementation
    protected int nativeFieldGetOptLen(long h) {
        PDTerminalField f = field(h);
        return f instanceof PDChoice ? ((PDChoice) f).getOptionsDisplayValues().size() : 0;
    }

    @Implementation
    protected String nativeFieldGetOptString(long h, int index) {
        PDTerminalField f = field(h);
        if (!(f instanceof PDChoice)) {
            return null;
        }
        List<String> options = ((PDChoice) f).getOptionsDisplayValues();
        return index >= 0 && index < options.size() ? options.get(index) : null;
    }

    /** Handle of the signature value (/V) of a signed signature field, 0 when unsigned. */
    @Implementation
    protected long nativeFieldGetSignature(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        PDTerminalField field = field(h);
        if (!(field instanceof PDSignatureField)) {
            return 0;
        }
        COSBase v = PdfEngine.deref(field.getCOSObject().getDictionaryObject(COSName.V));
        return v instanceof COSDictionary ? PdfEngine.handleOf(f.doc, (COSDictionary) v, "signature") : 0;
    }

    /** A check box turns on when it is off and off when it is on (its widgets' states follow). */
    @Implementation
    protected long nativeFieldCheckBtn(long h) {
        PDTerminalField f = field(h);
        if (!(f instanceof PDCheckBox)) {
            return -1;
        }
        try {
            synchronized (PdfEngine.obj(h, "field").doc) {
                if (((PDCheckBox) f).isChecked()) {
                    ((PDCheckBox) f).unCheck();
                } else {
                    ((PDCheckBox) f).check();
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return changed(h);
    }

    /** Removes the field from the form and its widgets from their pages. */
    @Implementation
    protected long nativeFieldDelete(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        PDTerminalField field = field(h);
        if (field == null) {
            return -1;
        }
        synchronized (f.doc) {
            for (PDAnnotationWidget w : field.getWidgets()) {
                int pageIndex = PdfEngine.pageOf(f.doc.pd, w.getCOSObject());
                if (pageIndex >= 0) {
                    COSArray annots = PdfEngine.annots(f.doc.pd.getPage(pageIndex), false);
                    annots.remove(PdfEngine.indexIn(annots, w.getCOSObject()));
                }
            }
            COSDictionary parent = f.dict.getCOSDictionary(COSName.PARENT);
            COSArray siblings = parent != null ? parent.getCOSArray(COSName.KIDS)
                    : f.doc.pd.getDocumentCatalog().getAcroForm(null).getCOSObject().getCOSArray(COSName.FIELDS);
            if (siblings != null && PdfEngine.indexIn(siblings, f.dict) >= 0) {
                siblings.remove(PdfEngine.indexIn(siblings, f.dict));
            }
            f.doc.modified = true;
        }
        PdfEngine.release(h);
        return 0;
    }

    // ---- signature value and signer properties

    private static final COSName ISP = COSName.getPDFName("ISP");

    /** A new, unsigned signature (/V of the signature field); ShadowSPSignature signs it. */
    @Implementation
    protected long nativeFieldCreateSig(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        if (!(field(h) instanceof PDSignatureField)) {
            return 0;
        }
        COSDictionary sig = new COSDictionary();
        sig.setItem(COSName.TYPE, COSName.SIG);
        synchronized (f.doc) {
            f.dict.setItem(COSName.V, sig);
            f.doc.modified = true;
        }
        return PdfEngine.handleOf(f.doc, sig, "signature");
    }

    /** The signer properties (ISPUtils.getISPProperty) kept with the field. */
    @Implementation
    protected long nativeFieldSetPrivateData(long h, String data) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        if (f == null) {
            return -1;
        }
        f.dict.setString(ISP, data);
        return changed(h);
    }

    /** The signer properties set by nativeFieldSetPrivateData, null when none. */
    @Implementation
    protected byte[] nativeFieldGetPrivateData(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        COSBase isp = f == null ? null : f.dict.getDictionaryObject(ISP);
        return isp instanceof COSString ? ((COSString) isp).getBytes() : null;
    }

    /** Removes the signature value (/V): the field stays, unsigned. */
    @Implementation
    protected long nativeFieldClearSignature(long h) {
        PdfEngine.Obj f = PdfEngine.obj(h, "field");
        if (!(field(h) instanceof PDSignatureField) || !f.dict.containsKey(COSName.V)) {
            return -1;
        }
        synchronized (f.doc) {
            f.dict.removeItem(COSName.V);
        }
        return changed(h);
    }

    /** Place among the terminal fields of the signature field whose value is sig, -1 when none. */
    static int indexOfSignature(org.apache.pdfbox.pdmodel.PDDocument pd, COSDictionary sig) {
        List<PDTerminalField> fields = ShadowSPFields.terminals(pd);
        for (int i = 0; i < fields.size(); i++) {
            if (PdfEngine.deref(fields.get(i).getCOSObject().getDictionaryObject(COSName.V)) == sig) {
                return i;
            }
        }
        return -1;
    }
}
