/*
 * Turns a raw comment into HTML for display and records in a SpoilerObject where each spoiler's
 * placeholder sits and what the fully revealed text looks like.
 */
package library;

import android.app.Activity;

import com.peldatra.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Comments {

    public static String removeTags(String comment, Activity activity, SpoilerObject spoilerObj) {
        // &quot; is decoded before the quote pattern runs, because that pattern needs literal
        // quote marks around the author. Newlines become <br> for HTML display.
        comment = comment.replace("<spoiler>", "").replace("</spoiler>", "").replace("&quot;", "\"").replace("\n", "<br>");
        // Each quote block becomes a bold "<quote label> author:" heading over the cited text;
        // both groups are non-greedy, so two quotes in one comment stay separate.
        comment = comment.replaceAll("<quote author=\"(.+?)\">(.+?)</quote>", "<font color=\"#434449\"><b>"+activity.getString(R.string.quote)+" $1:</b><br><cite>$2<big>\"</big></cite></font>");
        
        String spoilerTxt = activity.getString(R.string.spoilerText);
        int spoilerTxtLength = spoilerTxt.length();
        int count = 0;
        int addToEnd = 0;
        
        Matcher getStart = Pattern.compile("Spoiler:<span (.+?)>(.+?)</span>").matcher(comment);
        while(getStart.find()){
        	int start = getStart.start();
        	// "Spoiler: " is nine characters, so start + 9 is where spoilerTxt will begin once
        	// this match is replaced below; addToEnd counts the spoilers found.
        	spoilerObj.addItem(start + 9, start + spoilerTxtLength);
        	addToEnd++;
        }
        // The SpoilerObject keeps a version with each spoiler's hidden text shown in place, while
        // the returned comment shows the placeholder text instead.
        spoilerObj.setMessage(comment.replaceAll("Spoiler:<span (.+?)>(.+?)</span>", "$2"));
        comment = comment.replaceAll("Spoiler:<span (.+?)>(.+?)</span>", "Spoiler: "+spoilerTxt+" ");
        
        // Each replacement changes the length of the text, shifting later offsets. A second scan
        // over the rewritten comment therefore corrects the stored start of each spoiler in order,
        // stopping after addToEnd entries.
        getStart = Pattern.compile("Spoiler:").matcher(comment);
        while(getStart.find() && addToEnd > count){
        	int start = getStart.start();
        	spoilerObj.modifyStart(start + 9, spoilerTxtLength, count);
        	count++;
        }

        return comment;
    }

}
