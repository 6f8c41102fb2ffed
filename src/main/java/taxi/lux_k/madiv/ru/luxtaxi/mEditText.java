/*
 * A text field that shows a clear icon at its right edge while it holds text and empties itself
 * when that icon is pressed. Each of the three constructors sets the same input type and attaches
 * a TextWatcher that adds the icon after any edit that leaves text and removes it when the text
 * becomes empty. onTouchEvent tests each press against the icon's area, widened by a 10-pixel
 * margin, and passes every other touch to EditText.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import ru.madiv.salam.taxi.R;

public class mEditText extends EditText {


    /**
     * Alias for this, used by the anonymous watchers and by onTouchEvent; each constructor sets it
     * before adding the watcher, so the watcher never sees it null.
     */
    mEditText selfView = null;

    public mEditText(Context context) {
        super(context);

        selfView=this;

        // Plain text with autocomplete but no keyboard suggestions; because this is set after
        // super, it overrides any inputType given in layout attributes.
        this.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                // Runs after every edit, setText included, so the icon follows the current length;
                // passing 0 for a slot leaves that slot with no drawable.
                if (edit.length()>0) {
                    selfView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.close,0);
                }else{
                    selfView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            }
        });
    }

    /**
     * Used when inflated from a layout; repeats the setup of the one-argument constructor.
     */
    public mEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        selfView=this;

        this.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                if (edit.length()>0) {
                    selfView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.close,0);
                }else{
                    selfView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            }
        });
    }

    /**
     * Same setup as the other constructors, with a default style attribute passed to EditText.
     */
    public mEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selfView=this;
        this.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edit) {
                if (edit.length()>0) {
                    selfView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.close,0);
                }else{
                    selfView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res=false;
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // icon.
        final int DRAWABLE_RIGHT = 2;

        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                Drawable rightDrawable = selfView.getCompoundDrawables()[DRAWABLE_RIGHT];
                // Without text the watcher has removed the icon, so the press skips the hit test
                // and goes straight to EditText.
                if (rightDrawable != null) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    Rect bounds = rightDrawable.getBounds();
                    // The touch x is in the view's own coordinates, so the right edge is its width.
                    // The hit box is widened by 10px on each side. For example, width 500,
                    // paddingRight 16 and icon width 40 give x from 450 to 494.
                    if (x >= (this.getWidth() - bounds.width() - 10)
                            && x <= (this.getWidth() - this.getPaddingRight()+10)
                            && y >= (this.getPaddingTop() - 10)
                            && y <= (this.getHeight() - this.getPaddingBottom()+10)) {

                        // setText also fires the watcher, which clears the icon too. Returning
                        // false skips EditText's own handling of this press, and since it is a
                        // down event, the rest of the gesture is not delivered to this view.
                        this.setText("");
                        this.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        return false;
                    }
                }
            }

            invalidate();

        }catch(Exception ex){
        }
        // Any exception thrown during the hit test is ignored, and the event still reaches
        // EditText.
        res = super.onTouchEvent(event);
        return res;
    }



}
