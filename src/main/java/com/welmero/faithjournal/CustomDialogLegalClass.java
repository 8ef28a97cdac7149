/*
 * Offers links to the terms of service and the privacy policy, reusing the join-community layout
 * with its two buttons relabelled. Each link opens a fixed web address with an ACTION_VIEW intent
 * started from the owning activity, and then finishes that activity. The close icon only dismisses
 * the dialog.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogLegalClass extends Dialog implements android.view.View.OnClickListener {

    public Activity dialogActivity;
    public Dialog dialog;
    public TextView termsOfServiceButton;
    public TextView privacyPolicyButton;
    Typeface karla;
    private String intendedDestination;
    private String messageText;
    /**
     * Writes to the text view that onCreate styles with Karla, so call it only after onCreate.
     */
    public void setMessageText(String messageToSet) {
        messageText = messageToSet;
        TextView message = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        message.setText(messageText);
    }



    public CustomDialogLegalClass(Activity activity) {
        super(activity);
        this.dialogActivity = activity;
    }

    public CustomDialogLegalClass(Activity activity, String intendedDestinationInput) {
        super(activity);
        this.dialogActivity = activity;
        intendedDestination = intendedDestinationInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_join_community);
        karla = Typeface.createFromAsset(getContext().getAssets(),"fonts/karla_regular.ttf");
        TextView termsOfServiceButton = (TextView) findViewById(R.id.listViewLogIn);
        termsOfServiceButton.setText("Terms of Service");
        // Ids 1 and 2 replace the layout ids and are what onClick tests; the close icon keeps its
        // own id.
        termsOfServiceButton.setId(1);
        termsOfServiceButton.setOnClickListener(this);
        TextView privacyPolicyButton = (TextView) findViewById(R.id.listViewSignUp);
        privacyPolicyButton.setText("Privacy Policy");
        privacyPolicyButton.setId(2);
        privacyPolicyButton.setOnClickListener(this);
        ImageView exitIcon = (ImageView) findViewById(R.id.forgotPasswordX);
        exitIcon.setOnClickListener(this);
        TextView forgotPasswordItSeemsYouTookText = (TextView) findViewById(R.id.forgotPasswordItSeemsYouTookText);
        forgotPasswordItSeemsYouTookText.setTypeface(karla);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1 || v.getId() == 2) {
            if (v.getId() == 1) {
                String url = "http://www.legal-docs.example/legal/terms.html";
                Intent termsOfService = new Intent(Intent.ACTION_VIEW);
                // Finding an app for the address happens in startActivity, which throws
                // ActivityNotFoundException if no app can handle the intent.
                termsOfService.setData(Uri.parse(url));
                dialogActivity.startActivity(termsOfService);
                // The owning activity is finished as well as the dialog being dismissed, so coming
                // back from the browser does not land on it.
                dialogActivity.finish();
            } else {
                String url = "http://www.legal-docs.example/legal/privacy.html";
                Intent privacyPolicy = new Intent(Intent.ACTION_VIEW);
                privacyPolicy.setData(Uri.parse(url));
                dialogActivity.startActivity(privacyPolicy);
                dialogActivity.finish();
            }
        }
        // Reached for both links and for the close icon.
        dismiss();
    }

}
