/*
 * Shows the shared category list in a vertical RecyclerView. Tapping a row sends that row's id and
 * name back to the caller and closes the screen, while the back icon closes it with no result.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * Category picker. It lists RegisterActivity.tags and returns the chosen category's id and name
 * with result code 999.
 */
public class TypeActivity extends AppCompatActivity {

    ImageView types_back;
    RecyclerView types_recy;

    LinearLayoutManager linearLayoutManager;
    TypesAdapter typesAdapter;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decor = this.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.getWindow().setStatusBarColor(Color.WHITE);
        setContentView(R.layout.tags_layout);

        types_back=findViewById(R.id.type_back);
        types_recy=findViewById(R.id.type_recy);

        linearLayoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        types_recy.setLayoutManager(linearLayoutManager);
        // The adapter receives the static list object itself, which is filled by
        // RegisterActivity's category request, so it may be empty if that reply has not arrived
        // yet.
        typesAdapter=new TypesAdapter(this,RegisterActivity.tags);
        types_recy.setAdapter(typesAdapter);

        typesAdapter.select(new TypesAdapter.select() {
            @Override
            public void text(int id, String types) {
                Intent intent=new Intent();
                // The category's id from the server is sent as "typesid".
                intent.putExtra("typesid",id);
                intent.putExtra("typesname",types);
                // RegisterActivity accepts this result only under request code 789 with code 999.
                setResult(999,intent);
                finish();
            }
        });
        types_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // Finishing without setResult returns a cancelled result, which RegisterActivity
                  // ignores, so the earlier category choice stays.
                  finish();
            }
        });

    }
}
