package com.obletix.dataprotection;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ads.helper.AppodealHelper;
import app.consent.ConsentUtils;
import app.media.AppInit;
import app.media.Preferences;
import res.LayoutIds;
import res.ViewIds;

/**
 * Asks for consent to personalised ads and analytics. Agree stores status 1, decline status 2
 * and counts the refusal; the ads are told, and the screen closes.
 */
public class ConsentDataActivity extends AppCompatActivity {

    public static final int CONSENT_GIVEN = 1;
    public static final int CONSENT_REFUSED = 2;

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        AppInit.init(this);
        setContentView(LayoutIds.activity_consent_data);

        findViewById(ViewIds.consentAgreeButton).setOnClickListener(v -> storeConsent(true));
        findViewById(ViewIds.consentDeclineButton).setOnClickListener(v -> storeConsent(false));
        findViewById(ViewIds.consentPolicyLink).setOnClickListener(v -> ConsentUtils.openPrivacyPolicy(activity));
    }

    private void storeConsent(boolean agreed) {
        if (agreed) {
            Preferences.setDataConsent(this, CONSENT_GIVEN);
        } else {
            Preferences.setDataConsent(this, CONSENT_REFUSED);
            Preferences.setNonConsentCount(this, Preferences.getNonConsentCount(this) + 1);
        }
        AppodealHelper.updateConsent(agreed);
        finish();
    }
}
