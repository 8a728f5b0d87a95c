// Stand-in for the PDF engine natives of SPFields (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(value = SPFields.class, isInAndroidSdk = false)
public class ShadowSPFields {

    /** The terminal fields of the form, in field tree order. */
    static List<PDTerminalField> terminals(PDDocument pd) {
        List<PDTerminalField> list = new ArrayList<PDTerminalField>();
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm(null);
        if (form != null) {
            for (PDField f : form.getFieldTree()) {
                if (f instanceof PDTerminalField) {
                    list.add((PDTerminalField) f);
                }
            }
        }
        return list;
    }

    @Implementation
    protected long nativeFieldsLoad(long docHandle) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null) {
            return 0;
        }
        List<PDTerminalField> fields = terminals(d.pd);
        return fields.isEmpty() ? 0 : PdfEngine.handleOf(d, fields.get(0).getCOSObject(), "field");
    }

    /** Signature fields holding a signature value. */
    @Implementation
    protected long nativeFieldsSignatureCount(long docHandle) {
        PDDocument pd = PdfEngine.pd(docHandle);
        long n = 0;
        for (PDTerminalField f : pd == null ? new ArrayList<PDTerminalField>() : terminals(pd)) {
            if (f instanceof PDSignatureField && ((PDSignatureField) f).getSignature() != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * A new field of the SPFields.FieldType ordinal, named "Field" + number, with one widget that
     * SPPage.addField puts on a page.
     */
    @Implementation
    protected long nativeFieldsCreate(long docHandle, int type) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null) {
            return 0;
        }
        synchronized (d) {
            PDAcroForm form = d.pd.getDocumentCatalog().getAcroForm(null);
            if (form == null) {
                form = new PDAcroForm(d.pd);
                PDResources dr = new PDResources();
                dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
                form.setDefaultResources(dr);
                form.setDefaultAppearance("/Helv 0 Tf 0 g");
                d.pd.getDocumentCatalog().setAcroForm(form);
            }
            PDTerminalField field;
            switch (type) {
                case 0: field = new PDPushButton(form); break;
                case 1: field = new PDCheckBox(form); break;
                case 2: field = new PDRadioButton(form); break;
                case 3: field = new PDTextField(form); break;
                case 4: field = new PDComboBox(form); break;
                case 5: field = new PDListBox(form); break;
                case 6: field = new PDSignatureField(form); break;
                default: return 0;
            }
            if (field instanceof PDSignatureField) {
                form.setSignaturesExist(true);
                form.setAppendOnly(true);
            } else {
                field.setPartialName("Field" + (terminals(d.pd).size() + 1));
            }
            if (field instanceof PDTextField) {
                ((PDTextField) field).setDefaultAppearance("/Helv 12 Tf 0 g");
            }
            List<PDAnnotationWidget> widgets = field.getWidgets();
            if (widgets.isEmpty()) {
                field.setWidgets(java.util.Collections.singletonList(new PDAnnotationWidget()));
            }
            if (field instanceof PDCheckBox) {
                try {
                    checkBoxStates(d.pd, field.getWidgets().get(0));
                } catch (IOException e) {
                    return 0;
                }
            }
            COSArray fields = form.getCOSObject().getCOSArray(COSName.FIELDS);
            if (fields == null) {
                fields = new COSArray();
                form.getCOSObject().setItem(COSName.FIELDS, fields);
            }
            fields.add(field.getCOSObject());
            d.modified = true;
            return PdfEngine.handleOf(d, field.getCOSObject(), "field");
        }
    }

    /**
     * A new check box's on state "Yes" (a box with a tick) and its state Off (the empty box), drawn
     * in a 20 x 20 box that the widget's rect scales; the box starts off.
     */
    private static void checkBoxStates(PDDocument pd, PDAnnotationWidget widget) throws IOException {
        COSDictionary states = new COSDictionary();
        states.setItem(COSName.getPDFName("Yes"), box(pd, "2 w 4 10 m 8 5 l 16 15 l S\n"));
        states.setItem(COSName.Off, box(pd, ""));
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.getCOSObject().setItem(COSName.N, states);
        widget.setAppearance(ap);
        widget.setAppearanceState("Off");
    }

    private static PDAppearanceStream box(PDDocument pd, String mark) throws IOException {
        PDAppearanceStream s = new PDAppearanceStream(pd);
        s.setBBox(new PDRectangle(20, 20));
        OutputStream out = s.getCOSObject().createOutputStream();
        try {
            out.write(("0 G 1 w 0.5 0.5 19 19 re S\n" + mark).getBytes(StandardCharsets.ISO_8859_1));
        } finally {
            out.close();
        }
        return s;
    }

}
