package testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ai.face.base.baseImage.FaceAIUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Draws synthetic faces (see README): a skin-coloured oval on a dark background, dark eyes at
 * 0.40 and a dark mouth at 0.72 of its height.
 */
public final class Faces {
    public static final int BACKGROUND = Color.rgb(25, 35, 70);

    /** One face to draw; the fields say how it looks and where it is. */
    public static final class Face {
        public float centerX, centerY, width = 200;
        public int skin = Color.rgb(238, 190, 160);
        public float eyeSize = 0.13f;
        /** Feature shift as a part of the face's width (turn) and height (nod). */
        public float turn, nod, roll;
        public boolean eyesClosed, mouthOpen, smile, hair;

        public Face(float centerX, float centerY) {
            this.centerX = centerX;
            this.centerY = centerY;
        }

        /** The second person: another skin, larger eyes and dark hair. */
        public Face other() {
            skin = Color.rgb(150, 100, 80);
            eyeSize = 0.2f;
            hair = true;
            return this;
        }

        void draw(Canvas canvas) {
            float w = width, h = width * 1.25f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.save();
            canvas.rotate(roll, centerX, centerY);
            paint.setColor(skin);
            canvas.drawOval(new RectF(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2), paint);
            paint.setColor(Color.rgb(30, 20, 20));
            if (hair) {
                canvas.drawRect(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY - 0.3f * h, paint);
            }
            float fx = centerX + turn * w, eyeY = centerY - 0.1f * h + nod * h, mouthY = centerY + 0.22f * h + nod * h;
            float eyeW = eyeSize * w / 2, eyeH = eyesClosed ? 0.006f * w : eyeW * 0.8f;
            for (int side = -1; side <= 1; side += 2) {
                float ex = fx + side * 0.2f * w;
                canvas.drawOval(new RectF(ex - eyeW, eyeY - eyeH, ex + eyeW, eyeY + eyeH), paint);
            }
            float mouthW = (smile ? 0.5f : 0.28f) * w / 2, mouthH = mouthOpen ? 0.09f * h : 0.025f * h;
            canvas.drawRect(fx - mouthW, mouthY - mouthH, fx + mouthW, mouthY + mouthH, paint);
            canvas.restore();
        }
    }

    public static Face face(float centerX, float centerY) {
        return new Face(centerX, centerY);
    }

    /** A camera frame with these faces on the dark background. */
    public static Bitmap frame(int width, int height, Face... faces) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        for (Face face : faces) {
            face.draw(canvas);
        }
        return bitmap;
    }

    /** A 480x640 frame with one face of the first person, 200 px wide, in the middle. */
    public static Bitmap person1() {
        return frame(480, 640, face(240, 320));
    }

    public static Bitmap person2() {
        return frame(480, 640, face(240, 320).other());
    }

    /** The same picture with no colour: a grey print, or an infrared frame. */
    public static Bitmap grey(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(bitmap).drawBitmap(source, 0, 0, paint);
        return bitmap;
    }

    /** The base-face image of a photo, made by FaceAIUtils as an app would. */
    public static Bitmap baseFace(Bitmap photo) {
        AtomicReference<Bitmap> base = new AtomicReference<>();
        FaceAIUtils.Companion.getInstance(RuntimeEnvironment.getApplication()).checkFaceQuality(photo, new FaceAIUtils.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                base.set(bitmap);
            }

            @Override
            public void onFailed(String msg, int errorCode) {
                throw new AssertionError(msg);
            }
        });
        Await.until(() -> base.get() != null);
        return base.get();
    }
}
