/*
 * Edits the hub id that links the phone to voice-assistant commands. onCreate shows the saved id
 * in a text field with the keyboard open. The Done action saves the trimmed text, has
 * HubIntegrationClient send the tokens and closes the screen, while the back button closes without
 * saving.
 */
package com.velravan;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.utils.HubIntegrationClient;

/**
 * Links the phone to the user's hub id, through which voice-assistant commands arrive.
 */
public class SettingsActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final EditText field = findViewById(R.id.hub_id);
        field.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        field.setText(HubIntegrationClient.getInstance().getSavedUID());
        // Puts the cursor after the saved id so typing appends to it; an empty saved id gives
        // position 0.
        field.setSelection(field.getText().length());

        // Opens the keyboard as soon as the screen shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // An entered id is saved and the tokens are sent; with an empty one, tokens are no longer sent.
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                HubIntegrationClient client = HubIntegrationClient.getInstance();
                // Trimming keeps surrounding spaces out of the saved id, and an id made only of
                // spaces becomes empty.
                client.saveUID(field.getText().toString().trim());
                // updateTokens reads the id just saved and sends it on its own thread, so finish
                // runs at once without waiting for the hub.
                client.updateTokens();
                finish();
                // Returning false leaves the action unconsumed, so the platform's default handling
                // for it still runs.
                return false;
            }
        });
    }

    @Override
    public void onCreateActionBar(ViewGroup view) {
        getLayoutInflater().inflate(R.layout.actionbar_device, view, true);
        ImageView img = view.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving what was typed.
                finish();
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.settings);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
    }
}
