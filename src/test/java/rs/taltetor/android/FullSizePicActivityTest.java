/*
 * Opens FullSizePicActivity with an intent that carries a mode and a url. Each notice mode shows
 * its own title and text, and its close button finishes the activity. A url served by a local
 * StoreService is downloaded and shown. An address nobody answers makes the activity finish.
 */
package rs.taltetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreService;

@RunWith(RobolectricTestRunner.class)
public class FullSizePicActivityTest extends AppTest {
	
	/**
	 * The mode and url extras are all these tests hand to the activity.
	 */
	protected FullSizePicActivity open(String mode, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullSizePicActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("url", url);
		return Robolectric.buildActivity(FullSizePicActivity.class, intent).setup().get();
	}
	
	@Test
	public void noticesShowTheirTextAndCloseButtonFinishes() {
		// Each row holds a mode, the expected title and the expected text.
		String[][] notices = {
			{ "cart", "Dodato!", "Knjiga je dodata u korpu." },
			{ "logincart", "Morate se prijaviti!", "Da biste nastavili kupovinu,\n morate se prijaviti." },
			{ "cartfinish", "Narudžbina je poslata!", "Vaša korpa je sad prazna." },
			{ "notification", "Obavestićemo Vas", "kada knjiga postane dostupna." },
			{ "wishlist", "Dodato!", "Knjiga je dodata u listu želja." },
			{ "login", "Morate se prijaviti!", "Lista želja je dostupna samo registrovanim korisnicima" } };
		
		for (String[] notice : notices) {
			FullSizePicActivity activity = open(notice[0], "");
			assertEquals(notice[1], ((TextView)activity.findViewById(R.id.fullsize_notify_title)).getText().toString());
			assertEquals(notice[2], ((TextView)activity.findViewById(R.id.fullsize_notify_text)).getText().toString());
			activity.findViewById(R.id.fullsize_notify_close).performClick();
			assertTrue(activity.isFinishing());
		}
	}
	
	@Test
	public void pictureIsDownloadedAndShownAndAFailureFinishes() throws Exception {
		// Every img/ path on this service answers with the same picture.png, so book-1-big.png
		// needs no file of its own.
		StoreService service = StoreService.start(new File("stubs"));
		try {
			FullSizePicActivity activity = open("", service.url() + "img/book-1-big.png");
			// Progress turning GONE marks the end of loading. waitFor gives up after about 500
			// rounds of 10 ms without failing, so a timeout shows up in the assertion after it.
			waitFor(() -> activity.findViewById(R.id.fullsize_progress).getVisibility() == View.GONE);
			assertNotNull(((ImageView)activity.findViewById(R.id.fullsize_img)).getDrawable());
		} finally {
			service.stop();
		}
		// Nothing listens on port 1, so the download fails; the mode is null here.
		FullSizePicActivity failed = open(null, "http://127.0.0.1:1/img/none.png");
		waitFor(() -> failed.isFinishing());
		assertTrue(failed.isFinishing());
	}
}
