package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/**
 * Stand-in for the MuPDF viewer, a PDF renderer that is not served: it takes the file of its
 * ACTION_VIEW intent and shows that file's name.
 */
public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(new File(getIntent().getData().getPath()).getName());
        setContentView(name);
    }
}
