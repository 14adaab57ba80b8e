package com.meldelix.sdk.msc.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldelix.sdk.msc.R;

public class FriendsStatusActivity extends Activity {
	
	EditText mInputField = null;
	
	/**
	 * Both a cancel and a post finish with this same result code, so callers tell them apart only
	 * by whether KEY_POST_MESSAGE is present.
	 */
	public static final int ACTIVITY_RESULT_STATUS = 99642;
	
	/**
	 * Either the user cancelled or successfully posted a status. If they posted
	 * a status results will contain this key with the status string.
	 */
	public static final String KEY_POST_MESSAGE = "postmsg";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_activity);
		
		// the close button
		Button backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// do not return a status if the user simply closed the dialog
				dialogComplete(null);
			}
		});
		
		// the status text input field
		mInputField = (EditText) findViewById(R.id.input_field);
		
		// the share button
		Button shareButton = (Button) findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// take the text from the input field
				Editable txt = mInputField.getText();
				// Empty input does nothing and the activity stays open; only the close and back
				// paths finish without text.
				if(txt != null && txt.length() > 0) {
					// return any status that was entered
					dialogComplete(txt.toString());
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		// on Android 'back' button press we set a null status to cancel any entered text
		dialogComplete(null);
	}
	
	private void dialogComplete(String postMessage) {
		Intent data = new Intent();
		
		// A null or empty message never adds the extra, so a missing key always means cancelled.
		if(postMessage != null && postMessage.length() > 0) {
			data.putExtra(KEY_POST_MESSAGE, postMessage);
		}
		
		setResult(ACTIVITY_RESULT_STATUS, data);
		finish();
	}	
}
