package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class MainItemAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;     //для "расшивки" шаблона, можно использовать и метод inflate
    ArrayList<MainItem> items;

    // Конструктор
    MainItemAdapter(Context _context, ArrayList<MainItem>  _list_items) {
        context = _context;
        items = _list_items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    MainItem itemAt(int _position) { return (MainItem) getItem(_position); }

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

    // два вида строк: 1 - строка предварительного расчёта, 0 - поле с кнопкой
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return itemAt(position).id == 6 ? 1 : 0;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MainItem currentItem = itemAt(position);
        if (convertView == null) {
            // 6 - строка предварительного расчёта
            if (currentItem.id == 6) {
                convertView = inflater.inflate(R.layout.main_item_precalc, parent, false);
            }
            else { // Отображаем как обычное поле с кнопкой: надпись + стрелка
                convertView = inflater.inflate(R.layout.main_item_button, parent, false);
            }
            // The tag records which layout was inflated; the list hands back only views of the
            // item's own view type.
            convertView.setTag(Integer.valueOf(currentItem.id));
        }

        // Branching on the view's tag rather than the item's type keeps the findViewById calls
        // matched to the layout that was actually inflated.
        if (((Integer)convertView.getTag()).intValue() == 6) {
            TextView precalcText = ((TextView) convertView.findViewById(R.id.PreCalcText));
            precalcText.setText(currentItem.value);
            // INVISIBLE, not GONE, so the row keeps the same size while loading and after.
            if (currentItem.loading)
                ((ProgressBar)convertView.findViewById(R.id.FindProgressBar)).setVisibility(View.VISIBLE);
            else
                ((ProgressBar)convertView.findViewById(R.id.FindProgressBar)).setVisibility(View.INVISIBLE);
        }
        else { // Отображаем как обычное поле с кнопкой: надпись + стрелка
            /**
             * Параметры
             */
            ((TextView) convertView.findViewById(R.id.EquipName)).setText(currentItem.title);
            ((TextView) convertView.findViewById(R.id.EquipParam)).setText(currentItem.value);
            ((ImageView) convertView.findViewById(R.id.EquipImage)).setImageResource(((MainItem) getItem(position)).icon);
        }

        return convertView;
    }

}
