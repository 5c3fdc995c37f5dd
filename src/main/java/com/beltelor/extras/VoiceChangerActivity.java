package com.beltelor.extras;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltelor.net.BeltelorContext;
import com.beltelor.speex.SpeexCodecUtils;

/**
 * The voice changer: the user picks a voice, or switches the changer off.
 */
public class VoiceChangerActivity extends ListActivity
{
    /**
     * The row position is both the stored "vc.voice" and the index into SAMPLE_RATE_FACTORS, so
     * the two arrays must keep the same order and length. Row 0 means off.
     */
    private static final String[] VOICES = { "Off", "High voice", "Deep voice" };
    /** How much longer the recording is made than it plays, for each voice. */
    private static final float[] SAMPLE_RATE_FACTORS = { 1.0f, 0.75f, 1.4f };

    public static class SpeexParams
    {
        public float sampleRateFactor = 1.0f;
    }

    private BeltelorContext ht;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        ht = new BeltelorContext(this);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, VOICES));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SharedPreferences prefs = ht.getUserPreferences();
        // While enabled, the stored voice is checked, defaulting to 1; while off, row 0 is
        // checked.
        getListView().setItemChecked(prefs.getBoolean("vc.enabled", false) ? prefs.getInt("vc.voice", 1) : 0, true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Switching off leaves "vc.voice" as it was; it is read only while the changer is enabled.
        SharedPreferences.Editor editor = ht.getUserPreferences().edit().putBoolean("vc.enabled", position > 0);
        if (position > 0)
        {
            editor.putInt("vc.voice", position);
        }
        // Committed before setSpeexParams reads the preferences back.
        editor.commit();
        setSpeexParams(ht);
    }

    /**
     * Applies the chosen voice to the codec and gives the factor the recording is resampled by;
     * 1 while the changer is off.
     */
    public static SpeexParams setSpeexParams(BeltelorContext ht)
    {
        SharedPreferences prefs = ht.getUserPreferences();
        SpeexParams params = new SpeexParams();
        if (prefs.getBoolean("vc.enabled", false))
        {
            // Only positions above 0 are ever stored, so the index is 1 or 2.
            params.sampleRateFactor = SAMPLE_RATE_FACTORS[prefs.getInt("vc.voice", 1)];
        }
        // 1.0 gives 0; 0.75 gives 1/0.75 - 1 ≈ 0.333; 1.4 gives 1/1.4 - 1 ≈ -0.286.
        SpeexCodecUtils.getInstance().setTweakParams(0, 0f, 1f / params.sampleRateFactor - 1f, 0);
        return params;
    }
}
