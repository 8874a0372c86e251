/*
 * A 400 ms view animation that turns a view around the horizontal axis through its center and
 * swaps which of two views is visible halfway through. The camera and the center point are set
 * only in initialize, so the framework must initialize the animation before applyTransformation
 * runs.
 */
package net.garralin.timer.Utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
    private boolean reverse = true;

    private Camera camera;

    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;

    public FlipAnimation(View fromView, View toView)
    {
        this.fromView = fromView;
        this.toView = toView;

        setDuration(400);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        float degree = interpolatedTime * 180.f;

        // From the midpoint on, the angle drops by 180 so that the incoming view turns back from
        // edge-on to flat. For example, t = 0.75 gives 135 - 180 = -45 before the reverse sign
        // flip.
        if (interpolatedTime >= 0.5)
        {
            degree -= 180.f;

            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (reverse)
            degree = -degree;

        Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateX(degree);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving by minus the center before the rotation and back after it makes the view pivot on
        // its center rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);

        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }
}
