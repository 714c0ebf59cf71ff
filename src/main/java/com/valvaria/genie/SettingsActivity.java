/*
 * Shows a static settings screen: onCreate inflates the settings layout, shows a short load toast,
 * and fills fixed title and feature-list text. Its only interaction is the back button, which
 * closes the activity.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Runs on every onCreate, including when the system recreates the activity, so the toast
        // appears each time.
        initViews();

        Button btnBack = findViewById(R.id.buttonBack);
        // Each lookup is null-checked, so a layout without that id skips the step instead of
        // crashing.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing this activity returns to whichever screen launched it.
                    finish();
                }
            });
        }

        TextView tvTitle = findViewById(R.id.textViewTitle);
        if (tvTitle != null) {
            tvTitle.setText("设置");
        }

        TextView tvFeatures = findViewById(R.id.coreFeatures);
        if (tvFeatures != null) {
            tvFeatures.setText("四核心功能：\n1. 账号管理\n2. 通知设置\n3. 设备配置\n4. 模型状态查看");
        }
    }

    private void initViews() {
        Toast.makeText(this, "设置页面已加载", Toast.LENGTH_SHORT).show();
    }
}
