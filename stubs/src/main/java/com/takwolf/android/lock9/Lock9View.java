/*
 * Stand-in for the Lock9View pattern-grid library, which no registry reached here serves: a small
 * working View written from this app's callers, with only the members they use.
 */
package com.takwolf.android.lock9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes 1 to 9, row by row, each at the centre of its cell when the view is split in thirds each
 * way. Touching within reach of a node not yet connected connects it; lifting the finger ends the
 * gesture and clears the grid.
 */
public class Lock9View extends View {

    public interface GestureCallback {
        void onNodeConnected(int[] numbers);

        void onGestureFinished(int[] numbers);
    }

    private final List<Integer> connected = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureCallback gestureCallback;

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    private float nodeX(int node) {
        return ((node - 1) % 3 + 0.5f) * getWidth() / 3;
    }

    private float nodeY(int node) {
        return ((node - 1) / 3 + 0.5f) * getHeight() / 3;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    private int[] connectedNodes() {
        int[] nodes = new int[connected.size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = connected.get(i);
        }
        return nodes;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                for (int node = 1; node <= 9; node++) {
                    if (!connected.contains(node)
                            && Math.hypot(event.getX() - nodeX(node), event.getY() - nodeY(node)) < radius()) {
                        connected.add(node);
                        if (gestureCallback != null) {
                            gestureCallback.onNodeConnected(connectedNodes());
                        }
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                int[] nodes = connectedNodes();
                connected.clear();
                invalidate();
                if (gestureCallback != null) {
                    gestureCallback.onGestureFinished(nodes);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.YELLOW);
        for (int i = 1; i < connected.size(); i++) {
            int from = connected.get(i - 1), to = connected.get(i);
            canvas.drawLine(nodeX(from), nodeY(from), nodeX(to), nodeY(to), paint);
        }
        for (int node = 1; node <= 9; node++) {
            paint.setColor(connected.contains(node) ? Color.YELLOW : Color.WHITE);
            canvas.drawCircle(nodeX(node), nodeY(node), radius() / 2, paint);
        }
    }
}
