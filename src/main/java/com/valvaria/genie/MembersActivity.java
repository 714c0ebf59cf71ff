/*
 * Shows a static member info page: on load it toasts a notice, makes the back button close the
 * activity, and writes a fixed title and a four-item feature list into the layout. Each view is
 * null-checked, so a layout missing an id skips that step instead of crashing.
 */
package com.valvaria.genie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MembersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);
        
        // 初始化UI
        initViews();
        
        // 设置返回按钮点击事件
        Button btnBack = findViewById(R.id.buttonBack);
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
            tvTitle.setText("执行成员");
        }
        
        // 设置核心功能内容
        TextView tvCoreFeatures = findViewById(R.id.coreFeatures);
        if (tvCoreFeatures != null) {
            // Newline characters split the text so the heading and each of the four items appear
            // on separate lines.
            tvCoreFeatures.setText("四核心功能：\n1. 实时监控\n2. 模型可用性检测\n3. 任务执行追踪\n4. 多代理协作");
        }
    }

    private void initViews() {
        // 提示页面已加载
        Toast.makeText(this, "执行成员页面已加载", Toast.LENGTH_SHORT).show();
    }
}
