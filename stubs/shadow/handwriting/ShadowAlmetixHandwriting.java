// Stand-in for the native handwriting engine that AlmetixHandwriting loads (not served): turns pen points into filled stroke outlines sent to the OnLineListener.
package shadow.handwriting;

import com.almetix.sdk.handwriting.AlmetixHandwriting;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each handle is one engine. lineDown starts a stroke, lineMove adds points, lineUp (or
 * invalidate, for a stroke still being written) sends the stroke's outline: a closed path of cubic
 * Bézier segments around the points, as wide as pen width x pressure, with round ends. In compose
 * mode the path goes in one OnCompose batch (0 prepare, 1 moveTo, 2 cubic, 3 close, 4 fill), else
 * through OnPreparePath, OnAddMoveTo, OnAddBezierPath, OnClosePath and OnFillPath.
 */
@Implements(value = AlmetixHandwriting.class, isInAndroidSdk = false)
public class ShadowAlmetixHandwriting {

    /** Cubic Bézier handle length for a quarter circle of radius 1. */
    private static final float ARC = 0.5522848f;

    private static final class Engine {
        float penWidth = 1f;
        boolean compose;
        AlmetixHandwriting.OnLineListener listener;
        final List<float[]> points = new ArrayList<float[]>();
        boolean open;
    }

    private static final Map<Long, Engine> ENGINES = new HashMap<Long, Engine>();
    private static long nextHandle = 1;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary is left out: this class is the engine.
    }

    private static synchronized Engine engine(long handle) {
        return ENGINES.get(handle);
    }

    @Implementation
    protected long kgCreateHandwriting() {
        synchronized (ShadowAlmetixHandwriting.class) {
            long handle = nextHandle++;
            ENGINES.put(handle, new Engine());
            return handle;
        }
    }

    @Implementation
    protected void kgFreeHandwriting(long handle) {
        synchronized (ShadowAlmetixHandwriting.class) {
            ENGINES.remove(handle);
        }
    }

    @Implementation
    protected boolean kgGetCompose(long handle) {
        Engine e = engine(handle);
        return e != null && e.compose;
    }

    @Implementation
    protected void kgSetCompose(long handle, boolean compose) {
        Engine e = engine(handle);
        if (e != null) {
            e.compose = compose;
        }
    }

    @Implementation
    protected float kgGetPenWidth(long handle) {
        Engine e = engine(handle);
        return e == null ? 0 : e.penWidth;
    }

    @Implementation
    protected void kgSetPenWidth(long handle, float penWidth) {
        Engine e = engine(handle);
        if (e != null) {
            e.penWidth = penWidth;
        }
    }

    @Implementation
    protected void kgSetLineListener(long handle, AlmetixHandwriting.OnLineListener listener) {
        Engine e = engine(handle);
        if (e != null) {
            e.listener = listener;
        }
    }

    @Implementation
    protected void kgLineDown(long handle, float x, float y, float p) {
        Engine e = engine(handle);
        if (e == null) {
            return;
        }
        e.points.clear();
        e.points.add(new float[]{x, y, radius(e, p)});
        e.open = true;
        if (e.listener != null) {
            e.listener.OnStrokeBeginning();
        }
    }

    @Implementation
    protected void kgLineMove(long handle, float x, float y, float p, boolean addp) {
        Engine e = engine(handle);
        if (e != null && e.open) {
            add(e, x, y, p);
        }
    }

    @Implementation
    protected void kgLineUp(long handle, float x, float y, float p, boolean addp) {
        Engine e = engine(handle);
        if (e == null || !e.open) {
            return;
        }
        add(e, x, y, p);
        e.open = false;
        send(e);
        if (e.listener != null) {
            e.listener.OnStrokeEnd();
        }
        e.points.clear();
    }

    /** Sends the outline of a stroke still being written (nothing once lineUp has sent it). */
    @Implementation
    protected void kgInvalidate(long handle) {
        Engine e = engine(handle);
        if (e != null && e.open) {
            send(e);
        }
    }

    private static float radius(Engine e, float p) {
        // A pressure of 0 (some pens report none) writes at full width.
        return e.penWidth * (p > 0 ? p : 1f) / 2f;
    }

    private static void add(Engine e, float x, float y, float p) {
        float[] last = e.points.get(e.points.size() - 1);
        float r = radius(e, p);
        if (Math.hypot(x - last[0], y - last[1]) < 0.01) {
            last[2] = Math.max(last[2], r);
            return;
        }
        e.points.add(new float[]{x, y, r});
    }

    /** Builds the outline as commands {code, c1x, c1y, c2x, c2y, ex, ey} and sends them. */
    private static void send(Engine e) {
        if (e.listener == null || e.points.isEmpty()) {
            return;
        }
        List<float[]> cmds = new ArrayList<float[]>();
        cmds.add(new float[]{AlmetixHandwriting.ID_ONPREPAREPATH, 0, 0, 0, 0, 0, 0});
        List<float[]> pts = e.points;
        int n = pts.size();
        if (n == 1) {
            float[] c = pts.get(0);
            float r = c[2];
            cmds.add(move(c[0] + r, c[1]));
            float[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 0}};
            for (int i = 0; i < 4; i++) {
                cmds.add(arc(c, r, dirs[i], dirs[i + 1]));
            }
        } else {
            // Unit normal at each point: the mean of the directions of its two segments.
            float[][] normals = new float[n][];
            float[][] dirs = new float[n][];
            for (int i = 0; i < n; i++) {
                float[] a = pts.get(Math.max(i - 1, 0));
                float[] b = pts.get(Math.min(i + 1, n - 1));
                float[] d = unit(b[0] - a[0], b[1] - a[1]);
                dirs[i] = d;
                normals[i] = new float[]{-d[1], d[0]};
            }
            float[][] sideA = new float[n][];
            float[][] sideB = new float[n][];
            for (int i = 0; i < n; i++) {
                float[] p = pts.get(i);
                sideA[i] = new float[]{p[0] + normals[i][0] * p[2], p[1] + normals[i][1] * p[2]};
                sideB[i] = new float[]{p[0] - normals[i][0] * p[2], p[1] - normals[i][1] * p[2]};
            }
            cmds.add(move(sideA[0][0], sideA[0][1]));
            along(cmds, sideA, false);
            // Round end: side A, forward, side B.
            float[] end = pts.get(n - 1);
            float[] nE = normals[n - 1];
            float[] dE = dirs[n - 1];
            cmds.add(arc(end, end[2], nE, dE));
            cmds.add(arc(end, end[2], dE, new float[]{-nE[0], -nE[1]}));
            along(cmds, sideB, true);
            // Round start: side B, backward, side A.
            float[] start = pts.get(0);
            float[] n0 = normals[0];
            float[] back = {-dirs[0][0], -dirs[0][1]};
            cmds.add(arc(start, start[2], new float[]{-n0[0], -n0[1]}, back));
            cmds.add(arc(start, start[2], back, n0));
        }
        cmds.add(new float[]{AlmetixHandwriting.ID_ONCLOSEPATH, 0, 0, 0, 0, 0, 0});
        cmds.add(new float[]{AlmetixHandwriting.ID_ONFILLPATH, 0, 0, 0, 0, 0, 0});
        emit(e.listener, e.compose, cmds);
    }

    /** Catmull-Rom curve through the side's points as cubic segments, forward or backward. */
    private static void along(List<float[]> cmds, float[][] side, boolean reverse) {
        int n = side.length;
        for (int s = 0; s < n - 1; s++) {
            int i = reverse ? n - 1 - s : s;
            int j = reverse ? i - 1 : i + 1;
            int h = reverse ? Math.min(i + 1, n - 1) : Math.max(i - 1, 0);
            int k = reverse ? Math.max(j - 1, 0) : Math.min(j + 1, n - 1);
            float[] p0 = side[h];
            float[] p1 = side[i];
            float[] p2 = side[j];
            float[] p3 = side[k];
            cmds.add(new float[]{AlmetixHandwriting.ID_ONADDBEZIERPATH,
                    p1[0] + (p2[0] - p0[0]) / 6f, p1[1] + (p2[1] - p0[1]) / 6f,
                    p2[0] - (p3[0] - p1[0]) / 6f, p2[1] - (p3[1] - p1[1]) / 6f,
                    p2[0], p2[1]});
        }
    }

    /** Quarter circle around c from direction u to direction v (both unit, at right angles). */
    private static float[] arc(float[] c, float r, float[] u, float[] v) {
        return new float[]{AlmetixHandwriting.ID_ONADDBEZIERPATH,
                c[0] + r * u[0] + ARC * r * v[0], c[1] + r * u[1] + ARC * r * v[1],
                c[0] + r * v[0] + ARC * r * u[0], c[1] + r * v[1] + ARC * r * u[1],
                c[0] + r * v[0], c[1] + r * v[1]};
    }

    private static float[] move(float x, float y) {
        return new float[]{AlmetixHandwriting.ID_ONADDMOVETO, x, y, 0, 0, 0, 0};
    }

    private static float[] unit(float dx, float dy) {
        float len = (float) Math.hypot(dx, dy);
        return len == 0 ? new float[]{1, 0} : new float[]{dx / len, dy / len};
    }

    private static void emit(AlmetixHandwriting.OnLineListener l, boolean compose, List<float[]> cmds) {
        int size = cmds.size();
        if (compose) {
            int[] type = new int[size];
            float[][] v = new float[6][size];
            for (int i = 0; i < size; i++) {
                float[] c = cmds.get(i);
                type[i] = (int) c[0];
                for (int j = 0; j < 6; j++) {
                    v[j][i] = c[j + 1];
                }
            }
            l.OnCompose(size, type, v[0], v[1], v[2], v[3], v[4], v[5]);
            return;
        }
        for (float[] c : cmds) {
            switch ((int) c[0]) {
                case AlmetixHandwriting.ID_ONPREPAREPATH:
                    l.OnPreparePath();
                    break;
                case AlmetixHandwriting.ID_ONADDMOVETO:
                    l.OnAddMoveTo(c[1], c[2]);
                    break;
                case AlmetixHandwriting.ID_ONADDBEZIERPATH:
                    l.OnAddBezierPath(c[1], c[2], c[3], c[4], c[5], c[6]);
                    break;
                case AlmetixHandwriting.ID_ONCLOSEPATH:
                    l.OnClosePath();
                    break;
                default:
                    l.OnFillPath();
                    break;
            }
        }
    }
}
