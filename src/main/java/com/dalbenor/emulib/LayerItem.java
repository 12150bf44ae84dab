/*
 * Tracks the position and size of one bitmap layer inside a LayerDrawable and keeps it anchored to
 * the nearer edge. Offsets of a right- or bottom-anchored layer are stored relative to the layer
 * bounds' right or bottom edge, so they are usually negative; left or top offsets are plain
 * coordinates. The constructor reads the current layout, setPosition and setScale change the
 * fields, and applyLayout writes them back to the drawable. The getters turn offsets back into
 * absolute coordinates.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

public final class LayerItem {

    public LayerDrawable layers = null;
    public  int layerId = 0;
    public  String name = null;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int gravity;
    public int density;

    public LayerItem(int layerId, String name, LayerDrawable layerDrawable) {
        this.layerId = layerId;
        this.name = name;
        this.layers = layerDrawable;

        try {
            BitmapDrawable drawable = (BitmapDrawable)layers.findDrawableByLayerId(this.layerId);
            Rect layerBounds = layers.getBounds(); 
            Rect drawableBounds = drawable.getBounds();

            density = drawable.getBitmap().getDensity();
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
            gravity = drawable.getGravity();

            // For a right-anchored layer with bounds right 800, drawable right 760 and width 100,
            // offsetX becomes 760-100-800 = -140, and getOffsetX later gives 800-140 = 660, the
            // left edge.
            offsetX = (gravity&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? drawableBounds.right - width-layerBounds.right : drawableBounds.left; 
            offsetY = (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? drawableBounds.bottom - height-layerBounds.bottom : drawableBounds.top;
        } catch (Exception e) {
            // Any failure, such as a missing or non-bitmap layer, sets every numeric field to
            // zero.
            offsetX = offsetY = width = height = density = gravity = 0;
        }
    }

    final void applyLayout() {
        BitmapDrawable drawable = (BitmapDrawable)layers.findDrawableByLayerId(layerId);
        Rect layerBounds = layers.getBounds();
        
        drawable.setGravity(gravity);
        // On an anchored side the near bound is 0 and the far bound is
        // layerBounds.right+offsetX+width, the drawable's far edge; gravity then pins the bitmap
        // to that edge. With offset -140 and width 100 the right edge is 760.
        drawable.setBounds(new Rect((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? 0 : offsetX,
                                      (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 0 : offsetY,
                                      (gravity&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? layerBounds.right+offsetX+width : layerBounds.right,
                                      (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? layerBounds.bottom+offsetY+height : layerBounds.bottom));
    }

    public final int getOffsetX() {
        // Returns the absolute left edge; a right-anchored offset is added to the layer's current
        // right edge, so the result follows changes to the bounds.
        return (gravity&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? layers.getBounds().right + offsetX : offsetX;
    }

    public final int getOffsetY() {
        return (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? layers.getBounds().bottom + offsetY : offsetY;
    }

    public final void setScale(int scale) {
        BitmapDrawable drawable = (BitmapDrawable)layers.findDrawableByLayerId(layerId);
        // Scale is a percentage of the original density, so density 160 at scale 150 gives 240,
        // and the integer division truncates.
        drawable.setTargetDensity(density * scale / 100);
        int newWidth = drawable.getIntrinsicWidth();
        int newHeight = drawable.getIntrinsicHeight();

        // A right- or bottom-anchored layer keeps its far edge fixed, so growing from width 100 to
        // 150 moves offsetX by -50; left or top offsets stay the same.
        offsetX += (gravity&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? (width-newWidth) : 0; 
        offsetY += (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? (height-newHeight) : 0; 
        width = newWidth;
        height = newHeight;
        
        applyLayout();
    }

    public final void setPosition(int newLeft, int newTop) {
        Rect layerBounds = layers.getBounds(); 
        int maxWidth = layerBounds.right-layerBounds.left;
        int maxHeight = layerBounds.bottom-layerBounds.top;

        // Clamps the position into the layer bounds; with max width 800 and width 100, a newLeft
        // of 750 becomes 700 and -5 becomes 0.
        newLeft = newLeft < 0 ? 0 : newLeft + width > maxWidth ? maxWidth-width : newLeft;
        newTop = newTop < 0 ? 0 : newTop + height > maxHeight ? maxHeight-height : newTop;

        // Anchors each axis to the closer edge by comparing the near gap with the far gap; equal
        // gaps choose RIGHT or BOTTOM.
        gravity = (newLeft < maxWidth-newLeft-width ? Gravity.LEFT : Gravity.RIGHT) | (newTop < maxHeight-newTop-height ? Gravity.TOP : Gravity.BOTTOM);
        offsetX = (gravity&Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? newLeft-layerBounds.right : newLeft;
        offsetY = (gravity&Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? newTop-layerBounds.bottom : newTop;
        applyLayout();
    }
}
