/*
 * Draws an on-screen keyboard bitmap and, in portrait, an optional side image, then turns touches
 * on the keyboard into key events for the activity. onDraw fits the bitmap to the view, stores
 * where it landed in drawX, drawY, drawWidth and drawHeight, and highlights held keys.
 * onTouchEvent maps pointers back to bitmap pixels with those same values, so touches are ignored
 * until a draw has laid the keyboard out. Touched keys are compared with the held set, which sends
 * key-up and key-down events, and each new press brings a click sound and vibration.
 */
package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

final class KeyboardView extends View {
  private MainActivity activity;
  private MediaPlayer clickSound;

  private Bitmap bitmap, sideBitmap;
  private int bitmapWidth, bitmapHeight;
  /**
   * The screen rectangle the keyboard was last drawn in. onDraw writes it and onTouchEvent reads
   * it; it is all zero until the first draw.
   */
  private int drawWidth, drawHeight;
  private int drawX, drawY;
  /**
   * alpha is the keyboard's paint opacity, either 100 or 255. overlayTop starts at
   * Integer.MAX_VALUE, so the side bitmap stays hidden until setOverlayTop gives a value above the
   * view's bottom edge.
   */
  private int alpha, overlayTop;

  /**
   * currentKeys holds the keys now pressed. touchedKeys is scratch space, rebuilt on each touch
   * event and swapped with currentKeys when the pressed set changes.
   */
  private HashSet currentKeys, touchedKeys;
  private boolean soundEnabled, enabled;
  private KeyboardKey keys[];

  /**
   * Each entry gives a key code and a rectangle in the keyboard bitmap's own pixels. Only one
   * table is used, chosen in the constructor.
   */
  private final KeyboardKey colemKeys[] = {
    new KeyboardKey(this, 8, 5, 5, 50, 50),
    new KeyboardKey(this, 9, 65, 5, 50, 50),
    new KeyboardKey(this, 10, 125, 5, 50, 50),
    new KeyboardKey(this, 11, 5, 65, 50, 50),
    new KeyboardKey(this, 12, 65, 65, 50, 50),
    new KeyboardKey(this, 13, 125, 65, 50, 50),
    new KeyboardKey(this, 14, 5, 125, 50, 50),
    new KeyboardKey(this, 15, 65, 125, 50, 50),
    new KeyboardKey(this, 16, 125, 125, 50, 50),
    new KeyboardKey(this, 17, 5, 185, 50, 50),
    new KeyboardKey(this, 7, 65, 185, 50, 50),
    new KeyboardKey(this, 18, 125, 185, 50, 50),
  };

  private final KeyboardKey speccyKeys[] = {
    new KeyboardKey(this, 8, 8, 19, 37, 27),
    new KeyboardKey(this, 9, 58, 19, 37, 27),
    new KeyboardKey(this, 10, 108, 19, 37, 27),
    new KeyboardKey(this, 11, 158, 19, 37, 27),
    new KeyboardKey(this, 12, 208, 19, 37, 27),
    new KeyboardKey(this, 13, 258, 19, 37, 27),
    new KeyboardKey(this, 14, 308, 19, 37, 27),
    new KeyboardKey(this, 15, 358, 19, 37, 27),
    new KeyboardKey(this, 16, 408, 19, 37, 27),
    new KeyboardKey(this, 7, 458, 19, 37, 27),
    new KeyboardKey(this, 45, 33, 68, 37, 27),
    new KeyboardKey(this, 51, 83, 68, 37, 27),
    new KeyboardKey(this, 33, 133, 68, 37, 27),
    new KeyboardKey(this, 46, 183, 68, 37, 27),
    new KeyboardKey(this, 48, 233, 68, 37, 27),
    new KeyboardKey(this, 53, 283, 68, 37, 27),
    new KeyboardKey(this, 49, 333, 68, 37, 27),
    new KeyboardKey(this, 37, 383, 68, 37, 27),
    new KeyboardKey(this, 43, 433, 68, 37, 27),
    new KeyboardKey(this, 44, 483, 68, 37, 27),
    new KeyboardKey(this, 29, 45, 117, 37, 27),
    new KeyboardKey(this, 47, 95, 117, 37, 27),
    new KeyboardKey(this, 32, 145, 117, 37, 27),
    new KeyboardKey(this, 34, 195, 117, 37, 27),
    new KeyboardKey(this, 35, 245, 117, 37, 27),
    new KeyboardKey(this, 36, 295, 117, 37, 27),
    new KeyboardKey(this, 38, 345, 117, 37, 27),
    new KeyboardKey(this, 39, 395, 117, 37, 27),
    new KeyboardKey(this, 40, 445, 117, 37, 27),
    new KeyboardKey(this, 66, 495, 117, 37, 27),
    new KeyboardKey(this, 59, 8, 166, 49, 27),
    new KeyboardKey(this, 54, 70, 166, 37, 27),
    new KeyboardKey(this, 52, 120, 166, 37, 27),
    new KeyboardKey(this, 31, 170, 166, 37, 27),
    new KeyboardKey(this, 50, 220, 166, 37, 27),
    new KeyboardKey(this, 30, 270, 166, 37, 27),
    new KeyboardKey(this, 42, 320, 166, 37, 27),
    new KeyboardKey(this, 41, 370, 166, 37, 27),
    new KeyboardKey(this, 113, 420, 166, 37, 27),
    new KeyboardKey(this, 62, 470, 166, 62, 27),
  };

  private final KeyboardKey defaultKeys[] = {
    new KeyboardKey(this, KeyEvent.KEYCODE_ESCAPE, 22, 103, 30, 33),
    new KeyboardKey(this, 8, 59, 103, 30, 33),
    new KeyboardKey(this, 9, 96, 103, 30, 33),
    new KeyboardKey(this, 10, 133, 103, 30, 33),
    new KeyboardKey(this, 11, 170, 103, 30, 33),
    new KeyboardKey(this, 12, 207, 103, 30, 33),
    new KeyboardKey(this, 13, 244, 103, 30, 33),
    new KeyboardKey(this, 14, 281, 103, 30, 33),
    new KeyboardKey(this, 15, 318, 103, 30, 33),
    new KeyboardKey(this, 16, 355, 103, 30, 33),
    new KeyboardKey(this, 7, 392, 103, 30, 33),
    new KeyboardKey(this, 69, 429, 103, 30, 33),
    new KeyboardKey(this, 70, 466, 103, 30, 33),
    new KeyboardKey(this, 73, 503, 103, 30, 33),
    new KeyboardKey(this, 4, 540, 103, 54, 33),
    new KeyboardKey(this, 61, 22, 140, 49, 33),
    new KeyboardKey(this, 45, 78, 140, 30, 33),
    new KeyboardKey(this, 51, 115, 140, 30, 33),
    new KeyboardKey(this, 33, 152, 140, 30, 33),
    new KeyboardKey(this, 46, 189, 140, 30, 33),
    new KeyboardKey(this, 48, 226, 140, 30, 33),
    new KeyboardKey(this, 53, 263, 140, 30, 33),
    new KeyboardKey(this, 49, 300, 140, 30, 33),
    new KeyboardKey(this, 37, 337, 140, 30, 33),
    new KeyboardKey(this, 43, 374, 140, 30, 33),
    new KeyboardKey(this, 44, 411, 140, 30, 33),
    new KeyboardKey(this, 71, 448, 140, 30, 33),
    new KeyboardKey(this, 72, 485, 140, 30, 33),
    new KeyboardKey(this, 66, 543, 140, 41, 70),
    new KeyboardKey(this, 113, 22, 177, 60, 33),
    new KeyboardKey(this, 29, 89, 177, 30, 33),
    new KeyboardKey(this, 47, 126, 177, 30, 33),
    new KeyboardKey(this, 32, 163, 177, 30, 33),
    new KeyboardKey(this, 34, 200, 177, 30, 33),
    new KeyboardKey(this, 35, 237, 177, 30, 33),
    new KeyboardKey(this, 36, 274, 177, 30, 33),
    new KeyboardKey(this, 38, 311, 177, 30, 33),
    new KeyboardKey(this, 39, 348, 177, 30, 33),
    new KeyboardKey(this, 40, 385, 177, 30, 33),
    new KeyboardKey(this, 74, 422, 177, 30, 33),
    new KeyboardKey(this, 75, 459, 177, 30, 33),
    new KeyboardKey(this, 18, 496, 177, 30, 33),
    new KeyboardKey(this, 59, 22, 214, 79, 33),
    new KeyboardKey(this, 54, 108, 214, 30, 33),
    new KeyboardKey(this, 52, 145, 214, 30, 33),
    new KeyboardKey(this, 31, 182, 214, 30, 33),
    new KeyboardKey(this, 50, 219, 214, 30, 33),
    new KeyboardKey(this, 30, 256, 214, 30, 33),
    new KeyboardKey(this, 42, 293, 214, 30, 33),
    new KeyboardKey(this, 41, 330, 214, 30, 33),
    new KeyboardKey(this, 55, 367, 214, 30, 33),
    new KeyboardKey(this, 56, 404, 214, 30, 33),
    new KeyboardKey(this, 76, 441, 214, 30, 33),
    new KeyboardKey(this, 23, 478, 214, 30, 33),
    new KeyboardKey(this, 60, 515, 214, 79, 33),
    new KeyboardKey(this, 115, 90, 251, 30, 33),
    new KeyboardKey(this, 57, 127, 251, 30, 33),
    new KeyboardKey(this, 62, 164, 251, 289, 33),
    new KeyboardKey(this, 93, 460, 251, 30, 33),
    new KeyboardKey(this, 21, 490, 10, 30, 70),
    new KeyboardKey(this, 22, 564, 10, 30, 70),
    new KeyboardKey(this, 19, 527, 10, 30, 33),
    new KeyboardKey(this, 20, 527, 47, 30, 33),
    new KeyboardKey(this, 123, 339, 10, 30, 33),
    new KeyboardKey(this, 3, 339, 47, 30, 33),
    new KeyboardKey(this, 124, 376, 47, 30, 33),
    new KeyboardKey(this, 67, 413, 47, 30, 33),
    new KeyboardKey(this, 121, 376, 10, 67, 33),
    new KeyboardKey(this, 131, 22, 47, 49, 33),
    new KeyboardKey(this, 132, 78, 47, 49, 33),
    new KeyboardKey(this, 133, 134, 47, 49, 33),
    new KeyboardKey(this, 134, 190, 47, 49, 33),
    new KeyboardKey(this, 135, 246, 47, 49, 33),
  };

  public final void setOverlayTop(int top) {
    overlayTop = top;
    postInvalidate();
  }

  public final void setSoundEnabled(boolean enable) {
    soundEnabled = enable;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public KeyboardView(MainActivity act, int resId, int sideResId) {
    super(act);
    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Density scaling would change the decoded size, so the key rectangles, which are in the
    // image's own pixels, would no longer line up.
    opts.inScaled = false; // no DPI scaling
    activity = act;
    clickSound = MediaPlayer.create(activity, R.raw.click);
    bitmap = resId == 0 ? null :
      BitmapFactory.decodeResource(act.getResources(), resId, opts);
    sideBitmap = sideResId == 0 ? null :
      BitmapFactory.decodeResource(act.getResources(), sideResId, opts);
    bitmapWidth = bitmap == null ? 0 : bitmap.getWidth();
    bitmapHeight = bitmap == null ? 0 : bitmap.getHeight();
    drawWidth = drawHeight = drawX = drawY = 0;
    overlayTop = Integer.MAX_VALUE;
    alpha = act.getPackageName().contains("colem") ? 100 : 255;
    currentKeys = new HashSet();
    touchedKeys = new HashSet();
    soundEnabled = true;
    enabled = true;
    // "speccy" is tested before "colem", and any other package gets defaultKeys.
    keys = act.getPackageName().contains("speccy") ? speccyKeys :
      act.getPackageName().contains("colem") ? colemKeys : defaultKeys;
  }

  @Override protected void onDraw(Canvas canvas) {
    if (sideBitmap == null && bitmap == null) {
      return;
    }
    canvas.drawARGB(0, 0, 0, 0);
    RectF rect;
    Paint paint = new Paint();
    int w = getWidth(), h = getHeight();
    paint.setFilterBitmap(true);

    // The side bitmap is drawn only in portrait and only when overlayTop is above the bottom edge.
    // It is stretched to fill the full width from overlayTop down.
    if (w < h && sideBitmap != null &&
      overlayTop < h) {
      canvas.drawBitmap(sideBitmap, null, new RectF(0, overlayTop, w, h),
          paint);
    }

    if (alpha > 0 && enabled && bitmap != null) {
      // In portrait the keyboard fills the width unless that makes it taller than a third of the
      // view. For example, with a 480x800 view and a 600x300 bitmap, the size is 480x240 at (0,
      // 400). With a 600x500 bitmap, 400 exceeds 266, so the size becomes 319x266 at x 80.
      if (w <= h) {
        drawWidth = w;
        drawHeight = drawWidth * bitmapHeight / bitmapWidth;
        if (drawHeight > h / 3) {
          drawHeight = h / 3;
          drawWidth = drawHeight * bitmapWidth / bitmapHeight;
        }
        drawX = (w - drawWidth) >> 1;
        drawY = h>> 1;
      } else { // landscape
        // In landscape the keyboard is half the view's height and sits 32 pixels above the bottom
        // edge. For example, with an 800x480 view and a 600x300 bitmap, it is 480x240 at (160,
        // 208).
        drawHeight = h >> 1;
        drawWidth = drawHeight * bitmapWidth / bitmapHeight;
        drawX = (w - drawWidth) >> 1;
        drawY = h - drawHeight - 32;
      }
      if (drawWidth > 0 && drawHeight > 0) {
        rect = new RectF(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
        paint.setAlpha(enabled ? alpha : 0);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight),
            rect, paint);

        // Each held key gets a half-opaque white rounded box. The box grows by 5 bitmap pixels on
        // every side and is scaled by pixW and pixH; with a 0.8 scale, a 30-pixel key becomes a
        // 32-pixel box.
        if (currentKeys.size() > 0) {
          paint.setStyle(Paint.Style.FILL);
          // setARGB also replaces the alpha set above, so the highlight does not depend on the
          // keyboard's opacity.
          paint.setARGB(192, 255, 255, 255);
          float pixW = (float) drawWidth / bitmapWidth;
          float pixH = (float) drawHeight / bitmapHeight;
          float r, l, t, b;

          for (Object curObj : currentKeys) {
            KeyboardKey cur = (KeyboardKey) curObj;
            r = drawX + (cur.x + cur.width + 5) * pixW;
            l = drawX + (cur.x - 5) * pixW;
            t = drawY + (cur.y - 5) * pixH;
            b = drawY + (cur.y + cur.height + 5) * pixH;
            rect.set(l, t, r, b);
            canvas.drawRoundRect(rect, 5, 5, paint);
          }
        }
      }
    }
  }

  @Override public final void setEnabled(boolean enable) {
    enabled = enable;
    postInvalidate();
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Touches are not consumed when there is nothing drawn to hit-test against.
    if (bitmap == null || !enabled ||
        drawWidth <= 0 || drawHeight <= 0 ||
        alpha <= 0) {
      return false;
    }
    int n = event.getPointerCount(), i;
    int act = event.getActionMasked();
    int upIndex = -1;
    int x, y;
    boolean newPress = false;
    boolean aKeyIsUp = false;
    // touchedKeys is rebuilt from scratch for every event, so any key not hit now counts as
    // released.
    touchedKeys.clear();

    // Any other action, such as ACTION_UP or ACTION_CANCEL, leaves touchedKeys empty, and every
    // held key is then released.
    switch (act) {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_POINTER_DOWN:
    case MotionEvent.ACTION_POINTER_UP:
      if (act == MotionEvent.ACTION_POINTER_UP) {
        // The lifting pointer is skipped, so its key is released even while other fingers stay
        // down.
        upIndex = event.getActionIndex();
      }
      for (i = 0; i < n; i++) {
        if (i == upIndex) {
          continue;
        }
        x = (int) (event.getX(i) - drawX);
        y = (int) (event.getY(i) - drawY);
        // Screen offsets are scaled back to bitmap pixels. For example, a touch at (240, 520) on a
        // 480x240 keyboard drawn at (0, 400) from a 600x300 bitmap maps to (300, 150).
        x = bitmapWidth * x / drawWidth;
        y = bitmapHeight * y / drawHeight;
        // A point inside several rectangles presses every key that contains it.
        for (KeyboardKey key : keys) {
          if (x >= key.x && y >= key.y &&
              x < key.x + key.width && y < key.y + key.height) {
            touchedKeys.add(key);
          }
        }
      }
      break;
    }

    KeyEvent keyEvent;

    // All releases are sent before any new presses. The events are built from only an action and a
    // key code, and they carry the soft-keyboard flag.
    for (Object k : currentKeys) {
      if (!touchedKeys.contains(k)) {
        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, ((KeyboardKey) k).keyCode);
        keyEvent = KeyEvent.changeFlags(keyEvent,
            KeyEvent.FLAG_SOFT_KEYBOARD);
        activity.dispatchKeyEvent(keyEvent);
        aKeyIsUp = true;
      }
    }
    for (Object k : touchedKeys) {
      if (!currentKeys.contains(k)) {
        keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, ((KeyboardKey) k).keyCode);
        keyEvent = KeyEvent.changeFlags(keyEvent,
            KeyEvent.FLAG_SOFT_KEYBOARD);
        activity.dispatchKeyEvent(keyEvent);
        newPress = true;
      }
    }
    if (aKeyIsUp || newPress) {
      // The sets are swapped rather than copied. The old held set becomes the scratch set and is
      // cleared at the next event.
      HashSet temp = currentKeys;
      currentKeys = touchedKeys;
      touchedKeys = temp;
      invalidate();
    }
    if (newPress) {
      if (soundEnabled) {
        // Rewinding before start restarts the click even if the previous one is still playing.
        clickSound.seekTo(0);
        clickSound.start();
      }
      activity.vibrateKey();
    }
    // Lift events are never consumed.
    if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) {
      return false;
    }
    int index = event.getActionIndex();
    x = (int) event.getX(index);
    y = (int) event.getY(index);
    // Other events are consumed only when the acting pointer lies inside the drawn keyboard, so
    // touches elsewhere are left to other handlers.
    return x >= drawX && y >= drawY &&
      x < drawX + drawWidth && y < drawY + drawHeight;
  }
}
