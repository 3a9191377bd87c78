/*
 * Start screen that lets the user choose one of two sections. Each image button starts its own
 * content activity, ContentActivity or ContentVulkancicActivity, and then finishes this one. The
 * screen also inflates an options menu from the welcome_screen menu resource.
 */
package rs.taltetor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

public class WelcomeScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_screen);
		
		ImageButton section1 = (ImageButton) findViewById(R.id.VulkanButton);
		ImageButton section2 = (ImageButton) findViewById(R.id.VulkancicButton);
		
		section1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ContentActivity.class);
				startActivity(i);
				// Finishing after the start removes the welcome screen from the back stack, so
				// back from the content activity does not return here.
				finish();
			}
		});
		
		section2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ContentVulkancicActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome_screen, menu);
		// Returning true makes the inflated menu display.
		return true;
	}

}
