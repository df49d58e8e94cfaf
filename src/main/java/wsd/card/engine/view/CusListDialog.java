/*
 * Shows a string array as a plain list in a dialog and reports the tapped row. Each constructor
 * calls doInitial, which inflates the layout and attaches the adapter. The adapter reads mValues
 * directly, and setValueArray swaps the array and refreshes the list. A tap dismisses the dialog
 * and passes the row index to the listener as the which argument.
 */
package wsd.card.engine.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import wsd.funny.card.R;

public class CusListDialog extends Dialog implements AdapterView.OnItemClickListener {

    Context context;
    ListView lv_content;
    CusListAdapter mAdapter;
    String mTitle;
    String[] mValues;
    DialogInterface.OnClickListener mOnClickListener;

    /**
     * mValues stays null here, so the list is empty until setValueArray is called.
     */
    public CusListDialog(Context context) {
        super(context);
        this.context = context;

        doInitial();
    }

    public CusListDialog(Context context, int theme, String[] values) {
        super(context, theme);
        this.context = context;
        mValues = values;

        doInitial();
    }

    private void doInitial() {
        setContentView(R.layout.dialog_list_picker);

        lv_content = (ListView) findViewById(R.id.lv_content);
        mAdapter = new CusListAdapter();
        lv_content.setAdapter(mAdapter);
        lv_content.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the array reference and tells the list to redraw; the adapter reads this array
     * live, so later edits to it show after the next refresh.
     */
    public void setValueArray(String[] values) {
        mValues = values;
        mAdapter.notifyDataSetChanged();
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public void setOnDialogClickListener(DialogInterface.OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismisses before the callback; position is the index into mValues.
        dismiss();
        if(mOnClickListener != null) {
            mOnClickListener.onClick(CusListDialog.this, position);
        }
    }

    public class CusListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array yields an empty list rather than an exception.
            int tRes = 0;

            if(mValues != null) {
                tRes = mValues.length;
            }

            return tRes;
        }

        @Override
        public Object getItem(int pos) {
            return mValues[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView tvRes;

            if(convertView != null) {
                // Recycled rows are cast to TextView, as this getView creates only TextViews.
                tvRes = (TextView) convertView;
            }
            else {
                tvRes = new TextView(context);
            }

            tvRes.setText(mValues[pos]);

            return tvRes;
        }
    }
}
