/*
 * Converts a duration in milliseconds into a clock-style string, dropping any remainder under one
 * second; each instance also records its creation time in milliseconds.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class ElapsedTimeFormatter {
    public long startTime=System.currentTimeMillis();
    public TimeStamp stopwatch=new TimeStamp();

    // Format milliseconds to String format.
    public String formatDuration(long mills){
    	long totalSeconds;
    	String result="";
   	 	totalSeconds=mills/1000;
   	 	int sec,min,hour,day;
   	 	
   	 	// E.g. 90061000 ms gives 90061 seconds: 1 day, 1 hour, 1 min, 1 sec, formatted as "1 01:01:01".
   	 	day=(int)totalSeconds / 86400;
   	 	hour=(int)((totalSeconds-(day*86400))/3600);
   	 	min=(int)(totalSeconds-(day*86400)-(hour*3600))/60;
   	 	sec=(int)totalSeconds-(day*86400)-(hour*3600)-(60*min);
   	 	// The day part appears only when it is nonzero. Every part is printed as an absolute value
   	 	// padded to two digits, so -61000 ms gives "00:01:01" with no sign.
   	 	if (Math.abs(day)> 0) result +=Math.abs(day)+" ";
   	 	if(Math.abs(hour)>9) result +=Math.abs(hour)+":"; else result +="0"+Math.abs(hour)+":";
   	 	if (Math.abs(min)>9) result +=Math.abs(min)+":"; else result +="0"+Math.abs(min)+":";
   	 	if (Math.abs(sec)>9) result +=Math.abs(sec); else result +="0"+Math.abs(sec);
   	 	return result;		
   	 	
    }
}
