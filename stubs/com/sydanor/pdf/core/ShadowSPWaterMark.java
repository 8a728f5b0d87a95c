// Stand-in for the PDF engine natives of SPWaterMark (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * A text watermark is a Watermark annotation named by /NM whose appearance draws the text over the
 * page's crop box (base size 36 pt times scale; align bits 1/2/4 left/centre/right, 8/16/32
 * top/middle/bottom; offsets in points; rotation in degrees about the text's centre). Annotations
 * are drawn over the page content, so "bottom" watermarks are drawn on top as well.
 */
@Implements(value = SPWaterMark.class, isInAndroidSdk = false)
public class ShadowSPWaterMark {
    private static final float BASE_SIZE = 36f;

    @Implementation
    protected int nativeWaterMarkAddText(long docHandle, long pageHandle, String fontPath, int align, float offsetX,
                                         float offsetY, int rotate, float alpha, boolean isBottom, float scale,
                                         String text, String name, int textAlign, boolean underline) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        if (p == null || p.doc.pd == null || p.doc != PdfEngine.doc(docHandle)) {
            return -1;
        }
        return add(p.doc, p.index, fontPath, align, offsetX, offsetY, rotate, alpha, scale, text, name, textAlign,
                underline);
    }

    @Implementation
    protected int nativeWaterMarkAddTextInDocument(long docHandle, String fontPath, int align, float offsetX,
                                                   float offsetY, int rotate, float alpha, boolean isBottom,
                                                   float scale, String text, String name, int textAlign,
                                                   boolean underline) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null) {
            return -1;
        }
        for (int i = 0; i < d.pd.getNumberOfPages(); i++) {
            if (add(d, i, fontPath, align, offsetX, offsetY, rotate, alpha, scale, text, name, textAlign,
                    underline) != 0) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected int nativeWaterMarkDelete(long pageHandle, String name) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        if (p == null || p.doc.pd == null || name == null) {
            return -1;
        }
        synchronized (p.doc) {
            COSArray annots = PdfEngine.annots(p.doc.pd.getPage(p.index), false);
            boolean removed = false;
            for (int i = annots == null ? -1 : annots.size() - 1; i >= 0; i--) {
                COSBase b = PdfEngine.deref(annots.get(i));
                if (b instanceof COSDictionary && "Watermark".equals(((COSDictionary) b).getNameAsString(COSName.SUBTYPE))
                        && name.equals(((COSDictionary) b).getString(COSName.NM))) {
                    annots.remove(i);
                    removed = true;
                }
            }
            p.doc.modified |= removed;
            return removed ? 0 : -1;
        }
    }

    private static int add(PdfEngine.Doc d, int pageIndex, String fontPath, int align, float offsetX, float offsetY,
                           int rotate, float alpha, float scale, String text, String name, int textAlign,
                           boolean underline) {
        synchronized (d) {
            try {
                PDPage page = d.pd.getPage(pageIndex);
                PDRectangle crop = page.getCropBox();
                PDFont font = fontPath != null && new File(fontPath).isFile()
                        ? PDType0Font.load(d.pd, new File(fontPath))
                        : new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                float size = BASE_SIZE * (scale > 0 ? scale : 1);
                String[] lines = text.split("\n");
                float[] widths = new float[lines.length];
                float blockW = 0;
                for (int i = 0; i < lines.length; i++) {
                    widths[i] = font.getStringWidth(lines[i]) / 1000 * size;
                    blockW = Math.max(blockW, widths[i]);
                }
                float lineH = size * 1.2f;
                float blockH = lineH * lines.length;
                float x = (align & 1) != 0 ? crop.getLowerLeftX() : (align & 4) != 0
                        ? crop.getUpperRightX() - blockW : crop.getLowerLeftX() + (crop.getWidth() - blockW) / 2;
                float y = (align & 8) != 0 ? crop.getUpperRightY() - blockH : (align & 32) != 0
                        ? crop.getLowerLeftY() : crop.getLowerLeftY() + (crop.getHeight() - blockH) / 2;
                x += offsetX;
                y += offsetY;

                PDAppearanceStream ap = new PDAppearanceStream(d.pd);
                ap.setBBox(crop);
                ap.setResources(new PDResources());
                try (PDPageContentStream cs = new PDPageContentStream(d.pd, ap)) {
                    PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                    gs.setNonStrokingAlphaConstant(alpha);
                    gs.setStrokingAlphaConstant(alpha);
                    cs.setGraphicsStateParameters(gs);
                    float cx = x + blockW / 2, cy = y + blockH / 2;
                    Matrix m = Matrix.getTranslateInstance(cx, cy);
                    m.concatenate(Matrix.getRotateInstance(Math.toRadians(rotate), 0, 0));
                    m.concatenate(Matrix.getTranslateInstance(-cx, -cy));
                    cs.transform(m);
                    for (int i = 0; i < lines.length; i++) {
                        float lx = textAlign == 1 ? x : textAlign == 3 ? x + blockW - widths[i]
                                : x + (blockW - widths[i]) / 2;
                        float ly = y + blockH - lineH * (i + 1) + (lineH - size);
                        cs.beginText();
                        cs.setFont(font, size);
                        cs.newLineAtOffset(lx, ly);
                        cs.showText(lines[i]);
                        cs.endText();
                        if (underline) {
                            cs.setLineWidth(size / 18);
                            cs.moveTo(lx, ly - size / 10);
                            cs.lineTo(lx + widths[i], ly - size / 10);
                            cs.stroke();
                        }
                    }
                }
                COSDictionary a = new COSDictionary();
                a.setItem(COSName.TYPE, COSName.ANNOT);
                a.setName(COSName.SUBTYPE, "Watermark");
                a.setString(COSName.NM, name);
                a.setInt(COSName.F, 4);
                a.setItem(COSName.RECT, crop.getCOSArray());
                a.setItem(COSName.P, page.getCOSObject());
                PDAppearanceDictionary apd = new PDAppearanceDictionary();
                apd.setNormalAppearance(ap);
                a.setItem(COSName.AP, apd);
                PdfEngine.annots(page, true).add(a);
                d.modified = true;
                return 0;
            } catch (IOException | IllegalArgumentException e) {
                return -1;
            }
        }
    }
}
