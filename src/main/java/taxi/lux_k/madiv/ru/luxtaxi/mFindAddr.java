/*
 * Edits one address and hands it back to the calling activity. The `address` object is the shared
 * state: typing, a tapped suggestion, a saved address, a dialog choice and the map result all
 * write into it. Typing more than two characters into the focused street field starts a
 * street-suggestion request and a geocode request through `ApiTask`. Their replies reach the
 * handler, which fills the suggestion list or sets the coordinates. Watchers and the focus
 * listener are detached, or focus is moved away, before code calls `setText`, so that filling the
 * fields does not start new requests. The close button puts the fields into a result bundle with
 * code 2.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

@SuppressWarnings("deprecation")
public class mFindAddr extends android.support.v7.app.AppCompatActivity {
	final int typeStreet=1;
	final int typeHome=1;

	/**
	 * A `Handler` built without a `Looper` binds to the thread that constructs the activity, so
	 * these callbacks run on the UI thread and may touch views. Messages with `arg1` 2 carry a row
	 * index in `arg2`. Those with `arg1` 3 carry an `ActionName` and a `MessageText` in their data
	 * bundle.
	 */
	private final Handler handler = new Handler() {
	    @SuppressWarnings("unused")
		@Override
	    public void handleMessage(Message msg) {
	        Bundle bd;

	        bd=msg.getData();
	        if (msg.arg1==2) {
	        	// The index is kept in `selectedIndex` because `dialogClickListener` runs later
	        	// and must know which saved row the dialog was opened for.
	        	selectedIndex=msg.arg2;
           	   	showDialog(1);

	        }
	        if (msg.arg1==3) {
	            String actionname = bd.getString("ActionName");
	            String messagetext = bd.getString("MessageText");

	            if (actionname.equals("FindAdrN1")) {
	            	// A reply that arrives after the street field lost focus is dropped. The
	            	// focus-loss branch has already emptied the list, and a late reply would
	            	// refill it.
	            	if (!((EditText)findViewById(R.id.edit_find_street)).isFocused()) {
	            		return;
	            	}
	            	String findstreetstring=((EditText)findViewById(R.id.edit_find_street)).getText().toString();
		        	try {
						// If the text is not a JSON array, the old suggestions stay. Each element
						// needs Street, City, FullName, ObjectName, Home, lat and lon. A missing
						// key throws and ends the loop, leaving the rows added before it.
						JSONArray resp = new JSONArray(messagetext);
						AddressData  addr;
						streetResults.clear();
						for (int i = 0 ; i< resp.length(); i++) {
							addr=new AddressData();
							addr.street=resp.getJSONObject(i).getString("Street");
							// City fills both `adminRegion` and `locality`. The country is copied
							// from the current address because the reply carries none.
							addr.adminRegion=resp.getJSONObject(i).getString("City");
							addr.locality=resp.getJSONObject(i).getString("City");
							addr.countryName=address.countryName;
							addr.fullName=resp.getJSONObject(i).getString("FullName");
							addr.objectName=resp.getJSONObject(i).getString("ObjectName");
							addr.home=resp.getJSONObject(i).getString("Home");
							addr.lat=resp.getJSONObject(i).getString("lat");
							addr.lon=resp.getJSONObject(i).getString("lon");
							streetResults.add(addr);
						}
					} catch (JSONException e1) {
						Log.e("iTaxi","Error:"+ e1.getMessage());
						streetAdapter.notifyDataSetChanged();
						return;
					}
		        	// A lone suggestion equal to the typed text is removed. For example, typing
		        	// "Main" and getting one row "Main" leaves the list empty, so nothing is
		        	// offered for a street already entered.
		        	if (streetResults.size()==1) {
		        		if (((AddressData)streetResults.get(0)).street.equals(findstreetstring)) {
		        			streetResults.clear();
		        		}
		        	}
		        	streetAdapter.notifyDataSetChanged();
	            }
	            if (actionname.equals("AdrToGeoPoint")) {
	            	AddressData addr=null;
	            	try {
	            		// The reply is read as a geocoding document: a "results" array whose
	            		// entries hold "types", "address_components" and "geometry.location" with
	            		// lat and lng.
	            		JSONObject res=new JSONObject(messagetext);
	            		JSONArray components = res.getJSONArray("results");
	            		JSONObject jo;
	            		// Results come best first, so the first street_address result is kept.
	            		for (int i=0; i<components.length() && addr==null; i++) {
	            			jo=components.getJSONObject(i);
	            			// `getString` renders the types array as JSON text starting with '[',
	            			// so a tag that is present is always found past index 0 and the test
	            			// works as a contains check. The same holds for the component tests
	            			// below.
	            			if (jo.getString("types").indexOf("street_address")>0) {
	            				addr=new AddressData();
	                			JSONArray addcomp=jo.getJSONArray("address_components");
	                			for (int j=0; j<addcomp.length(); j++) {
	                				JSONObject item=addcomp.getJSONObject(j);
	                        		if (item.getString("types").indexOf("street_number")>0) {
	                        			addr.home=item.getString("short_name");
	                        		}
	                        		if (item.getString("types").indexOf("route")>0) {
	                        			addr.street=item.getString("short_name");
	                        		}
	                        		if (item.getString("types").indexOf("locality")>0) {
	                        			addr.locality=item.getString("short_name");
	                        		}
	                        		if (item.getString("types").indexOf("country")>0) {
	                        			addr.countryName=item.getString("long_name");
	                        		}
	                			}
	                			// Only the lat and lng of the chosen result reach `address`, at
	                			// the lines after the loop. The street, home, locality and country
	                			// parsed above serve only the debug log.
	                			JSONObject geom = jo.getJSONObject("geometry");
	                			JSONObject loc=geom.getJSONObject("location");
	                			addr.lat=loc.getString("lat") ;
	                			addr.lon=loc.getString("lng") ;
	                		}
	            		}
	            	} catch (JSONException e) {
	            		Log.e("iTaxi","Error:"+ e.getMessage());
	            		((ProgressBar)findViewById(R.id.progressBar_find_loc)).setVisibility(View.INVISIBLE);
						return;
					}
                	// The close button is enabled only on a match. With no street_address result
                	// it stays as `geocodeAddress` left it, disabled for `typeAddress` 2, and
                	// `address` keeps lat and lon "0".
                	if (addr!=null) {
                		address.lat=addr.lat;
                		address.lon=addr.lon;
                		Log.d("iTaxi","Find:"+addr.street + " lat:" + addr.lat + " lon:"+ addr.lon);
                		((FloatingActionButton)findViewById(R.id.CloseButton)).setEnabled(true);
                	} else {
                		Log.d("iTaxi","Ошибка");
                	}
            		((ProgressBar)findViewById(R.id.progressBar_find_loc)).setVisibility(View.INVISIBLE);
            	}
	        }
	    }
	};

	/**
	 * Called from `onCreateOptionsMenu`. The up arrow it shows arrives as `android.R.id.home` in
	 * `onOptionsItemSelected`, which finishes the activity.
	 */
	public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	   super.onActivityResult(requestCode, resultCode, data);
	   Log.d("iTaxi","Закрыли форму resultCode:"+resultCode+ " requestCode:"+requestCode);
	   // Cancelled results are ignored. Request code 3 is the map started from menu item 2.
	   if(resultCode != RESULT_CANCELED) {
		   switch(requestCode) {
		   	case 3:
			   Log.d("iTaxi","Закрыли форму с картой");
			   if (data!=null) {
				    EditText edit_find_street = (EditText)findViewById(R.id.edit_find_street);
				    EditText edit_find_home = (EditText)findViewById(R.id.edit_find_home);
				    // The focus listener and both watchers come off before `fillFields`, so
				    // setting the text starts neither a suggestion search nor a geocode that would
				    // reset the map's lat/lon to "0". They are put back on the same fields at the
				    // end.
				    edit_find_street.setOnFocusChangeListener(null);
				    edit_find_street.removeTextChangedListener(streetWatcher);
				    edit_find_home.removeTextChangedListener(homeWatcher);
				    ((EditText)findViewById(R.id.edit_comment)).requestFocus();
				    // An id of 0 and an empty `objectName` and note detach the result from any
				    // saved row. Through `fillFields` the empty `objectName` also blanks the
				    // comment field, while porch is kept.
				    address.id=0;
				    address.objectName="";
				    address.note="";
				    address.adminRegion=data.getExtras().getString("AdminRegion");
				    address.countryName=data.getExtras().getString("CountryName");
				    address.fullName=data.getExtras().getString("FullName");
				    address.lat=data.getExtras().getString("Lat");
				    address.lon=data.getExtras().getString("Lon");
				    address.locality=data.getExtras().getString("LocalityName");
				    address.home=data.getExtras().getString("PremiseNumber");
				    address.shortName=data.getExtras().getString("ShortName");
				    address.street=data.getExtras().getString("ThoroughfareName");
	    			fillFields();
           			((FloatingActionButton)findViewById(R.id.CloseButton)).setEnabled(true);
				    edit_find_street.setOnFocusChangeListener(streetFocusListener);
				    edit_find_street.addTextChangedListener(streetWatcher);
				    edit_find_home.addTextChangedListener(homeWatcher);
			   }
	    	   break;
		   }
	    }
	}

    AdapterView.OnItemClickListener streetItemClickListener
    	= new AdapterView.OnItemClickListener()
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            try {
            	EditText edit_find_street = (EditText) findViewById(R.id.edit_find_street);
            	// The position indexes `streetResults`, the list behind `streetAdapter`. The
            	// suggestion's fields, coordinates included, are copied into `address`.
            	AddressData street  = (AddressData) streetResults.get(position);
    			address.countryName=street.countryName;
    			address.locality=street.locality;
    			address.street=street.street;
    			address.adminRegion=street.adminRegion;
    			address.lat=street.lat;
    			address.lon=street.lon;
    			address.objectName=street.objectName;
    			address.home=street.home;
    			// Focus moves to the home field before `setText`, so even an attached
    			// `streetWatcher` would find the street field unfocused and `searchStreet` would
    			// return.
    			edit_find_street.setOnFocusChangeListener(null);
    		    edit_find_street.removeTextChangedListener(streetWatcher);
    		    edit_find_street.removeTextChangedListener(homeWatcher);
    		    Log.d("iTaxi","St :"+street.lat+" "+address.lat);
    		    ((EditText) findViewById(R.id.edit_find_home)).requestFocus();
            	((EditText) findViewById(R.id.edit_find_street)).setText(street.street);
            	// Emptying the list after a pick hides the suggestions, since the street is now
            	// chosen.
            	streetResults.clear();
            	streetAdapter.notifyDataSetChanged();

            	// `fillFields` sets the home text while `homeWatcher` on the home field is still
            	// attached. `geocodeAddress` therefore runs, writes "0" into lat/lon and starts a
            	// geocode. The lines below restore the suggestion's coordinates, which a later
            	// geocode match replaces.
            	fillFields();
            	edit_find_street.setOnFocusChangeListener(streetFocusListener);
            	edit_find_street.addTextChangedListener(streetWatcher);
		    	Log.d("iTaxi","StE :"+street.lat+" "+address.lat);
    			address.lat=street.lat;
    			address.lon=street.lon;
	         }
	         catch (Exception e) {
	        	 // Any failure in the steps above is only logged. Listeners detached before the
	        	 // failure then stay detached.
	        	 Log.e("iTaxi", e.getMessage());
	        }
		}

    };
    AdapterView.OnItemClickListener nearItemClickListener
	= new AdapterView.OnItemClickListener()
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
            // Unlike a suggestion, a saved row also brings its id, porch, note, full name and
            // short name.
            AddressData addr  = (AddressData) nearResults.get(position);
			address.adminRegion=addr.adminRegion;
			address.objectName=addr.objectName;
			address.countryName=addr.countryName;
			address.fullName=addr.fullName;
			address.id=addr.id;
			address.lat=addr.lat;
			address.locality=addr.locality;
			address.lon=addr.lon;
			address.note=addr.note;
			address.porch=addr.porch;
			address.home=addr.home;
			address.shortName=addr.shortName;
			address.street=addr.street;
		    ((EditText) findViewById(R.id.edit_comment)).requestFocus();
		    // homeWatcher is detached so fillFields starts no geocode that would reset the saved
		    // entry's lat/lon to "0".
		    EditText edit_find_home=(EditText)findViewById(R.id.edit_find_home);
		    edit_find_home.removeTextChangedListener(homeWatcher);
        	// Focus was moved to the comment field first, so the `streetWatcher` fired by this
        	// `setText` finds the street unfocused and `searchStreet` sends nothing.
        	fillFields();
        	((FloatingActionButton)findViewById(R.id.CloseButton)).setEnabled(true);
        	edit_find_home.addTextChangedListener(homeWatcher);
		}
    };
	View.OnFocusChangeListener streetFocusListener=
		new View.OnFocusChangeListener(){

    	@Override
    	public void onFocusChange(View v, boolean hasFocus)
    	{
    		// Gaining focus searches again for the text already in the field. Losing focus empties
    		// the list, so suggestions show only while the street is being edited.
    		if (hasFocus) {
    			EditText edit_find_street=((EditText)findViewById(R.id.edit_find_street));
    			searchStreet(edit_find_street.getText().toString());
    		} else {
    			streetResults.clear();
             	streetAdapter.notifyDataSetChanged();

    		}
		}

    	};
    	View.OnClickListener closeClickListener=new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
            	   Intent intent = new Intent();
                Bundle b = new Bundle();
                EditText edit_find_street=((EditText)findViewById(R.id.edit_find_street));
                EditText edit_find_home=(EditText)findViewById(R.id.edit_find_home);
                EditText edit_comment=(EditText)findViewById(R.id.edit_comment);
                EditText edit_find_porch=(EditText)findViewById(R.id.edit_find_porch);
                b.putString("AdminRegion", address.adminRegion);
                b.putString("CountryName", address.countryName);
                b.putString("CountryFullName", address.fullName);
                b.putString("Lat", "" + address.lat);
                b.putString("Lon", "" + address.lon);
                b.putString("LocalityName", address.locality);
                // Street and home come from the text fields rather than `address`, so edits typed
                // after the last pick are returned. The coordinates come from `address` and are
                // "0" while a geocode is pending or found no match.
                b.putString("PremiseNumber", edit_find_home.getText().toString());
                b.putString("ShortName", address.shortName);
                b.putString("ThoroughfareName", edit_find_street.getText().toString());
                b.putString("Porch", edit_find_porch.getText().toString());
                b.putString("Comment", edit_comment.getText().toString());
                intent.putExtras(b);
                // The caller receives result code 2, not `RESULT_OK`.
                setResult(2, intent);
                finish();
			}
    	};
     	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
	    public void onClick(DialogInterface dialog, int which) {
			Log.d("iTaxi","which = "+which);
			// The dialog is cancelled first, so it closes whatever row was chosen.
			dialog.cancel();
			// Row 0 uses the saved address exactly as a tap on it would, keeping its stored
			// coordinates.
			if (which==0) {
				AddressData addr= (AddressData) nearResults.get(selectedIndex);
                address.adminRegion=addr.adminRegion;
                address.objectName=addr.objectName;
                address.countryName=addr.countryName;
                address.fullName=addr.fullName;
                address.id=addr.id;
                address.lat=addr.lat;
                address.locality=addr.locality;
                address.lon=addr.lon;
                address.note=addr.note;
                address.porch=addr.porch;
                address.home=addr.home;
                address.shortName=addr.shortName;
                address.street=addr.street;
                ((EditText) findViewById(R.id.edit_comment)).requestFocus();
                // As for a tap on the entry, its saved lat/lon stand: no geocode runs.
                EditText edit_find_home=(EditText)findViewById(R.id.edit_find_home);
                edit_find_home.removeTextChangedListener(homeWatcher);
				fillFields();
				((FloatingActionButton)findViewById(R.id.CloseButton)).setEnabled(true);
				edit_find_home.addTextChangedListener(homeWatcher);
			}

			if (which==1) {
				AddressData addr= (AddressData) nearResults.get(selectedIndex);
				OrderDatabase db=new OrderDatabase(mFindAddr.this);
				// After deleting by the row's id, the whole list is reloaded from the database, so
				// positions in `nearResults` match the stored rows again.
				db.deleteSourceAddress(addr.id);
				nearResults.clear();
				db.loadSourceAddresses(nearResults);
				nearAdapter.notifyDataSetChanged();
			}
		}

    };


    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id, Bundle args) {
    	// The two strings give rows 0 and 1, the `which` values tested in `dialogClickListener`.
    	// Any id other than 1 yields a dialog with no items.
    	ArrayList<String> items= new ArrayList<String>();
    	items.add(getString(R.string.InfoMessage44));
    	items.add(getString(R.string.InfoMessage45));
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        switch (id) {
        case 1:
            builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items), dialogClickListener);
            break;
        default:
            break;
        }
        return builder.create();
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
    }
    private String readPreference(String param) {
    	// An absent key yields "", which `onCreate` treats as unset.
    	return PreferenceManager.getDefaultSharedPreferences(this).getString(param, "");
    }
    private void searchStreet(String find_street) {
		EditText edit_find_street=(EditText)findViewById(R.id.edit_find_street);
		if (!edit_find_street.isFocused()) {
    		return;
    	}
		// Three or more characters are needed. "Ma" empties the list, while "Mai" sends a
		// suggestion request near the current lat/lon and also a geocode, so every keystroke past
		// two characters starts both.
		if (find_street.length()>2) {
			new ApiTask(mFindAddr.this, handler).execute("FindAdrN1",find_street, "" + address.lat ,"" + address.lon);
			geocodeAddress();
		} else {
			streetResults.clear();
        	streetAdapter.notifyDataSetChanged();
		}
    }
    /**
     * Each `setText` here fires any watcher still attached to that field. `objectName` is shown in
     * the comment field.
     */
    private void fillFields() {
        ((EditText)findViewById(R.id.edit_find_street)).setText(address.street);
        ((EditText)findViewById(R.id.edit_find_home)).setText(address.home);
        ((EditText)findViewById(R.id.edit_find_porch)).setText(address.porch);
        ((EditText)findViewById(R.id.edit_comment)).setText(address.objectName);
    }
    private TextWatcher streetWatcher= new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s)
		{
			Log.e("iTaxi","FindStreet>>>");
			// `afterTextChanged` also fires for text set by code, which is why callers detach this
			// watcher before `fillFields`.
			searchStreet(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

    };
    private TextWatcher homeWatcher= new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s)
		{

			Log.e("iTaxi","FindHome>>>");
			// Each edit of the house number geocodes again with the current street.
			// `geocodeAddress` itself ignores streets of two characters or fewer.
			geocodeAddress();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

    };
    /**
     * Holds `AddressData` suggestions from the street search, shown by `streetAdapter` and cleared
     * on focus loss or a pick.
     */
    ArrayList<Object> streetResults=new ArrayList<Object>();
    StreetAdapter streetAdapter = null;
    HistoryAddressAdapter nearAdapter = null;
    /**
     * Holds the saved addresses loaded from `OrderDatabase`, shown by `nearAdapter`.
     */
    ArrayList<Object> nearResults=new ArrayList<Object>();
    int selectedIndex=-1;
    float currentLat=0;
    float currentLon=0;
    /**
     * Taken from the `TypeAddress` extra in `onCreate`. The value 2 makes `geocodeAddress` disable
     * the close button while a lookup runs.
     */
    int typeAddress=2;
	private AddressData address=new AddressData();
	private ApiTask geocodeTask=null;
	String[] defaultArgs = null;
    private void geocodeAddress() {
    	EditText edit_find_street=((EditText)findViewById(R.id.edit_find_street));
    	EditText edit_find_home=(EditText)findViewById(R.id.edit_find_home);

		if (edit_find_street.getText().toString().length()>2) {
    		ProgressBar progressBar=(ProgressBar) findViewById(R.id.progressBar_find_loc);
			progressBar.setVisibility(View.VISIBLE);
			if (geocodeTask!=null) {
				geocodeTask.cancel(true);
			}
			// Setting lat and lon to "0" marks the coordinates unknown until the handler gets a
			// street_address match. `address` takes the typed street and home so later steps see
			// the current text.
			address.lat="0";
			address.lon="0";
			address.street=edit_find_street.getText().toString();
			address.home=edit_find_home.getText().toString();

			geocodeTask = new ApiTask(mFindAddr.this, handler);
			// Country and locality narrow the lookup. They come from the caller, preferences or
			// fixed defaults set in `onCreate`.
			geocodeTask.execute("AdrToGeoPoint",address.countryName, address.locality,edit_find_street.getText().toString(),edit_find_home.getText().toString());
		    if (typeAddress==2) {
		    	FloatingActionButton btnclose=(FloatingActionButton)findViewById(R.id.CloseButton);
		    	btnclose.setEnabled(false);
		    }
		}
    }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.form_find_addr);
		ProgressBar progressBar=(ProgressBar) findViewById(R.id.progressBar_find_loc);
		progressBar.setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		if (intent!=null) {
			Bundle b = intent.getExtras();
			// `TypeAddress` 2 or 3 picks the title. Other values keep the default title.
			if (b.getInt("TypeAddress")==2) {
				setTitle(getString(R.string.InfoMessage41));
			}
			if (b.getInt("TypeAddress")==3) {
				setTitle(getString(R.string.InfoMessage42));
			}
			typeAddress=b.getInt("TypeAddress");
			Log.d("iTaxi1","Lat:"+b.getString("Lat")+" Lon:"+b.getString("Lon"));
			address.adminRegion=b.getString("AdminRegion");
			address.countryName=b.getString("CountryName");
			address.fullName=b.getString("FullName");
			address.lat=b.getString("Lat");
			address.lon=b.getString("Lon");
			address.locality=b.getString("LocalityName");
			address.home=b.getString("PremiseNumber");
			address.shortName=b.getString("ShortName");
			address.street=b.getString("ThoroughfareName");
			address.porch=b.getString("Porch");
			address.objectName=b.getString("Comment");
			// An empty country or locality falls back first to the saved preference, then to a
			// fixed default. These values are later sent with every geocode.
			if (address.countryName.equals("")) {
			address.countryName= readPreference("CountryName");
				if (address.countryName.equals("")) {
					address.countryName="Россия";
				}
			}
			if (address.locality.equals("")) {
				address.locality=readPreference("LocalityName");
				if (address.locality.equals("")) {
					address.locality="Москва";
				}
			}
			// `fillFields` runs before any watcher or focus listener is attached, so the starting
			// values send no request.
			fillFields();
		}
	    final EditText edit_find_street=(EditText)findViewById(R.id.edit_find_street);
	    final EditText edit_find_home=(EditText)findViewById(R.id.edit_find_home);
	    EditText edit_comment=(EditText)findViewById(R.id.edit_comment);
	    // With a prefilled street, focus goes to the comment field so the street field does not
	    // take focus and search on opening.
	    if ((edit_find_street.getText().toString().length()>0)) {
	    	edit_comment.requestFocus();
	    }
	    // находим список
	    ListView lvMain = (ListView)findViewById(R.id.list_street_db);
	    // создаем адаптер
	    streetAdapter = new StreetAdapter(this, streetResults);
	    // устанавливаем адаптер
	    lvMain.setAdapter(streetAdapter);
	    lvMain.setOnItemClickListener(streetItemClickListener);
	    edit_find_street.setOnFocusChangeListener(streetFocusListener);
	    edit_find_street.addTextChangedListener(streetWatcher);
		edit_find_home.addTextChangedListener(homeWatcher);
		FloatingActionButton btnclose=(FloatingActionButton)findViewById(R.id.CloseButton);
		btnclose.setOnClickListener(closeClickListener);
	    OrderDatabase db=new OrderDatabase(this);
	    // Saved addresses are loaded once here and reloaded after a save or a delete. The history
	    // adapter is given the same handler.
	    db.loadSourceAddresses(nearResults);
	    nearAdapter = new HistoryAddressAdapter(this, nearResults, handler);
	    ListView lvNear = (ListView)findViewById(R.id.NearStreetList);
	    lvNear.setAdapter(nearAdapter);
	    lvNear.setOnItemClickListener(nearItemClickListener);
	}

	// меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item ids 1 and 2 are the ones tested in `onOptionsItemSelected`.
        menu.add(0, 1, 0, R.string.favadress).setIcon(R.drawable.favadressgreen).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 2, 0, R.string.OnMap).setIcon(R.drawable.mapgreen).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if (item.getItemId()==1) {
    		EditText edit_comment=(EditText)findViewById(R.id.edit_comment);
    		OrderDatabase db=new OrderDatabase(this);
    		// `Float.parseFloat` reads the stored coordinate strings, so a pending or failed
    		// geocode stores "0" as 0. The comment field text is saved with the address.
    		db.saveSourceAddress(address.shortName, Float.parseFloat(address.lon), Float.parseFloat(address.lat), address.countryName, address.locality, address.adminRegion, address.street, address.home,edit_comment.getText().toString() );
    		nearResults.clear();
    		db.loadSourceAddresses(nearResults);
    		nearAdapter.notifyDataSetChanged();
    		Toast toast = Toast.makeText(this, getString(R.string.InfoMessage43) , Toast.LENGTH_SHORT);
    		toast.show();
    	}
    	if (item.getItemId()==2) {
    		   Intent intent = new Intent(this, AddressOnMap.class );
    		   Log.d("iTaxi","0.latitude:"+address.lat+" longitude:"+address.lon);
    			intent.putExtra("Lat", address.lat);
    			intent.putExtra("Lon", address.lon);
    		   // Request code 3 is the one `onActivityResult` acts on. The map receives the
    		   // current coordinates as strings.
    		   startActivityForResult(intent, 3);
    	}
		if (item.getItemId() == android.R.id.home) {
		finish();
		}
        // Every item, handled or not, is also passed to the superclass, and its return value is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
