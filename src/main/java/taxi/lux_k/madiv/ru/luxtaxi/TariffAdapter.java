/*
 * Shows each Tariff as a row with its name and comment text, reusing recycled rows from
 * convertView. The list is stored as passed, so changes to it appear after notifyDataSetChanged.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class TariffAdapter extends BaseAdapter {
    Context context;
    ArrayList<Tariff> items;
    LayoutInflater inflater;

    TariffAdapter(Context context, ArrayList<Tariff> items){
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The cast only narrows the Object returned by getItem, since items is already typed as
     * Tariff.
     */
    Tariff getTariff(int position){
        return (Tariff)getItem(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_tarif_info, parent, false);
        }
        Tariff tariff = getTariff(position);
        TextView textName = (TextView)view.findViewById(R.id.tarif_name);
        textName.setText(tariff.name);
        TextView textInfo = (TextView)view.findViewById(R.id.tarif_info);
        textInfo.setText(tariff.comment);
        return view;
    }
}
