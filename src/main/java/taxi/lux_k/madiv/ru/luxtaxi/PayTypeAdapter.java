/*
 * Supplies rows for a payment-option list from the caller's PayOption list, which it keeps by
 * reference, so getCount and getItem follow later changes to that list. getView reuses a recycled
 * row when one is passed in, otherwise inflates item_type_pay, then fills both text views from the
 * option at that position.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

/**
 * Backs a list of payment options; each row shows an option's name on the first line and its
 * caption on the second.
 */
public class PayTypeAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<PayOption> items = null;
    Handler handler = null;

    PayTypeAdapter(Context context, ArrayList<PayOption> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    PayOption getPayType(int position) {
        return  (PayOption) getItem(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed ahead of a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_type_pay, parent, false);
        }

        TextView main1line =  (TextView) view.findViewById(R.id.type_pay_main1);
        TextView main2line =  (TextView) view.findViewById(R.id.type_pay_main2);
        PayOption p = getPayType(position);

        main1line.setText(p.name);
        main2line.setText(p.caption);

        return view;
    }
}
