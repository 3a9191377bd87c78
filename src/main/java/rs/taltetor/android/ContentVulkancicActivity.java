package rs.taltetor.android;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;

public class ContentVulkancicActivity
	extends GenericContentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and flag must precede super.onCreate, before anything it creates reads them.
		setTheme(R.style.AppTheme_Vulkancic);
		isVulkancic = true;
		super.onCreate(savedInstanceState);
		setNavTitle("Vulkančić");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.content, menu);
		menu.findItem(R.id.action_cart).setActionView(getCartIconView());
		return super.onCreateOptionsMenu(menu);
	}
}
