/*
 * Adapts a list of BankBean objects to a spinner that shows each bank's name. The collapsed item
 * reuses the base ArrayAdapter view, colors it black and sets its text from getBankName(). Each
 * drop-down row is instead inflated from R.layout.spinnertitle by getCustomView. The constructor's
 * list is kept in data and also given to the superclass, so both read the same entries.
 */
package com.renbevia.mobile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class BankAdapter extends ArrayAdapter<BankBean> {
    private Context activity;
    private List<BankBean> data;
    LayoutInflater inflater;

    public BankAdapter(Context context, int textViewResourceId,   List<BankBean> values){
        super(context, textViewResourceId, values);

        activity = context;
        data = values;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    // Shows the bank name in black for the collapsed spinner item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextColor(Color.BLACK);
        String tempValues = data.get(position).getBankName();
        v.setText(tempValues);

        return v;
    }


    public View getCustomView(int position, View convertView, ViewGroup parent) {


        // convertView is ignored, so a new row is inflated every time the drop-down asks for one.
        View row = inflater.inflate(R.layout.spinnertitle, parent, false);
        String tempValues = data.get(position).getBankName();
        TextView label=(TextView)row.findViewById(R.id.spinnerTargetttl);

        label.setText(tempValues);
        return row;
    }
}
