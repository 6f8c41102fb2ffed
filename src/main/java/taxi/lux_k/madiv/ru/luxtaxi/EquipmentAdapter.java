/*
 * Adapts a list of ListEntry items to rows showing a name, an optional amount and a switch.
 * Toggling the switch writes the new state straight back into that entry's selected field, so the
 * caller reads the user's choices from the same list it passed in.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class EquipmentAdapter extends BaseAdapter {
    Context context;
    ArrayList<ListEntry> items;
    LayoutInflater inflater;

    EquipmentAdapter(Context context, ArrayList<ListEntry> items){
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so an id follows its row only while the list is not
        // reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        ListEntry entry = items.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.add_item_equip, parent, false);
        }
        TextView text = (TextView)view.findViewById(R.id.EquipName);
        text.setText(entry.name);

        TextView textCost = (TextView)view.findViewById(R.id.EquipMoney);
        // A zero or negative amount hides the cost text; INVISIBLE rather than GONE keeps the
        // space the text takes in the row.
        if(entry.amount > 0) {
            textCost.setText("" + entry.amount);
            textCost.setVisibility(View.VISIBLE);
        } else {
            textCost.setVisibility(View.INVISIBLE);
        }

        Switch swhitch = (Switch)view.findViewById(R.id.EquipEnable);
        // The tag carries the entry, so the listener finds the right item even after this row is
        // recycled for another position.
        swhitch.setTag(entry);
        swhitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch s = (Switch)v;
                ((ListEntry)s.getTag()).selected = s.isChecked();
            }
        });

        // The checked state is set after the listener is attached; setChecked does not fire an
        // OnClickListener, so restoring a recycled row never changes an entry.
        swhitch.setChecked(entry.selected);
        return view;
    }
}
