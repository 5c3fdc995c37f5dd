/*
 * Shows the tips string array as a list, one cell per tip, using the cell_tip layout for each
 * entry.
 */
package com.beltelor.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.beltelor.R;

/**
 * Activity that displays helpful tips for using Beltelor 
 *
 */
public class TipsListActivity extends ListActivity {
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String[] items = getResources().getStringArray(R.array.tips);
        setListAdapter(new ArrayAdapter<String>(this, R.layout.cell_tip, items));
    }
}
