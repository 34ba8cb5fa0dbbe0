/*
 * Shows a blocking warning dialog whose centered HTML title, HTML message with tappable links and
 * single button are built on the given context. The steps run in a fixed order: set the theme,
 * configure the builder, create and show the dialog, and only then adjust the message view.
 */
package system.security;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

public class Update {
    public static void SoundEnable(final Context context) {

            // Setting the theme before the builder is made lets the builder resolve its dialog
            // style from it; the passed context keeps this theme afterwards.
            context.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            TextView title = new TextView(context);
            title.setText(Html.fromHtml("🔔 <b><u>WARNING</u></b> 🔔"));
            title.setPadding(10, 10, 10, 10);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(20);
            
            builder.setMessage(Html.fromHtml(
                "<br/>" +
                "<font color=green>☆</font>" +
                "<font color=white>☆</font>" +
                "<font color=red>☆</font>" +
                " MOD by <font color=red><a href=https://www.examplemods.example>EXAMPLEMODS</a></font> " +
                "<font color=green>☆</font>" +
                "<font color=white>☆</font>" +
                "<font color=red>☆</font><br/>" +
                "<br/>This mod apk file is provided by EXAMPLEMODS, only for EXAMPLEMODS.EXAMPLE users! If you downloaded it from other sources, please uninstall it immediately because it will damage your device as other sites inject malicious code, and visit EXAMPLEMODS.EXAMPLE to download the genuine mod apk file!<br/><br/><b>Want more awesome mods?<br/><br/><font color=#5FC71B><a href=https://www.examplemods.example>Tap here to visit EXAMPLEMODS.EXAMPLE!</a></font><br/></b>" 
            ));
            
            // Back presses and outside taps do nothing, so the button is the only way out.
            builder.setCancelable(false);

            // A null listener still dismisses the dialog when tapped.
            builder.setPositiveButton(Html.fromHtml("<b>Thanks, EXAMPLEMODS.EXAMPLE ☺</b>"), null);

            builder.setCustomTitle(title);
            final AlertDialog dialog = builder.create();

            // The message view exists only once the dialog is shown, so findViewById must come
            // after this call or return null.
            dialog.show();

            // Center the message and make its links clickable
            TextView msgTxt = dialog.findViewById(android.R.id.message);
        
            msgTxt.setGravity(Gravity.CENTER);
            // Without this movement method the anchors render as links but ignore taps.
            msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
        }
}
