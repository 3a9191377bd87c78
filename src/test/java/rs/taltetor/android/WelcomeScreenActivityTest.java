/*
 * Checks that each welcome screen button starts its activity and finishes the welcome screen. It
 * also checks that ContentVulkancicActivity, opened with that intent, uses its own theme, title
 * and back button text color.
 */
package rs.taltetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenActivityTest extends AppTest {
	
	@Test
	public void eachButtonOpensItsSectionAndFinishes() {
		WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		welcome.findViewById(R.id.VulkanButton).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		
		welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		welcome.findViewById(R.id.VulkancicButton).performClick();
		next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(ContentVulkancicActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		
		// The activity is built from the intent the button started, so it opens the same way it
		// would from the welcome screen.
		ContentVulkancicActivity vulkancic = Robolectric.buildActivity(ContentVulkancicActivity.class, next).setup().get();
		// callGetThemeResId is Robolectric's shadow read of the theme the activity set.
		assertEquals(R.style.AppTheme_Vulkancic, (int)shadowOf(vulkancic).callGetThemeResId());
		assertEquals("Vulkančić", ((TextView)vulkancic.findViewById(R.id.home_title)).getText().toString());
		// The back button is looked up in the top page's rootView.
		assertEquals(vulkancic.getResources().getColor(R.color.vulkancic_text),
		    ((Button)page(vulkancic).rootView.findViewById(R.id.content_back_button)).getCurrentTextColor());
	}
}
