/*
 * Shows the edition's about text and, when ads are enabled, a button that opens the Google consent
 * form. Clicking the button loads the form, which shows itself once loaded, and marks consent as
 * changed. Leaving through Up or Back then returns RESULT_OK with a "Consent changed" extra to the
 * caller.
 */
package com.nordezo.frontpageslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.nordezo.lasportadas.R;

import java.net.MalformedURLException;
import java.net.URL;

public class InfoActivity extends AppCompatActivity {

	/**
	 * Set only by gdprOnClick and never reset, so it records that the form was opened, not that
	 * the choice changed.
	 */
	Boolean consentChanged = false;
	ConsentForm consentForm;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info);

		// El texto del "acerca de" se saca de los resources
		TextView textView = findViewById(R.id.text);
		// AboutText is indexed by edition, so the array needs one entry for each edition value.
		String aboutText = getResources().getStringArray(R.array.AboutText)[AppConfig.selectedEdition];
		textView.setText(aboutText);

		Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Sin anuncios no mostramos el botón del GDPR
		Bundle args;
		args = getIntent().getExtras();
		// getBoolean returns false when the extra is absent, which hides the button.
		Boolean showAds = args.getBoolean("showAds");
		if (!showAds) {
			Button gdprButton = findViewById(R.id.gdprbutton);
			gdprButton.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The "Up" button reports the consent result and closes the activity
		if (menuItem.getItemId() == android.R.id.home) {
			sendConsentResult();
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	public void gdprOnClick(View v) {
		consentForm = buildConsentForm(this);
		consentForm.load();
		consentChanged = true;
	}

	private ConsentForm buildConsentForm(Context context) {

		URL privacyUrl = null;
		try {
			privacyUrl = new URL(AppConfig.privacyUrls[AppConfig.selectedEdition]);
		} catch (MalformedURLException e) {
			// A malformed URL is only logged, and privacyUrl stays null for the builder.
			e.printStackTrace();
		}
		ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
				.withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						// Reads the field rather than a local, which is why gdprOnClick assigns
						// consentForm before calling load.
						consentForm.show();
					}

					@Override
					public void onConsentFormOpened() {
					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
					}

					@Override
					public void onConsentFormError(String errorDescription) {
						Log.e("consent", errorDescription);
					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build();
		return form;
	}

	@Override
	public void onBackPressed()  {
		sendConsentResult();
		finish();
	}

	private void sendConsentResult() {
		// Without a click no result is set, so the caller gets the default RESULT_CANCELED.
		// setResult has to run before finish for the result to be delivered.
		if (consentChanged) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("Consent changed", true);
			setResult(Activity.RESULT_OK,returnIntent);
		}

	}
}
