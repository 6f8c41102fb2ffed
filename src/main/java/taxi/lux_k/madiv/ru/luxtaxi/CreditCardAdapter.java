/*
 * Shows the ClientInfo cards it is given as list rows. Each row is inflated from item_credit_card
 * or recycled, then refilled on every getView call with the card's info rendered as HTML and an
 * icon chosen from its type. The constructor keeps a reference to the caller's list, so later
 * changes to it appear when the view refreshes.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class CreditCardAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;     //для "расшивки" шаблона, можно использовать и метод inflate
    ArrayList<ClientInfo> cards = null;
    Handler handler = null;

    // Конструктор
    CreditCardAdapter(Context _context, ArrayList<ClientInfo>  _cards) {
        context = _context;
        cards = _cards;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Casts getItem's result back to ClientInfo; a position outside 0..getCount()-1 throws
     * IndexOutOfBoundsException from the list.
     */
    ClientInfo cardAt(int _position) { return (ClientInfo) getItem(_position); }

    // кол-во элементов
    @Override
    public int getCount() {
        return cards.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_credit_card, parent, false);
        }

        ImageView typeCardImage = (ImageView)convertView.findViewById(R.id.type_card_image);
        TextView cardInfoText = (TextView)convertView.findViewById(R.id.order_number);

        ClientInfo card = cardAt(position);
        cardInfoText.setText(Html.fromHtml(card.info));
        // Every branch sets an image, so a recycled row never keeps the previous card's icon. The
        // match is case-sensitive, so "visa" gets other_card, and a null type throws.
        if (card.type.equals("MASTERCARD")) typeCardImage.setImageResource(R.drawable.master);
        else if (card.type.equals("VISA")) typeCardImage.setImageResource(R.drawable.visa);
        else typeCardImage.setImageResource(R.drawable.other_card);

        return convertView;
    }

}
