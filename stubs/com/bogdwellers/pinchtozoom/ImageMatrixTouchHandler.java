// Stand-in for the PinchToZoom library's image touch handler, which no registry here serves:
// a plain two-finger pinch zoom on an ImageView.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Zooms an ImageView with a two-finger pinch, between 1x and 5x of the matrix at pinch start. */
public class ImageMatrixTouchHandler implements View.OnTouchListener {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final Matrix startMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private float startDistance;
    private boolean pinching;

    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof ImageView)) {
            return true;
        }
        ImageView image = (ImageView) v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    startDistance = distance(event);
                    startMatrix.set(image.getImageMatrix());
                    pinching = startDistance > 0f;
                }
                break;
            // Only the pinch is handled here: a one-finger drag moves nothing, whereas the
            // library's handler also pans the zoomed image.
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float scale = distance(event) / startDistance;
                    scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                    float midX = (event.getX(0) + event.getX(1)) / 2f;
                    float midY = (event.getY(0) + event.getY(1)) / 2f;
                    zoomMatrix.set(startMatrix);
                    zoomMatrix.postScale(scale, scale, midX, midY);
                    image.setScaleType(ImageView.ScaleType.MATRIX);
                    image.setImageMatrix(zoomMatrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
