package synthetic;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in support, not part of the SDK: the synthetic-face rule that the stand-ins for the
 * detection model, ML Kit and the anti-spoofing engine share (see README).
 * <p>
 * A face is a connected region of skin-coloured pixels (light, not bluish); its enclosed dark
 * holes are the eyes (upper part, split left and right) and the mouth (lower part). Box, score,
 * landmarks, head angles, eye openness, smile and mouth opening follow from that geometry.
 * A neutral face has its eye line at 0.40 and its mouth at 0.72 of the face height.
 */
public final class SyntheticFace {
    public int left, top, right, bottom;
    public float score;
    /** Holes as {x0, y0, x1, y1}; leftEye is the one on the image's left. */
    public int[] leftEye, rightEye, mouth;
    /** Left eye, right eye, nose, mouth left corner, mouth right corner, as x,y pairs. */
    public final float[] landmarks = new float[10];
    /** Degrees: pitch (head up is positive), yaw (features to the image's right), roll. */
    public float pitch, yaw, roll;
    public float leftEyeOpen, rightEyeOpen, smile;
    /** Mouth hole height over face height. */
    public float mouthOpening;

    private static final int MIN_AREA = 400;

    public static int luma(int argb) {
        return (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
    }

    static boolean skin(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return luma(argb) >= 90 && r >= b && r + 30 >= g;
    }

    /** Finds the faces in an image of ARGB pixels, largest first. */
    public static List<SyntheticFace> find(int[] pixels, int width, int height) {
        int[] label = new int[pixels.length];
        int[] queue = new int[pixels.length];
        List<SyntheticFace> faces = new ArrayList<>();
        int next = 1;
        for (int start = 0; start < pixels.length; start++) {
            if (label[start] != 0 || !skin(pixels[start])) continue;
            int id = next++;
            int[] box = {width, height, -1, -1};
            int area = fill(pixels, width, height, start, id, label, queue, box, true);
            if (area < MIN_AREA) continue;
            SyntheticFace face = measure(pixels, width, height, id, label, queue, box, area);
            if (face != null) faces.add(face);
        }
        faces.sort((a, b) -> (b.right - b.left) - (a.right - a.left));
        return faces;
    }

    /** Flood fill (4-connected) of skin pixels, or of dark pixels inside box for holes. */
    private static int fill(int[] px, int w, int h, int start, int id, int[] label, int[] queue,
                            int[] box, boolean skin) {
        int head = 0, tail = 0, area = 0;
        int x0 = box[0], y0 = box[1], x1 = box[2], y1 = box[3];
        queue[tail++] = start;
        label[start] = id;
        int[] out = {w, h, -1, -1};
        while (head < tail) {
            int p = queue[head++];
            int x = p % w, y = p / w;
            area++;
            out[0] = Math.min(out[0], x); out[1] = Math.min(out[1], y);
            out[2] = Math.max(out[2], x); out[3] = Math.max(out[3], y);
            int[] near = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int q : near) {
                if (q < 0 || label[q] != 0) continue;
                if (skin ? !skin(px[q]) : !dark(px[q], q % w, q / w, x0, y0, x1, y1)) continue;
                label[q] = id;
                queue[tail++] = q;
            }
        }
        System.arraycopy(out, 0, box, 0, 4);
        return area;
    }

    private static boolean dark(int argb, int x, int y, int x0, int y0, int x1, int y1) {
        return x >= x0 && x <= x1 && y >= y0 && y <= y1 && luma(argb) < 80;
    }

    private static SyntheticFace measure(int[] px, int w, int h, int id, int[] label, int[] queue,
                                         int[] box, int area) {
        SyntheticFace f = new SyntheticFace();
        f.left = box[0]; f.top = box[1]; f.right = box[2] + 1; f.bottom = box[3] + 1;
        int fw = f.right - f.left, fh = f.bottom - f.top;
        List<int[]> upper = new ArrayList<>(), lower = new ArrayList<>();
        int holeId = -id;
        for (int y = f.top + 1; y < f.bottom - 1; y++) {
            for (int x = f.left + 1; x < f.right - 1; x++) {
                int p = y * w + x;
                if (label[p] != 0 || !dark(px[p], x, y, f.left, f.top, f.right - 1, f.bottom - 1)) continue;
                int[] hole = {f.left, f.top, f.right - 1, f.bottom - 1};
                int holeArea = fill(px, w, h, p, holeId, label, queue, hole, false);
                boolean enclosed = hole[0] > f.left && hole[1] > f.top && hole[2] < f.right - 1 && hole[3] < f.bottom - 1;
                if (!enclosed || holeArea < 3) continue;
                int[] rect = {hole[0], hole[1], hole[2] + 1, hole[3] + 1, holeArea};
                ((hole[1] + hole[3]) / 2f < f.top + 0.56f * fh ? upper : lower).add(rect);
            }
        }
        if (upper.size() < 2 || lower.isEmpty()) return null;
        upper.sort((a, b) -> b[4] - a[4]);
        lower.sort((a, b) -> b[4] - a[4]);
        int[] e1 = upper.get(0), e2 = upper.get(1);
        f.leftEye = e1[0] <= e2[0] ? e1 : e2;
        f.rightEye = e1[0] <= e2[0] ? e2 : e1;
        f.mouth = lower.get(0);

        float lx = cx(f.leftEye), ly = cy(f.leftEye), rx = cx(f.rightEye), ry = cy(f.rightEye);
        float mx = cx(f.mouth), my = cy(f.mouth), mw = f.mouth[2] - f.mouth[0];
        f.roll = (float) Math.toDegrees(Math.atan2(ry - ly, rx - lx));
        double rad = Math.toRadians(f.roll), cos = Math.cos(rad), sin = Math.sin(rad);
        // Offset of the features' centre from the face centre, in the face's own (unrolled) frame.
        float ox = (lx + rx + 2 * mx) / 4 - (f.left + f.right) / 2f;
        float oy = ((ly + ry) / 2 + my) / 2 - (f.top + f.bottom) / 2f;
        float ux = (float) (ox * cos + oy * sin), uy = (float) (-ox * sin + oy * cos);
        f.yaw = 60f * ux / (fw / 2f);
        f.pitch = 60f * (0.12f - uy / (fh / 2f));
        f.leftEyeOpen = openness(f.leftEye);
        f.rightEyeOpen = openness(f.rightEye);
        f.smile = clamp((mw / fw - 0.3f) / 0.15f);
        f.mouthOpening = (f.mouth[3] - f.mouth[1]) / (float) fh;
        float[] lm = {lx, ly, rx, ry, ((lx + rx) / 2 + mx) / 2, ((ly + ry) / 2 + my) / 2,
                (float) (mx - mw / 2 * cos), (float) (my - mw / 2 * sin),
                (float) (mx + mw / 2 * cos), (float) (my + mw / 2 * sin)};
        System.arraycopy(lm, 0, f.landmarks, 0, 10);
        f.score = Math.min(1f, area / (float) (Math.PI / 4 * fw * fh));
        return f;
    }

    private static float openness(int[] eye) {
        float ratio = (eye[3] - eye[1]) / (float) Math.max(1, eye[2] - eye[0]);
        return clamp((ratio - 0.1f) / 0.5f);
    }

    private static float cx(int[] r) { return (r[0] + r[2]) / 2f; }

    private static float cy(int[] r) { return (r[1] + r[3]) / 2f; }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
}
