// Stand-in for the OFD engine libraries gnustl_shared, KGDoc.Fix and oes (not served): reads, draws and edits the OFD zip of XML itself.
package shadow.ofd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSealInfo;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.ireader.core.KgOfdAnnotSubType;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Engine state lives in one map from handle to object, like the native engine's pointers: documents,
 * loaded pages, annotations, outline and custom tag nodes, signatures, searches and pixmaps.
 * Coordinates are OFD page units (millimetres), rectangles left, top, right, bottom.
 * The entry points are synchronized: pages render on background threads while the main thread
 * searches or edits, and the parsed XML may not be read by two threads at once.
 */
public final class OfdEngine {
    static final String NS = "http://www.ofdspec.org/2016";
    private static final Map<Long, Object> HANDLES = new HashMap<>();
    private static final Map<Object, Long> KEYS = new IdentityHashMap<>();
    private static long nextHandle = 1;

    private OfdEngine() {
    }

    // ---- handles

    static synchronized long put(Object o) {
        Long h = KEYS.get(o);
        if (h == null) {
            h = nextHandle++;
            HANDLES.put(h, o);
            KEYS.put(o, h);
        }
        return h;
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> T get(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        return type.isInstance(o) ? (T) o : null;
    }

    static synchronized long drop(long h) {
        Object o = HANDLES.remove(h);
        if (o == null) {
            return -1;
        }
        KEYS.remove(o);
        return 0;
    }

    // ---- model

    static final class Doc {
        String name;
        String fontDir;
        ByteArrayOutputStream incoming;
        final LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        final Map<String, Document> xml = new HashMap<>();
        final Set<String> dirty = new HashSet<>();
        String docRoot;
        final List<String[]> pages = new ArrayList<>(); // {ID, content path}
        boolean loaded;
    }

    static final class PageRef {
        final Doc doc;
        final int pageNo;

        PageRef(Doc doc, int pageNo) {
            this.doc = doc;
            this.pageNo = pageNo;
        }
    }

    static final class Annot {
        final Doc doc;
        final Element el;

        Annot(Doc doc, Element el) {
            this.doc = doc;
            this.el = el;
        }
    }

    static final class Node2 {
        final Doc doc;
        final Element el;
        final List<Element> roots;

        Node2(Doc doc, Element el, List<Element> roots) {
            this.doc = doc;
            this.el = el;
            this.roots = roots;
        }
    }

    static final class Pixmap {
        final int width;
        final int height;
        final byte[] samples;

        Pixmap(Bitmap bitmap) {
            // Laid out the way KgOfdDocument reads it: into a bitmap made with Config.ARGB_4444.
            Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
            if (target.getConfig() == Bitmap.Config.ARGB_4444) {
                target = bitmap.copy(Bitmap.Config.ARGB_4444, false);
            } else {
                new Canvas(target).drawBitmap(bitmap, 0, 0, null);
            }
            ByteBuffer buffer = ByteBuffer.allocate(target.getByteCount());
            target.copyPixelsToBuffer(buffer);
            width = target.getWidth();
            height = target.getHeight();
            samples = buffer.array();
        }
    }

    static final class Search {
        final List<float[]> glyphs;
        final List<int[]> hits = new ArrayList<>();
        int current;

        Search(List<float[]> glyphs) {
            this.glyphs = glyphs;
        }
    }

    static final class Highlight {
        final float[] record;
        long next;

        Highlight(float[] record) {
            this.record = record;
        }
    }

    // ---- open, stream, save

    public static synchronized long openFile(String name, String fontDir) {
        try {
            Doc doc = new Doc();
            doc.name = name;
            doc.fontDir = fontDir;
            load(doc, Files.readAllBytes(new File(name).toPath()));
            return put(doc);
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized long urlOpen(String name, String fontDir) {
        Doc doc = new Doc();
        doc.name = name;
        doc.fontDir = fontDir;
        doc.incoming = new ByteArrayOutputStream();
        return put(doc);
    }

    public static synchronized long urlAppendData(long h, byte[] content, long size) {
        Doc doc = get(h, Doc.class);
        if (doc == null || doc.incoming == null) {
            return -1;
        }
        doc.incoming.write(content, 0, (int) Math.min(size, content.length));
        return 0;
    }

    public static synchronized long urlDownloadFinished(long h) {
        Doc doc = get(h, Doc.class);
        if (doc == null || doc.incoming == null) {
            return -1;
        }
        try {
            load(doc, doc.incoming.toByteArray());
            doc.incoming = null;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized byte[] urlGetContent(long h) {
        Doc doc = get(h, Doc.class);
        if (doc == null) {
            return null;
        }
        if (!doc.loaded) {
            return doc.incoming == null ? new byte[0] : doc.incoming.toByteArray();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeZip(doc, out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized long saveAs(long h, String path) {
        Doc doc = get(h, Doc.class);
        if (doc == null || !doc.loaded || path == null) {
            return -1;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeZip(doc, bytes);
            OutputStream out = new FileOutputStream(path);
            try {
                bytes.writeTo(out);
            } finally {
                out.close();
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized long save(long h) {
        Doc doc = get(h, Doc.class);
        return doc == null ? -1 : saveAs(h, doc.name);
    }

    public static synchronized int pageCount(long h) {
        Doc doc = get(h, Doc.class);
        return doc == null ? 0 : doc.pages.size();
    }

    private static void load(Doc doc, byte[] data) throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = zip.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    doc.entries.put(e.getName().startsWith("/") ? e.getName().substring(1) : e.getName(), out.toByteArray());
                }
            }
        } finally {
            zip.close();
        }
        Element body = child(xml(doc, "OFD.xml").getDocumentElement(), "DocBody");
        doc.docRoot = resolve("OFD.xml", text(child(body, "DocRoot")));
        Element pages = child(xml(doc, doc.docRoot).getDocumentElement(), "Pages");
        for (Element p : children(pages, "Page")) {
            doc.pages.add(new String[]{p.getAttribute("ID"), resolve(doc.docRoot, p.getAttribute("BaseLoc"))});
        }
        doc.loaded = true;
    }

    /** Writes the changed XML back into the package entries. */
    static void flush(Doc doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        for (String path : doc.dirty) {
            ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc.xml.get(path)), new StreamResult(xmlOut));
            doc.entries.put(path, xmlOut.toByteArray());
        }
        doc.dirty.clear();
    }

    private static void writeZip(Doc doc, OutputStream out) throws Exception {
        flush(doc);
        ZipOutputStream zip = new ZipOutputStream(out);
        for (Map.Entry<String, byte[]> e : doc.entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(e.getKey()));
            zip.write(e.getValue());
            zip.closeEntry();
        }
        zip.finish();
    }

    // ---- XML helpers

    static Document xml(Doc doc, String path) throws Exception {
        Document d = doc.xml.get(path);
        if (d == null) {
            byte[] data = doc.entries.get(path);
            if (data == null) {
                throw new IllegalStateException("no " + path + " in the package");
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            d = f.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(data)));
            doc.xml.put(path, d);
        }
        return d;
    }

    static Document newXml(Doc doc, String path, String rootName) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        d.appendChild(d.createElementNS(NS, "ofd:" + rootName));
        doc.xml.put(path, d);
        doc.entries.put(path, new byte[0]);
        doc.dirty.add(path);
        return d;
    }

    static String resolve(String base, String ref) {
        ref = ref.trim();
        if (ref.startsWith("/")) {
            return ref.substring(1);
        }
        int slash = base.lastIndexOf('/');
        return slash < 0 ? ref : base.substring(0, slash + 1) + ref;
    }

    static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(name(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (name == null || name.equals(name(n)))) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    static Element add(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElementNS(NS, "ofd:" + name);
        parent.appendChild(e);
        return e;
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    static float[] numbers(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new float[0];
        }
        String[] parts = s.trim().split("\\s+");
        float[] f = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            f[i] = Float.parseFloat(parts[i]);
        }
        return f;
    }

    static String join(float... values) {
        StringBuilder sb = new StringBuilder();
        for (float v : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(v == (long) v ? String.valueOf((long) v) : String.valueOf(v));
        }
        return sb.toString();
    }

    static void touch(Doc doc, Node n) {
        for (Map.Entry<String, Document> e : doc.xml.entrySet()) {
            if (e.getValue() == n.getOwnerDocument()) {
                doc.dirty.add(e.getKey());
            }
        }
    }

    /** Next free object ID of the document, from CommonData/MaxUnitID. */
    static String newId(Doc doc) throws Exception {
        Element common = child(xml(doc, doc.docRoot).getDocumentElement(), "CommonData");
        Element max = child(common, "MaxUnitID");
        if (max == null) {
            max = add(common, "MaxUnitID");
            max.setTextContent("1000");
        }
        String id = String.valueOf(Long.parseLong(text(max)) + 1);
        max.setTextContent(id);
        doc.dirty.add(doc.docRoot);
        return id;
    }

    static String quietId(Doc doc) {
        try {
            return newId(doc);
        } catch (Exception e) {
            return "0";
        }
    }

    // ---- pages

    public static synchronized float[] pageRect(long h, int pageNo) {
        Doc doc = get(h, Doc.class);
        if (doc == null || pageNo < 1 || pageNo > doc.pages.size()) {
            return null;
        }
        try {
            return pageBox(doc, pageNo);
        } catch (Exception e) {
            return null;
        }
    }

    static float[] pageBox(Doc doc, int pageNo) throws Exception {
        Element area = child(content(doc, pageNo).getDocumentElement(), "Area");
        if (area == null) {
            area = child(child(xml(doc, doc.docRoot).getDocumentElement(), "CommonData"), "PageArea");
        }
        float[] box = numbers(text(child(area, "PhysicalBox")));
        return box.length == 4 ? box : new float[]{0, 0, 210, 297};
    }

    static Document content(Doc doc, int pageNo) throws Exception {
        return xml(doc, doc.pages.get(pageNo - 1)[1]);
    }

    public static synchronized long loadPage(long h, int pageNo) {
        Doc doc = get(h, Doc.class);
        if (doc == null || pageNo < 1 || pageNo > doc.pages.size()) {
            return 0;
        }
        return put(new PageRef(doc, pageNo));
    }

    /** Objects of the page content with their boundary, in drawing order. */
    static List<Element> objects(Element parent, List<Element> out) {
        for (Element e : children(parent, null)) {
            String n = name(e);
            if (n.equals("Layer") || n.equals("PageBlock") || n.equals("Content")) {
                objects(e, out);
            } else if (n.endsWith("Object")) {
                out.add(e);
            }
        }
        return out;
    }

    // ---- drawing

    public static synchronized long renderPage(long pageHandle, int[] rect, float zoom) {
        PageRef page = get(pageHandle, PageRef.class);
        if (page == null || rect == null || zoom <= 0) {
            return 0;
        }
        try {
            // The rect is in page units, clipped to the page: the viewer's tiles lie within it, while
            // pageToBitmap hands the page's size in view pixels with its pixels per unit as zoom.
            float[] box = pageBox(page.doc, page.pageNo);
            int w = Math.max(1, Math.round((Math.min(rect[2], box[2]) - rect[0]) * zoom));
            int h = Math.max(1, Math.round((Math.min(rect[3], box[3]) - rect[1]) * zoom));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.scale(zoom, zoom);
            canvas.translate(-rect[0], -rect[1]);
            Doc doc = page.doc;
            // Only the page's own Content is drawn. A Template that the page names, which the OFD
            // standard draws together with the page, is never read.
            for (Element o : objects(content(doc, page.pageNo).getDocumentElement(), new ArrayList<Element>())) {
                draw(doc, canvas, o);
            }
            for (Element a : pageAnnots(doc, page.pageNo, false)) {
                Element ap = child(a, "Appearance");
                if (!"false".equals(a.getAttribute("Visible")) && ap != null) {
                    float[] b = numbers(ap.getAttribute("Boundary"));
                    canvas.save();
                    canvas.translate(b[0], b[1]);
                    for (Element o : objects(ap, new ArrayList<Element>())) {
                        draw(doc, canvas, o);
                    }
                    canvas.restore();
                }
            }
            for (Element entry : signatureEntries(doc)) {
                Sig sig = doc.entries.containsKey(resolve(resPath(doc, entry), entry.getAttribute("BaseLoc"))) ? sig(doc, entry) : null;
                for (Element stamp : sig == null ? new ArrayList<Element>() : children(child(sig.root, "SignedInfo"), "StampAnnot")) {
                    byte[] pic = sig.ses == null ? null : seal(sig).getPicData();
                    Bitmap image = pic == null ? null : BitmapFactory.decodeByteArray(pic, 0, pic.length);
                    float[] b = numbers(stamp.getAttribute("Boundary"));
                    if (image != null && stamp.getAttribute("PageRef").equals(doc.pages.get(page.pageNo - 1)[0])) {
                        canvas.drawBitmap(image, null, new RectF(b[0], b[1], b[0] + b[2], b[1] + b[3]), null);
                    }
                }
            }
            return put(new Pixmap(bitmap));
        } catch (Exception e) {
            return 0;
        }
    }

    static int color(Element colorEl, int fallback, Element obj) {
        int alpha = obj.hasAttribute("Alpha") ? Integer.parseInt(obj.getAttribute("Alpha")) : 255;
        // The colour's ColorSpace is not read, so Value is always taken as R G B from 0 to 255. A
        // one-number Gray value gets the fallback colour, and a CMYK value has its first three
        // numbers read as RGB. The OFD standard reads Value in the named colour space.
        float[] v = colorEl == null ? new float[0] : numbers(colorEl.getAttribute("Value"));
        if (v.length < 3) {
            return Color.argb(alpha, Color.red(fallback), Color.green(fallback), Color.blue(fallback));
        }
        return Color.argb(alpha, (int) v[0], (int) v[1], (int) v[2]);
    }

    static void draw(Doc doc, Canvas canvas, Element o) throws Exception {
        float[] b = numbers(o.getAttribute("Boundary"));
        if (b.length < 4) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String kind = name(o);
        if (kind.equals("TextObject")) {
            paint.setColor(color(child(o, "FillColor"), Color.BLACK, o));
            paint.setTextSize(o.hasAttribute("Size") ? Float.parseFloat(o.getAttribute("Size")) : 3.5f);
            paint.setTypeface(typeface(doc, o.getAttribute("Font")));
            // A text code without DeltaX is drawn whole, so the face's own advances and kerning apply.
            int at = 0;
            List<float[]> glyphs = glyphs(o, paint);
            for (Element code : children(o, "TextCode")) {
                String s = code.getTextContent();
                if (!s.isEmpty() && code.getAttribute("DeltaX").trim().isEmpty()) {
                    float[] g = glyphs.get(at);
                    canvas.drawText(s, g[2], g[3] + g[5], paint);
                } else {
                    for (int i = 0; i < s.length(); i++) {
                        float[] g = glyphs.get(at + i);
                        canvas.drawText(s, i, i + 1, g[2], g[3] + g[5], paint);
                    }
                }
                at += s.length();
            }
        } else if (kind.equals("PathObject")) {
            // Only the boundary's offset is applied. The object's CTM and any Clips, which the OFD
            // standard applies to the path, are not read.
            Path path = path(text(child(o, "AbbreviatedData")));
            path.offset(b[0], b[1]);
            if ("true".equals(o.getAttribute("Fill"))) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color(child(o, "FillColor"), Color.TRANSPARENT, o));
                canvas.drawPath(path, paint);
            }
            if (!"false".equals(o.getAttribute("Stroke"))) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(o.hasAttribute("LineWidth") ? Float.parseFloat(o.getAttribute("LineWidth")) : 0.353f);
                paint.setColor(color(child(o, "StrokeColor"), Color.BLACK, o));
                canvas.drawPath(path, paint);
            }
        } else if (kind.equals("ImageObject")) {
            // The image is stretched to fill the whole Boundary, and its CTM is not read. In the
            // OFD standard the CTM maps the image's unit square into place, so the two agree only
            // for a CTM of "width 0 0 height 0 0", which is what addPicture writes.
            byte[] data = media(doc, o.getAttribute("ResourceID"));
            Bitmap image = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (image != null) {
                canvas.drawBitmap(image, null, new RectF(b[0], b[1], b[0] + b[2], b[1] + b[3]), paint);
            }
        }
    }

    /** OFD AbbreviatedData: S/M x y, L x y, Q x1 y1 x y, B x1 y1 x2 y2 x y, A .. x y, C. */
    static Path path(String data) {
        Path p = new Path();
        String[] t = data.trim().split("\\s+");
        int i = 0;
        try {
            while (i < t.length) {
                String op = t[i++];
                if (op.equals("S") || op.equals("M")) {
                    p.moveTo(f(t[i]), f(t[i + 1]));
                    i += 2;
                } else if (op.equals("L")) {
                    p.lineTo(f(t[i]), f(t[i + 1]));
                    i += 2;
                } else if (op.equals("Q")) {
                    p.quadTo(f(t[i]), f(t[i + 1]), f(t[i + 2]), f(t[i + 3]));
                    i += 4;
                } else if (op.equals("B")) {
                    p.cubicTo(f(t[i]), f(t[i + 1]), f(t[i + 2]), f(t[i + 3]), f(t[i + 4]), f(t[i + 5]));
                    i += 6;
                } else if (op.equals("A")) {
                    // The OFD arc operator's radii, rotation and two flags are skipped, and a
                    // straight line is drawn to its end point. The standard draws an elliptical
                    // arc here.
                    p.lineTo(f(t[i + 5]), f(t[i + 6]));
                    i += 7;
                } else if (op.equals("C")) {
                    p.close();
                }
            }
        } catch (RuntimeException e) {
            // A truncated or foreign path keeps what was read so far.
        }
        return p;
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    static Typeface typeface(Doc doc, String fontId) {
        try {
            String fontName = null;
            for (Element res : resources(doc)) {
                for (Element font : children(child(res, "Fonts"), "Font")) {
                    if (font.getAttribute("ID").equals(fontId)) {
                        fontName = font.getAttribute("FontName");
                    }
                }
            }
            // Only a file named after FontName with one of these extensions in fontDir is tried. A
            // FontFile embedded in the package, which an OFD font may carry, is not read.
            if (fontName != null && doc.fontDir != null) {
                for (String ext : new String[]{".ttf", ".otf", ".ttc"}) {
                    File file = new File(doc.fontDir, fontName + ext);
                    if (file.isFile()) {
                        return Typeface.createFromFile(file);
                    }
                }
            }
        } catch (Exception e) {
            // falls back to the default face
        }
        return Typeface.DEFAULT;
    }

    /** One {char, 0, x, top, width, height} per character of a TextObject, in page units. */
    static List<float[]> glyphs(Element o, Paint paint) {
        List<float[]> out = new ArrayList<>();
        float[] b = numbers(o.getAttribute("Boundary"));
        float size = o.hasAttribute("Size") ? Float.parseFloat(o.getAttribute("Size")) : 3.5f;
        paint.setTextSize(size);
        // Sizes are in millimetres: unhinted metrics keep small sizes true to scale.
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        for (Element code : children(o, "TextCode")) {
            String s = code.getTextContent();
            // Only X, Y and DeltaX of a text code are read. DeltaY, the object's CTM and its
            // reading and character directions, all part of OFD text, are ignored, so every code
            // runs left to right along one baseline.
            float x = b[0] + (code.hasAttribute("X") ? Float.parseFloat(code.getAttribute("X")) : 0);
            float y = b[1] + (code.hasAttribute("Y") ? Float.parseFloat(code.getAttribute("Y")) : size);
            List<Float> deltas = deltas(code.getAttribute("DeltaX"));
            for (int i = 0; i < s.length(); i++) {
                float advance = i < deltas.size() ? deltas.get(i) : paint.measureText(s, i, i + 1);
                out.add(new float[]{s.charAt(i), 0, x, y - size, advance, size});
                x += advance;
            }
        }
        return out;
    }

    static List<Float> deltas(String s) {
        List<Float> out = new ArrayList<>();
        String[] t = s.trim().isEmpty() ? new String[0] : s.trim().split("\\s+");
        for (int i = 0; i < t.length; i++) {
            if (t[i].equals("g") && i + 2 < t.length) {
                int n = Integer.parseInt(t[i + 1]);
                for (int k = 0; k < n; k++) {
                    out.add(Float.parseFloat(t[i + 2]));
                }
                i += 2;
            } else {
                out.add(Float.parseFloat(t[i]));
            }
        }
        return out;
    }

    // ---- resources

    /** The document's resource files (PublicRes, DocumentRes) as {path, root element} pairs. */
    static List<Element> resources(Doc doc) throws Exception {
        List<Element> out = new ArrayList<>();
        Element common = child(xml(doc, doc.docRoot).getDocumentElement(), "CommonData");
        for (Element r : children(common, null)) {
            if (name(r).equals("PublicRes") || name(r).equals("DocumentRes")) {
                out.add(xml(doc, resolve(doc.docRoot, text(r))).getDocumentElement());
            }
        }
        return out;
    }

    static String resPath(Doc doc, Element res) {
        for (Map.Entry<String, Document> e : doc.xml.entrySet()) {
            if (e.getValue() == res.getOwnerDocument()) {
                return e.getKey();
            }
        }
        return doc.docRoot;
    }

    static byte[] media(Doc doc, String id) throws Exception {
        for (Element res : resources(doc)) {
            for (Element m : children(child(res, "MultiMedias"), "MultiMedia")) {
                if (m.getAttribute("ID").equals(id)) {
                    String base = resolve(resPath(doc, res), res.getAttribute("BaseLoc"));
                    return doc.entries.get(resolve(base + "/", text(child(m, "MediaFile"))));
                }
            }
        }
        return null;
    }

    /** The DocumentRes file, made (with a reference in CommonData) when the document has none. */
    static Element documentRes(Doc doc) throws Exception {
        Element common = child(xml(doc, doc.docRoot).getDocumentElement(), "CommonData");
        Element ref = child(common, "DocumentRes");
        if (ref == null) {
            ref = add(common, "DocumentRes");
            ref.setTextContent("DocumentRes.xml");
            doc.dirty.add(doc.docRoot);
            Element root = newXml(doc, resolve(doc.docRoot, "DocumentRes.xml"), "Res").getDocumentElement();
            root.setAttribute("BaseLoc", "Res");
            return root;
        }
        return xml(doc, resolve(doc.docRoot, text(ref))).getDocumentElement();
    }

    static String fontId(Doc doc, String fontName) throws Exception {
        for (Element res : resources(doc)) {
            for (Element font : children(child(res, "Fonts"), "Font")) {
                if (fontName.equals(font.getAttribute("FontName"))) {
                    return font.getAttribute("ID");
                }
            }
        }
        Element res = documentRes(doc);
        Element fonts = child(res, "Fonts");
        if (fonts == null) {
            fonts = add(res, "Fonts");
        }
        Element font = add(fonts, "Font");
        font.setAttribute("ID", newId(doc));
        font.setAttribute("FontName", fontName);
        font.setAttribute("FamilyName", fontName);
        touch(doc, res);
        return font.getAttribute("ID");
    }

    // ---- annotations

    /** The annotation list of a page; with create, the index and page file are made if missing. */
    static Element pageAnnotRoot(Doc doc, int pageNo, boolean create) throws Exception {
        Element root = xml(doc, doc.docRoot).getDocumentElement();
        Element ref = child(root, "Annotations");
        if (ref == null) {
            if (!create) {
                return null;
            }
            ref = add(root, "Annotations");
            ref.setTextContent("Annots/Annotations.xml");
            doc.dirty.add(doc.docRoot);
            newXml(doc, resolve(doc.docRoot, "Annots/Annotations.xml"), "Annotations");
        }
        String indexPath = resolve(doc.docRoot, text(ref));
        Element index = xml(doc, indexPath).getDocumentElement();
        String pageId = doc.pages.get(pageNo - 1)[0];
        for (Element p : children(index, "Page")) {
            if (p.getAttribute("PageID").equals(pageId)) {
                return xml(doc, resolve(indexPath, text(child(p, "FileLoc")))).getDocumentElement();
            }
        }
        if (!create) {
            return null;
        }
        Element p = add(index, "Page");
        p.setAttribute("PageID", pageId);
        String loc = "Page_" + (pageNo - 1) + "/Annotation.xml";
        add(p, "FileLoc").setTextContent(loc);
        doc.dirty.add(indexPath);
        return newXml(doc, resolve(indexPath, loc), "PageAnnot").getDocumentElement();
    }

    static List<Element> pageAnnots(Doc doc, int pageNo, boolean create) throws Exception {
        return children(pageAnnotRoot(doc, pageNo, create), "Annot");
    }

    static int annotPage(Annot a) throws Exception {
        for (int i = 1; i <= a.doc.pages.size(); i++) {
            if (pageAnnots(a.doc, i, false).contains(a.el)) {
                return i;
            }
        }
        return 0;
    }

    static int subType(Element a) {
        KgOfdAnnotSubType[] all = KgOfdAnnotSubType.values();
        for (KgOfdAnnotSubType t : all) {
            if (t.name().equals(a.getAttribute("Subtype"))) {
                return t.ordinal();
            }
        }
        String type = a.getAttribute("Type");
        if (type.equals("Link")) {
            return KgOfdAnnotSubType.KRC_ANNOT_TYPE_LINK.ordinal();
        } else if (type.equals("Highlight")) {
            return KgOfdAnnotSubType.KRC_ANNOT_TYPE_HIGHLIGHT.ordinal();
        } else if (type.equals("Stamp")) {
            return KgOfdAnnotSubType.KRC_ANNOT_TYPE_STAMP.ordinal();
        } else if (type.equals("Watermark")) {
            return KgOfdAnnotSubType.KRC_ANNOT_TYPE_WATERMARK.ordinal();
        }
        return KgOfdAnnotSubType.KRC_ANNOT_TYPE_INK.ordinal();
    }

    public static synchronized long createAnnot(long pageHandle, int subType) {
        PageRef page = get(pageHandle, PageRef.class);
        KgOfdAnnotSubType[] all = KgOfdAnnotSubType.values();
        if (page == null || subType < 0 || subType >= all.length) {
            return 0;
        }
        try {
            return put(new Annot(page.doc, newAnnot(page.doc, page.pageNo, all[subType])));
        } catch (Exception e) {
            return 0;
        }
    }

    static Element newAnnot(Doc doc, int pageNo, KgOfdAnnotSubType type) throws Exception {
        Element root = pageAnnotRoot(doc, pageNo, true);
        Element a = add(root, "Annot");
        a.setAttribute("ID", newId(doc));
        String n = type.name();
        a.setAttribute("Type", n.equals("KRC_ANNOT_TYPE_LINK") ? "Link"
                : n.equals("KRC_ANNOT_TYPE_HIGHLIGHT") ? "Highlight"
                : n.contains("WM_") || n.contains("WATERMARK") ? "Watermark"
                : n.contains("STAMP") || n.contains("PICTURE") || n.contains("Seal") || n.contains("PRESEAL") ? "Stamp" : "Path");
        a.setAttribute("Subtype", n);
        a.setAttribute("Creator", "");
        a.setAttribute("LastModDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        add(a, "Appearance").setAttribute("Boundary", "0 0 0 0");
        touch(doc, root);
        return a;
    }

    public static synchronized long addPicture(long docHandle, byte[] img, int imgLen, int left, int top, int width, int height,
                                  float xScale, float yScale, long pageHandle, String creator) {
        Doc doc = get(docHandle, Doc.class);
        PageRef page = get(pageHandle, PageRef.class);
        if (doc == null || page == null || page.doc != doc || img == null) {
            return 0;
        }
        try {
            Element a = newAnnot(doc, page.pageNo, KgOfdAnnotSubType.KRC_ANNOT_TYPE_WM_PICTURE);
            a.setAttribute("Creator", creator == null ? "" : creator);
            float w = width * xScale;
            float h = height * yScale;
            child(a, "Appearance").setAttribute("Boundary", join(left, top, w, h));
            Element res = documentRes(doc);
            Element medias = child(res, "MultiMedias");
            if (medias == null) {
                medias = add(res, "MultiMedias");
            }
            String id = newId(doc);
            boolean jpeg = imgLen > 1 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
            String file = "image_" + id + (jpeg ? ".jpg" : ".png");
            Element m = add(medias, "MultiMedia");
            m.setAttribute("ID", id);
            m.setAttribute("Type", "Image");
            m.setAttribute("Format", jpeg ? "JPEG" : "PNG");
            add(m, "MediaFile").setTextContent(file);
            touch(doc, res);
            String base = resolve(resPath(doc, res), res.getAttribute("BaseLoc"));
            byte[] copy = new byte[Math.min(imgLen, img.length)];
            System.arraycopy(img, 0, copy, 0, copy.length);
            doc.entries.put(resolve(base + "/", file), copy);
            Element image = add(child(a, "Appearance"), "ImageObject");
            image.setAttribute("ID", newId(doc));
            image.setAttribute("ResourceID", id);
            image.setAttribute("Boundary", join(0, 0, w, h));
            image.setAttribute("CTM", join(w, 0, 0, h, 0, 0));
            return put(new Annot(doc, a));
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized long firstAnnot(long pageHandle) {
        PageRef page = get(pageHandle, PageRef.class);
        try {
            List<Element> list = page == null ? null : pageAnnots(page.doc, page.pageNo, false);
            return list == null || list.isEmpty() ? 0 : put(new Annot(page.doc, list.get(0)));
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized long annotAt(long pageHandle, int x, int y) {
        PageRef page = get(pageHandle, PageRef.class);
        try {
            List<Element> list = page == null ? new ArrayList<Element>() : pageAnnots(page.doc, page.pageNo, false);
            for (int i = list.size() - 1; i >= 0; i--) {
                float[] b = numbers(child(list.get(i), "Appearance").getAttribute("Boundary"));
                if (x >= b[0] && y >= b[1] && x <= b[0] + b[2] && y <= b[1] + b[3]) {
                    return put(new Annot(page.doc, list.get(i)));
                }
            }
        } catch (Exception e) {
            // no hit
        }
        return 0;
    }

    /** The annotation before or after this one in its page's list. */
    public static synchronized long annotStep(long h, int step) {
        Annot a = get(h, Annot.class);
        if (a == null || a.el.getParentNode() == null) {
            return 0;
        }
        List<Element> all = children((Element) a.el.getParentNode(), "Annot");
        int at = all.indexOf(a.el) + step;
        return at < 0 || at >= all.size() ? 0 : put(new Annot(a.doc, all.get(at)));
    }

    public static synchronized long deleteAnnot(long h) {
        Annot a = get(h, Annot.class);
        if (a == null || a.el.getParentNode() == null) {
            return -1;
        }
        touch(a.doc, a.el);
        a.el.getParentNode().removeChild(a.el);
        drop(h);
        return 0;
    }

    public static synchronized Annot annot(long h) {
        return get(h, Annot.class);
    }

    public static synchronized int pageOf(long h) {
        Annot a = annot(h);
        try {
            return a == null ? 0 : annotPage(a);
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized float[] annotRect(long h) {
        Annot a = annot(h);
        if (a == null) {
            return null;
        }
        float[] b = numbers(child(a.el, "Appearance").getAttribute("Boundary"));
        return new float[]{b[0], b[1], b[0] + b[2], b[1] + b[3]};
    }

    public static synchronized long setAnnotRect(long h, float[] rect) {
        Annot a = annot(h);
        if (a == null || rect == null || rect.length < 4) {
            return -1;
        }
        child(a.el, "Appearance").setAttribute("Boundary", join(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]));
        touch(a.doc, a.el);
        return 0;
    }

    /** The first object of a kind in the appearance; made to cover the whole appearance when missing. */
    static Element mainObject(Annot a, String kind) {
        Element ap = child(a.el, "Appearance");
        Element o = child(ap, kind);
        if (o == null) {
            float[] b = numbers(ap.getAttribute("Boundary"));
            o = add(ap, kind);
            o.setAttribute("ID", quietId(a.doc));
            o.setAttribute("Boundary", join(0, 0, b[2], b[3]));
            if (kind.equals("TextObject")) {
                Element code = add(o, "TextCode");
                code.setAttribute("X", "0");
                code.setAttribute("Y", "3.5");
            }
        }
        return o;
    }

    public static synchronized long setAttr(long h, String kind, String attr, String value) {
        Annot a = annot(h);
        if (a == null) {
            return -1;
        }
        Element target = kind == null ? a.el : mainObject(a, kind);
        target.setAttribute(attr, value == null ? "" : value);
        if (attr.equals("Size") && child(target, "TextCode") != null) {
            // the single line of a text annotation keeps its baseline one font size down
            child(target, "TextCode").setAttribute("Y", value);
        }
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized String attr(long h, String kind, String attr) {
        Annot a = annot(h);
        if (a == null) {
            return null;
        }
        Element target = kind == null ? a.el : child(child(a.el, "Appearance"), kind);
        return target == null ? "" : target.getAttribute(attr);
    }

    public static synchronized long setText(long h, String contents, long node) {
        Annot a = annot(h);
        Element o = node == 0 ? (a == null ? null : mainObject(a, "TextObject")) : get(node, Element.class);
        if (a == null || o == null) {
            return -1;
        }
        Element code = child(o, "TextCode");
        if (code == null) {
            code = add(o, "TextCode");
        }
        code.setTextContent(contents == null ? "" : contents);
        if (o.hasAttribute("Size") && !code.hasAttribute("Y")) {
            code.setAttribute("Y", o.getAttribute("Size"));
        }
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized String contents(long h) {
        Annot a = annot(h);
        if (a == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Element o : children(child(a.el, "Appearance"), "TextObject")) {
            for (Element code : children(o, "TextCode")) {
                sb.append(sb.length() > 0 ? "\n" : "").append(code.getTextContent());
            }
        }
        return sb.toString();
    }

    public static synchronized long setColor(long h, String colorTag, float[] rgb, long node) {
        Annot a = annot(h);
        Element o = node == 0 ? (a == null ? null : mainObject(a, colorTag.equals("StrokeColor") ? "PathObject" : "TextObject"))
                : get(node, Element.class);
        if (a == null || o == null || rgb == null || rgb.length < 3) {
            return -1;
        }
        Element c = child(o, colorTag);
        if (c == null) {
            c = o.getOwnerDocument().createElementNS(NS, "ofd:" + colorTag);
            o.insertBefore(c, o.getFirstChild());
        }
        c.setAttribute("Value", Math.round(rgb[0] * 255) + " " + Math.round(rgb[1] * 255) + " " + Math.round(rgb[2] * 255));
        touch(a.doc, a.el);
        return 0;
    }

    /** R, G, B, A of the text colour, each 0..1. */
    public static synchronized float[] fillColor(long h) {
        Annot a = annot(h);
        Element o = a == null ? null : child(child(a.el, "Appearance"), "TextObject");
        if (o == null) {
            return new float[]{0, 0, 0, 1};
        }
        int c = color(child(o, "FillColor"), Color.BLACK, o);
        return new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, Color.alpha(c) / 255f};
    }

    public static synchronized long setAlpha(long h, float alpha) {
        Annot a = annot(h);
        if (a == null) {
            return -1;
        }
        for (Element o : objects(child(a.el, "Appearance"), new ArrayList<Element>())) {
            o.setAttribute("Alpha", String.valueOf(Math.round(alpha * 255)));
        }
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized long setFont(long h, String fontName, long node) {
        Annot a = annot(h);
        Element o = node == 0 ? (a == null ? null : mainObject(a, "TextObject")) : get(node, Element.class);
        if (a == null || o == null) {
            return -1;
        }
        try {
            o.setAttribute("Font", fontId(a.doc, fontName));
        } catch (Exception e) {
            return -1;
        }
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized long appendSubNode(long h, String tag) {
        Annot a = annot(h);
        if (a == null) {
            return 0;
        }
        Element o = add(child(a.el, "Appearance"), tag);
        o.setAttribute("ID", quietId(a.doc));
        o.setAttribute("Boundary", "0 0 0 0");
        touch(a.doc, a.el);
        return put(o);
    }

    /** A sub-node rectangle in page units, stored relative to the appearance. */
    public static synchronized long setNodeRect(long h, float[] rect, long node) {
        Annot a = annot(h);
        Element o = get(node, Element.class);
        if (a == null || o == null || rect == null) {
            return -1;
        }
        float[] ap = numbers(child(a.el, "Appearance").getAttribute("Boundary"));
        o.setAttribute("Boundary", join(rect[0] - ap[0], rect[1] - ap[1], rect[2] - rect[0], rect[3] - rect[1]));
        touch(a.doc, a.el);
        return 0;
    }

    /** A sub-node text position in page units, stored relative to the sub-node's boundary. */
    public static synchronized long setNodeTextPosition(long h, float x, float y, long node) {
        Annot a = annot(h);
        Element o = get(node, Element.class);
        if (a == null || o == null) {
            return -1;
        }
        float[] ap = numbers(child(a.el, "Appearance").getAttribute("Boundary"));
        float[] b = numbers(o.getAttribute("Boundary"));
        Element code = child(o, "TextCode");
        if (code == null) {
            code = add(o, "TextCode");
        }
        code.setAttribute("X", join(x - ap[0] - b[0]));
        code.setAttribute("Y", join(y - ap[1] - b[1]));
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized long setNodeAttr(long h, String attr, String value, long node) {
        Annot a = annot(h);
        Element o = get(node, Element.class);
        if (a == null || o == null) {
            return -1;
        }
        o.setAttribute(attr, value);
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized String pathData(long h) {
        Annot a = annot(h);
        Element o = a == null ? null : child(child(a.el, "Appearance"), "PathObject");
        return o == null ? "" : text(child(o, "AbbreviatedData"));
    }

    public static synchronized long setPathData(long h, String data) {
        Annot a = annot(h);
        if (a == null) {
            return -1;
        }
        Element o = mainObject(a, "PathObject");
        Element d = child(o, "AbbreviatedData");
        if (d == null) {
            d = add(o, "AbbreviatedData");
        }
        d.setTextContent(data == null ? "" : data);
        touch(a.doc, a.el);
        return 0;
    }

    public static synchronized long pictureData(long h) {
        Annot a = annot(h);
        Element o = a == null ? null : child(child(a.el, "Appearance"), "ImageObject");
        try {
            byte[] data = o == null ? null : media(a.doc, o.getAttribute("ResourceID"));
            Bitmap image = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            return image == null ? 0 : put(new Pixmap(image.copy(Bitmap.Config.ARGB_8888, false)));
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- text search

    public static synchronized long loadText(long pageHandle) {
        PageRef page = get(pageHandle, PageRef.class);
        if (page == null) {
            return 0;
        }
        try {
            List<float[]> glyphs = new ArrayList<>();
            for (Element o : objects(content(page.doc, page.pageNo).getDocumentElement(), new ArrayList<Element>())) {
                if (name(o).equals("TextObject") && numbers(o.getAttribute("Boundary")).length == 4) {
                    Paint paint = new Paint();
                    paint.setTypeface(typeface(page.doc, o.getAttribute("Font")));
                    glyphs.addAll(glyphs(o, paint));
                }
            }
            return put(glyphs);
        } catch (Exception e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized long search(long textHandle, String keyword, boolean matchWord, boolean matchCase) {
        List<float[]> glyphs = get(textHandle, List.class);
        if (glyphs == null || keyword == null || keyword.isEmpty()) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        for (float[] g : glyphs) {
            sb.append((char) g[0]);
        }
        String text = matchCase ? sb.toString() : sb.toString().toLowerCase(Locale.ROOT);
        String key = matchCase ? keyword : keyword.toLowerCase(Locale.ROOT);
        Search s = new Search(glyphs);
        for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + 1)) {
            int end = at + key.length();
            if (!matchWord || ((at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1)))
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))) {
                s.hits.add(new int[]{at, key.length()});
            }
        }
        return s.hits.isEmpty() ? 0 : put(s);
    }

    public static synchronized long searchStep(long h, int step) {
        Search s = get(h, Search.class);
        if (s == null || s.current + step < 0 || s.current + step >= s.hits.size()) {
            return 0;
        }
        s.current += step;
        return h;
    }

    public static synchronized int[] searchInfo(long h) {
        Search s = get(h, Search.class);
        return s == null ? null : s.hits.get(s.current).clone();
    }

    @SuppressWarnings("unchecked")
    public static synchronized long glyph(long textHandle, int index) {
        List<float[]> glyphs = get(textHandle, List.class);
        return glyphs == null || index < 0 || index >= glyphs.size() ? 0 : put(glyphs.get(index));
    }

    public static synchronized float[] glyphInfo(long h) {
        float[] g = get(h, float[].class);
        return g == null ? null : g.clone();
    }

    // ---- outline, custom tags, signatures

    public static synchronized long outlineRoot(long h) {
        Doc doc = get(h, Doc.class);
        try {
            Element first = doc == null ? null
                    : child(child(xml(doc, doc.docRoot).getDocumentElement(), "Outlines"), "OutlineElem");
            return first == null ? 0 : put(new Node2(doc, first, null));
        } catch (Exception e) {
            return 0;
        }
    }

    static Element sibling(Element e, String name) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null ? !name(n).equals("ObjectRef") : name.equals(name(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    public static synchronized long outlineStep(long h, boolean down) {
        Node2 n = get(h, Node2.class);
        Element e = n == null ? null : down ? child(n.el, "OutlineElem") : sibling(n.el, "OutlineElem");
        return e == null ? 0 : put(new Node2(n.doc, e, null));
    }

    public static synchronized String outlineTitle(long h) {
        Node2 n = get(h, Node2.class);
        return n == null ? null : n.el.getAttribute("Title");
    }

    /** 1-based page of the outline's Goto destination, 0 when it has none. */
    public static synchronized long outlinePage(long h) {
        Node2 n = get(h, Node2.class);
        if (n == null) {
            return 0;
        }
        for (Element action : children(child(n.el, "Actions"), "Action")) {
            Element dest = child(child(action, "Goto"), "Dest");
            for (int i = 0; dest != null && i < n.doc.pages.size(); i++) {
                if (n.doc.pages.get(i)[0].equals(dest.getAttribute("PageID"))) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    public static synchronized long customtagRoot(long h) {
        Doc doc = get(h, Doc.class);
        if (doc == null) {
            return 0;
        }
        try {
            Element ref = child(xml(doc, doc.docRoot).getDocumentElement(), "CustomTags");
            if (ref == null) {
                return 0;
            }
            String indexPath = resolve(doc.docRoot, text(ref));
            List<Element> roots = new ArrayList<>();
            for (Element tag : children(xml(doc, indexPath).getDocumentElement(), "CustomTag")) {
                roots.add(xml(doc, resolve(indexPath, text(child(tag, "FileLoc")))).getDocumentElement());
            }
            return roots.isEmpty() ? 0 : put(new Node2(doc, roots.get(0), roots));
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized long customtagStep(long h, boolean down) {
        Node2 n = get(h, Node2.class);
        if (n == null) {
            return 0;
        }
        Element e;
        if (down) {
            e = null;
            for (Element c : children(n.el, null)) {
                if (!name(c).equals("ObjectRef")) {
                    e = c;
                    break;
                }
            }
        } else if (n.roots != null && n.roots.contains(n.el)) {
            int i = n.roots.indexOf(n.el) + 1;
            e = i < n.roots.size() ? n.roots.get(i) : null;
        } else {
            e = sibling(n.el, null);
        }
        return e == null ? 0 : put(new Node2(n.doc, e, n.roots));
    }

    public static synchronized String customtagName(long h) {
        Node2 n = get(h, Node2.class);
        return n == null ? null : name(n.el);
    }

    /** The page objects a tag refers to (ObjectRefs of the tag and of its children) as {page, object}. */
    static List<Object[]> tagged(Node2 n) throws Exception {
        List<Object[]> out = new ArrayList<>();
        org.w3c.dom.NodeList refs = n.el.getElementsByTagNameNS("*", "ObjectRef");
        for (int r = 0; r < refs.getLength(); r++) {
            Element ref = (Element) refs.item(r);
            for (int p = 1; p <= n.doc.pages.size(); p++) {
                if (!n.doc.pages.get(p - 1)[0].equals(ref.getAttribute("PageRef"))) {
                    continue;
                }
                for (Element o : objects(content(n.doc, p).getDocumentElement(), new ArrayList<Element>())) {
                    if (o.getAttribute("ID").equals(text(ref)) && numbers(o.getAttribute("Boundary")).length == 4) {
                        out.add(new Object[]{p, o});
                    }
                }
            }
        }
        return out;
    }

    /** Chain of {page, x, y, width, height} records, one per object the tag refers to. */
    public static synchronized long highlights(long h) {
        Node2 n = get(h, Node2.class);
        if (n == null) {
            return 0;
        }
        try {
            long next = 0;
            List<Object[]> objects = tagged(n);
            for (int i = objects.size() - 1; i >= 0; i--) {
                float[] b = numbers(((Element) objects.get(i)[1]).getAttribute("Boundary"));
                Highlight hl = new Highlight(new float[]{(Integer) objects.get(i)[0], b[0], b[1], b[2], b[3]});
                hl.next = next;
                next = put(hl);
            }
            return next;
        } catch (Exception e) {
            return 0;
        }
    }

    /** {page (from 1), x, y} of the first object the tag refers to, null when it refers to none. */
    public static synchronized int[] customtagPos(long h) {
        Node2 n = get(h, Node2.class);
        try {
            List<Object[]> objects = n == null ? new ArrayList<Object[]>() : tagged(n);
            if (objects.isEmpty()) {
                return null;
            }
            float[] b = numbers(((Element) objects.get(0)[1]).getAttribute("Boundary"));
            return new int[]{(Integer) objects.get(0)[0], Math.round(b[0]), Math.round(b[1])};
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the text objects the tag refers to, one line each. */
    public static synchronized String customtagText(long h) {
        Node2 n = get(h, Node2.class);
        try {
            StringBuilder sb = new StringBuilder();
            for (Object[] o : n == null ? new ArrayList<Object[]>() : tagged(n)) {
                for (Element code : children((Element) o[1], "TextCode")) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(code.getTextContent());
                }
            }
            return n == null ? null : sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized float[] highlightInfo(long h) {
        Highlight hl = get(h, Highlight.class);
        return hl == null ? null : hl.record.clone();
    }

    public static synchronized long highlightNext(long h) {
        Highlight hl = get(h, Highlight.class);
        long next = hl == null ? 0 : hl.next;
        drop(h);
        return next;
    }

    /** The entries of Signatures.xml, none when the package has no signature list. */
    static List<Element> signatureEntries(Doc doc) throws Exception {
        Element ref = child(child(xml(doc, "OFD.xml").getDocumentElement(), "DocBody"), "Signatures");
        return ref == null ? new ArrayList<Element>() : children(xml(doc, resolve("OFD.xml", text(ref))).getDocumentElement(), "Signature");
    }

    public static synchronized long signatureList(long h) {
        Doc doc = get(h, Doc.class);
        try {
            List<Element> all = doc == null || !doc.loaded ? new ArrayList<Element>() : signatureEntries(doc);
            return all.isEmpty() ? 0 : put(new Node2(doc, all.get(0), null));
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized long signatureStep(long h, int step) {
        Node2 n = get(h, Node2.class);
        if (n == null) {
            return 0;
        }
        List<Element> all = children((Element) n.el.getParentNode(), "Signature");
        int at = all.indexOf(n.el) + step;
        return at < 0 || at >= all.size() ? 0 : put(new Node2(n.doc, all.get(at), null));
    }

    /** An element of the signature's Signature.xml (SignedInfo part), or the list entry itself. */
    public static synchronized Element signatureInfo(long h, String name) {
        Node2 n = get(h, Node2.class);
        if (n == null) {
            return null;
        }
        try {
            String listPath = resPath(n.doc, n.el);
            Element sig = xml(n.doc, resolve(listPath, n.el.getAttribute("BaseLoc"))).getDocumentElement();
            return name == null ? n.el : child(child(sig, "SignedInfo"), name);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- signing (GB/T 33190 Signature.xml, GB/T 38540 SES_Signature in SignedValue.dat)

    static final String SM3 = "1.2.156.10197.1.401";
    static final Provider BC = new BouncyCastleProvider();

    static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** A signature of the list: its Signature.xml (root and bytes) and SES_Signature (null when missing). */
    static final class Sig {
        Element root;
        byte[] xml;
        ASN1Sequence ses;
        ASN1Sequence tbs;
        byte[] cert;
    }

    static Sig sig(Doc doc, Element entry) throws Exception {
        Sig s = new Sig();
        String path = resolve(resPath(doc, entry), entry.getAttribute("BaseLoc"));
        s.root = xml(doc, path).getDocumentElement();
        s.xml = doc.entries.get(path);
        byte[] value = doc.entries.get(resolve(path, text(child(s.root, "SignedValue"))));
        if (value != null) {
            s.ses = ASN1Sequence.getInstance(value);
            s.tbs = ASN1Sequence.getInstance(s.ses.getObjectAt(0));
            // version 4: {toSign, cert, algorithm, signature}; version 2: {toSign with the cert at 5, signature}
            s.cert = ASN1OctetString.getInstance(s.ses.size() > 2 ? s.ses.getObjectAt(1) : s.tbs.getObjectAt(5)).getOctets();
        }
        return s;
    }

    static GMSealInfo seal(Sig s) throws Exception {
        return Asn1GMSealDecode.getSealInfo(s.tbs.getObjectAt(1).toASN1Primitive().getEncoded());
    }

    /**
     * simpleSign: signs the package with the seal on the page (its index from 0, as its only caller
     * hands it). The References hold the SM3 of every part but the signature list; the view's
     * ofdGetSignMethod and ofdSignature (the engine's callbacks) give the method and the
     * SES_Signature over Signature.xml. The stamp is the seal's picture size, centred on the page
     * (the caller hands no place).
     */
    public static synchronized long sign(long h, byte[] seal, int len, int pageIndex) {
        Doc doc = get(h, Doc.class);
        if (doc == null || !doc.loaded || seal == null || pageIndex < 0 || pageIndex >= doc.pages.size()) {
            return -1;
        }
        try {
            seal = java.util.Arrays.copyOf(seal, Math.min(len, seal.length));
            GMSealInfo info = Asn1GMSealDecode.getSealInfo(seal);
            Element body = child(xml(doc, "OFD.xml").getDocumentElement(), "DocBody");
            if (child(body, "Signatures") == null) {
                add(body, "Signatures").setTextContent(resolve(doc.docRoot, "Signs/Signatures.xml"));
                doc.dirty.add("OFD.xml");
                add(newXml(doc, resolve(doc.docRoot, "Signs/Signatures.xml"), "Signatures").getDocumentElement(), "MaxSignId").setTextContent("0");
            }
            String listPath = resolve("OFD.xml", text(child(body, "Signatures")));
            String stampId = newId(doc);
            flush(doc);
            Map<String, String> digests = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> e : doc.entries.entrySet()) {
                if (!e.getKey().equals(listPath)) {
                    digests.put(e.getKey(), java.util.Base64.getEncoder().encodeToString(sm3(e.getValue())));
                }
            }
            int k = 0;
            while (doc.entries.containsKey(resolve(listPath, "Sign_" + k + "/Signature.xml"))) {
                k++;
            }
            String path = resolve(listPath, "Sign_" + k + "/Signature.xml");
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            String time = utc.format(new Date());
            Element root = newXml(doc, path, "Signature").getDocumentElement();
            Element signed = add(root, "SignedInfo");
            add(signed, "Provider").setAttribute("ProviderName", "OfdEngine");
            child(signed, "Provider").setAttribute("Version", "1.0");
            add(signed, "SignatureMethod").setTextContent(new String(IAppPDFView.ofdGetSignMethod(), "UTF-8"));
            add(signed, "SignatureDateTime").setTextContent(time);
            Element refs = add(signed, "References");
            refs.setAttribute("CheckMethod", SM3);
            for (Map.Entry<String, String> d : digests.entrySet()) {
                Element ref = add(refs, "Reference");
                ref.setAttribute("FileRef", "/" + d.getKey());
                add(ref, "CheckValue").setTextContent(d.getValue());
            }
            float[] box = pageBox(doc, pageIndex + 1);
            float w = info.getWidth() > 0 ? info.getWidth() : 40;
            float ht = info.getHeight() > 0 ? info.getHeight() : 40;
            Element stamp = add(signed, "StampAnnot");
            stamp.setAttribute("ID", stampId);
            stamp.setAttribute("PageRef", doc.pages.get(pageIndex)[0]);
            stamp.setAttribute("Boundary", join((box[2] - w) / 2, (box[3] - ht) / 2, w, ht));
            add(root, "SignedValue").setTextContent("/" + resolve(path, "SignedValue.dat"));
            flush(doc);
            byte[] value = IAppPDFView.ofdSignature(seal, ("/" + path).getBytes("UTF-8"), sm3(doc.entries.get(path)),
                    new byte[0], time.getBytes("UTF-8"));
            if (value == null) {
                doc.entries.remove(path);
                doc.xml.remove(path);
                return -1;
            }
            doc.entries.put(resolve(path, "SignedValue.dat"), value);
            Element list = xml(doc, listPath).getDocumentElement();
            Element max = child(list, "MaxSignId");
            if (max == null) {
                max = add(list, "MaxSignId");
                max.setTextContent(String.valueOf(children(list, "Signature").size()));
            }
            max.setTextContent(String.valueOf(Long.parseLong(text(max)) + 1));
            Element entry = add(list, "Signature");
            entry.setAttribute("ID", text(max));
            entry.setAttribute("Type", "Seal");
            entry.setAttribute("BaseLoc", "/" + path);
            doc.dirty.add(listPath);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 0 when every Reference's SM3 matches its part, the SES_Signature's data hash is the SM3 of
     * Signature.xml and its signature value verifies with its signer certificate; -1 otherwise.
     */
    public static synchronized long verify(long h) {
        Node2 n = get(h, Node2.class);
        try {
            flush(n.doc);
            Sig s = sig(n.doc, n.el);
            String path = resPath(n.doc, s.root);
            for (Element ref : children(child(child(s.root, "SignedInfo"), "References"), "Reference")) {
                byte[] part = n.doc.entries.get(resolve(path, ref.getAttribute("FileRef")));
                if (part == null || !java.util.Base64.getEncoder().encodeToString(sm3(part)).equals(text(child(ref, "CheckValue")))) {
                    return -1;
                }
            }
            if (!java.util.Arrays.equals(DERBitString.getInstance(s.tbs.getObjectAt(3)).getBytes(), sm3(s.xml))) {
                return -1;
            }
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(s.cert));
            Signature v = Signature.getInstance("RSA".equals(cert.getPublicKey().getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2", BC);
            v.initVerify(cert.getPublicKey());
            v.update(s.tbs.getEncoded(ASN1Encoding.DER));
            return v.verify(DERBitString.getInstance(s.ses.getObjectAt(s.ses.size() - 1)).getBytes()) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A detail of the signature: from its list entry, Signature.xml, SES_Signature and seal. */
    public static synchronized Object signatureDetail(long h, String what) {
        Node2 n = get(h, Node2.class);
        try {
            Sig s = sig(n.doc, n.el);
            Element signed = child(s.root, "SignedInfo");
            if (what.equals("Type")) {
                return n.el.getAttribute("Type");
            } else if (what.equals("SignedDate")) {
                return text(child(signed, "SignatureDateTime"));
            } else if (what.equals("LibVersion")) {
                return child(signed, "Provider").getAttribute("Version");
            } else if (what.equals("Version")) {
                return ASN1Integer.getInstance(s.tbs.getObjectAt(0)).getValue().toString();
            } else if (what.equals("Cert")) {
                return s.cert;
            } else if (what.equals("Signer")) {
                X500Name subject = org.bouncycastle.asn1.x509.Certificate.getInstance(s.cert).getSubject();
                RDN[] cn = subject.getRDNs(BCStyle.CN);
                return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : subject.toString();
            }
            GMSealInfo seal = seal(s);
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return what.equals("Name") ? seal.getName() : what.equals("Flag") ? seal.getEsID()
                    : utc.format(what.equals("StartDate") ? seal.getValidStart() : seal.getValidEnd());
        } catch (Exception e) {
            return null;
        }
    }
}
