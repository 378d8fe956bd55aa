/*
 * Wraps a view with a movable x and y. draw shifts the canvas by that offset, draws the view and
 * shifts back, so the next page starts from an unshifted canvas.
 */
package com.soldelia.ebokus.reader.viewpager;

import android.graphics.Canvas;
import android.view.View;

/**
 * wrapper class around a view to give it movable coordinates
 */
public class Page {

    private View contatinerView;
    private int x;
    private int y;

    public Page(View contatinerView, int x, int y) {
        this.contatinerView = contatinerView;
        this.x = x;
        this.y = y;
    }

    public View getContainterView() {
        return contatinerView;
    }

    public void setContatinerView(View contatinerView) {
        this.contatinerView = contatinerView;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Subtracts the drag delta, so a positive delta moves the page left.
     */
    public void onScroll(int x) {
        this.x -= x;
    }

    public void readyForScroll(int xTouchDown) {
    }

    public void finishedScroll(int xTouchUp) {

    }

    public void draw(Canvas canvas) {
        canvas.translate(x, y);
        contatinerView.draw(canvas);
        canvas.translate(-x, -y);
    }

}
