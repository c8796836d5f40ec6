/*
 * Reads the release history from the changelog_master XML resource and shows it in a scrollable
 * dialog. Each release, in document order, gets one bold version header, a thin divider and a
 * bullet line per change. The constructor calls init, so the builder is fully configured once the
 * object exists. The positive button marks the changelog as read, on the employee record when one
 * was given and otherwise in default shared preferences under is_new_version. A neutral "later"
 * button is added only when update is true.
 */
package cz.welrario.pos.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.welrario.pos.R;
import cz.welrario.pos.models.Employees;

import java.util.ArrayList;
import java.util.List;

public class ChangelogDialog extends CustomDialog {
    protected Employees employee;
    /**
     * When true, adds the neutral button, which closes the dialog without marking the changelog as
     * read.
     */
    protected boolean update;

    public ChangelogDialog(Context context, Employees employee, boolean update) {
        super(context);
        this.employee = employee;
        this.update = update;

        init();
    }

    protected void init() {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(16);
        container.setPadding(padding, padding, padding, padding);

        // An empty list, from a resource with no complete release or from a parse error, leaves
        // the container empty while the title and buttons still appear.
        List<Release> releases = parseChangelog();

        for (int i = 0; i < releases.size(); i++) {
            Release release = releases.get(i);

            TextView versionHeader = new TextView(context);
            versionHeader.setText("v" + release.version);
            versionHeader.setTypeface(null, Typeface.BOLD);
            versionHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            versionHeader.setTextColor(Color.parseColor("#333333"));
            // The first header sits directly under the container padding, and each later one gets
            // 16dp above it. With three releases, for example, the second and third headers are
            // spaced off the change list before them.
            if (i > 0) {
                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                headerParams.topMargin = dpToPx(16);
                versionHeader.setLayoutParams(headerParams);
            }
            container.addView(versionHeader);

            View divider = new View(context);
            divider.setBackgroundColor(Color.parseColor("#E0E0E0"));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.topMargin = dpToPx(4);
            dividerParams.bottomMargin = dpToPx(8);
            divider.setLayoutParams(dividerParams);
            container.addView(divider);

            for (String change : release.changes) {
                TextView changeItem = new TextView(context);
                // Each change becomes its own TextView, prefixed with a bullet character and
                // indented 8dp under its header.
                changeItem.setText("\u2022 " + change);
                changeItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                changeItem.setTextColor(Color.parseColor("#555555"));
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                itemParams.topMargin = dpToPx(2);
                itemParams.leftMargin = dpToPx(8);
                changeItem.setLayoutParams(itemParams);
                container.addView(changeItem);
            }
        }

        scrollView.addView(container);

        materialDialog.customView(scrollView, false);

        if(update) {
            materialDialog.neutralText(context.getResources().getString(R.string.iLaterRead));
        }

        materialDialog.title(context.getResources().getString(R.string.changelog_title));
        materialDialog.positiveText(context.getResources().getString(R.string.iRead));

        // With autoDismiss off, the button callbacks below close the dialog themselves, after any
        // saving is done.
        materialDialog.autoDismiss(false);

        materialDialog.build().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        materialDialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });

        materialDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // With no employee, the read flag is stored device-wide in shared preferences;
                // apply writes it asynchronously.
                if (employee != null) {
                    employee.setNeedChangelog(false);
                    employee.save();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("is_new_version", false);
                    editor.apply();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Pull-parses the XML. A release start tag opens a Release with its version and versioncode
     * attributes, change tags inside it add their trimmed text, and the release end tag appends it
     * to the list. Change tags outside a release are skipped, empty texts are dropped, and a
     * release that never closes is not added.
     */
    private List<Release> parseChangelog() {
        List<Release> releases = new ArrayList<>();
        try {
            XmlResourceParser parser = context.getResources().getXml(R.xml.changelog_master);
            int eventType = parser.getEventType();
            Release currentRelease = null;
            String currentTag = "";

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        currentTag = parser.getName();
                        if ("release".equals(currentTag)) {
                            currentRelease = new Release();
                            currentRelease.version = parser.getAttributeValue(null, "version");
                            currentRelease.versionCode = parser.getAttributeValue(null, "versioncode");
                        } else if ("change".equals(currentTag) && currentRelease != null) {
                            // nextText reads the element text and leaves the parser on the change
                            // end tag, so the loop's next call moves past it; that end tag never
                            // reaches the END_TAG case.
                            String text = parser.nextText().trim();
                            if (!text.isEmpty()) {
                                currentRelease.changes.add(text);
                            }
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        if ("release".equals(parser.getName()) && currentRelease != null) {
                            releases.add(currentRelease);
                            currentRelease = null;
                        }
                        break;
                }
                eventType = parser.next();
            }
            parser.close();
        } catch (Exception e) {
        }
        // Returns the releases completed before any exception, since the catch above discards
        // parsing errors.
        return releases;
    }

    /**
     * Scales by the screen density and truncates. At density 1.5, 16dp gives 24px and 1dp gives
     * 1.5, cut to 1.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * One release element. The header shows "v" plus version, and changes keep the order they
     * appear in.
     */
    private static class Release {
        String version;
        String versionCode;
        List<String> changes = new ArrayList<>();
    }
}
