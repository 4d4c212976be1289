/*
 * Full-screen activity that shows a promotional banner for notifications, picked by the saved app
 * language. A tap on the banner opens ListadoNotificaciones with the index link as URL_EXTRA and
 * closes this screen. The decoded bitmap is kept in a field so onDestroy can release its pixels.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.managers.LocaleManager;

public class DialogTutorialNotificaciones extends Activity {

	// Banner promocional
	private ImageView promoImage;

	// Contexto de la actividad
	private Context context;

	private Bitmap promoBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_tutorial_notificaciones);

		context = this;

		// Stretches the window to fill the screen; setContentView alone would size it as the
		// layout asks.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		loadPromo();
	}

	private void loadPromo() {
		promoImage = (ImageView) findViewById(R.id.imageViewPromo);

		// With a saved language of "es" the lookup key is "drawable/promo_not_es", so each
		// language needs its own drawable with that suffix.
		String promoKey = "drawable/promo_not_" + LocaleManager.getSavedLanguage(this);
		// getIdentifier resolves the name at runtime and returns 0 when no such drawable exists.
		int imageKey = getResources().getIdentifier(promoKey, null, getPackageName());

		promoBitmap = BitmapFactory.decodeResource(getResources(), imageKey);
		BitmapDrawable promoDrawable = new BitmapDrawable(getResources(), promoBitmap);

		promoImage.setBackgroundDrawable(promoDrawable);
		promoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ListadoNotificaciones.class);
				intent.putExtra("URL_EXTRA", getString(R.string.linkIndex));
				startActivity(intent);
				// Finishing after the launch keeps this screen out of the back stack, so Back from
				// the list does not return here.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// liberar recursos
		System.gc();
		// recycle frees the bitmap's pixel memory, so the background drawable must not be drawn
		// after this point.
		promoBitmap.recycle();
		super.onDestroy();
	}
}
