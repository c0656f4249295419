/*
 * Builds a circular cover bitmap and draws a soft gradient backdrop. drawCenterCircle decodes the
 * image at a Uri and produces a square bitmap holding a blurred translucent white disc. Over the
 * disc it draws the image, scaled to fit and clipped to a circle, and then a white ring. The view
 * lazily builds a three-layer radial-gradient background and keeps it for its lifetime, so the
 * random layer positions stay fixed. On each draw the background is stretched to the view's
 * current size.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.R;

import d.res.Ru;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class AudioVisualizationCoverView extends View {

    public static Bitmap drawCenterCircle(Context context, Uri imageUri) {
        Bitmap original;
        try {
            // The stream is closed before drawing starts. A failed decode gives null, and so does
            // an IOException, including a missing file.
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                original = BitmapFactory.decodeStream(inputStream);
                if (original == null) {
                    return null;
                }
            }
        } catch (IOException e) {
            Log.e("RUY::ui8#46-4.5.3", e.getMessage(), e);
            return null;
        }

        float radius = context.getResources().getDimension(R.dimen.audio_visualization_view__center_circle__radius);
        float strokeWidth = context.getResources().getDimension(R.dimen.audio_visualization_view__center_circle__stroke);
        // The side length is rounded up so the circle fits: a radius of 60.4 px gives a 121 px
        // square.
        int length = (int) Math.ceil(2 * radius);
        Bitmap result = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(102, 255, 255, 255));
        // The disc is drawn one stroke width smaller than the radius, which leaves room inside the
        // bitmap for the blur of that width.
        paint.setMaskFilter(new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(radius, radius, radius - strokeWidth, paint);

        Path path = new Path();
        path.addCircle(radius, radius, radius - strokeWidth, Path.Direction.CW);
        // Save and restore keep the circular clip for the image only, so the ring drawn afterwards
        // is not clipped.
        canvas.save();
        canvas.clipPath(path);

        // k scales the longer side to length. Example: a 400x200 image with length 120 gives
        // k≈3.33, w=120 and h=60, drawn at (0,30)-(120,90) and centred.
        float k = Math.max(original.getWidth(), original.getHeight()) / (float) length;
        float w = original.getWidth() / k;
        float h = original.getHeight() / k;

        paint.setMaskFilter(null);
        paint.setAlpha(240);
        canvas.drawBitmap(original, null, new RectF((length - w) / 2, (length - h) / 2, (length + w) / 2, (length + h) / 2), paint);
        // The decoded source is no longer needed once its pixels are drawn into result.
        original.recycle();

        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.argb(240, 255, 255, 255));
        // A stroke is centred on its path, so a ring of width s at radius−1.5s spans radius−2s to
        // radius−s. That is just inside the clipped image edge.
        canvas.drawCircle(radius, radius, radius - strokeWidth * 1.5f, paint);

        return result;
    }

    private Drawable background;

    public AudioVisualizationCoverView(Context context) {
        super(context);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attributes, int defStyleId) {
        super(context, attributes, defStyleId);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attributes, int defStyleId, int defStyleRes) {
        super(context, attributes, defStyleId, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is built only on the first draw and then reused.
        if (background == null) {
            final int color = Ru.getAttrColor(getContext(), R.attr.colorAccent, Color.WHITE);
            final int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
            final float k = new Random().nextFloat();
            final int[] colors = new int[]{
                    Color.argb(66, r, g, b),
                    Color.argb(150, r, g, b),
                    Color.argb(44, 255, 255, 255)
            };
            // Each row gives centre x and centre y as fractions of the view, and the gradient
            // radius as a fraction of the shorter side. In a 1000x500 view the middle layer is
            // centred at (500,250) with radius 225. k is in [0,1), which places the first and
            // third layers at mirrored heights.
            final float[][] details = new float[][]{{0.15f, k, 0.25f}, {0.5f, 0.5f, 0.45f}, {0.8f, 1.0f - k, 0.1f}};
            Drawable[] drawables = new Drawable[colors.length];
            for (int i = 0, l = colors.length; i < l; i++) {
                final int layerColor = colors[i];
                final float[] detail = details[i];
                drawables[i] = new ShapeDrawable(new RectShape());
                ((ShapeDrawable) drawables[i]).setShaderFactory(new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // Each gradient fades from its layer colour to the same RGB at alpha 0.
                        // CLAMP leaves the area beyond the radius transparent.
                        return new RadialGradient(width * detail[0], height * detail[1], Math.min(width, height) * detail[2],
                                layerColor, Color.argb(0, Color.red(layerColor), Color.green(layerColor), Color.blue(layerColor)), Shader.TileMode.CLAMP);
                    }
                });
            }
            // Layers paint in array order, so the faint white layer lies on top.
            background = new LayerDrawable(drawables);
        }
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
    }

}
