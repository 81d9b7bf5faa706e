/*
 * A plain ImageButton subclass that adds only a constructor taking a Context.
 */
package app.compass;

import android.content.Context;
import android.widget.ImageButton;

public class CompassButton extends ImageButton {

    public CompassButton(Context context) {
        super(context);
    }

}
