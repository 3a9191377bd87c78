/*
 * Callback that receives a text payload together with a session value.
 */
package rs.taltetor.android;

public interface StringCallback
{
	public void onData(String text, String session);
}
