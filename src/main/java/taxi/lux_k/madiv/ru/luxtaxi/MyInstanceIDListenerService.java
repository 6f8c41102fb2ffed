package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Intent;

//-------------------------------------------------------------------------
//Сервис для отслеживания обновления token
//-------------------------------------------------------------------------
public class MyInstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService
{
	//--------------------------------------------------------------------------
	//событие при обновления Token
	//--------------------------------------------------------------------------
	@Override
    public void onTokenRefresh()
    {
        //token автоматически обновился ...

        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // A refreshed token is handled by running the whole registration again. That fetches the
        // new token, posts it and resubscribes the topics.
        startService(intent);
    }
}
