/*
 * Shows a static info page: it toasts a loaded notice, wires the back button to close the page,
 * and writes a fixed title and a four-item feature list into the layout. initViews runs first, so
 * the toast appears even if any of the looked-up views are absent.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class CommandGroupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command_group);
        
        // 初始化UI
        initViews();
        
        // 设置返回按钮点击事件
        Button btnBack = findViewById(R.id.buttonBack);
        // findViewById returns null when the layout lacks that id; each check lets the page still
        // open, just without that step.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        
        // 设置标题
        TextView tvTitle = findViewById(R.id.textViewTitle);
        if (tvTitle != null) {
            tvTitle.setText("指挥群");
        }
        
        // 设置核心功能内容
        TextView tvCoreFeatures = findViewById(R.id.coreFeatures);
        if (tvCoreFeatures != null) {
            // Newline characters split the text, so the TextView shows the heading and each
            // feature on its own line.
            tvCoreFeatures.setText("四核心功能：\n1. 任务分配与讨论\n2. 实时通信\n3. 执行结果回传\n4. 多代理协作");
        }
    }

    private void initViews() {
        // 提示页面已加载
        Toast.makeText(this, "指挥群页面已加载", Toast.LENGTH_SHORT).show();
    }
}
