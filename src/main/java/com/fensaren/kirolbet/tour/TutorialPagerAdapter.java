/*
 * Supplies tutorial pages to a ViewPager from three parallel lists of resource ids. getCount
 * follows the image list, so the title and text lists must have at least as many entries. Each
 * page is inflated from viewpager_item and given its image as a bitmap background. Its title and
 * body texts get two asset fonts, and the page is added to the container. The page view itself is
 * the key returned to the pager and is removed again in destroyItem.
 */
package com.fensaren.kirolbet.tour;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;

import java.util.List;

public class TutorialPagerAdapter extends PagerAdapter {

  Context context;

  LayoutInflater inflater;

  String[] bodyTexts;

  String[] titleTexts;

  List<Integer> imageIds;

  /**
   * Holds only the views of the most recently built page; each instantiateItem overwrites it and
   * the other view fields.
   */
  private TextView titleView;

  private ImageView imageView;

  private List<Integer> textIds;

  private TextView bodyView;

  private List<Integer> titleIds;


  public TutorialPagerAdapter(Context context,
    List<Integer> images, List<Integer> textBodyIds,
    List<Integer> titleBodyIds) {
    this.context = context;

    this.imageIds = images;

    this.textIds = textBodyIds;

    this.titleIds = titleBodyIds;
  }


  @Override
  public int getCount() {
    // The page count comes from the image list alone.
    return imageIds.size();
  }


  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The key returned by instantiateItem is the page view itself, so identity comparison is
    // enough; the cast requires the inflated root to be a RelativeLayout.
    return view == ((RelativeLayout) object);
  }


  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public Object instantiateItem(ViewGroup container, int position) {

    AppLog.log("tut", "instaciaItem");
    inflater = (LayoutInflater) context
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view =
      inflater.inflate(R.layout.viewpager_item, container,
        false);

    imageView = (ImageView) view.findViewById(R.id.presentacion);

    // The image is decoded into a full Bitmap on each instantiation, wrapped in a BitmapDrawable
    // and used as the ImageView background rather than its source.
    Bitmap bitmapimagen =
      BitmapFactory.decodeResource(context.getResources(),
        imageIds.get(position));

    @SuppressWarnings("deprecation")
    BitmapDrawable drawable =
      new BitmapDrawable(context.getResources(),
        bitmapimagen);

    // setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      imageView.setBackground(drawable);
    } else {
      imageView.setBackgroundDrawable(drawable);
    }

    titleView = (TextView) view.findViewById(R.id.tituloTutorial);
    // Both typefaces are loaded from assets again for every page.
    Typeface typeface = Typeface.createFromAsset(
      context.getAssets(),
      context.getString(R.string.fuente_negrita_doble_italica));
    titleView.setTypeface(typeface);
    // setText with an int treats it as a string resource id.
    titleView.setText(titleIds.get(position));

    bodyView = (TextView) view.findViewById(R.id.textoTutorial);
    typeface = Typeface.createFromAsset(context.getAssets(),
      context.getString(R.string.fuente_normal));
    bodyView.setTypeface(typeface);
    bodyView.setText(textIds.get(position));

    ((ViewPager) container).addView(view);

    return view;
  }


  /**
   * Removes the view added in instantiateItem, casting the key to RelativeLayout as
   * isViewFromObject does.
   */
  @Override
  public void destroyItem(ViewGroup container, int position,
    Object object) {
    ((ViewPager) container)
      .removeView((RelativeLayout) object);


  }
}
