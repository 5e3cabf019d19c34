/*
 * Asks the user for consent about a tax form in a dialog. show builds the dialog with the tax form
 * activity and the year info. The online-only button passes that year back to the activity's
 * saveConsent, and the cancel button opens the pay statements screen instead. Both handlers
 * dismiss the dialog first and then act through the stored activity.
 */
package com.mirorio.mobile.android.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirorio.mobile.android.R;
import com.mirorio.mobile.android.activity.PayStatementsActivity;
import com.mirorio.mobile.android.activity.TaxFormActivity;
import com.mirorio.mobile.android.api.model.TaxFormAccessInfo;

public class TaxFormConsentDialog extends DialogFragment {
    /**
     * These fields are set only through newInstance and are not stored in the arguments, so any
     * other path leaves both null.
     */
    private TaxFormAccessInfo taxFormYear;
    private TaxFormActivity taxFormActivity;

    private void setTaxFormActivity(TaxFormActivity activity) {
        taxFormActivity = activity;
    }

    private void setTaxFormYear(TaxFormAccessInfo year) {
        taxFormYear = year;
    }

    private static TaxFormConsentDialog newInstance(TaxFormActivity act, TaxFormAccessInfo year) {
        TaxFormConsentDialog fragment = new TaxFormConsentDialog();
        fragment.setTaxFormActivity(act);
        fragment.setTaxFormYear(year);

        return fragment;
    }

    public static void show(TaxFormActivity act, TaxFormAccessInfo year) {
        // Nothing is shown without both an activity and a year, so a dialog opened through show
        // always has a year for saveConsent.
        if (act == null || year == null) {
            return;
        }

        TaxFormConsentDialog dialog = newInstance(act, year);
        dialog.show(act.getFragmentManager(), "TaxFormConsentDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View view = inflater.inflate(R.layout.tax_form_consent, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.btnYEFConsentCancel) void cancelButtonClicked() {
        dismiss();

        // With no stored activity, the cancel button only closes the dialog.
        if (taxFormActivity != null) {
            Intent intent = new Intent(taxFormActivity, PayStatementsActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.btnYEFConsentOnlineOnly) void consentClicked() {
        dismiss();

        // Consent is saved through the activity that opened the dialog, and the dialog has no
        // result of its own.
        if (taxFormActivity != null) {
            taxFormActivity.saveConsent(taxFormYear);
        }
    }
}
