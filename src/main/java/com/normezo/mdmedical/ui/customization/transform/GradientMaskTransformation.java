/*
 * A Glide bitmap transformation that paints a drawable mask over the whole image and then blends
 * the source image onto it in OVERLAY mode. The output keeps the size of the input bitmap. The
 * mask resource id is the only state, and equals, hashCode and the disk cache key all depend on
 * it, so each mask gets its own cache entries.
 */
package com.normezo.mdmedical.ui.customization.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.normezo.mdmedical.ECGHealthApp;

import java.security.MessageDigest;

public class GradientMaskTransformation extends BitmapTransformation {

  /**
   * This Paint is shared by every instance. Its only setting is the OVERLAY transfer mode applied
   * in the static block.
   */
  private static Paint paint = new Paint();
  private int maskId;

  static {
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
  }

  public GradientMaskTransformation(int maskId) {
    this.maskId = maskId;
  }

  @Override
  protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

    int width = toTransform.getWidth();
    int height = toTransform.getHeight();

    // The output comes from Glide's pool at the source's own size, not at outWidth by outHeight.
    // setAlpha carries over whether the source has an alpha channel.
    Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
    TransformationUtils.setAlpha(toTransform, bitmap);


    // 创建画布
    Drawable maskDrawable = ECGHealthApp.getAppContext().getResources().getDrawable(maskId);
    Canvas canvas = new Canvas(bitmap);
    // The mask is stretched to fill the whole bitmap and drawn first, so it becomes the
    // destination of the blend.
    maskDrawable.setBounds(0, 0, width, height);
    maskDrawable.draw(canvas);

    // 绘制
    canvas.drawBitmap(toTransform, 0, 0, paint);

    return bitmap;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // The fixed prefix plus maskId makes the cache key differ per mask, matching equals.
    String id = "com.normezo.midong.view.transformation.GradientMaskTransformation.1" + maskId;
    messageDigest.update(id.getBytes(CHARSET));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GradientMaskTransformation)) {
      return false;
    }

    GradientMaskTransformation other = (GradientMaskTransformation) o;

    return other.maskId == maskId;
  }

  @Override
  public int hashCode() {
    // Equal maskIds give equal hashes, as equals requires, and different masks differ by multiples
    // of 10.
    return "com.normezo.midong.view.transformation.GradientMaskTransformation.1"
        .hashCode() + maskId * 10;
  }

  @Override
  public String toString() {
    return "GradientMaskTransformation(maskId=" + maskId + ")";
  }
}
