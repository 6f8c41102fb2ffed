/*
 * Collects card number, holder name, expiry month and year and CVV, checks them locally, then
 * sends them with an AddCreditCard ApiTask whose reply arrives in replyHandler. While the request
 * is in flight the submit button is disabled, and a reply for that action enables it again. On a
 * "done" result the screen finishes with result code 5; otherwise the error text or the raw
 * message is shown in a snackbar. A text watcher regroups the card number field into blocks of
 * four digits as the user types.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

public class FormAddCreditCard extends AppCompatActivity {
    /**
     * Checks run in the order card number, name, CVV, month, year; the first failing field gets
     * focus and the same ErrorAddCreditCard snackbar, and nothing is sent.
     */
    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String CardNumber=((EditText) findViewById(R.id.AddCardEditText)).getText().toString();
            // The spaces added by the formatting watcher are stripped, so "1234 5678 9012 3456"
            // counts as 16 digits; any other count is rejected.
            CardNumber=CardNumber.replaceAll("[^0-9]", "");
            String FIOCard=((EditText) findViewById(R.id.AddFIOCardEditText)).getText().toString();
            // Expiry is sent as the month text, a slash, then the year text, exactly as typed; it
            // is built before the month and year fields are checked for being empty.
            String DateExpiration=((EditText) findViewById(R.id.AddMonthCardEditText)).getText().toString()+
                    "/"+((EditText) findViewById(R.id.AddYearCardEditText)).getText().toString();
            String CVV=((EditText) findViewById(R.id.AddCVVEditText)).getText().toString();
            if(CardNumber.length()!=16)
            {
                ((EditText) findViewById(R.id.AddCardEditText)).requestFocus();
                showSnackbar( getString(R.string.ErrorAddCreditCard));
            } else {
                if(FIOCard.equals("")) {
                    ((EditText) findViewById(R.id.AddFIOCardEditText)).requestFocus();
                    showSnackbar( getString(R.string.ErrorAddCreditCard));
                } else {
                    if(CVV.equals("")) {
                        ((EditText) findViewById(R.id.AddCVVEditText)).requestFocus();
                        showSnackbar(getString(R.string.ErrorAddCreditCard));
                    } else {
                        if(((EditText) findViewById(R.id.AddMonthCardEditText)).getText().toString().equals("")) {
                            ((EditText) findViewById(R.id.AddMonthCardEditText)).requestFocus();
                            showSnackbar(getString(R.string.ErrorAddCreditCard));
                        } else {
                            // Once the year is also present, the request goes out with the
                            // arguments in the order action, number, name, expiry, CVV, and the
                            // button stays disabled until a matching reply arrives.
                            if(((EditText) findViewById(R.id.AddYearCardEditText)).getText().toString().equals("")) {
                                ((EditText) findViewById(R.id.AddYearCardEditText)).requestFocus();
                                showSnackbar(getString(R.string.ErrorAddCreditCard));
                            } else {
                                (new ApiTask(FormAddCreditCard.this, replyHandler)).execute("AddCreditCard", CardNumber, FIOCard, DateExpiration, CVV);
                                ((FloatingActionButton) findViewById(R.id.CloseButton)).setEnabled(false);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Anchored to the activity's content root so it shows over whatever layout is loaded.
     */
    public void showSnackbar(String text){
        Snackbar
                .make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
                .show();
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.MainMenu1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_card);
        setTitle(R.string.MainMenu1);

        FloatingActionButton closeBttn=(FloatingActionButton) findViewById(R.id.CloseButton);
        closeBttn.setOnClickListener(submitClickListener);

        EditText cardEditText = (EditText) findViewById(R.id.AddCardEditText);

        // group the card number digits by four
        cardEditText.addTextChangedListener(new TextWatcher() {
            // Last text this watcher wrote; comparing against it stops the re-entry caused by
            // s.replace.
            private String lastFormattedText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("iTaxi","onChange");
                String userInput = s.toString();
                // s.replace below fires afterTextChanged again with the text just written, which
                // equals lastFormattedText, so that second call does nothing.
                if (!lastFormattedText.equals(userInput)) {
                    userInput = userInput.replace(" ", "");
                    userInput = userInput.replaceAll("[^0-9]", "");
                    StringBuilder formattedText = new StringBuilder();
                    for (int i = 0; i < userInput.length(); i++) {
                        // A space goes before every fourth digit except the first, e.g. "12345678"
                        // becomes "1234 5678" and "123456789" becomes "1234 5678 9".
                        if (i>0 && i%4 == 0) {
                            formattedText.append(" ");
                        }
                        formattedText.append(userInput.charAt(i));
                    }
                    lastFormattedText = formattedText.toString();
                    s.replace(0, s.length(), lastFormattedText);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only on arg1 3 replies whose ActionName is AddCreditCard; arg2 10 means MessageText
     * holds a JSON body, and any other arg2 shows MessageText as it is.
     */
    private final Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1==3){
                Bundle data = msg.getData();
                if (data != null && data.getString("ActionName").equals("AddCreditCard")) {
                    ((FloatingActionButton) findViewById(R.id.CloseButton)).setEnabled(true);
                    if(msg.arg2==10) {
                        String resultMessage="";
                        String err_message="";
                        // If parsing fails, resultMessage stays empty, so the else branch shows
                        // err_message, which is empty unless err_txt was read before the failure.
                        try {
                            JSONObject result = new JSONObject(data.getString("MessageText"));
                            err_message = (String) result.get("err_txt");
                            resultMessage = (String) result.get("result");
                        }
                        catch (JSONException e)
                        {
                            Log.d("iTaxi","JSON :"+e.getMessage());
                        }
                        // Only the exact result "done" closes the screen; the caller receives
                        // result code 5 with an empty extras bundle.
                        if(resultMessage.equals("done")){
                            Intent intent = new Intent();
                            intent.putExtras(new Bundle());
                            FormAddCreditCard.this.setResult(5, intent);
                            FormAddCreditCard.this.finish();
                        } else {
                            showSnackbar(err_message);
                        }
                    } else {
                        showSnackbar(data.getString("MessageText"));
                    }
                }
            }
        }
    };
}
