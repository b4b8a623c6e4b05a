package com.brisato.lib.controller;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The cursor over the game: an image in the middle of the screen that the right stick moves.
 */
public class CursorService
{
  /**
   * Pixels moved by one stick event pushed all the way.
   */
  private static final float STEP = 20.0F;

  private final Activity mActivity;
  private ImageView cursor;
  private int cursorResId;

  CursorService(Activity activity)
  {
    this.mActivity = activity;
  }

  /**
   * Shows the cursor with the drawable resId. With 0, it shows the one that setCursorResource set.
   */
  public void createCursor(int resId)
  {
    // 0 keeps the id already chosen.
    if (resId != 0)
      this.cursorResId = resId;
    // A second call reuses the view, so only one cursor is ever added.
    if (this.cursor == null)
    {
      this.cursor = new ImageView(this.mActivity);
      // Starts in the middle; the translations below add up from there.
      this.mActivity.addContentView(this.cursor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
    this.cursor.setImageResource(this.cursorResId);
  }

  /**
   * Changes the image of the cursor shown, and of one made later.
   */
  public void setCursorResource(int resId)
  {
    this.cursorResId = resId;
    if (this.cursor != null)
      this.cursor.setImageResource(resId);
  }

  /**
   * Moves the cursor, while one shows, by the right stick's raw axis values times the step.
   */
  void moveBy(float x, float y)
  {
    if (this.cursor != null)
    {
      // Example: x = 0.5 moves it 10 pixels right per event.
      this.cursor.setTranslationX(this.cursor.getTranslationX() + x * STEP);
      this.cursor.setTranslationY(this.cursor.getTranslationY() + y * STEP);
    }
  }
}
