/*
 * Keeps a taxi app's current order, a ranked history of pickup addresses and a list of client
 * cards in a local SQLite database. DatabaseHelper defines the tables and rebuilds all of them
 * whenever the schema version changes. The outer methods map model objects to and from rows of
 * ActivOrder, SourceAdr and ClientCard. An order row is created by saveOrder, filled in further by
 * updateOrder, read back by loadOrder and removed by deleteOrder, and the UUID column is the key
 * the last three share. Each method opens a connection through helper into the shared database
 * field and, on its normal path, closes it before returning.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class OrderDatabase {
    /**
     * Stays null if constructing DatabaseHelper throws an SQLiteException.
     */
    private DatabaseHelper helper = null;
    /**
     * Reassigned by every method to the connection it opens; no method relies on a value left here
     * by an earlier call.
     */
    private SQLiteDatabase database;

    public OrderDatabase(Context cnx) {
        try {
            // Constructing the helper does not open the file; the database is created or upgraded
            // on the first getReadableDatabase or getWritableDatabase call, so schema errors
            // surface there and not here.
            helper = new DatabaseHelper(cnx);
        } catch (SQLiteException e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
        }
    }

    /**
     * Order fields go into the columns of the same names, for example sourceLon into SourceLon.
     * loadOrder reads them back through the same pairs, so both mappings must change together.
     * Returns the new row id, or 0 if an SQLiteException was caught.
     */
    public long saveOrder(Order order) {
        // Stays 0 when an SQLiteException is caught before insert returns.
        long id = 0;
        try {
            database = helper.getWritableDatabase();

            ContentValues values1 = new ContentValues();
            values1.put("Local_id", order.uuid);
            values1.put("UUID", order.orderId);
            values1.put("puuid", order.driverUuid);
            values1.put("Status", order.status);

            values1.put("dist", order.distance);
            values1.put("time", order.minutes);

            values1.put("uuid_tarif", order.tariffUuid);
            // pickupTime is stored as the long from getTime, and loadOrder restores it with
            // setTime.
            values1.put("BookingTime", order.pickupTime.getTime());
            // The booleans nearestTime and the three car-class flags are stored by SQLite as 1 or
            // 0; loadOrder maps 1 back to true and any other value to false.
            values1.put("BookingTime_type", order.nearestTime);
            values1.put("CarClassEconom", order.carClassEconom);
            values1.put("CarClassComfort", order.carClassComfort);
            values1.put("CarClassBusiness", order.carClassBusiness);

            values1.put("SourceFullName", order.sourceFullName);
            values1.put("SourceShortName", order.sourceShortName);
            values1.put("SourceLon", order.sourceLon);
            values1.put("SourceLat", order.sourceLat);
            values1.put("SourceCountryName", order.sourceCountry);
            values1.put("SourceLocalityName", order.sourceLocality);
            values1.put("SourceAdminRegion", order.sourceAdminRegion);
            values1.put("SourceThoroughfareName", order.sourceStreet);
            values1.put("SourcePremiseNumber", order.sourceHouse);
            values1.put("SourceComment", order.sourceComment);

            values1.put("DestinationFullName", order.destFullName);
            values1.put("DestinationShortName", order.destShortName);
            values1.put("DestinationLon", order.destLon);
            values1.put("DestinationLat", order.destLat);
            values1.put("DestinationCountryName", order.destCountry);
            values1.put("DestinationLocalityName", order.destLocality);
            values1.put("DestinationAdminRegion", order.destAdminRegion);
            values1.put("DestinationThoroughfareName", order.destStreet);
            values1.put("DestinationPremiseNumber", order.destHouse);
            values1.put("DestinationComment", order.destComment);

            values1.put("StatusComment", order.statusComment);
            values1.put("Extra", order.extra);

            values1.put("beforecloseorder", order.beforeCloseOrder);
            // beforeMoney is kept as text and parsed back with Float.parseFloat, so 50.0f is stored
            // as "50.0".
            values1.put("beforemoney", "" + order.beforeMoney);
            values1.put("URLWebMoney", order.webMoneyUrl);
            values1.put("phone_dial", order.phoneDial);

            // insert returns -1 on a failed insert, and that value then becomes rowId and the
            // return value.
            id = database.insert("ActivOrder", null, values1);
            // The new _id is written back onto the caller's Order.
            order.rowId = id;

            // The connection is closed before saveSourceAddress runs, because that method opens
            // its own connections through the helper.
            database.close();

            // Each saved order also counts one use of its pickup address in SourceAdr.
            // saveSourceAddress calls replace on every string, so the source name and address
            // fields must be non-null; a NullPointerException there is not caught by the
            // SQLiteException handler.
            saveSourceAddress(order.sourceShortName,
                              order.sourceLon, order.sourceLat,
                              order.sourceCountry,
                              order.sourceLocality,
                              order.sourceAdminRegion,
                              order.sourceStreet,
                              order.sourceHouse,
                              order.sourceComment);

        } catch (SQLiteException e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
        }
        return id;
    }

    /**
     * Reads every ActivOrder row into a fresh Order but keeps only the last one, and returns null
     * when the table is empty. The columns dci, route, numzakaz, pname, tmodel, tmarka, Lat and
     * Lon are written only by updateOrder, so an order that was saved but never updated comes back
     * without those values.
     */
    public Order loadOrder() {
        Order temp_order = null;
        try {
            database = helper.getReadableDatabase();
            database.setLockingEnabled(false);
            // ORDER BY 1 sorts on the first column, _id, so the row returned is the most recently
            // inserted one; with rows of _id 3 and 7, the order with _id 7 is returned.
            Cursor cursor = database.rawQuery("SELECT * FROM ActivOrder ORDER BY 1 ", new String[]{});
            if ((cursor != null) && (cursor.moveToFirst())){
                do{
                    // An SQLiteException on one row is swallowed and leaves that row's Order
                    // partly filled; if it was the last row, that partial Order is the one
                    // returned.
                    try {
                    temp_order = new Order(null);

                    temp_order.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    temp_order.uuid = cursor.getString(cursor.getColumnIndexOrThrow("Local_id"));
                    temp_order.orderId = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
                    temp_order.driverUuid = cursor.getString(cursor.getColumnIndexOrThrow("puuid"));
                    // These six columns are written by updateOrder only.
                    temp_order.dci = cursor.getString(cursor.getColumnIndexOrThrow("dci"));
                    temp_order.route = cursor.getString(cursor.getColumnIndexOrThrow("route"));
                    temp_order.orderNumber = cursor.getString(cursor.getColumnIndexOrThrow("numzakaz"));
                    temp_order.driverName = cursor.getString(cursor.getColumnIndexOrThrow("pname"));
                    temp_order.carModel = cursor.getString(cursor.getColumnIndexOrThrow("tmodel"));
                    temp_order.plateNumber = cursor.getString(cursor.getColumnIndexOrThrow("tmarka"));
                    temp_order.tariffUuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid_tarif"));
                    temp_order.status = cursor.getString(cursor.getColumnIndexOrThrow("Status"));
                    temp_order.pickupTime.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("BookingTime")));
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("BookingTime_type")) == 1) {
                        temp_order.nearestTime = true;
                    } else {
                        temp_order.nearestTime = false;
                    }
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("CarClassEconom")) == 1) {
                        temp_order.carClassEconom = true;
                    } else {
                        temp_order.carClassEconom = false;
                    }
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("CarClassComfort")) == 1) {
                        temp_order.carClassComfort = true;
                    } else {
                        temp_order.carClassComfort = false;
                    }
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("CarClassBusiness")) == 1) {
                        temp_order.carClassBusiness = true;
                    } else {
                        temp_order.carClassBusiness = false;
                    }

                    temp_order.sourceFullName = cursor.getString(cursor.getColumnIndexOrThrow("SourceFullName"));
                    temp_order.sourceShortName = cursor.getString(cursor.getColumnIndexOrThrow("SourceShortName"));
                    temp_order.sourceLon = cursor.getFloat(cursor.getColumnIndexOrThrow("SourceLon"));
                    temp_order.sourceLat = cursor.getFloat(cursor.getColumnIndexOrThrow("SourceLat"));
                    temp_order.sourceCountry = cursor.getString(cursor.getColumnIndexOrThrow("SourceCountryName"));
                    temp_order.sourceLocality = cursor.getString(cursor.getColumnIndexOrThrow("SourceLocalityName"));
                    temp_order.sourceAdminRegion = cursor.getString(cursor.getColumnIndexOrThrow("SourceAdminRegion"));
                    temp_order.sourceStreet = cursor.getString(cursor.getColumnIndexOrThrow("SourceThoroughfareName"));
                    temp_order.sourceHouse = cursor.getString(cursor.getColumnIndexOrThrow("SourcePremiseNumber"));
                    temp_order.sourceComment = cursor.getString(cursor.getColumnIndexOrThrow("SourceComment"));

                    temp_order.destFullName = cursor.getString(cursor.getColumnIndexOrThrow("DestinationFullName"));
                    temp_order.destShortName = cursor.getString(cursor.getColumnIndexOrThrow("DestinationShortName"));
                    temp_order.destLon = cursor.getFloat(cursor.getColumnIndexOrThrow("DestinationLon"));
                    temp_order.destLat = cursor.getFloat(cursor.getColumnIndexOrThrow("DestinationLat"));
                    temp_order.destCountry = cursor.getString(cursor.getColumnIndexOrThrow("DestinationCountryName"));
                    temp_order.destLocality = cursor.getString(cursor.getColumnIndexOrThrow("DestinationLocalityName"));
                    temp_order.destAdminRegion = cursor.getString(cursor.getColumnIndexOrThrow("DestinationAdminRegion"));
                    temp_order.destStreet = cursor.getString(cursor.getColumnIndexOrThrow("DestinationThoroughfareName"));
                    temp_order.destHouse = cursor.getString(cursor.getColumnIndexOrThrow("DestinationPremiseNumber"));
                    temp_order.destComment = cursor.getString(cursor.getColumnIndexOrThrow("DestinationComment"));

                    // Lat and Lon hold the car position that updateOrder supplies, kept apart from
                    // the source and destination coordinates.
                    temp_order.carLat = cursor.getFloat(cursor.getColumnIndexOrThrow("Lat"));
                    temp_order.carLon = cursor.getFloat(cursor.getColumnIndexOrThrow("Lon"));

                    temp_order.statusComment = cursor.getString(cursor.getColumnIndexOrThrow("StatusComment"));
                    temp_order.extra = cursor.getString(cursor.getColumnIndexOrThrow("Extra"));
                    temp_order.beforeCloseOrder = cursor.getInt(cursor.getColumnIndexOrThrow("beforecloseorder"));
                    String s = cursor.getString(cursor.getColumnIndexOrThrow("beforemoney"));
                    // A NULL value or non-numeric text, such as "null", leaves beforeMoney at 0.
                    try {
                        temp_order.beforeMoney = Float.parseFloat(s);
                    } catch (NumberFormatException | NullPointerException e) {
                    }
                    temp_order.webMoneyUrl = cursor.getString(cursor.getColumnIndexOrThrow("URLWebMoney"));
                    // dist and time are -1 when updateOrder could not parse the values it
                    // received.
                    temp_order.distance = cursor.getInt(cursor.getColumnIndexOrThrow("dist"));
                    temp_order.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
                    temp_order.phoneDial = cursor.getString(cursor.getColumnIndexOrThrow("phone_dial"));

                    } catch (SQLiteException e) {
                    }
                } while (cursor.moveToNext()) ;
            }

            cursor.close();
            database.close();
        } catch (SQLiteException e) {
            Log.e("iTaxi", "Ошибка зашрузки заказа " + e.getMessage());
        }
        return temp_order;
    }

    /**
     * Deletes one saved pickup address by its _id; exceptions are not caught here and reach the
     * caller.
     */
    void deleteSourceAddress(long id) {
            database = helper.getWritableDatabase();
            String s = "DELETE FROM SourceAdr WHERE _id=\""+id+"\";";
            database.execSQL(s);
            database.close();
    }

    /**
     * Deletes every active order whose UUID column equals id, which is the value saveOrder took
     * from orderId; exceptions reach the caller.
     */
    void deleteOrder(String id) {
        database = helper.getWritableDatabase();
        String s = "DELETE FROM ActivOrder WHERE UUID=?;";
        database.execSQL(s, new Object[]{String.valueOf(id)});
        database.close();
    }

    /**
     * Records one use of a pickup address in SourceAdr. Two addresses count as the same when
     * LocalityName, AdminRegion, ThoroughfareName and PremiseNumber all match after double quotes
     * are removed. A match gets Counter increased by one and Comments overwritten, while ShortName
     * and the coordinates keep their first values. Otherwise a new row starts with Counter 1 and
     * an empty FullName, so saving the same street and house three times leaves one row with
     * Counter 3.
     */
    void saveSourceAddress(String ShortName, float Lon, float Lat, String CountryName, String LocalityName, String AdminRegion, String ThoroughfareName, String PremiseNumber, String Comments) {
        long id = 0;
        // Quotes are stripped before both the lookup and the insert, so stored and queried text
        // agree; replace throws on null, so every string argument must be non-null.
        ShortName = ShortName.replace("\"", "");
        CountryName = CountryName.replace("\"", "");
        LocalityName = LocalityName.replace("\"", "");
        AdminRegion = AdminRegion.replace("\"", "");
        ThoroughfareName = ThoroughfareName.replace("\"", "");
        PremiseNumber = PremiseNumber.replace("\"", "");
        Comments = Comments.replace("\"", "");

        database = helper.getReadableDatabase();
        database.setLockingEnabled(false);
        String s = "SELECT _id FROM SourceAdr WHERE LocalityName=? AND AdminRegion=?  AND ThoroughfareName=? AND PremiseNumber=?;";

        Cursor cursor = database.rawQuery(s, new String[]{LocalityName, AdminRegion, ThoroughfareName, PremiseNumber});
        if ((cursor != null) && (cursor.moveToFirst())){
            // If several rows match, only the first one returned by the query is counted.
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        cursor.close();
        database.close();

        // An id of 0 means no match was found, since AUTOINCREMENT ids start at 1.
        if (id == 0) {
            database = helper.getWritableDatabase();
            ContentValues values1 = new ContentValues();
            values1.put("FullName", "");
            values1.put("ShortName", ShortName);
            values1.put("Lon", Lon);
            values1.put("Lat", Lat);
            values1.put("CountryName", CountryName);
            values1.put("LocalityName", LocalityName);
            values1.put("AdminRegion", AdminRegion);
            values1.put("ThoroughfareName", ThoroughfareName);
            values1.put("PremiseNumber", PremiseNumber);
            values1.put("Comments", Comments);
            values1.put("Counter", 1);

            database.insert("SourceAdr", null, values1);
            database.close();
        } else {
            database = helper.getWritableDatabase();
            String s2 = "UPDATE SourceAdr SET Counter=Counter+1,Comments=? WHERE _id=?;";
            database.execSQL(s2, new Object[]{Comments, id});
            database.close();
        }
    }

    /**
     * Changes the ActivOrder rows whose UUID equals code and inserts nothing, so an unknown code
     * changes no rows. Lat and Lon must be non-null because equals is called on them.
     */
    public void updateOrder(String code, String status, String status_comment, String Extra,
                            String Lat, String Lon, int beforeCloseOrder,String serviceCost, String url_pay, String puuid, String dci, String route, String num_zakaz, String name_dr, String carModel, String gosnumber, String distance, String min, String phone_dial) {
        // Empty coordinates become "0". The text then goes into FLOAT columns, and SQLite's
        // numeric affinity stores numeric text as a number, which loadOrder reads with getFloat.
        if (Lat.equals("")) Lat = "0";
        if (Lon.equals("")) Lon = "0";

        // -1 marks a value that could not be parsed. Both parses share one try, so a bad distance
        // leaves both values at -1, while distance "12" with min "x" gives dist 12 and minutes -1.
        int dist = -1;
        int minutes = -1;
        try {
            dist = Integer.parseInt(distance);
            minutes = Integer.parseInt(min);
        } catch (Exception e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
        }

        try {
            database = helper.getWritableDatabase();
            ContentValues values1 = new ContentValues();
            values1.put("Status", status);
            values1.put("StatusComment", status_comment);
            values1.put("Extra", Extra);
            values1.put("Lon", Lon);
            values1.put("Lat", Lat);

            values1.put("puuid", puuid);
            values1.put("dci", dci);
            values1.put("route", route);
            values1.put("numzakaz", num_zakaz);
            values1.put("pname", name_dr);
            // carModel goes into tmodel and gosnumber into tmarka, which loadOrder reads into
            // carModel and plateNumber.
            values1.put("tmodel", carModel);
            values1.put("tmarka", gosnumber);
            // A null phone_dial keeps the stored number, while most other null string arguments
            // set their column to NULL.
            if (phone_dial != null) {
                values1.put("phone_dial", phone_dial);
            }

            values1.put("beforecloseorder", beforeCloseOrder);
            // A null serviceCost is stored as the text "null", which loadOrder reads as 0.
            values1.put("beforemoney", "" + serviceCost);
            values1.put("URLWebMoney", url_pay);

            values1.put("dist", dist);
            values1.put("time", minutes);

            database.update("ActivOrder", values1, "UUID=?", new String[]{String.valueOf(code)});
            database.close();
        } catch (SQLiteException e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
        }
    }

    /**
     * Appends every saved pickup address to list as an AddressData without clearing the list,
     * most-used first because rows are sorted by Counter in descending order. Lat and lon become
     * strings through float concatenation, so 55.75f gives "55.75", and Comments goes into
     * objectName.
     */
    public void loadSourceAddresses(ArrayList<Object> list) {
        try {
            database = helper.getReadableDatabase();
            database.setLockingEnabled(false);
            Cursor cursor = database.rawQuery("SELECT * FROM SourceAdr ORDER BY Counter DESC ", new String[]{});
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    try {
                        AddressData addr = new AddressData();
                        addr.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        addr.fullName = cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
                        addr.shortName = cursor.getString(cursor.getColumnIndexOrThrow("ShortName"));
                        addr.lat = "" + cursor.getFloat(cursor.getColumnIndexOrThrow("Lat"));
                        addr.lon = "" + cursor.getFloat(cursor.getColumnIndexOrThrow("Lon"));
                        addr.countryName = cursor.getString(cursor.getColumnIndexOrThrow("CountryName"));
                        addr.locality = cursor.getString(cursor.getColumnIndexOrThrow("LocalityName"));
                        addr.adminRegion = cursor.getString(cursor.getColumnIndexOrThrow("AdminRegion"));
                        addr.street = cursor.getString(cursor.getColumnIndexOrThrow("ThoroughfareName"));
                        addr.home = cursor.getString(cursor.getColumnIndexOrThrow("PremiseNumber"));
                        addr.objectName = cursor.getString(cursor.getColumnIndexOrThrow("Comments"));

                        list.add(addr);
                    } catch (SQLiteException e) {

                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (SQLiteException e) {
            Log.d("iTaxi", "Ошибка подгрузки списка " + e.getMessage());
        }
    }

    /**
     * Appends to the list without clearing it, in insertion order. The columns UUID, Type and
     * TextInfo map to uuid, type and info.
     */
    public void loadClientCards(ArrayList<ClientInfo> list) {
        // The database is opened before the try, so an SQLiteException while opening reaches the
        // caller instead of being logged.
        database = helper.getReadableDatabase();
        database.setLockingEnabled(false);
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM ClientCard ORDER BY _id", new String[]{});
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    try {
                        ClientInfo ci = new ClientInfo();

                        ci.uuid = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
                        ci.type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                        ci.info = cursor.getString(cursor.getColumnIndexOrThrow("TextInfo"));

                        list.add(ci);
                    } catch (SQLiteException e) {

                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (SQLiteException e) {
            Log.d("iTaxi", "Ошибка подгрузки списка " + e.getMessage());
        }
    }

    /**
     * Replaces all stored client cards with the entries of list in list order, and loadClientCards
     * returns them in that order because it sorts by _id. An empty list leaves the table empty. An
     * SQLiteException from the delete reaches the caller, while one from the insert loop is
     * logged.
     */
    public void replaceClientCards(ArrayList<ClientInfo> list) {
        database = helper.getWritableDatabase();
        database.execSQL("DELETE FROM ClientCard ;");

        try {
            database = helper.getWritableDatabase();
            for (int i = 0; i < list.size(); i++) {
                ClientInfo ci = list.get(i);
                ContentValues values1 = new ContentValues();
                values1.put("UUID", ci.uuid);
                values1.put("Type", ci.type);
                values1.put("TextInfo", ci.info);

                database.insert("ClientCard", null, values1);
            }
            database.close();

        } catch (SQLiteException e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
            }
    }

    /**
     * Creates the schema of the database file named in its constructor and rebuilds it on every
     * version change.
     */
    public class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Any change to this number makes onUpgrade run on existing installs, which drops and
         * recreates every table, so stored orders, addresses and cards are lost. It must change
         * whenever the columns change, because onCreate runs only for a new file or through
         * onUpgrade.
         */
        private static final int DATABASE_VERSION = 19;
        private final Context context;

        public DatabaseHelper(Context context) {
            super(context, "nataxi_hist_order", null,DATABASE_VERSION);
            this.context = context;
        }

        public void onCreate(SQLiteDatabase db) {
            // Dropping first lets onCreate also work when onUpgrade calls it on a database that
            // already holds these tables.
            db.execSQL("DROP TABLE IF EXISTS ActivOrder");
            db.execSQL("DROP TABLE IF EXISTS Requirements");
            db.execSQL("DROP TABLE IF EXISTS OrderRequirements");
            db.execSQL("DROP TABLE IF EXISTS HistoryOrder");
            db.execSQL("DROP TABLE IF EXISTS SourceAdr");
            db.execSQL("DROP TABLE IF EXISTS DestinationAdr");
            db.execSQL("DROP TABLE IF EXISTS ClientCard");

            // These column names must match the strings used by saveOrder, loadOrder and
            // updateOrder; getColumnIndexOrThrow fails on any name that is missing here.
            db.execSQL("CREATE TABLE ActivOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                       "Local_id TEXT, UUID TEXT, puuid TEXT, dci TEXT, " +
                       "route TEXT, numzakaz TEXT, pname TEXT, " +
                       "tmodel TEXT, tmarka TEXT, uuid_tarif TEXT, dist INTEGER, time INTEGER, phone_dial TEXT, " +
                       "Status TEXT, BookingTime INTEGER, BookingTime_type INTEGER, " +
                       "CarClassEconom INTEGER, CarClassComfort INTEGER, CarClassBusiness INTEGER, " +
                       "SourceFullName TEXT, SourceShortName TEXT, SourceLon FLOAT, SourceLat FLOAT, " +
                       "SourceCountryName TEXT, SourceLocalityName TEXT, SourceAdminRegion TEXT, SourceThoroughfareName TEXT, SourcePremiseNumber TEXT, SourceComment TEXT, " +
                       "DestinationFullName TEXT, DestinationShortName TEXT, DestinationLon FLOAT, DestinationLat FLOAT, " +
                       "DestinationCountryName TEXT, DestinationLocalityName TEXT, DestinationAdminRegion TEXT, DestinationThoroughfareName TEXT, DestinationPremiseNumber TEXT, DestinationComment TEXT, " +
                       "beforecloseorder INTEGER, beforemoney TEXT, URLWebMoney TEXT, " +
                       "TaxoparkName TEXT, GosNumber TEXT, FIODriver TEXT, StatusComment TEXT, Extra TEXT, Lon FLOAT, Lat FLOAT);");

            db.execSQL("CREATE TABLE OrderRequirements (_id INTEGER PRIMARY KEY AUTOINCREMENT,  Order_Local_id TEXT, ID TEXT, Ext_ID TEXT, Name TEXT, SysName TEXT);");
            db.execSQL("CREATE TABLE ClientCard (_id INTEGER PRIMARY KEY AUTOINCREMENT,  UUID TEXT, Type TEXT, TextInfo TEXT);");
            db.execSQL("CREATE TABLE Requirements (_id INTEGER PRIMARY KEY AUTOINCREMENT,  ID TEXT, Ext_ID TEXT, Name TEXT, SysName TEXT);");
            db.execSQL("CREATE TABLE HistoryOrder (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                       "ID INTEGER, is_user INTEGER, Region_ID INTEGER, " +
                       "UUID TEXT, Param1 TEXT, Param2 TEXT, Param3 TEXT, MainParam TEXT, Param1_1 TEXT, Param2_2 TEXT, Param3_3 TEXT, Name TEXT);");
            // Counter in SourceAdr is what saveSourceAddress increments and what
            // loadSourceAddresses sorts by.
            db.execSQL("CREATE TABLE SourceAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                        "ID INTEGER, FullName TEXT, ShortName TEXT, Lon FLOAT, Lat FLOAT, " +
                       "CountryName TEXT, LocalityName TEXT, AdminRegion TEXT, ThoroughfareName TEXT, PremiseNumber TEXT, Comments TEXT, Counter INTEGER);");
            db.execSQL("CREATE TABLE DestinationAdr (_id INTEGER PRIMARY KEY AUTOINCREMENT,  " +
                       "ID INTEGER, FullName TEXT, ShortName TEXT, Lon FLOAT, Lat FLOAT, " +
                       "CountryName TEXT, LocalityName TEXT, AdminRegion TEXT, ThoroughfareName TEXT, PremiseNumber TEXT, Comments TEXT, Counter INTEGER);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Every upgrade, from any old version, rebuilds from scratch instead of migrating
            // rows.
            onCreate(db);
        }
    }
}
