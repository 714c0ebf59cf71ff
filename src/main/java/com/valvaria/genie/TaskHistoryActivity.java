/*
 * Shows a static task-history screen using the same pattern as the settings screen. onCreate
 * inflates its layout, shows a load toast, sets a fixed title and four-item feature text, and
 * wires a back button that closes the activity.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TaskHistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_history);

        // Called before the view lookups, so the toast appears on every creation, including after
        // recreation.
        initViews();

        Button btnBack = findViewById(R.id.buttonBack);
        // findViewById returns null when the inflated layout lacks the id, and this guard then
        // leaves the screen without that control.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        TextView tvTitle = findViewById(R.id.textViewTitle);
        if (tvTitle != null) {
            tvTitle.setText("任务记录");
        }

        TextView tvFeatures = findViewById(R.id.coreFeatures);
        if (tvFeatures != null) {
            tvFeatures.setText("四核心功能：\n1. 历史任务展示\n2. 进度追踪\n3. 成功/失败状态\n4. 执行结果回传");
        }
    }

    private void initViews() {
        Toast.makeText(this, "任务记录页面已加载", Toast.LENGTH_SHORT).show();
    }
}
