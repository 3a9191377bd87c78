/*
 * Holds a user's login fields and converts them to and from a JSON object string with the keys
 * username, password, name and email.
 */
package rs.taltetor.android;

import org.json.JSONObject;

public class UserLoginInfo {
	
	public String username;
	public String password;
	public String name;
	public String email;
	
	@Override
	public String toString() {
		// Null fields are written as empty strings, and an empty string is returned if building
		// the JSON fails.
		String s = "";
		
		try {
			JSONObject data = new JSONObject();
			
			data.put("username", username != null ? username : "");
			data.put("password", password != null ? password : "");
			data.put("name", name != null ? name : "");
			data.put("email", email != null ? email : "");
			s = data.toString();
		} catch(Exception e) { }
		
		return s;
	}
	
	public UserLoginInfo() {}
	
	/**
	 * optString yields "" for missing keys; input that cannot be parsed leaves every field null.
	 */
	public UserLoginInfo(String data) {
		try {
			JSONObject userData = new JSONObject(data);
			
			username = userData.optString("username");
			password = userData.optString("password");
			name = userData.optString("name");
			email = userData.optString("email");
		} catch(Exception e) { }
	}

}
