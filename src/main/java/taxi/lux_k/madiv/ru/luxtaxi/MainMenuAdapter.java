package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

/**
 * Адаптер к формированию нижнего меню.
 */
public class MainMenuAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;     //для "расшивки" шаблона, можно использовать и метод inflate
    ArrayList<KeyValue> items;
    Handler handler = null;

    // Конструктор
    MainMenuAdapter(Context _context, ArrayList<KeyValue> _items) {
        Log.d("iTaxi", "AM Create1");
        context = _context;
        items = _items;
        Log.d("iTaxi", "AM Create2");
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("iTaxi", "AM Create3");
    }

    // кол-во элементов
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
        TextView text_view = null;
        Log.d("iTaxi", "MM position:"+position);
        View view = convertView;
        // The icon is hidden and the position is tagged only when a view is first inflated. A
        // recycled view keeps its earlier tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_main_menu_icon, parent, false);
            ImageView iv = ((ImageView) view.findViewById(R.id.item_main_menu_icon));
            iv.setVisibility(View.INVISIBLE);
            /**
             * Храним номер строки
             */
            iv.setTag(Integer.valueOf(position));
            text_view = (TextView) view.findViewById(R.id.item_main_menu_label);
        }

        // For a recycled view text_view is still null at this point, so the label is looked up
        // again.
        if (text_view == null)
            text_view = (TextView) view.findViewById(R.id.item_main_menu_label);

        KeyValue kv = ((KeyValue) getItem(position));
        /**
         * Устанавливаем текст в ярлык
         */
        if (text_view != null) {
            text_view.setText(kv.key);
        }
        return view;
    }

}
