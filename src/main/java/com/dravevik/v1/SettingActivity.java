/*
 * Lets the user pick one of 13 channels on a LoopView wheel and returns the choice under
 * "channel". For a connected device whose preset spec starts with "SV-2" it also shows a motor
 * switch, reading the stored "enableMotorLE" flag (true by default) into the driver and the
 * switch. Close finishes without a result.
 */
package com.dravevik.v1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.imaging.DeviceManager;
import app.imaging.FlaggedScanner;
import app.measure.loin.MotorSwitchListener;
import app.measure.loin.SettingHolder;

import com.dravevik.eciv1.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener {
    public TextView closeButton;
    public TextView selectButton;
    public LoopView wheelView;
    public int initialChannel;
    /**
     * Sent back under "channel" when select is tapped; it starts at the channel passed in.
     */
    public int selectedChannel = 1;
    public Switch motorSwitch;
    public LinearLayout motorLayout;
    public FlaggedScanner motorController = null;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_select:
                // The launching intent is reused as the result and carries selectedChannel.
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putInt("channel", selectedChannel);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.setting_close:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        this.closeButton = findViewById(R.id.setting_close);
        this.closeButton.setOnClickListener(this);
        this.selectButton = findViewById(R.id.setting_select);
        this.selectButton.setOnClickListener(this);
        this.wheelView = findViewById(R.id.setting_wheelview);
        Intent intent = getIntent();
        initialChannel = intent.getIntExtra("channel", 1);
        selectedChannel = initialChannel;

        // Item text ends in a space and the number, the form LoopView matches against its channel.
        List<String> data = new ArrayList<>();
        for (int i = 1; i <= 13; i ++) {
            data.add("CHANNEL "+i);
        }
        this.wheelView.setListener(new SettingHolder(this));
        this.wheelView.setItems(data);
        this.wheelView.setTextSize(18.0F);
        // Must follow setItems, since setChannel reads the item count.
        this.wheelView.setChannel(initialChannel);
        // Channels are 1-based and wheel positions 0-based: channel 5 starts on index 4, "CHANNEL
        // 5"; this replaces the position setItems chose.
        this.wheelView.setInitPosition(initialChannel - 1);

        this.motorLayout = findViewById(R.id.motorle_ly);
        this.motorSwitch = findViewById(R.id.motor_switch);
        if (DeviceManager.getInstance(null).currentDevice != null
                && DeviceManager.getInstance(null).currentDevice.presetSpec.startsWith("SV-2")) {
            this.motorLayout.setVisibility(View.VISIBLE);
            SharedPreferences prefs = getSharedPreferences("com.dravevik.v1", MODE_PRIVATE);
            boolean enableMotorLE = prefs.getBoolean("enableMotorLE", true);
            // The cast expects the driver of an SV-2 device to be a FlaggedScanner.
            this.motorController = (FlaggedScanner) DeviceManager.getInstance(null).driver;
            this.motorController.highlightEnabled = enableMotorLE;
            this.motorSwitch.setChecked(enableMotorLE);
        } else {
            this.motorLayout.setVisibility(View.GONE);
        }
        // Attached even when the motor row is hidden.
        this.motorSwitch.setOnCheckedChangeListener(new MotorSwitchListener(this));
    }
}
