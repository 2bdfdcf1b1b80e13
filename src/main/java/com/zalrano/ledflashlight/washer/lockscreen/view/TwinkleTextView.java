/*
 * Draws the text through a moving horizontal gradient so a grey band sweeps across it. The shader
 * is built once, on the first size change that gives a non-zero width. Each draw then shifts the
 * gradient and queues a redraw 80 ms later through message 100, which keeps the sweep going for as
 * long as the view keeps drawing.
 */
package com.zalrano.ledflashlight.washer.lockscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TwinkleTextView extends AppCompatTextView {

    private Paint paint;
    private LinearGradient shader;
    private Matrix shaderMatrix;
    private int shaderWidth;
    private int shaderOffset;
    /**
     * Message 100 only requests a redraw; any other message is ignored.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    postInvalidate();
                    break;
                default:
                    break;
            }
        }
    };

    public TwinkleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shaderMatrix != null) {
            // Each frame moves the gradient by a tenth of the width; with width 200 the offset
            // runs 20, 40 … 400, and the next step, 420 > 400, wraps it to −200, so the band
            // re-enters from the left.
            shaderOffset += shaderWidth / 10;
            if (shaderOffset > 2.0f * shaderWidth) {
                shaderOffset = -shaderWidth;
            }
            shaderMatrix.setTranslate(shaderOffset, 0);
            shader.setLocalMatrix(shaderMatrix);
            // Clearing the pending message first keeps at most one refresh queued, even when other
            // invalidations cause extra draws.
            refreshHandler.removeMessages(100);
            refreshHandler.sendEmptyMessageDelayed(100, 80);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero width creates the shader; later size changes keep the original
        // width.
        if (shaderWidth == 0) {
            shaderWidth = getMeasuredWidth();
            if (shaderWidth > 0) {
                paint = getPaint();
                // The gradient spans from −width to 0 and is shifted by the offset, and CLAMP
                // paints white outside it.
                shader = new LinearGradient(-shaderWidth, 0, 0, 0, new int[]{0xffffffff, 0x51c3c3c3, 0x51c3c3c3, 0xffffffff}, new float[]{0, 0.3f, 0.7f, 1.0f}, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                shaderMatrix = new Matrix();
            }
        }
    }
}
