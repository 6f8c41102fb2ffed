/*
 * Draws the image clipped to a centred circle whose diameter is the shorter side of the view.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView, который показывает картинку в круге (фото водителя).
 */
public class RoundedImageView extends ImageView {
    /**
     * Reused on every draw so that onDraw allocates nothing.
     */
    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Обрезаем по кругу, вписанному в view
        clipPath.reset();
        // For a 200×100 view the circle has centre (100, 50) and radius 50, so the sides are cut
        // away.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
