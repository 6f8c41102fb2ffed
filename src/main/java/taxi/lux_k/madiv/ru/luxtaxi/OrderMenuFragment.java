/*
 * Shows the order form as a list of rows built from the host activity's current order: pickup,
 * destination, time, optional tariff and payment rows, and passengers. Row taps open address
 * pickers, an options screen or activity dialogs. onActivityResult writes their results back into
 * the shared order, then refreshes the rows and recalculates the price. Server replies arrive
 * through the handler, keyed by action name, and drive order submission, phone activation and PIN
 * confirmation. The host must be a MainActivity, whose order field is the state every method here
 * reads or replaces, and onCreateView must run before refreshItems because it builds the rows that
 * method indexes.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

public class OrderMenuFragment extends Fragment {

    /**
     * The positions of these rows shift with the optional tariff and payment rows, so refreshItems
     * must advance its index the same way onCreateView adds them.
     */
    public ArrayList<MainItem> items=new ArrayList<MainItem>();
	View rootView=null;
 	Activity activity=null;
	public MainItemAdapter adapter;
	final int firstType=1;
	final int secondType=2;
	final int thirdType=3;
	/**
	 * Created without a looper argument, so messages are handled on the thread that created the
	 * fragment. arg1 3 carries a server reply whose Bundle holds ActionName and MessageText, with
	 * arg2 10 meaning success; arg1 5 only asks for a price recalculation.
	 */
	private final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	if (msg.arg1 == 3 ) {
			Bundle reply = msg.getData();
			if (reply==null) return;

			// Цепочка приема ответов  по событиям сервера
			JSONObject jsondata;

				// These stay empty when the reply text is not valid JSON, so none of the result
				// checks below match.
				String oOrderResult= "";
				String sTxtError="";
                String token_uuid="";
				if (reply.getString("ActionName").equals("AddNewOrder")){
					if (msg.arg2==10){ // Запрос  выполнен успешно
						try {
							jsondata=new JSONObject(reply.getString("MessageText"));
							// Keys are read in this order and get throws on a missing key, so
							// values read before the missing one are kept; for example, a reply
							// without uuid still keeps its result and error text.
							oOrderResult =(String) jsondata.get("result") ;
							 sTxtError=(String)jsondata.get("err_txt");
							((MainActivity)activity).order.orderId=(String)jsondata.get("uuid");
							Log.e("iTaxi", "UUID:"+((MainActivity)activity).order.orderId);

						} catch (JSONException ex) {// Возврат неизвестного типа документа
							Log.d("iTaxi", "JSON :"+ex.getMessage());
						}
						// On acceptance, the order now holding the server uuid is saved through
						// OrderDatabase. The tracking screen then opens with request code 5, and
						// the form's order is replaced by a new one.
						if (oOrderResult.equals("done")){
                            OrderDatabase source=new OrderDatabase(activity);
                            source.deleteOrder("");
                            source.saveOrder(((MainActivity)activity).order);
							Intent mInt= new Intent(activity,  CarGoesToPassenger.class);
						    OrderMenuFragment.this.startActivityForResult(mInt, 5);
						    ((MainActivity)activity).order=new Order(activity);
						}                         
                        // An unknown client opens the activity's phone dialog and shows the
                        // server's error text in the snackbar.
                        if (oOrderResult.equals("err_client_not_find")){
                        	activity.showDialog(((MainActivity)activity).dialogPhone);
                        	((MainActivity)activity).showSnackbar(sTxtError);
                        }
						if (oOrderResult.equals("err_param")){
							((MainActivity)activity).showSnackbar(sTxtError);
						}
					}else{
						((MainActivity)activity).showSnackbar(reply.getString("MessageText"));
					}
					// Runs after every AddNewOrder reply, whether or not it succeeded, undoing the
					// disable done by the submit button's click listener so the order can be sent
					// again.
					FloatingActionButton b=(FloatingActionButton)rootView.findViewById(R.id.CloseButton);
					b.setEnabled(true);
				}

			if (reply.getString("ActionName").equals("CancelOrder")){
				if (msg.arg2==10){ // Запрос  выполнен успешно
				    ((MainActivity)activity).order=new Order(activity);
					try {
						jsondata=new JSONObject(reply.getString("MessageText"));
						sTxtError=(String)jsondata.get("err_txt");
					} catch (JSONException ex) {// Возврат неизвестного типа документа
						Log.d("iTaxi", "JSON :"+ex.getMessage());
					}
                    ((MainActivity)activity).showSnackbar(sTxtError);

				}
			}

			if (reply.getString("ActionName").equals("GetEquip")){
				if (msg.arg2==10){ // Запрос  выполнен успешно


				}
			}
			// A price estimate reply. On success it also stores the returned uuid as the order id,
			// as AddNewOrder does.
			if (reply.getString("ActionName").equals("PreCalcOrder")){
				if (msg.arg2==10){ // Запрос  выполнен успешно
					jsondata=null;	
					try {
						jsondata=new JSONObject(reply.getString("MessageText"));
						oOrderResult=(String)jsondata.get("result") ;
						sTxtError=(String)jsondata.get("err_txt");
                        ((MainActivity)activity).order.orderId=(String)jsondata.get("uuid");
                        Log.e("iTaxi", "UUID:"+((MainActivity)activity).order.orderId);
					} catch (JSONException ex) {// Возврат неизвестного типа документа
						Log.d("iTaxi", "JSON :"+ex.getMessage());
					}
					if (oOrderResult.equals("done")){
						// Предварительный расчет заказа
						final TextView tvStatus=(TextView)rootView.findViewById(R.id.StatusInfoOrder);
						// The template's @money, @time and @dist markers are replaced from
						// money_o, time and dist. If a key is missing, markers already replaced
						// stay replaced and the rest are shown unchanged.
						String info=activity.getString(R.string.PreCalcOrderInfo);
						// Вывод результатов
						try {
							info=info.replace("@money", (String)jsondata.get("money_o"));
							info=info.replace("@time", (String)jsondata.get("time"));
							info=info.replace("@dist", (String)jsondata.get("dist"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						tvStatus.setText(info);

					}
					if (oOrderResult.equals("err_client_not_find")){
						Toast.makeText(activity, sTxtError, Toast.LENGTH_SHORT).show();
					}
					if (oOrderResult.equals("err_param")){
						Toast.makeText(activity, sTxtError, Toast.LENGTH_SHORT).show();						
					}			
				}
			}
			if (reply.getString("ActionName").equals("ActivateClientPhone")){
				if (msg.arg2==10){ // Запрос  выполнен успешно
					try {
						token_uuid = "";
						jsondata=new JSONObject(reply.getString("MessageText"));
						sTxtError=(String)jsondata.get("err_txt");
						oOrderResult=(String)jsondata.get("result") ;
						token_uuid=(String)jsondata.get("UUID_Tmp") ;
					} catch (JSONException ex) {// Возврат неизвестного типа документа
						Log.d("iTaxi", "JSON :"+ex.getMessage());
					}
					// The temporary token is stored before the SMS receiver is registered and
					// the PIN dialog is opened. The PIN dialog is shown again on err_pin.
					if (oOrderResult.equals("done")){ 
						savePreference("UUID_Tmp", token_uuid);
						((MainActivity)activity).registerSmsReceiver();
				        activity.showDialog(((MainActivity)activity).dialogPin);
					}
					// The server's text is shown for every successful reply, whatever its result.
					Toast.makeText(activity, sTxtError, Toast.LENGTH_SHORT).show();
				}else{
					// A failed request shows the raw arg values and the message text.
					Toast.makeText(activity, "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + reply.getString("MessageText"), Toast.LENGTH_SHORT).show();

				}
			}
			if (reply.getString("ActionName").equals("ActivateClientPIN")){
				if (msg.arg2==10){ // Запрос  выполнен успешно
					try {
						jsondata=new JSONObject(reply.getString("MessageText"));
						sTxtError=(String)jsondata.get("err_txt");
						oOrderResult = (String) jsondata.get("result");
						token_uuid=(String)jsondata.get("uuid") ;
					} catch (JSONException ex) {// Возврат неизвестного типа документа
						Log.d("iTaxi", "JSON :"+ex.getMessage());
					}
					// On success the returned uuid is stored as UUID_Client, then the current
					// order is submitted through submitNewOrder and saved to OrderDatabase.
					if (oOrderResult.equals("done")){
						savePreference("UUID_Client", token_uuid);
						((MainActivity)activity).submitNewOrder();
                        (new OrderDatabase(activity)).saveOrder(((MainActivity)activity).order);
					}
					if (oOrderResult.equals("err_pin")){
						activity.showDialog(((MainActivity)activity).dialogPin);
					}
					Toast.makeText(activity, sTxtError, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(activity, "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + reply.getString("MessageText"), Toast.LENGTH_SHORT).show();

				}
			}
	    	}
	    	// Checked separately from arg1 3; it only triggers the host's price recalculation.
	    	if (msg.arg1 == 5 ) {
	    		((MainActivity)activity).recalcOrderPrice();
	    	}
	    
	    }
	   };	
	 EditText editText=null;

	 /**
	  * Writes to the default SharedPreferences. commit blocks until the write finishes, on the
	  * handler's thread.
	  */
	 private void savePreference(String name, String value){
		 SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(activity);
		 SharedPreferences.Editor editor=settings.edit();
		 editor.putString(name, value);
		 editor.commit();			
	 }

	/**
	 * The pattern gives the abbreviated weekday, two-digit day, full month name and 24-hour time
	 * in the default locale. Only onCreateView uses it, and refreshItems never touches the time
	 * row, so that row keeps the text it was created with.
	 */
	private String formatOrderTime(){
		SimpleDateFormat s=new SimpleDateFormat("EE dd MMMM HH:mm");
		return s.format(((MainActivity)activity).order.pickupTime );	
	}

	/**
	 * Rewrites row values and icons from the current order. It reads fixed positions, so it needs
	 * the rows built by onCreateView.
	 */
	public void refreshItems(){
		items.get(0).value=getString(R.string.NotSelect);
		
		// Builds "street,house,porch", skipping an empty house or porch. An empty street shows
		// NotSelect and ignores house and porch.
		if (!((MainActivity) activity).order.sourceStreet.equals("")){
			items.get(0).value=((MainActivity) activity).order.sourceStreet;
			if (!((MainActivity) activity).order.sourceHouse.equals("")) items.get(0).value+=","+((MainActivity) activity).order.sourceHouse;
			if (!((MainActivity) activity).order.sourcePorch.equals("")) items.get(0).value+=","+((MainActivity) activity).order.sourcePorch;
		}
		items.get(1).value=getString(R.string.NotSelect);
		if (!((MainActivity) activity).order.destStreet.equals("")){
			items.get(1).value=((MainActivity) activity).order.destStreet;
			if (!((MainActivity) activity).order.destHouse.equals("")) items.get(1).value+=","+((MainActivity) activity).order.destHouse;
			if (!((MainActivity) activity).order.destPorch.equals("")) items.get(1).value+=","+((MainActivity) activity).order.destPorch;
		}
		// i tracks the last row filled, starting at the time row, 2. Each optional row that
		// onCreateView added advances it; with tariffs hidden and payment shown, payment is row 3
		// and passengers row 4.
		int i=2;
		if (AppConfig.hideTarrifsMainButton==0) {
			i++;
			items.get(i).value="";
			// The tariff name comes from the application object, and a non-empty requirements list
			// appends the InfoMessage65 text.
			items.get(i).value+=((TMainClassApp) activity.getApplication()).getTariffName( ((MainActivity) activity).order.tariffUuid);
			if (((MainActivity) activity).order.requirements.size()>0){
				items.get(i).value +=activity.getString(R.string.InfoMessage65);			
			}
		}
		// Тип оплаты
		if (AppConfig.hideTypePayButton==0) {
		    i++;
           	// The icon is reset first, so any method other than card shows card_pay_off. A method
           	// other than the four checked keeps the value left from before.
           	items.get(i).icon=R.drawable.card_pay_off;
			if (((MainActivity) activity).order.paymentMethod.equals("card")){
				if (((MainActivity) activity).order.payCardLabel.indexOf("MASTER")>0) items.get(i).icon =R.drawable.mastercard_big;
				else if (((MainActivity) activity).order.payCardLabel.indexOf("VISA")>0) items.get(i).icon =R.drawable.visa_big;
				else items.get(i).icon =R.drawable.other_card;
				String s="";
				// The label is cut before its first "[" when that bracket comes after the first
				// character, and the brand checks above likewise need an index above 0. For
				// example, "Card VISA *1234[01]" gives icon visa_big and value "Card VISA *1234".
				// A label with no "[" leaves the value empty.
				if (((MainActivity) activity).order.payCardLabel.indexOf("[")>0) { s =((MainActivity) activity).order.payCardLabel;
					s =s.substring(0,s.indexOf("["));
				}
				items.get(i).value=s;
			}
			if (((MainActivity) activity).order.paymentMethod.equals("cash")){
				items.get(i).value=activity.getResources().getString(R.string.TypePayCash);
			}
			if (((MainActivity) activity).order.paymentMethod.equals("cashless")){
				items.get(i).value=activity.getResources().getString(R.string.TypePayCashless);
			}
			if (((MainActivity) activity).order.paymentMethod.equals("points")){
				items.get(i).value=activity.getResources().getString(R.string.TypePayPoints);
			}
		}
		    
		// Пассажиры
		i++;
		// Mode 1 shows the row with no passenger details; any other mode shows region, phone and
		// name.
		if (((MainActivity) activity).order.passengerMode ==1){
		   	items.get(i).icon=R.drawable.add_pers_off;
			items.get(i).value="";	
		}else{
		   	items.get(i).icon=R.drawable.add_pers_on;
            String s="";
            // Every space becomes ")", e.g. region 2 and phone "3 4" give "2(3)4". A phone with
            // no space after its first character is appended after a space instead.
            if (((MainActivity) activity).order.passengerPhone.lastIndexOf(" ")>0){
                s=(((MainActivity) activity).order.passengerRegion)+"("+((MainActivity) activity).order.passengerPhone.replace(" ",")");
            }else{
                s=(((MainActivity) activity).order.passengerRegion)+" "+((MainActivity) activity).order.passengerPhone;
            }
			items.get(i).value=s+", "+((MainActivity) activity).order.passengerName;
		}
	    adapter.notifyDataSetChanged();		
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  if (resultCode == Activity.RESULT_CANCELED) {
		    // Вернулось на главную
		  } else {
				if (requestCode == 2 ){// Возврат адреса откуда
						// Fields are copied in order inside one try. If Lat or Lon cannot be
						// parsed, the text fields are already updated while the coordinates keep
						// their old values, and the list is still refreshed and the price
						// recalculated.
						if (data !=null) {
							try{
								((MainActivity) activity).order.sourceCountry=data.getExtras().getString("CountryName" );
								((MainActivity) activity).order.sourceLocality=data.getExtras().getString("LocalityName" );
								((MainActivity) activity).order.sourceStreet=data.getExtras().getString("ThoroughfareName" );
								((MainActivity) activity).order.sourceHouse=data.getExtras().getString("PremiseNumber" );
								((MainActivity) activity).order.sourcePorch=data.getExtras().getString("Porch" ) ;
								((MainActivity) activity).order.sourceComment=data.getExtras().getString("Comment" );
								((MainActivity) activity).order.sourceLat=Float.parseFloat(data.getExtras().getString("Lat") ) ;
								((MainActivity) activity).order.sourceLon=Float.parseFloat(data.getExtras().getString("Lon") ) ;
							}catch (Exception e) {
							 Log.e("iTaxi", "Ошибка " + e.getMessage());
							}						
							// Отображение новых значений на форме заказа
							refreshItems();
							((MainActivity) activity).recalcOrderPrice();
						}
				}
				if (requestCode == 3 ){// Возврат адреса куда
						if (data !=null) {
							try{
							   // Задаем параметры для расчета
							((MainActivity) activity).order.destCountry=data.getExtras().getString("CountryName" ) ;
							((MainActivity) activity).order.destLocality=data.getExtras().getString("LocalityName" );
							((MainActivity) activity).order.destStreet=data.getExtras().getString("ThoroughfareName" );
							((MainActivity) activity).order.destHouse=data.getExtras().getString("PremiseNumber" );
							((MainActivity) activity).order.destPorch=data.getExtras().getString("Porch" ) ;
							((MainActivity) activity).order.destComment=data.getExtras().getString("Comment" );
							((MainActivity) activity).order.destLat=Float.parseFloat(data.getExtras().getString("Lat") ) ;
							((MainActivity) activity).order.destLon=Float.parseFloat(data.getExtras().getString("Lon") ) ;
							} catch (Exception e) {
								Log.e("iTaxi", "Ошибка " + e.getMessage());
							}						
							// Отображение новых значений на форме заказа
							refreshItems();
							((MainActivity) activity).recalcOrderPrice();
						}
				}
				// Если вернуться с формы выбора типа авто
				if (requestCode== 4){
					// A new tariff or new requirements update the tariff row text and trigger a
					// price recalculation.
					if (data !=null){
						((MainActivity) activity).order.requirements=data.getExtras().getStringArrayList("Requirements");
                        ((MainActivity) activity).order.tariffUuid=data.getExtras().getString("uuid_tarif");
						// Отображение новых значений на форме заказа
						refreshItems();
						((MainActivity) activity).recalcOrderPrice();
					}
				}
				// Если Вернулось окно отслеживания заказа очищаем текущий заказ
				if (requestCode== 5){
					((MainActivity) activity).order=new Order(activity);
					// Shows the fresh empty order in the rows.
					refreshItems();
				}
		  }
	}

	@Override
	public void onAttach(Activity localActivity ) {
		super.onAttach(localActivity);
		// Kept for every later call; all the casts to MainActivity in this class depend on this
		// host type.
		activity= localActivity;
		((MainActivity) activity).onBackStackChanged(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Подготовка меню заказа
		rootView = inflater.inflate(R.layout.main_form_menu, container, false);

		// The first argument is the id the click listener dispatches on. Ids 3 and 4 may be
		// absent, so ids and list positions can differ. A recreated view starts the rows afresh.
		items.clear();
		items.add(new MainItem(0, activity.getResources().getString(R.string.InfoMessage13), activity.getResources().getString(R.string.NotSelect), R.drawable.fromgreen, false));
		items.add(new MainItem(1, activity.getResources().getString(R.string.InfoMessage14), activity.getResources().getString(R.string.NotSelect), R.drawable.togreen, false));
		items.add(new MainItem(2, activity.getResources().getString(R.string.InfoMessage15), formatOrderTime(),R.drawable.whengreen, false));
		if (AppConfig.hideTarrifsMainButton==0) {
			items.add(new MainItem(3, activity.getResources().getString(R.string.InfoMessage16), "Эконом или комфорт", R.drawable.wishgreen, false));
		}
		if (AppConfig.hideTypePayButton==0) {
			items.add(new MainItem(4, activity.getResources().getString(R.string.MainMenuTypePay), activity.getResources().getString(R.string.TypePayCash), R.drawable.card_pay_off, false));
		}
		items.add(new MainItem(5, activity.getResources().getString(R.string.InfoMessage62), "", R.drawable.add_pers_off, false));
		// A trailing row with no title, value or icon. Taps on it match no id below and do
		// nothing.
		items.add(new MainItem(6, "", "", 0 ,false));
		adapter = new MainItemAdapter(activity, items);

		ListView lvMain = (ListView) rootView.findViewById(R.id.lvMain);
			
		lvMain.setAdapter(adapter);
			
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each id maps to one action: 0 and 1 open the address picker, 2 the date-time
				// dialog, 3 the options screen, and 4 and 5 activity dialogs.
				int vType=items.get(position).id;
               if (vType==0){// Если нажали на Откуда
					// The current pickup fields are passed as extras under the same keys
					// onActivityResult reads back, with coordinates sent as strings. TypeAddress 2
					// matches request code 2.
					Intent mInt= new Intent(activity, mFindAddr.class);
					mInt.putExtra("TypeAddress", 2);
					mInt.putExtra("AdminRegion", ((MainActivity) activity).order.sourceAdminRegion);
					mInt.putExtra("CountryName", ((MainActivity ) activity).order.sourceCountry);
					mInt.putExtra("CountryFullName", ((MainActivity) activity).order.sourceFullName);
					mInt.putExtra("Lat", ""+((MainActivity ) activity).order.sourceLat);
					mInt.putExtra("Lon", ""+((MainActivity ) activity).order.sourceLon);
					mInt.putExtra("LocalityName", ((MainActivity) activity).order.sourceLocality);
					mInt.putExtra("PremiseNumber", ((MainActivity ) activity).order.sourceHouse);
					mInt.putExtra("ShortName", ((MainActivity ) activity).order.sourceShortName);
					mInt.putExtra("ThoroughfareName", ((MainActivity ) activity).order.sourceStreet);
					mInt.putExtra("Porch", ((MainActivity ) activity).order.sourcePorch);
					mInt.putExtra("Comment", ((MainActivity ) activity).order.sourceComment);
					startActivityForResult(mInt, 2);	
                }
                if (vType==1){// Если нажали на Куда
					Intent mInt=new Intent(activity, mFindAddr.class);
					mInt.putExtra("AdminRegion", ((MainActivity ) activity).order.destAdminRegion);
					mInt.putExtra("CountryName", ((MainActivity ) activity).order.destCountry);
					mInt.putExtra("CountryFullName", ((MainActivity ) activity).order.destFullName);
					mInt.putExtra("Lat", ""+((MainActivity ) activity).order.destLat);
					mInt.putExtra("Lon", ""+((MainActivity ) activity).order.destLon);
					mInt.putExtra("LocalityName", ((MainActivity ) activity).order.destLocality);
					mInt.putExtra("PremiseNumber", ((MainActivity ) activity).order.destHouse);
					mInt.putExtra("ShortName", ((MainActivity ) activity).order.destShortName);
					mInt.putExtra("ThoroughfareName", ((MainActivity ) activity).order.destStreet);
					mInt.putExtra("Porch", ((MainActivity ) activity).order.destPorch);
					mInt.putExtra("Comment", ((MainActivity ) activity).order.destComment);
					// TypeAddress 3 marks the destination and matches request code 3.
					mInt.putExtra("TypeAddress", 3);
					startActivityForResult(mInt, 3);
               }
				// Если Время
				if (vType==2) {
						activity.showDialog(((MainActivity)activity).dialogDateTime);
				}
				// Тип автомобиля
				if (vType==3) {
						Intent mInt=new Intent(activity, mAddOptEquip.class);
						mInt.putExtra("uuid_tarif", ((MainActivity ) activity).order.tariffUuid);
						mInt.putExtra("Requirements", ((MainActivity ) activity).order.requirements);
						startActivityForResult(mInt, 4);
				}
				// Тип оплаты
				if (vType==4) {
					activity.showDialog(((MainActivity)activity).dialogTypePay);
				}
				// Пассажиры
				if (vType==5) {
					activity.showDialog(((MainActivity)activity).dialogPassengers);
				}
	        
			}      
	    });
		// Tapping disables the button until the handler re-enables it on the AddNewOrder reply, so
		// the order cannot be sent twice while waiting.
		final FloatingActionButton mainButton= (FloatingActionButton)rootView.findViewById(R.id.CloseButton);
		mainButton.setTag(1);
		mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				((FloatingActionButton)rootView.findViewById(R.id.CloseButton)).setEnabled(false);
				((MainActivity)activity).submitNewOrder();
			   }
			});
		// Fills the rows from the order only after the adapter exists, because refreshItems ends
		// with notifyDataSetChanged.
		refreshItems();
		return rootView;
		    
    }

	@Override
	public void onPause(){
		super.onPause();

	    
	}

	@Override
	public void onResume()
	{  // After a pause OR at startup
	    super.onResume();
	}

	@Override
	public void onDestroy(){
		// Removes every child from the container that rootView was added to, not just rootView.
		ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
		if (null != parentViewGroup) {
		    parentViewGroup.removeAllViews();
		}

		super.onDestroy();
	}

}
