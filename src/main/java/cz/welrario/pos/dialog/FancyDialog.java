/*
 * Shows a dialog with a title, a message, a top icon, a close button and an optional secondary
 * button, all on a transparent window. The constructor inflates the layout and init() binds the
 * views and their clicks, so the setters work at any time after construction. setType fills the
 * title and icon from an integer type code. It picks white icons when the instance is a
 * SuccessDialog or ErrorDialog and accent icons otherwise. The secondary button notifies the
 * listener and then closes.
 */
package cz.welrario.pos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.welrario.pos.R;

public class FancyDialog extends Dialog
{
    /**
     * Called without a null check when the secondary button is tapped, so set it before showing
     * that button.
     */
    protected FancyDialogInterface onEventListner;
    /**
     * Type codes accepted by setType. NOTICE and PERMISSION have no case there and fall through to
     * the default icon.
     */
    public final static int INFO_DIALOG_TYPE_TIMECLOCK = 1;
    public final static int INFO_DIALOG_TYPE_CLOUD = 100;
    public final static int INFO_DIALOG_TYPE_NOTICE = 110;
    public final static int INFO_DIALOG_TYPE_PAYMENT_DIALOG = 2;
    public final static int INFO_DIALOG_BACKOFFICE_PROBLEM = 103;
    public final static int INFO_DIALOG_TYPE_QERKO = 104;
    public final static int INFO_DIALOG_TYPE_PRINTER = 105;
    public final static int INFO_DIALOG_TYPE_MESSAGE = 106;
    public final static int INFO_DIALOG_TLS_PROBLEM = 102;
    public final static int INFO_DIALOG_TYPE_INTERNET = 101;
    public final static int INFO_DIALOG_TYPE_PERMISSION = 120;
    protected TextView title, message;
    protected ImageView icon;
    protected Button read_btn, secondary_btn;
    /**
     * Points at this instance so the anonymous click listeners can dismiss it.
     */
    protected Dialog dialog;
    protected Context context;

    public FancyDialog(Context context)
    {
        super(context);
        this.context = context;
        dialog = this;
        // Must come before init(), which finds its views in this layout.
        setContentView(R.layout.fancy_dialog);
        // The transparent window background means only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        init();
    }

    public void setOnEventListner(FancyDialogInterface fancyDialogInterface)
    {
        this.onEventListner = fancyDialogInterface;
    }

    /**
     * Hides the secondary button again, for example before reusing an instance that had been given
     * the back-office type.
     */
    public void recreate()
    {
        this.secondary_btn.setVisibility(View.GONE);
    }

    public interface FancyDialogInterface
    {
        void onClickFancyDialogSecondaryButton();
    }

    protected void init()
    {
        title = findViewById(R.id.title);
        message = findViewById(R.id.message);
        icon = findViewById(R.id.top_icon);
        read_btn = findViewById(R.id.read_btn);
        secondary_btn = findViewById(R.id.another_btn);
        read_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The main button only closes the dialog and notifies nobody.
                dialog.dismiss();
            }
        });

        secondary_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener runs first, then the dialog closes.
                onEventListner.onClickFancyDialogSecondaryButton();
                dialog.dismiss();
            }
        });
    }

    public void setTitle(String title)
    {
        this.title.setText(title);
    }
    public void setMessage(String message)
    {
        this.message.setText(message);
    }

    public void setIcon(Drawable icon)
    {
        this.icon.setImageDrawable(icon);
    }

    public void setReadBtnText(String text_for_read_btn)
    {
        this.read_btn.setText(text_for_read_btn);
    }

    /**
     * Makes the secondary button visible as well as setting its text, although the parameter is
     * named after the read button.
     */
    public void setSecondaryButton(String text_for_read_btn)
    {
        this.secondary_btn.setVisibility(View.VISIBLE);
        this.secondary_btn.setText(text_for_read_btn);
    }

    /**
     * Sets the title and icon for a type code; the message and the main button text are left to
     * the caller.
     */
    public void setType(int INFO_DIALOG_TYPE)
    {
        switch (INFO_DIALOG_TYPE)
        {
            case INFO_DIALOG_TYPE_TIMECLOCK :
                setTitle(context.getResources().getString(R.string.TimeClock));

                // The subclass check picks white icons for SuccessDialog and ErrorDialog and
                // accent ones for every other instance. The same pattern repeats in the cases
                // below.
                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_access_time_white_48));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_access_time_accent_48));
                }

                break;

            case INFO_DIALOG_TYPE_PRINTER:
                setTitle(context.getResources().getString(R.string.Printer));

                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_print_white_48dp));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.baseline_print_accent_48));
                }

                break;

            // The only type that reveals the secondary button, labelled with the try-again text.
            // It stays visible until recreate() is called.
            case INFO_DIALOG_BACKOFFICE_PROBLEM:
                setTitle(context.getResources().getString(R.string.ConnectionRefused));
                setIcon(context.getResources().getDrawable(R.drawable.ic_welrario_s));
                setSecondaryButton(context.getResources().getString(R.string.TryAgain));
                break;

            // Uses one icon whatever the subclass.
            case INFO_DIALOG_TLS_PROBLEM:
                setTitle(context.getResources().getString(R.string.TlsProblem));
                setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_mood_bad_48));
                break;

            case INFO_DIALOG_TYPE_PAYMENT_DIALOG:
                setTitle(context.getResources().getString(R.string.Payment));

                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_payment_white_48));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_payment_accent_48));
                }

                break;

            // Uses a literal title and reuses the printer icons.
            case INFO_DIALOG_TYPE_QERKO:
                setTitle("Qerko");

                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_print_white_48dp));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.baseline_print_accent_48));
                }

                break;

            // Sets no title, so the previous or caller-set title stays.
            case INFO_DIALOG_TYPE_MESSAGE:

                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_access_article_white_48));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_access_article_accent_48));
                }

                break;

            case INFO_DIALOG_TYPE_CLOUD:

                setTitle(context.getResources().getString(R.string.ErrorOnServer));

                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_cloud_off_white_48));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_cloud_off_accent_48));
                }

                break;

            case INFO_DIALOG_TYPE_INTERNET:
                setTitle(context.getResources().getString(R.string.TheInternetIsNotAvailable));

                if(this instanceof SuccessDialog || this instanceof ErrorDialog)
                {
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_wifi_off_white_48));
                }else{
                    setIcon(context.getResources().getDrawable(R.drawable.ic_baseline_wifi_off_accent_48));
                }
                break;

            // Unknown codes, including 110 and 120, only set the default icon and leave the title
            // unchanged.
            default:
                setIcon(context.getResources().getDrawable(R.drawable.ic_welrario_s));
        }
    }
}
