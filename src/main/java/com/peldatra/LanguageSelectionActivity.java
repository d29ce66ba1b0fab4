/*
 * Lists the site languages and, on a tap, maps the row position to a site code and stores it as
 * "whichlang" with languageSelected set to true. It then restarts MainActivity with the new
 * choice.
 */
package com.peldatra;

import adapters.LanguageListAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import library.LoginObject;

public class LanguageSelectionActivity extends MyBaseListActivity {
	/** For logging purposes */
	protected static final String TAG = "LanguageSelectionActivity";
	
	/**
	 * Positions here must stay in step with the switch in selectedLang: row 7, "Norge", maps to
	 * "no", and inserting a name would shift every code after it.
	 */
	String[] items={"Danmark","Deutsch","Nederlands","English", "Español", "Français", "Italiano", "Norge", "Português", "Suomi", "Sverige", "Chinese", "Indonesian", "Polish"};
	private static final String PREFS_NAME = "PreferenceFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		allowInterstitialAd(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_selection_list);
        
        ListView langlist = (ListView) findViewById(R.id.languagelist);       
        langlist.setAdapter(new LanguageListAdapter(this, items));
        
        langlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
				onListItemClick(l, v, pos, id);
			}
        });
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onListItemClick(AdapterView<?> l, View v, int pos, long id) {
		String selectedLang=selectedLang(pos);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

	    editor.putString("whichlang", selectedLang);
	    editor.putBoolean("languageSelected", true);
	    // commit writes synchronously, so the new value is stored before MainActivity is started.
	    editor.commit();
	    

    	LoginObject.keepMeLogged(this);
    	
		// Go to the Main Activity
		Intent intent = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, if a MainActivity already runs in the task, the activities above it are
		// closed rather than a second copy being stacked; finish then removes this screen too.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private String selectedLang(int pos) {
		// "eu" is returned for every position without a case, including 3 (English).
		String aux = "eu";		
		
		// For example, position 13 gives "pl" and 12 gives "asia".
		switch(pos){
			case 0:
				aux = "dk";
				break;
			case 1:
				aux = "de";
				break;
			case 2:
				aux = "nl";
				break;
			case 4:
				aux = "es";
				break;
			case 5:
				aux = "fr";
				break;
			case 6:
				aux = "it";
				break;
			case 7:
				aux = "no";
				break;
			case 8:
				aux ="pt";
				break;
			case 9:
				aux = "fi";
				break;
			case 10:
				aux="se";
				break;
			case 11:
				aux="cn";
				break;
			case 12:
				aux="asia";
				break;
			case 13:
				aux="pl";
				break;
		}
		return aux;
	}
}
