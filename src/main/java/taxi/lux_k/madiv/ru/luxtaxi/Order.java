package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Client-side taxi order. Each instance gets a fresh dashless uuid, and the constructor also sets
 * a rounded pickup time and tariff defaults.
 */
public class Order {

	long createdAt = 0;
	Bitmap photo = null;
    String uuid = generateUuid();
    String orderId = "";

	String fromAddress = "";
	String toAddress = "";
	String stopAddress = "";
	String phone = "";
	String driverName = "";
	String carModel = "";
	String carColor = "";
	String carPlate = "";
	int orderCode = -1;
    int state = -1;

	int tariffId = 1;
	String routeText = "";
	String comment = "";
    String cost = "";
	String tariffName = "";
	String previousStatus = "";
    Date pickupTime = new Date();
	Boolean searchStarted = false;
	Boolean isScheduled = false;
	/**
	 * Defaults to true, but the constructor sets it to false.
	 */
	Boolean isCompleted = true;
	Boolean isCancelled = false;

    String dispatchNote = "";

    String paymentNote = "";


	float distance = 0;
	float price = 0;

	String  sourceCity = "";
	String  destCity = "";
	String  sourceStreet = "";
	String  destStreet = "";
	String secondStreet = "";
	String sourceHouse = "";
	String destHouse = "";
	String sourceEntrance = "";
	String destEntrance = "";
	String extraInfo = "";
	float latitude = 0;
	float longitude = 0;
	String zone = "";

	String clientName = "";
	String clientPhone = "";
	String promoCode = "";
	String payType = "";
	String bonus = "";
	String note1 = "";
	String note2 = "";
	String route2 = "";
	String reservedA = "";
	String reservedB = "";
	String note3 = "";
	String myInfoParam = "";

	int waitMinutes = 0;
	float surcharge = 0;
	String serviceName="";
	String paymentMethod = "cash";
	String vehicleId = "";
	String vehicleType = "";
    float rating = 0;
    float tip = 0;


	Activity activity = null;
	ArrayList<String> history = new ArrayList<String>();

    public Order(Activity act){
        this.activity = act;
        // Rounds the minutes down to a multiple of 5 and adds 5, e.g. 12:07 becomes 12:10. Date
        // rolls minute 60 into the next hour, so 12:58 becomes 13:00.
        pickupTime.setMinutes(pickupTime.getMinutes() / 5 * 5 + 5);
        pickupTime.setMinutes(pickupTime.getMinutes()+AppConfig.incMinuteBookingTime);
        pickupTime.setSeconds(0);

        isScheduled = true;
        isCompleted = false;
        isCancelled = false;

        loadDefaults();
    }
    public void resetTime(){
        pickupTime = new Date();
        pickupTime.setMinutes(pickupTime.getMinutes() / 5 * 5 + 5);
        pickupTime.setMinutes(pickupTime.getMinutes()+AppConfig.incMinuteBookingTime);
        pickupTime.setSeconds(0);
    }

	public void loadDefaults(){
        // Only fills an empty tariffName, and the application must be a TMainClassApp. With no
        // payment types, paymentMethod keeps its "cash" default.
        if (activity!=null && ((TMainClassApp) this.activity.getApplication()).tariffs!=null && ((TMainClassApp) this.activity.getApplication()).tariffs.size()>0 && tariffName.equals("")) {
			tariffName = ((TMainClassApp) this.activity.getApplication()).tariffs.get(0).uuid;
            if(((TMainClassApp) this.activity.getApplication()).tariffs.get(0).paymentTypes.size()>0)
                paymentMethod = ((TMainClassApp) this.activity.getApplication()).tariffs.get(0).paymentTypes.get(0).sysName;
        }
	}
	
	public String generateUuid(){
		StringBuilder guid = new StringBuilder(UUID.randomUUID().toString());
		int dash = -1;
		// UUID strings never start with a dash, so the > 0 test still removes all four dashes,
		// leaving 32 hex digits.
		while((dash=guid.indexOf("-"))>0){
			guid.deleteCharAt(dash);
		}
		return guid.toString();
	}

}
