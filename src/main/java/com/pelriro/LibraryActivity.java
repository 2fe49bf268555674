/*
 * Shows the downloaded PDFs in a grid, with an edit toggle and a button that returns to the
 * catalogue. The note above the grid is hidden while at least one PDF exists. Edit mode is flipped
 * only by setViewEditMode, which keeps the adapter and the button text in step with it. When a row
 * reports "remove_pdf" through callback, the adapter is rebuilt from a fresh list, and the note
 * and edit mode are updated once nothing is left.
 */
package com.pelriro;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import es.itbook.rockaxis.R;

public class LibraryActivity extends Activity implements CoversListener {

    public Utils utils;
    public GridView gridView;

    public ListAdapterLibrary adapterLibrary;
    RelativeLayout top_note;
    Button mode_edit;

    /**
     * True while the grid is in edit mode; only setViewEditMode changes it.
     */
    private boolean editing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.revistero);

        overridePendingTransition(R.anim.salir_inicio, R.anim.salir_fin);

        utils = new Utils(this);

        top_note = findViewById(R.id.linearLayout);

        // With no downloads, the note keeps its layout visibility.
        if(Utils.getDownloadedPDF(this).size() > 0){
            top_note.setVisibility(View.INVISIBLE);
        }

        gridView = findViewById(R.id.caja_cat_relative);
        // Requires gridView to be set already, since setNumColumns writes to it.
        setNumColumns();

        adapterLibrary = new ListAdapterLibrary(this, R.layout.row_library, Utils.getDownloadedPDF(this), this, utils);

        gridView.setAdapter(adapterLibrary);

        Button edit_button = findViewById(R.id.sub_bar);
        // A press dims the button and a release restores it and calls editar. Returning false
        // leaves the event to the button's own handling.
        edit_button.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        editar();
                }
                return false;
            }
        });

        Button catalog_button = findViewById(R.id.tv_l1);
        catalog_button.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1f);
                        catalogo();
                }
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new orientation without rebuilding the adapter.
        setNumColumns();
    }

    /**
     * Big screens get 4 columns in landscape and 3 in portrait; other screens get 3 and 2.
     */
    private void setNumColumns(){
        int num_columns;
        if(utils.isBig()){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                num_columns = 4;
            }else{
                num_columns = 3;
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                num_columns = 3;
            }else{
                num_columns = 2;
            }
        }

        gridView.setNumColumns(num_columns);
    }

    /**
     * Does nothing when there are no downloaded PDFs, so edit mode cannot be entered on an empty
     * grid.
     */
    public void editar(){
        if(Utils.getDownloadedPDF(this).size() > 0){
            setViewEditMode();
        }
    }

    public void catalogo(){

        // Leaves edit mode first so the adapter is back in normal mode before the activity closes.
        if(editing){
            setViewEditMode();
        }

        // Sets ActivityMain's refresh flag to true before finishing. InfoMagazine sets it to
        // false.
        ActivityMain.setShouldRefresh(true);
        this.finish();
        overridePendingTransition(R.anim.shakeimage,R.anim.animation_leave);
    }

    /**
     * Both branches look up the button again, then set its text and the adapter's mode to match
     * the new value of editing.
     */
    private void setViewEditMode(){
        editing = !editing;

        if(editing){
            mode_edit = findViewById(R.id.sub_bar);

            mode_edit.setText(R.string.txt_button_library);
            adapterLibrary.setEditMode(true);
        }else{
            mode_edit = findViewById(R.id.sub_bar);

            mode_edit.setText(R.string.wait);
            adapterLibrary.setEditMode(false);
        }

        adapterLibrary.notifyDataSetChanged();
    }

    @Override
    public void callback(String result) {
        // result must not be null. Any other value is ignored. The grid gets a new adapter built
        // from a fresh list, so the removed PDF disappears.
        if(result.equals("remove_pdf")){
            adapterLibrary = new ListAdapterLibrary(this, R.layout.row_library, Utils.getDownloadedPDF(this), this, utils);

            gridView.setAdapter(adapterLibrary);

            // When the last PDF is gone, the note reappears and edit mode is flipped, which ends
            // it if it was on.
            if(Utils.getDownloadedPDF(this).size() == 0){
                top_note.setVisibility(View.VISIBLE);
                setViewEditMode();

            }
        }
    }
}
