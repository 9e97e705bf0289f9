/*
 * Collects a feedback form (name, email, category and description), checks it, and posts it with
 * device details through Volley. onCreate restores name and email from shared preferences and
 * wires the two buttons. The send button runs validateFields, then checkInternet, saves name and
 * email, and calls sendToServer. The activity is also the Volley listener: onResponse dismisses
 * the progress dialog and closes the screen, and onErrorResponse dismisses it and shows a toast so
 * the user can retry.
 */
package com.selmevel.relaxingnaturesounds.ui.feedback;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selmevel.relaxingnaturesounds.BuildConfig;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.utils.DownloadUtils;
import com.selmevel.relaxingnaturesounds.utils.VolleyRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity implements Response.Listener<JSONObject>, Response.ErrorListener {

    @BindView(R.id.spinner_feedback_type)
    Spinner spinner_feedback_type;
    @BindView(R.id.imageView_feedback_back)
    ImageView imageView_feedback_back;
    @BindView(R.id.textView_feedback_send)
    TextView textView_feedback_send;
    @BindView(R.id.editText_feedback_name)
    EditText editText_feedback_name;
    @BindView(R.id.editText_feedback_email)
    EditText editText_feedback_email;
    @BindView(R.id.editText_feedback_description)
    EditText editText_feedback_description;

    ProgressDialog progressDialog;
    /**
     * Preference keys for the remembered name and email, read in onCreate and written before each
     * send.
     */
    final String NAME = "NAME", EMAIL = "EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ButterKnife.bind(this);
        // Assigns the same fields again with findViewById, replacing what ButterKnife bound; both
        // read from the layout set just above.
        bindingViews();
        String savedName = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .getString(NAME, "");
        String savedEmail = getSharedPreferences(getPackageName(), MODE_PRIVATE)
                .getString(EMAIL, "");
        // Focus moves to the first empty field. A saved name sends it to email, and a saved email
        // moves it on to the description.
        if (!savedName.equals("")) {
            editText_feedback_name.setText(savedName);
            editText_feedback_email.requestFocus();
        }
        if (!savedEmail.equals("")) {
            editText_feedback_email.setText(savedEmail);
            editText_feedback_description.requestFocus();
        }


        String[] categories_array = getResources().getStringArray(R.array.complaint_types);
        // Each category string is shown in a template_spinner_item row; sendToServer later reads
        // the chosen text back from that row view.
        ArrayAdapter categoriesAdapter = new ArrayAdapter(this, R.layout.template_spinner_item, categories_array);
        spinner_feedback_type.setAdapter(categoriesAdapter);


        imageView_feedback_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textView_feedback_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // && short-circuits, so the internet check and its toast run only after every
                // field passes. Name and email are saved before the request, so they are kept even
                // if sending fails.
                if(validateFields()&&checkInternet()) {
                    getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                            .putString(NAME, editText_feedback_name.getText().toString())
                            .putString(EMAIL, editText_feedback_email.getText().toString())
                            .apply();
                    sendToServer();
                }
            }
        });

    }

    private void bindingViews() {
        spinner_feedback_type = findViewById(R.id.spinner_feedback_type);
        imageView_feedback_back = findViewById(R.id.imageView_feedback_back);
        textView_feedback_send = findViewById(R.id.textView_feedback_send);
        editText_feedback_name = findViewById(R.id.editText_feedback_name);
        editText_feedback_email = findViewById(R.id.editText_feedback_email);
        editText_feedback_description = findViewById(R.id.editText_feedback_description);
    }

    private boolean checkInternet() {
        DownloadUtils downloadUtils = new DownloadUtils(FeedbackActivity.this);
        if (downloadUtils.isInternetAvailable()) {
            return true;
        } else {
            Toast.makeText(FeedbackActivity.this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean validateFields() {
        // The trimmed name must be letters only, and its untrimmed length must be 3 to 29. "Ann"
        // passes, "Al" is too short, "Mary Ann" fails on the space, and " Al" with a leading space
        // counts as 3 and passes.
        boolean isNameValid = (!editText_feedback_name.getText().toString().trim().isEmpty()&& editText_feedback_name.getText().toString().trim().matches("[a-zA-Z]*") && editText_feedback_name.getText().length() > 2 && editText_feedback_name.getText().length() < 30);
        boolean isDescriptionValid = !editText_feedback_description.getText().toString().trim().isEmpty();
        // The email is matched untrimmed, so a trailing space makes it fail.
        boolean isEmailValid = (!editText_feedback_email.getText().toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(editText_feedback_email.getText().toString()).matches());
        // Only the first failing check gets a toast, in the order name, email, description; the
        // return value still combines all three.
        if (!isNameValid) {
            Toast.makeText(this, "Please enter valid name", Toast.LENGTH_SHORT).show();
        } else if (!isEmailValid) {
            Toast.makeText(this, "Please enter valid email", Toast.LENGTH_SHORT).show();
        } else if (!isDescriptionValid) {
            Toast.makeText(this, "Please enter valid description", Toast.LENGTH_SHORT).show();
        }

        return isNameValid && isDescriptionValid && isEmailValid;
    }

    private void sendToServer() {
        // Appending "" turns each Editable into a String.
        String name = editText_feedback_name.getText() + "";
        String email = editText_feedback_email.getText() + "";
        String description = editText_feedback_description.getText() + "";
        String type = ((TextView) spinner_feedback_type.getSelectedView()).getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        params.put("type", type);
        params.put("description", description);
        params.put("package", getApplication().getPackageName());
        params.put("os", "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        // The build's version code, not read from the package info.
        params.put("app_version", BuildConfig.VERSION_CODE + "");
        params.put("device", Build.MODEL);

        new VolleyRequestHelper(this).sendPostRequestWithParam( "https://feedback-api.example/customer/addFeedback", params, this);
        // The dialog is shown after the request is queued. It cannot be cancelled, so it stays
        // until one of the listener callbacks dismisses it.
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending Feedback...");
        progressDialog.show();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Any exception while dismissing is swallowed, so finish() below still runs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        // Unlike onResponse, the activity stays open with the form still filled, so the user can
        // tap send again.
        Toast.makeText(this, "Unable to send feedback, Please try again", Toast.LENGTH_SHORT).show();
    }
}
