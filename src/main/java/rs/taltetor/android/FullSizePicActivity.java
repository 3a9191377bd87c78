/*
 * Shows one of two screens, chosen by the launching intent's "mode" extra. The cart, order,
 * notification and wishlist modes fill the shared notify layout with a title, text and background.
 * Any other mode, or none, shows the picture layout and downloads the intent's "url" extra as a
 * file through HTTPClient. The activity is its own download callback: onFile hides the progress
 * bar and shows the decoded image, and onError closes the screen. Both layouts must contain the
 * close button, because onCreate wires it after every branch.
 */
package rs.taltetor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Implements HTTPClient.Callback so that the image request started in onCreate reports back to
 * this activity on the main thread.
 */
public class FullSizePicActivity extends Activity implements HTTPClient.Callback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				 
		// All three typefaces are loaded from bundled assets on every creation, even though the
		// picture branch uses only the bold one, for the close button.
		Typeface ProximaNovaBold = Typeface.createFromAsset(getAssets(),"fonts/ProximaNova-Bold.otf");
		Typeface ProximaNovaLightIt = Typeface.createFromAsset(getAssets(),"fonts/ProximaNova-LightIt.otf");
		Typeface ProximaNovaRegular = Typeface.createFromAsset(getAssets(),"fonts/ProximaNova-Regular.otf");
		
		// Each check tests the extra for null before calling equals, so a missing "mode" falls
		// through to the picture branch instead of throwing.
		if (this.getIntent().getStringExtra("mode")!=null && (this.getIntent().getStringExtra("mode").equals("cart") || this.getIntent().getStringExtra("mode").equals("logincart"))) {

			// show "BOOK ADDED TO CART"
			setContentView(R.layout.activity_full_size_notify);
			
			TextView title = (TextView) findViewById(R.id.fullsize_notify_title);			
			TextView text = (TextView) findViewById(R.id.fullsize_notify_text);
			
			title.setTypeface(ProximaNovaLightIt);
			title.setText("Dodato!");
			text.setTypeface(ProximaNovaRegular);
			text.setText("Knjiga je dodata u korpu.");		
			
			// "logincart" first receives the cart texts above and then has them overwritten with a
			// sign-in prompt. The typefaces already set still apply.
			if (this.getIntent().getStringExtra("mode").equals("logincart")) {
				title.setText("Morate se prijaviti!");
				text.setText("Da biste nastavili kupovinu,\n morate se prijaviti.");				
			}
			
		} else if (this.getIntent().getStringExtra("mode")!=null && this.getIntent().getStringExtra("mode").equals("cartfinish")) {

			// show "ORDER SENT"
			setContentView(R.layout.activity_full_size_notify);
			
			TextView title = (TextView) findViewById(R.id.fullsize_notify_title);			
			TextView text = (TextView) findViewById(R.id.fullsize_notify_text);
			
			// Only this branch and the notification and wishlist branches replace the container
			// background. The cart branch keeps whatever the layout defines.
			findViewById(R.id.fullsize_notify_container).setBackgroundResource(R.drawable.fullsize_cartfinish);
			
			title.setTypeface(ProximaNovaLightIt);
			title.setText("Narudžbina je poslata!");
			text.setTypeface(ProximaNovaRegular);
			text.setText("Vaša korpa je sad prazna.");		
			
		} else if (this.getIntent().getStringExtra("mode")!=null && this.getIntent().getStringExtra("mode").equals("notification")) {

			// show "WE WILL NOTIFY YOU"
			setContentView(R.layout.activity_full_size_notify);
			
			TextView title = (TextView) findViewById(R.id.fullsize_notify_title);			
			TextView text = (TextView) findViewById(R.id.fullsize_notify_text);
			
			findViewById(R.id.fullsize_notify_container).setBackgroundResource(R.drawable.fullsize_wishlist);
			
			title.setTypeface(ProximaNovaLightIt);
			title.setText("Obavestićemo Vas");
			text.setTypeface(ProximaNovaRegular);
			text.setText("kada knjiga postane dostupna.");
			
		} else if (this.getIntent().getStringExtra("mode")!=null && (this.getIntent().getStringExtra("mode").equals("wishlist") || this.getIntent().getStringExtra("mode").equals("login"))) {

			// show "BOOK ADDED TO WISHLIST"
			setContentView(R.layout.activity_full_size_notify);
			
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.fullsize_notify_container);
			layout.setBackgroundResource(R.drawable.fullsize_wishlist);
			TextView title = (TextView) findViewById(R.id.fullsize_notify_title);			
			TextView text = (TextView) findViewById(R.id.fullsize_notify_text);
			
			title.setTypeface(ProximaNovaLightIt);
			title.setText("Dodato!");
			text.setTypeface(ProximaNovaRegular);
			text.setText("Knjiga je dodata u listu želja.");			

			if (this.getIntent().getStringExtra("mode").equals("login")) {
				title.setText("Morate se prijaviti!");
				text.setText("Lista želja je dostupna samo registrovanim korisnicima");				
			}
			
		} else {
			
			// show the full-size image
			setContentView(R.layout.activity_full_size_pic);
			
			// The activity is passed as both callback and context. The isFile flag keeps the URL
			// from being prefixed with the service root, and it returns an already cached copy
			// without a network request.
			HTTPClient c = new HTTPClient(this, this);
			c.execute(this.getIntent().getStringExtra("url"), null, true);		
		}

		((Button)findViewById(R.id.fullsize_notify_close)).setTypeface(ProximaNovaBold);
		((Button)findViewById(R.id.fullsize_notify_close)).setOnClickListener(new View.OnClickListener() {
			// The close button is looked up after the if/else, so the lookup depends on both
			// layouts containing fullsize_notify_close. Tapping it just finishes the activity.
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.full_size_pic, menu);
		return true;
	}
	
	/**
	 * File requests only report through onFile or onError, so plain text data needs no handling
	 * here.
	 */
	@Override
	public void onData(String data) {
		
	}

	@Override
	public void onError(String data) {

		// Any failure closes the screen without a message, including the empty result that
		// HTTPClient turns into an error.
		finish();
	}

	@Override
	public void onFile(String filename) {

		((ProgressBar)findViewById(R.id.fullsize_progress)).setVisibility(View.GONE);
		
		ImageView v =(ImageView)findViewById(R.id.fullsize_img);
		File imgFile = new  File(filename);

		// If the file is gone, the progress bar is still hidden and the image view stays empty.
		if(imgFile.exists()){

		    // BitmapFactory.decodeFile returns null for content it cannot decode, and
		    // setImageBitmap(null) then leaves the view blank.
		    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    v.setImageBitmap(myBitmap);
		}
	}
}
