// Stand-in for the nice-spinner library's NiceSpinner, which is served only from a registry that
// this machine cannot reach: a text view that shows the chosen item, and on a click a list of the
// items to choose from.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class NiceSpinner extends TextView {
    private CharSequence[] items = new CharSequence[0];
    private AdapterView.OnItemSelectedListener listener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showItems();
            }
        });
    }

    public <T> void attachDataSource(List<T> dataset) {
        items = new CharSequence[dataset.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(dataset.get(i));
        }
        setSelectedIndex(0);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows that item and calls no listener. */
    public void setSelectedIndex(int position) {
        setText(items[position]);
    }

    private void showItems() {
        // A modal dialog stands in for the dropdown popup that the real NiceSpinner opens under
        // the view.
        new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelectedIndex(which);
                if (listener != null) {
                    listener.onItemSelected(null, NiceSpinner.this, which, which);
                }
            }
        }).show();
    }
}
