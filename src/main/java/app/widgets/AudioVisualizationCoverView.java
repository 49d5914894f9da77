/*
 * A view that paints a backdrop of three radial-gradient glows tinted with the theme accent color.
 * A static helper turns an image into a round, framed cover bitmap sized from dimension resources.
 * The backdrop is built on the first onDraw and then stretched to the view's size on every draw.
 * One random value drawn at build time places the first and third glows, so their layout stays the
 * same for the view's life. createCoverBitmap needs no view instance and returns null when the
 * image cannot be read or decoded.
 */
package app.widgets;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.internetradio.Mali.R;

import bratania.android.ids.ThemeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class AudioVisualizationCoverView extends View {

    //+ Created once on first draw, then reused.
    private Drawable drawable;

    public AudioVisualizationCoverView(Context context) {
        super(context);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioVisualizationCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument super constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioVisualizationCoverView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Creates a circle cover from a bitmap.
     *
     * @param context the context
     * @param uri     the image URI
     * @return the cover that is ready to draw on UI, or {@code null} if the image could not be read.
     */
    public static Bitmap createCoverBitmap(Context context, Uri uri) {
        Bitmap out;

        // try-with-resources closes the stream on every path, including the early null return.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            Bitmap source = BitmapFactory.decodeStream(is);
            if (source == null) return null;

            final float radius = context.getResources().getDimension(R.dimen.audio_visualization_view__center_circle__radius);
            final float stroke = context.getResources().getDimension(R.dimen.audio_visualization_view__center_circle__stroke);
            // The output is a square just large enough for the circle, e.g. radius 40.5 px gives
            // 81x81.
            int outWidth = (int) Math.ceil(2 * radius);

            out = Bitmap.createBitmap(outWidth, outWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(102, 255, 255, 255));
            // A blurred, translucent white disc inset by one stroke keeps the blur halo inside the
            // bitmap and forms a soft glow behind the image.
            paint.setMaskFilter(new BlurMaskFilter(stroke, BlurMaskFilter.Blur.NORMAL));
            canvas.drawCircle(radius, radius, radius - stroke, paint);

            Path clipPath = new Path();
            clipPath.addCircle(radius, radius, radius - stroke, Path.Direction.CW);
            // The clip is saved so it can be lifted again; until then the image is limited to the
            // disc.
            canvas.save();
            canvas.clipPath(clipPath);

            // Scaling by the longer side fits the whole image in the square, centered: a 400x200
            // source in an 80 px square gives scale 5 and is drawn 80x40 starting at y 20, with
            // corners outside the circle clipped.
            final float scale = ((float) Math.max(source.getWidth(), source.getHeight())) / outWidth;
            final float width = source.getWidth() / scale;
            final float height = source.getHeight() / scale;
            // Removes the glow's blur so the same paint draws the image sharp and nearly opaque.
            paint.setMaskFilter(null);
            paint.setAlpha(240);
            canvas.drawBitmap(source,
                    null,
                    new RectF((outWidth - width) / 2, (outWidth - height) / 2,
                            (outWidth + width) / 2, (outWidth + height) / 2),
                    paint);

            // The source is recycled once drawn, since only the output bitmap is returned.
            source.recycle();

            canvas.restore();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.argb(240, 255, 255, 255));
            // The ring is centered at radius minus 1.5 strokes and is one stroke wide, so it
            // covers radius-2*stroke to radius-stroke and frames the image just inside its edge.
            canvas.drawCircle(radius, radius, radius - 1.5f * stroke, paint);
        } catch (IOException e) {
            // Any I/O failure, including failing to open the URI, is logged and yields null.
            Log.e("RUY_28DCAB52_5", e.getMessage(), e);
            return null;
        }

        return out;
    }// createCoverBitmap()

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Built once, so the random layout and the shader setup aren't redone on every frame.
        if (drawable == null) {
            //+ Initialize drawable
            int accent = ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent, Color.WHITE);
            final int r = Color.red(accent);
            final int g = Color.green(accent);
            final int b = Color.blue(accent);

            // rand sets the first glow's vertical position and is mirrored for the third, e.g. 0.3
            // puts them at 30% and 70% of the height.
            final float rand = new Random().nextFloat();

            final int[] colors = {Color.argb(66, r, g, b),
                    Color.argb(150, r, g, b),
                    Color.argb(44, 255, 255, 255)};
            // Each row is {center x, center y, radius} as fractions: x of the width, y of the
            // height, and radius of the shorter side.
            final float[][] params = {{0.15f, rand, 0.25f},
                    {0.5f, 0.5f, 0.45f},
                    {0.8f, 1f - rand, 0.1f}};
            Drawable[] drawables = new Drawable[params.length];
            for (int i = 0; i < drawables.length; i++) {
                // A final copy of the loop index, which the anonymous factory reads later whenever
                // the shape is sized.
                final int layerIndex = i;
                drawables[i] = new ShapeDrawable(new RectShape());
                ((ShapeDrawable) drawables[i]).setShaderFactory(new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        // Each gradient fades from its color to the same color at zero alpha, so
                        // the layers blend without hard edges; on 400x200 the middle layer is
                        // centered at (200,100) with radius 90.
                        return new RadialGradient(width * params[layerIndex][0] /* cx */,
                                height * params[layerIndex][1] /* cy */,
                                Math.min(width, height) * params[layerIndex][2] /* r*/,
                                colors[layerIndex],
                                Color.argb(0, Color.red(colors[layerIndex]), Color.green(colors[layerIndex]), Color.blue(colors[layerIndex])),
                                Shader.TileMode.CLAMP);
                    }
                });
            }

            drawable = new LayerDrawable(drawables);
        }

        // Bounds are set on every draw so the layers follow size changes, which makes the shader
        // factory rebuild the gradients.
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }

}
