/*
 * Shows saved addresses as rows of street and house with a comment line, each with an edit icon.
 * Tapping the icon sends a Message to the handler given at construction, with arg1 set to 2 and
 * arg2 set to the row's position; the handler's owner decides what happens next. Items are stored
 * as Object and cast to AddressData on use, so the list must hold only AddressData.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class HistoryAddressAdapter extends BaseAdapter {
    Context context;
    ArrayList<Object> items;
    LayoutInflater inflater;
    /**
     * Must be non-null before any icon is tapped, because the icon listener sends to it without a
     * check.
     */
    Handler handler = null;

    HistoryAddressAdapter(Context context, ArrayList<Object> items, Handler handler){
        this.context = context;
        this.items = items;
        this.handler = handler;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    AddressData getAddress(int position){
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
            view = inflater.inflate(R.layout.item_history_addr, parent, false);
            ImageView buttonEdit = (ImageView)view.findViewById(R.id.icon_edit_addrr);
            // The listener is attached once, when the row is first inflated; recycled rows keep
            // it, so only the tag has to be refreshed on each call.
            buttonEdit.setOnClickListener(onIconClickListener);
        }
        // a recycled view must carry the position it shows now
        view.findViewById(R.id.icon_edit_addrr).setTag(position);

        TextView fullText = (TextView)view.findViewById(R.id.FullTextHistoryAddr);
        TextView commentText = (TextView)view.findViewById(R.id.CommentHistoryAddr);

        AddressData address = getAddress(position);
        // Example: street "Lenina" and home "5" show as "Lenina, 5".
        fullText.setText(address.street + ", " + address.home);
        commentText.setText(address.objectName);
        return view;
    }

    View.OnClickListener onIconClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            Log.d("iTaxi", "Показать меню " + v.getTag());

            Message msg = new Message();
            msg.arg1 = 2;
            // The tag is an Integer because getView sets it from the position before the row is
            // shown, so any click reaches it already set.
            msg.arg2 = (Integer)v.getTag();
            handler.sendMessage(msg);
        }
    };
    View.OnClickListener onItemClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            Log.d("iTaxi", "Выбрали из списка " + v.getTag());
        }
    };
}
