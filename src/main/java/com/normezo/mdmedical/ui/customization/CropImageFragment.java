/*
 * Shows a full-screen image cropper with a fixed 1:1 frame and hands the cropped bitmap to a
 * callback. newInstance builds and shows the fragment. onCreateView inflates the cropper layout
 * through the base class, restores the image path, sets up the title bar and starts an
 * asynchronous Glide load. The Next button delivers the crop only after the bitmap has arrived,
 * because imageLoaded is set in the load callback. The path survives recreation through saved
 * state, but the callback lives only in a field.
 */
package com.normezo.mdmedical.ui.customization;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.edmodo.cropper.CropImageView;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.TintUtils;

public class CropImageFragment extends BottomAlertFragment implements View.OnClickListener {

  private static final String TAG = "a";
  private static final String KEY_IMAGE_PATH = "crop_image_path";

  private CropImageView cropImageView;

  private ImageButton backButton;
  private TextView nextButton;
  private String imagePath;


  private NextCallback listener;
  private boolean imageLoaded = false;

  /**
   * Path and callback are set directly on the instance, not through args; after the system
   * recreates the fragment, the path comes back from saved state but the callback is null, so Next
   * then only dismisses.
   */
  public static BottomAlertFragment newInstance(Activity activity, Bundle args,
                                                   String imagePath, NextCallback listener) {
    AppLogger.logInfo(TAG, "show CropperImageFragment");
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    BottomAlertFragment fragment = (CropImageFragment)
        Fragment.instantiate(activity, CropImageFragment.class.getName(), args);
    ((CropImageFragment) fragment).setImagePath(imagePath);
    ((CropImageFragment) fragment).setListener(listener);
    fragment.show(ft, CropImageFragment.class.getName());
    return fragment;
  }



  private void initViews(View v) {
    initTitleBar(v);
    cropImageView = v.findViewById(R.id.profile_cropper_image_view);
  }

  private void setListener(NextCallback listener) {
    this.listener = listener;
  }

  private void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }


  /**
   * Needs the title-bar views from the cropper layout; each findViewById result is used without a
   * null check.
   */
  private void initTitleBar(View view) {

    // 背景应该为黑色
    view.findViewById(R.id.common_title_bar_bg)
        .setBackgroundColor(
            ContextCompat.getColor(getActivity(), R.color.black));

    // 左按钮不要出现文字提示
    view.findViewById(R.id.common_title_left_text_button).setVisibility(View.GONE);
    backButton = view.findViewById(R.id.common_title_left_button);
    backButton.setImageResource(R.drawable.icon_appbar_back);

    // 设置图标反白
    TintUtils.tintImage(backButton, ContextCompat.getColor(view.getContext(), R.color.white));


    // 中间标题
    TextView title = view.findViewById(R.id.common_title_text);
    title.setText(R.string.profile_fragment_cropper_image_title);
    title.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

    // 有个下一步按钮
    nextButton = view.findViewById(R.id.common_title_right_text_button);
    nextButton.setText(R.string.next);
    nextButton.setTextColor(Color.parseColor("#FFFA5D25"));

    // 下一步按钮
    nextButton.setVisibility(View.VISIBLE);
  }


  private void setupCropper() {
    cropImageView.setFixedAspectRatio(true);
    // 1:1
    cropImageView.setAspectRatio(1, 1);
    // 裁剪框
    cropImageView.setGuidelines(2);

    loadImage();
  }

  // load the image
  private void loadImage() {


    Uri imageUri = Uri.parse(imagePath);
    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the bitmap's memory;
    // the image has no alpha channel.
    RequestOptions request = new RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565);


    // Glide.with(this) ties the request to the fragment lifecycle, so the target is not called
    // after the fragment is destroyed.
    Glide.with(this)
        .asBitmap()
        .load(imageUri)
        .apply(request)
        .into(new SimpleTarget<Bitmap>() {
          @Override
          public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            cropImageView.setImageBitmap(resource);
            cropImageView.setVisibility(View.VISIBLE);
            // Enables Next: before this point the cropper has no bitmap to crop.
            imageLoaded = true;
          }
        });
  }


  /**
   * Also starts the image load, so it has to run after initViews has found the cropper view.
   */
  private void bindListeners() {
    backButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);

    setupCropper();
  }

  private void dismissSelf() {
    dismissAllowingStateLoss();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_cropper_image;
  }

  @Override
  public void onClick(View v) {
    // The base handler only reacts to left_button and right_button ids, so the title-bar ids below
    // are handled here alone.
    super.onClick(v);
    switch (v.getId()) {
      case R.id.common_title_left_button:
        dismissSelf();
        break;
      case R.id.common_title_right_text_button:
        // Next always dismisses, but the crop is sent only when a callback exists and the bitmap
        // has finished loading.
        if (listener != null && imageLoaded) {
          listener.onNext(cropImageView.getCroppedImage());
        }
        dismissSelf();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = super.onCreateView(inflater, container, savedInstanceState);
    // An imagePath set by newInstance takes priority; the saved value is used only on a recreated
    // instance, and it must be restored before bindListeners starts the load.
    if (imagePath == null && savedInstanceState != null) {
      imagePath = savedInstanceState.getString(KEY_IMAGE_PATH);
    }
    initViews(rootView);

    bindListeners();
    return rootView;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_IMAGE_PATH, imagePath);
  }

  public interface NextCallback {
    void onNext(Bitmap img);
  }

}
