/*
 * Lists street search results; each row shows a street name and a region line built from the
 * AddressData's admin region and locality. Rows are recycled through convertView and refilled on
 * each getView call.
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

/**
 * Every item must be an AddressData; getStreet casts and throws on anything else.
 */
public class StreetAdapter extends BaseAdapter {
    Context context;
    ArrayList<Object> items;
    LayoutInflater inflater;

    StreetAdapter(Context context, ArrayList<Object> items){
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    AddressData getStreet(int position){
        return (AddressData)getItem(position);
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
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_popup_street_info, parent, false);
        }
        AddressData street = getStreet(position);
        TextView textStreetName = (TextView)view.findViewById(R.id.text_view_street_item);
        textStreetName.setText(street.street);
        TextView textAdminRegion= (TextView)view.findViewById(R.id.text_view_admin_region);
        String rayon = street.adminRegion;
        // An empty admin region shows the locality alone; when both are present they are joined
        // with a hyphen; an admin region with an empty locality shows alone. Example: "Central"
        // and "Town" give "Central-Town". adminRegion must be non-null, and so must locality
        // whenever adminRegion is not empty.
        if(rayon.equals("")){
            rayon = street.locality;
        } else if(!street.locality.equals("")){
            rayon = street.adminRegion + "-" + street.locality;
        }
        textAdminRegion.setText(rayon);
        return view;
    }
}
