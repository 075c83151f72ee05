/*
 * Collects a password: optional feedback from the launching intent is shown above the field, OK
 * returns the typed text as EXTRA_TEXT with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package com.mellalor.syncpic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class EditPasswordActivity extends Activity {

    public String logTag = "_ServerFragment";

    public void handleCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void handleOK(View v) {
        EditText et = findViewById(R.id.PasswordEditText);
        // An empty field is still returned with RESULT_OK, since the text is not checked.
        String password = et.getText().toString();
        // Logs only that a password was entered, not its value.
        Log.d(logTag, "input password entered");
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_TEXT, password);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editpassword);
        Intent launchIntent = getIntent();
        int visible = View.VISIBLE;
        String authenticationfeedback = launchIntent.getStringExtra("authenticationfeedback");
        TextView view = findViewById(R.id.textview_initial_status);
        // A missing or empty feedback extra makes the label INVISIBLE, so it keeps its layout
        // space without showing any text.
        if (authenticationfeedback == null || authenticationfeedback.isEmpty()) {
            visible = View.INVISIBLE;
        } else {
            view.setText(authenticationfeedback);
        }
        view.setVisibility(visible);
    }
}
