/*
 * Loads the receipt text strings for one language from a bundled raw JSON resource when
 * constructed, and keeps them as a LocalizationModel that callers can read or replace. The
 * resource must be a JSON object keyed by the lang value, and Gson maps that entry onto the
 * model's fields. If parsing fails or the key is missing, the error goes to Sentry and a model
 * holding its built-in defaults is kept.
 */
package cz.welrario.pos.translate;

import android.content.Context;

import com.google.gson.Gson;

import cz.welrario.pos.R;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization
{
    protected Context context;
    protected String lang;
    protected LocalizationModel model;

    public Localization(Context context, String lang)
    {
        this.context = context;
        this.lang = lang;
        this.model = getLocalizationJsonFromLocal();
    }

    public LocalizationModel getModel()
    {
        return model;
    }

    public void setModel(LocalizationModel localization)
    {
        this.model = localization;
    }

    protected LocalizationModel getLocalizationJsonFromLocal()
    {
        LocalizationModel model = new LocalizationModel();
        InputStream is = context.getResources().openRawResource(R.raw.localization);
        String json = inputStreamToString(is);
        try
        {
            is.close();
        } catch (IOException ignored)
        {
        }
        try
        {
            JSONObject c = new JSONObject(json);
            // Throws JSONException when lang is not a key holding an object, which leaves the
            // default model in place.
            JSONObject role = c.getJSONObject(lang);
            // Keys absent from the language entry keep the model's field defaults, because Gson
            // builds the model through its no-argument constructor and sets only keys present in
            // the JSON.
            model = new Gson().fromJson(role.toString(), LocalizationModel.class);
        } catch (JSONException e)
        {
            Sentry.captureException(e);
        }

        return model;
    }

    public String inputStreamToString(InputStream is)
    {
        try
        {
            // Reads as many bytes as available reports and decodes them with the platform default
            // charset; an IOException returns null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);
            String text = new String(buffer);
            return text;
        } catch (IOException e)
        {
            return null;
        }
    }
}
