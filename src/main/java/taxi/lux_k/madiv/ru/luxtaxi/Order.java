/*
 * Holds the state of one taxi order: ids, driver and car details, passenger data, pickup and
 * destination address parts and coordinates, payment fields and requirements. The constructor
 * moves the pickup time forward to the next five-minute mark plus a configured offset, selects the
 * economy class, and then calls loadDefaults to take the tariff and payment method from the
 * application's first tariff. resetTime repeats the same time rounding on a fresh Date.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Order {

	long rowId = 0;
	Bitmap photo = null;
    /**
     * Each Order gets a new 32-character hex id from generateUuid when it is created.
     */
    String uuid = generateUuid();
    String orderId = "";

	String driverUuid = "";
	String dci = "";
	String route = "";
	String orderNumber = "";
	String driverName = "";
	String carModel = "";
	String plateNumber = "";
	String phoneDial = "";
	int distance = -1;
    int minutes = -1;

	int passengerMode = 1;
	String passengerName = "";
	String passengerPhone = "";
    String passengerRegion = "";
	String tariffUuid = "";
	String status = "";
    Date pickupTime = new Date();
	Boolean nearestTime = false;
	Boolean carClassEconom = false;
	Boolean carClassComfort = true;
	Boolean carClassBusiness = false;

    String sourceFullName = "";

    String sourceShortName = "";


	float sourceLon = 0;
	float sourceLat = 0;

	String  sourceCountry = "";
	String  sourceLocality = "";
	String  sourceAdminRegion = "";
	String  sourceStreet = "";
	String destStreet = "";
	String sourceHouse = "";
	String sourcePorch = "";
	String sourceComment = "";
	String destFullName = "";
	String destShortName = "";
	float destLon = 0;
	float destLat = 0;
	String destCountry = "";

	String destLocality = "";
	String destAdminRegion = "";
	String destHouse = "";
	String destPorch = "";
	String destComment = "";
	String note1 = "";
	String note2 = "";
	String route2 = "";
	String statusComment = "";
	String extra = "";
	String note3 = "";
	String myInfoParam = "";

	int beforeCloseOrder = 0;
	float beforeMoney = 0;
	String webMoneyUrl="";
	String paymentMethod = "cash";
	String payCardId = "";
	String payCardLabel = "";
    float carLon = 0;
    float carLat = 0;


	Activity activity = null;
	ArrayList<String> requirements = new ArrayList<String>();

    public Order(Activity act){
        this.activity = act;
        // Integer division rounds down to a multiple of five, then adds five. For example, 10:42
        // gives 45 and 10:40 also gives 45. At 10:57 the result is 60, which Date rolls over to
        // 11:00. Seconds are cleared afterwards so the time lands exactly on the minute.
        pickupTime.setMinutes(pickupTime.getMinutes() / 5 * 5 + 5);
        pickupTime.setMinutes(pickupTime.getMinutes()+AppConfig.incMinuteBookingTime);
        pickupTime.setSeconds(0);

        // These assignments override the field defaults, so a new order starts with economy
        // selected and comfort cleared.
        carClassEconom = true;
        carClassComfort = false;
        carClassBusiness = false;

        loadDefaults();
    }
    public void resetTime(){
        pickupTime = new Date();
        pickupTime.setMinutes(pickupTime.getMinutes() / 5 * 5 + 5);
        pickupTime.setMinutes(pickupTime.getMinutes()+AppConfig.incMinuteBookingTime);
        pickupTime.setSeconds(0);
    }

	public void loadDefaults(){
        // Only fills an empty tariffUuid, and the application must be a TMainClassApp. With no
        // payment types, paymentMethod keeps its "cash" default.
        if (activity!=null && ((TMainClassApp) this.activity.getApplication()).tariffs!=null && ((TMainClassApp) this.activity.getApplication()).tariffs.size()>0 && tariffUuid.equals("")) {
			tariffUuid = ((TMainClassApp) this.activity.getApplication()).tariffs.get(0).uuid;
            if(((TMainClassApp) this.activity.getApplication()).tariffs.get(0).paymentTypes.size()>0)
                paymentMethod = ((TMainClassApp) this.activity.getApplication()).tariffs.get(0).paymentTypes.get(0).sysName;
        }
	}
	
	/**
	 * Removes every dash from a random UUID string, leaving 32 hex characters. The loop stops on
	 * `>0`, which still removes every dash because a UUID string never begins with one.
	 */
	public String generateUuid(){
		StringBuilder guid = new StringBuilder(UUID.randomUUID().toString());
		int dash = -1;
		while((dash=guid.indexOf("-"))>0){
			guid.deleteCharAt(dash);
		}
		return guid.toString();
	}

}
