/*
 * Edits a patient record passed in under "PatientSerializable": its id, its breed and an animal
 * icon picked from a popup. Icon choices are stored as bgResource codes 2 to 5, and updateViews
 * maps a code back to its icon. The confirm button copies the trimmed text fields into the record
 * and returns it under the same key with RESULT_OK. Cancel finishes with no result set, and reset
 * swaps in a fresh record.
 */
package com.dravevik.v1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.measure.loin.PatientRecord;

import com.dravevik.eciv1.R;

public class PatientActivity extends Activity implements View.OnClickListener {
    public EditText idField;
    public EditText breedField;
    public TextView cancelButton;
    public TextView sureButton;
    public TextView resetButton;
    /**
     * The record being edited; icon picks change it at once, while the text fields reach it only
     * on confirm.
     */
    public PatientRecord patient;
    public ImageView iconView;
    public PopupWindow popupWindow;
    public View popupContent;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_patient);
        this.idField = findViewById(R.id.patient_id);
        this.breedField = findViewById(R.id.patient_breed);
        this.cancelButton = findViewById(R.id.patient_cancel);
        this.cancelButton.setOnClickListener(this);
        this.sureButton = findViewById(R.id.patient_sure);
        this.sureButton.setOnClickListener(this);
        this.resetButton = findViewById(R.id.patient_reset);
        this.resetButton.setOnClickListener(this);
        this.iconView = findViewById(R.id.patient_icon);
        this.iconView.setOnClickListener(this);

        Intent intent = getIntent();
        // Without the extra a new record is edited, as after the reset button.
        patient = (PatientRecord) intent.getSerializableExtra("PatientSerializable");
        if (patient == null) patient = new PatientRecord();

        updateViews();
    }

    /**
     * Expects patientId and breed to be non-null, since their lengths place each cursor at the end
     * of its text.
     */
    public void updateViews() {
        if (patient != null) {
            this.idField.setText(patient.patientId);
            this.idField.setSelection(patient.patientId.length());

            this.breedField.setText(patient.breed);
            this.breedField.setSelection(patient.breed.length());

            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.swine_icon);
            // Codes 2 to 5 select sheep, swine, bovine and unknown; any other code keeps the swine
            // icon decoded above.
            switch (patient.bgResource) {
            case 2:
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sheep_icon);
                break;
            case 3:
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.swine_icon);
                break;
            case 4:
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.bovine_icon);
                break;
            case 5:
                bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.unknow);
                break;
            }
            this.iconView.setImageBitmap(bitmap);

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The four option ids exist only inside the popup, which this activity registers on
            // when it opens it, so popupWindow is set whenever these cases run.
            case R.id.sheep:
                this.iconView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.sheep_icon));
                this.patient.bgResource = 2;
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.swine:
                this.iconView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.swine_icon));
                this.patient.bgResource = 3;
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.bovine:
                this.iconView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.bovine_icon));
                this.patient.bgResource = 4;
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.unknow:
                this.iconView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.unknow));
                this.patient.bgResource = 5;
                popupWindow.dismiss();
                popupWindow = null;
                break;
            case R.id.patient_icon:
                // Each tap on the icon inflates and shows a fresh popup, anchored at the top of
                // the window.
                popupContent = getLayoutInflater().inflate(R.layout.patient_icon, null, false);
                // true makes the popup focusable.
                popupWindow = new PopupWindow(popupContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(this.iconView, Gravity.TOP, 0, 0);
                // Touches that reach the content view itself dismiss the popup; returning false
                // leaves the event unconsumed.
                popupContent.setOnTouchListener((v, event) -> {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    return false;
                });

                popupContent.findViewById(R.id.sheep).setOnClickListener(this);
                popupContent.findViewById(R.id.swine).setOnClickListener(this);
                popupContent.findViewById(R.id.bovine).setOnClickListener(this);
                popupContent.findViewById(R.id.unknow).setOnClickListener(this);
                break;
            case R.id.patient_reset:
                // Resets every field, including the icon code, to whatever a new record holds.
                patient = new PatientRecord();
                updateViews();
                break;
            case R.id.patient_sure:
                // The launching intent is reused as the result, so its other extras go back too,
                // with the edited record replacing the original.
                Intent intent = getIntent();
                patient.patientId = idField.getText().toString().trim();
                patient.breed = breedField.getText().toString().trim();
                intent.putExtra("PatientSerializable", patient);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // No result is set, so the caller sees the activity's default cancelled result.
            case R.id.patient_cancel:
                finish();
                break;
        }
    }
}
