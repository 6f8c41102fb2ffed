/*
 * Lets the user pick a tariff from a spinner and toggle optional equipment items for it, then
 * returns the choice to the calling activity. onCreate fills the spinner with the names of the
 * application's tariffs and shows the equipment list of the first tariff, or of the tariff whose
 * uuid came in the intent. It marks as selected each shown item whose id appears in the incoming
 * "Requirements" list. Each tap on a row flips that item's selected flag, and picking another
 * tariff swaps in that tariff's equipment list with a new adapter. The close button packs the ids
 * of the selected items and the uuid of the spinner's tariff into a result with code 4 and
 * finishes.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class mAddOptEquip  extends AppCompatActivity {

    /**
     * Equipment of the tariff currently shown; it is reassigned to a tariff's own equipments list,
     * so selected flags set here are stored on the same objects the application's tariffs hold.
     */
    ArrayList<ListEntry> EquipItems = new ArrayList<ListEntry>();
    EquipmentAdapter adapter;
    /**
     * Ids of items to preselect, read from the intent extras in onCreate; null until then, and an
     * empty list when the extra is absent.
     */
    ArrayList<String> Requirements = null;



    View.OnClickListener CloseClick  = new View.OnClickListener() {
        // обработчик кнопки "Закрыть"
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Collects the id, not the name, of each selected item in list order; an empty list is
            // still sent when nothing is selected.
            ArrayList<String> Needed = new ArrayList<String>();
            ListEntry entry;
            for (int i=0;i<EquipItems.size();i++){
                entry = EquipItems.get(i);
                if (entry.selected) {
                    Log.d("iTaxi", "EQUIP ADD:"+entry.name );
                    Needed.add(entry.id);
                }
            }
            bundle.putStringArrayList("Requirements", Needed);
            // Передку тариф
            Spinner spinner = (Spinner) findViewById(R.id.tarrifs_list);

            // Stays empty when the application has no tariffs, because there is then no spinner
            // position to look up.
            String tariffUuid ="";
            if (((TMainClassApp )getApplication()).tariffs.size()>0)
                   tariffUuid = ((TMainClassApp )getApplication()).tariffs.get(spinner.getSelectedItemPosition()).uuid;

            bundle.putString("uuid_tarif", tariffUuid);


            intent.putExtras(bundle);
            // The caller receives result code 4 with the extras "Requirements" and "uuid_tarif".
            setResult(4, intent);
            finish();
        }
    };

    /**
     * Marks as selected each entry of the current EquipItems whose id matches a string in
     * Requirements; ids with no match are ignored and already selected entries stay selected.
     * Requirements must have been set by onCreate before this runs, or the loop dereferences null.
     */
    private void selectRequiredEquip(){
        // ---------------------------------------
        // Выбор потребностей (если имеются в списке)
        // ---------------------------------------

        for (int j=0;j<Requirements.size();j++){
            ListEntry entry = FindEquipByName(Requirements.get(j));
            if (entry!=null)
                entry.selected=true;
        }

        // ---------------------------------------
        // Выбор потребностей (если имеются в списке) - END
        // ---------------------------------------



    }

    /**
     * Matches on the entry's id field, not its name: returns the first entry whose id equals
     * Title, or null when none does. With duplicate ids only the first entry is found.
     */
    ListEntry FindEquipByName(String Title){
        for (int i=0;i<EquipItems.size();i++){
            ListEntry dop = EquipItems.get(i);
            if (dop.id.equals(Title)){
                return dop;
            }
        }
        return null;
    }


    /**
     * Shows the title and turns the home icon into an up button, which onOptionsItemSelected
     * handles by finishing; called from onCreateOptionsMenu.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }




    /**
     * Toggles the selected flag of the tapped row in the backing list and asks the adapter to
     * redraw; position is used as an index into EquipItems, so the rows must appear in the same
     * order as that list.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // клик по элементу в списке изменяет его состояние

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            ListEntry entry = EquipItems.get(position);
            if (entry.selected)
                entry.selected=false;
            else
                entry.selected=true;
            Log.d("iTaxi","Equip: "+entry.name+" "+entry.selected);

            adapter.notifyDataSetChanged();
        }

    } ;

    final int DIALOG_AGE = 1;
    final int DIALOG_TEXT = 2;
    final int DIALOG_CONFIRM = 3;

    String[] childAges = new String[]{"\u041d\u0435 \u043d\u0443\u0436\u043d\u043e", "0-1 \u0433\u043e\u0434\u0430",
            "1-4 \u043b\u0435\u0442", "4-7 \u043b\u0435\u0442", "7-10 \u043b\u0435\u0442"};

    EditText inputEdit = null;

    View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    CompoundButton.OnCheckedChangeListener checkedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }
    };

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 3) {
                Bundle data = msg.getData();
                if (data == null || !data.getString("ActionName").equals("GetEquip")) {
                }
            }
        }
    };

    DialogInterface.OnClickListener ageSelectClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((AlertDialog) dialog).getListView();
            adapter.notifyDataSetChanged();
            removeDialog(DIALOG_AGE);
        }
    };

    DialogInterface.OnClickListener dialogOkClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            adapter.notifyDataSetChanged();
        }
    };

    DialogInterface.OnClickListener dialogCancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_equipment);

        setTitle(R.string.wishes);

        // Основной список на доступные доп услуги
        if (((TMainClassApp )getApplication()).tariffs.size()>0)
               EquipItems = ((TMainClassApp )getApplication()).tariffs.get(0).equipments;
        {
            // выподающий список тарифов
            Spinner spinner = (Spinner) findViewById(R.id.tarrifs_list);

            // Загружаем список тарифов
            ArrayList<String> list = new ArrayList<String>();
            // Spinner positions equal indices in tariffs, which lets CloseClick and the selection
            // listener map a position back to a tariff.
            for (int i=0;i<((TMainClassApp )getApplication()).tariffs.size();i++)
                list.add( ((TMainClassApp )getApplication()).tariffs.get(i).name);

            ArrayAdapter<String> dataAdapter;
            dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list);

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
        }


        // Bound to the first tariff's list here, or to the activity's initial empty list when
        // there are no tariffs.
        adapter = new EquipmentAdapter(this, EquipItems);
        // определяем список и присваиваем ему адаптер
        ListView lvMain = (ListView) findViewById(R.id.listView_equip);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(itemClickListener);

        // ---------------------------------------
        // Список потребностей (если имеются в переданном параметре)
        Intent intent = getIntent();
        // An intent without extras reads as an empty bundle: no requirements and no tariff uuid.
        if (intent!=null) {
            Bundle arguments = intent.getExtras() != null ? intent.getExtras() : new Bundle();

            Requirements = arguments.getStringArrayList("Requirements");
            // A missing extra becomes an empty list so selectRequiredEquip can iterate without a
            // null check.
            if (Requirements == null) Requirements = new ArrayList<String>();
            String tariffUuid = arguments.getString("uuid_tarif");

            // Выбираем тариф и его состав


            Spinner spinner = (Spinner) findViewById(R.id.tarrifs_list);
            // Selects the tariff whose uuid equals the passed one; a null or unknown uuid matches
            // none and leaves the spinner at its first item. If several tariffs share the uuid,
            // the last one wins.
            for (int i=0;i<((TMainClassApp )getApplication()).tariffs.size();i++){
                if (((TMainClassApp )getApplication()).tariffs.get(i).uuid.equals(tariffUuid)){
                    spinner.setSelection(i);

                    EquipItems = ((TMainClassApp )getApplication()).tariffs.get(i).equipments;
                }
            }

            // Each selection switches the list to that tariff's equipments through a new adapter;
            // any selected flags already stored on those entries are shown as they are.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    EquipItems = ((TMainClassApp )getApplication()).tariffs.get(position).equipments;
                    adapter = new EquipmentAdapter(mAddOptEquip.this, EquipItems);
                    // определяем список и присваиваем ему адаптер
                    ListView lvMain = (ListView) findViewById(R.id.listView_equip);
                    lvMain.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Preselection runs against EquipItems as chosen by the uuid loop above.
            selectRequiredEquip();
            adapter.notifyDataSetChanged();

            Log.d("iTaxi","Start3");
        }
        // ---------------------------------------
        // Список потребностей (если имеются в переданном параметре) - END

        // Кнопка "Закрыть"
        FloatingActionButton CloseButton = (FloatingActionButton) findViewById(R.id.CloseButton);
        CloseButton.setOnClickListener(CloseClick);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the up button enabled in setupActionBar; the event is still passed
        // to the superclass after finish.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
