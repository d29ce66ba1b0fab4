/*
 * Fetches JSON from the site's smartphone endpoints over HTTP and turns it into Item lists for
 * each app section. getList calls readActive, which picks a reader by section_key and then by
 * section, builds a URL from the language and current page, calls loadFeed, and leaves the result
 * in the shared list field; the fill helpers turn each JSON array into one item subclass. Search
 * runs in two steps: setFeed and getSearchNrResults fetch and keep the raw response in readedFeed,
 * then readSearchFeed parses one part of it. The static helpers send the request, write an
 * optional form-encoded POST body, read the response text and store chosen Set-Cookie values in
 * preferences.
 */
package library;

import android.content.Context;
import android.util.Log;

import com.peldatra.MyBaseActivity;
import com.peldatra.MyBaseCommentListActivity;
import com.peldatra.R;

import items.BlogIndexItem;
import items.BlogThreadItem;
import items.CommentItem;
import items.ForumIndexItem;
import items.ForumThreadItem;
import items.GRTVItem;
import items.GalleryItem;
import items.Item;
import items.LivefeedItem;
import items.PlacardItem;
import items.SearchItem;
import items.UserVideoItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one section of the site's smartphone feeds into list and tracks the paging state: page
 * starts at 1, and totalItems is filled only while it is still 0 (a comment thread's count is
 * taken at every load). All loading is blocking network
 * I/O on the calling thread.
 */
public class LoadInfo{ 

    /**
     * Tag for the debug logs written by readGalleryFeed.
     */
    protected static final String TAG = LoadInfo.class.getSimpleName(); 

	// info container
	private ArrayList<? extends Item> list = null;

	// helpers
    private String section = null;
    /**
     * Compared in readActive against fixed keys such as "HIGHLIGHTS" or "NEWS"; section is matched
     * against activity names or used as a blog query string.
     */
    private String section_key = null;
    /**
     * Page-independent result count; most readers fill it only while it is 0, so a new count needs
     * setTotalItems(0) first.
     */
    private int totalItems = 0;
    /**
     * Supplies resources, locale, preferences context and the settings singleton; the readers that
     * parse "settings" skip that step when it is null.
     */
    private MyBaseActivity activity = null;
    /**
     * Appended as "&page=" by the paged readers; nextPage and resetPage move it.
     */
    private int page = 1;
    public String whichlang;
    /**
     * Filled from a "token" or "authkey" field of the livefeed, user video and comment responses.
     */
    private String authkey;
       
	/**
	 * section and section_key are dereferenced by readActive (equals and Log.i), so both need to
	 * be non-null before getList is called.
	 */
	public LoadInfo (String currentLang, MyBaseActivity activity, String section, String section_key) {
        whichlang = currentLang; 
		this.activity = activity;
		setSection(section);
		setSectionKey(section_key);
	}

    public void setSection(String section) {
		this.section = section;
	}

    public void setSectionKey(String section_key) {
        this.section_key = section_key;
    }
    
    
	
	/**
	 * Checks run in a fixed order: section_key first for the main sections, then section for the
	 * thread, blog and upload activities, with "USERTV" checked between them. A key that matches
	 * nothing leaves an empty list, so getList returns an empty list rather than null for unknown
	 * sections.
	 */
	public void readActive() {
		
		activity.getLocale();
        // Base URL for the branches that build their own file name; the forum, thread, blog and
        // user video readers build their URL themselves, so for them phpFile stays this base when
        // it is logged below.
        final String feed = "https://www.peldatra." + whichlang + "/smartphone/";
		String phpFile = feed;
        
		Log.i("SECTION KEY SELECTED", section_key);
		Log.i("SECTION TEXTS SELECTED", section);
		if (this.section_key.equals("HIGHLIGHTS")) {
			phpFile = feed + "splash_app_v14.php";
			readPlacardsFeed(phpFile);
		} else if (this.section_key.equals("NEWS")) {
			phpFile = feed + "texts_app.php?textTypeId=4&page=" + page + "&platform=android&appversion=15";
            // Stored in the field so the sponsored URL follows the current language on each load.
            FeedSponsored = "https://www.peldatra." + whichlang + "/smartphone/searchsponsored.php";
            list = new ArrayList<Item>();
            // Parses the page and, on page 1 only, inserts one sponsored item into it.
            list = fillTextListWithSponsored(phpFile, FeedSponsored);
		} else if (this.section_key.equals("PREVIEWS")) {
			phpFile = feed + "texts_app.php?textTypeId=2&page=" + page + "&platform=android&appversion=15";
			readListFeed(phpFile);
		} else if (this.section_key.equals("REVIEWS")) {
			phpFile = feed + "texts_app.php?textTypeId=1&page=" + page + "&platform=android&appversion=15";			
			readListFeed(phpFile);
		} else if (this.section_key.equals("ARTICLES")) {
			phpFile = feed + "texts_app.php?textTypeId=3&page=" + page + "&platform=android&appversion=15";
			readListFeed(phpFile);
        } else if (this.section_key.equals("ESPORTS")) {
            phpFile = feed + "texts_app.php?textTypeId=8&page=" + page + "&platform=android&appversion=15";
            readListFeed(phpFile);
        } else if (this.section_key.equals("GRTV")) {
            phpFile = feed + "grtv_app_v14.php?page=" + page + "&platform=android";
            readGRTVFeed(phpFile);
        } else if (this.section_key.equals("FORUM")) {
            // Forum index has no paging parameter and does not update totalItems.
            readForumsFeed();
		} else if (this.section_key.equals("LIVEFEED")) {
			phpFile = feed + "livefeed_app_v14.php?page=" + page + "&platform=android";
			readLiveFeed(phpFile);
		} else if (this.section.equals("ForumThreadActivity")) {
            readForumThreadFeed();
		} else if (this.section.equals("BlogThreadActivity")) {
			readBlogThreadFeed();
		} else if (this.section.equals("UploadedVideosActivity")) {
			// Only the "all" filter adds a page parameter, so this list is fetched in one request.
			readUserVideos("mine");
		} else if (this.section_key.equals("USERTV")) {
			readUserVideos("all");			
		} else if (this.section.equals("blogListStaff") || this.section.equals("blogListUsers")) {
			// The section string itself becomes the query after "?", so it has to be a valid query
			// fragment.
			readBlogsFeed(section);
		} else {
			list = new ArrayList<Item>();
		}
		// Logs the URL only for branches that assigned phpFile; the others log the base feed URL.
		Log.i("FEED TEXTS LOADED", phpFile);
	}
	
	/**
	 * On an "Error" response list becomes null; on a parse failure list keeps the empty list made
	 * first, because the assignment at the end never runs.
	 */
	private void readListFeed(String url) {
		list = new ArrayList<Item>();
		
		String feedResult = loadFeed(url);
		try {
			
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONObject json = new JSONObject(feedResult);
				// A "settings" object in the response is passed to the shared SettingsObject
				// before the items are read.
				if (json.has("settings") && activity != null) {
					SettingsObject settings = SettingsObject.getInstance(activity);					
					settings.setSettings(json.getJSONObject("settings"));					
				}
				// The count arrives as a string, e.g. "nrFoundRows":"120" gives 120; later pages
				// keep the first value.
				if (totalItems == 0) totalItems = Integer.parseInt(json.getString("nrFoundRows"));
				JSONArray jsonArray = json.getJSONArray("items");
				list = fillTextList(jsonArray);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Has no "Error" check: such a response fails JSON parsing and leaves the empty list.
	 */
	public void readPlacardsFeed(String url) {
		list = new ArrayList<Item>();
		
		String feedResult = loadFeed(url);
		try {
			JSONObject json = new JSONObject(feedResult);
			if (json.has("settings") && activity != null) {
				SettingsObject settings = SettingsObject.getInstance(activity);					
				settings.setSettings(json.getJSONObject("settings"));					
			}
			if (totalItems == 0) totalItems = Integer.parseInt(json.getString("nrFoundRows"));
			JSONArray jsonArray = json.getJSONArray("items");
			list = fillPlacardsList(jsonArray);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}

	/**
	 * Same flow as readListFeed, but items become GRTVItem objects.
	 */
	public void readGRTVFeed(String url) {
		list = new ArrayList<Item>();
		
		String feedResult = loadFeed(url);
		try {
			
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONObject json = new JSONObject(feedResult);
                if (json.has("settings") && activity != null) {
                    SettingsObject settings = SettingsObject.getInstance(activity);
                    settings.setSettings(json.getJSONObject("settings"));
                }
                if (totalItems == 0) totalItems = Integer.parseInt(json.getString("nrFoundRows"));
                JSONArray jsonArray = json.getJSONArray("items");
                list = fillGrtvList(jsonArray);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
	}

    /**
     * The response is a top-level JSON array, not an object, so there is no count and no settings
     * block.
     */
    public void readForumsFeed() {
		ArrayList<Item> listChild = new ArrayList<Item>();
		String url = "https://www.peldatra."+whichlang+"/smartphone/forum.php";
		String feedResult = loadFeed(url);
		try {
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONArray json = new JSONArray(feedResult);
				for (int i=0; i<json.length(); i++) {
					JSONObject values = (JSONObject)json.get(i);
					listChild.add(new ForumIndexItem(values));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}
		// Assigned after the try, so if one element fails mid-array the items parsed before it are
		// still kept.
		list = listChild;		
	}

    /**
     * Reads the forum given by setId, which has to be called first; each element becomes a
     * ForumThreadItem.
     */
    public void readForumThreadFeed() {
        ArrayList<Item> listChild = new ArrayList<Item>();
        String url = "https://www.peldatra."+whichlang+"/smartphone/forum.php?forum="+id;
        String feedResult = loadFeed(url+"&page="+page);
        try {
            if (feedResult.equals("Error")) {
                list = null;
            } else {
                JSONArray json = new JSONArray(feedResult);
                for (int i=0; i<json.length(); i++) {
                    JSONObject values = (JSONObject)json.get(i);
                    listChild.add(new ForumThreadItem(values, whichlang));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        list = listChild;
    }

	/**
	 * Forum id used by readForumThreadFeed.
	 */
	private int id;
    /**
     * Raw search response kept by getSearchNrResults for later readSearchFeed calls.
     */
    private String readedFeed;
    /**
     * Search URL set through setFeed; getSearchNrResults does nothing while it is null.
     */
    private String Feed;
    /**
     * Sponsored feed URL, rebuilt on each NEWS load.
     */
    private String FeedSponsored;

	public void setId(int id) {
		this.id = id;
	}

	public void setFeed(String Feed) {
		this.Feed = Feed;
	}

	private String username;

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Unlike the other readers it also returns the list; items come from the "entries" array, and
	 * totalItems is set only when "nrFoundRows" is present.
	 */
	public ArrayList<? extends Item> readBlogsFeed(String section) {	
		ArrayList<? extends Item> listChild = new ArrayList<Item>();
		String url = "https://www.peldatra."+whichlang+"/smartphone/blogs_app.php";
		String feedResult = loadFeed(url+"?"+ section + "&page=" + page);
		try {
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONObject values = new JSONObject(feedResult);
				if (totalItems == 0) {
					if (values.has("nrFoundRows")) {
						totalItems = Integer.parseInt(values.getString("nrFoundRows"));
					}
				}
				JSONArray json = values.getJSONArray("entries");
				listChild = fillBlogsIndexList(json);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		list = listChild;
		return listChild;
	}
	
	/**
	 * Uses the name given by setUsername, URL-encoded in UTF-8, so it has to be set before
	 * loading.
	 */
	public void readBlogThreadFeed() {
		ArrayList<Item> listChild = new ArrayList<Item>();
		String url;
		try {
			url = "https://www.peldatra."+whichlang+"/smartphone/blogs.php?id="
				+ URLEncoder.encode(this.username, "UTF-8");
			String feedResult = loadFeed(url + "&page=" + page);
			JSONObject values = new JSONObject(feedResult);
			if (totalItems == 0) totalItems = Integer.parseInt(values.getString("nrFoundRows"));
			JSONArray json = values.getJSONArray("items");
			// Fallback when the response reports zero rows: "nrFoundRows":"0" leaves totalItems at
			// 0 on the line above, and it becomes 200 here.
			if (totalItems == 0) totalItems = 200;				
			for (int i=0; i<json.length(); i++) {
				JSONObject values2 = (JSONObject)json.get(i);
				listChild.add(new BlogThreadItem(values2, whichlang));
			}
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}
		list = listChild;
	}

	/**
	 * Returns one SearchItem per section key that has at least one result. Keys and the
	 * R.array.sectionsSearch titles are matched by index, e.g. the key at index 2 gets sections[2]
	 * in upper case. A key missing from the response throws, ends the loop, and keeps the entries
	 * added before it.
	 */
	public ArrayList<SearchItem> getSearchNrResults(ArrayList<String> sectionsKeys) {
		ArrayList<SearchItem> nrItems = new ArrayList<SearchItem>();
		String sections[];
        if (Feed != null){
            readedFeed = loadFeed(Feed);
            try {			
                if (readedFeed.equals("Error")) {
                    list = null;
                } else {
                    JSONObject items = new JSONObject (readedFeed);				

                    sections = activity.getResources().getStringArray(R.array.sectionsSearch);
                    for (int i=0; i<sectionsKeys.size(); i++) {
                        String section = sectionsKeys.get(i);
                        int nrElements = items.getJSONArray(section).length();
                        if (nrElements > 0){
                            String title = sections[i].toUpperCase(activity.getLocale());
                            nrItems.add(new SearchItem(section, title, nrElements));
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return nrItems;
	}
	
	/**
	 * Parses readedFeed again on each call, so getSearchNrResults has to run first; the filter is
	 * both the JSON key and the choice of item type, and an unknown filter returns an empty list.
	 */
	public ArrayList<? extends Item> readSearchFeed(String filter) {
		list = new ArrayList<Item>();
		try {
			JSONObject items = new JSONObject (readedFeed);
			JSONArray json = items.getJSONArray(filter);
			switch (filter) {
			case "texts":
				list = fillTextList(json);
				break;
			case "grtv":
				list = fillGrtvList(json);
				break;
			case "usertv":
				list = fillUserVideos(json);
				break;
			case "forums":
				list = fillForumThreadList(json);
				break;
			case "blogs":
				list = fillBlogsIndexList(json);
				break;
			case "livefeed":
				list = fillLiveFeed(json);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

    /**
     * A mediaId of 0 leaves out the "&id=" parameter. Header and counts go into gallerySettings
     * when it is given, and the items can be read afterwards through getGalleryList without
     * another request.
     */
    public void readGalleryFeed(int textId, int mediaId, GalleryInfo gallerySettings) {
        String phpFile = "https://www.peldatra."+whichlang+"/smartphone/gallery_app_v2_1_4.php?textid="+textId;

        Log.d(TAG, "textId = "+textId);
        Log.d(TAG, "mediaId = "+mediaId);
        if (mediaId != 0){
            phpFile+="&id="+mediaId;
        }

        Log.d(TAG, phpFile);

		ArrayList<Item> listChild = new ArrayList<Item>();
		String feedResult = loadFeed(phpFile);
		try {
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONObject json = new JSONObject(feedResult);
				if (gallerySettings != null && json.has("header")) {
					gallerySettings.setHeader(json.getString("header"));
				}
				if (gallerySettings != null) {
					if (json.has("imagesNr")) {
						gallerySettings.setImagesNr(json.getInt("imagesNr"));
					}
					if (json.has("videosNr")) {
						gallerySettings.setVideosNr(json.getInt("videosNr"));
					}
					if (json.has("totalItems")) {
						gallerySettings.setItemsNr(json.getInt("totalItems"));					
					}
				}
				if (json.has("items")) {
					JSONArray jsonArray = json.getJSONArray("items");
                    // fillGalleryList also records hidden items and the selected position in
                    // gallerySettings.
                    listChild.addAll(fillGalleryList(jsonArray, mediaId, gallerySettings));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		list = listChild;
	}

	/**
	 * Besides the items, a "token" in the response is kept as the authkey for later calls.
	 */
	public void readLiveFeed(String phpFile) {
		list = new ArrayList<Item>();
		String feedResult = loadFeed(phpFile);
		try {
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONObject values = new JSONObject(feedResult);
				if (totalItems == 0) {
					if (values.has("nrFoundRows")) {
						totalItems = Integer.parseInt(values.getString("nrFoundRows"));
					}
				}
				if (values.has("items")) {
					JSONArray json = values.getJSONArray("items");
					list = fillLiveFeed(json);
				}
				if (values.has("token")) {
					setAuthkey(values.getString("token"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The session id from LoginObject is appended to every request; only the "all" filter is
	 * paged.
	 */
	public void readUserVideos(String filter) {
		String phpFile = "https://www.peldatra."+whichlang
                + "/smartphone/user_videos.php?filter=" + filter;
		if (filter.equals("all")) {
			phpFile += "&page=" + page;
		}				
		phpFile += "&sid="+LoginObject.recoverSid(whichlang, activity);
		
		list = new ArrayList<Item>();
		String feed = loadFeed(phpFile);	
		try {
			JSONObject values = new JSONObject(feed);
			if (totalItems == 0) {
				if (values.has("nrFoundRows")) {
					totalItems = Integer.parseInt(values.getString("nrFoundRows"));
				}
			}
			
			if (feed.equals("Error")) {
				list = null;			
			} else {
				if (totalItems == 0) {
					if (values.has("nrFoundRows")) {
						totalItems = Integer.parseInt(values.getString("nrFoundRows"));
					}
				}
				if (values.has("items")) {
					JSONArray json = values.getJSONArray("items");
					list = fillUserVideos(json);
				}
				// The key is also saved in preferences with the current time in milliseconds, so
				// other code can tell how old it is.
				if (values.has("authkey")) {
					setAuthkey(values.getString("authkey"));
					AuxClass.saveStringPreference("authkey", getAuthkey(), activity);
					AuxClass.saveLongPreference("authkeyStamp", System.currentTimeMillis(), activity);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}

	/**
	 * Merges posts into the caller's comments list instead of into list. When a new comment was
	 * inserted, only posts newer than the last non-null comment are merged, and a post with that
	 * comment's id replaces it.
	 */
	public void readCommentsFeed(String phpFile, MyBaseCommentListActivity activity, ArrayList<CommentItem> comments) {			
		String currentLang = activity.getLanguage();
		phpFile += "&sid="+LoginObject.recoverSid(currentLang, activity);
		
		int commentId = 0;
		long modifiedStamp = 0;
		// Starts one past the end; the loop below steps back to the last non-null entry.
		int posIndex = comments.size(); 
		if (activity.newCommentInserted && comments != null) {
			// searching backwards for the last non-null comment
			CommentItem comment = null;
			while(posIndex > 0 && comment == null) {
				posIndex--;
				comment = comments.get(posIndex);
			}
			if (comment != null) {
				modifiedStamp = comment.modifiedStamp;
				commentId = comment.commentId;
				
			}
		}		
		String feedResult = loadFeed(phpFile);
		try {
			if (feedResult.equals("Error")) {
				list = null;
			} else {
				JSONObject json = new JSONObject(feedResult);	
				if (json.has("token")) {
					setAuthkey(json.getString("token"));
					// When the activity only needs the token, returns after storing it and leaves
					// the posts unread.
					if (activity.needToken) return;
				}			
				if (json.has("posts")) {
					JSONArray jsonArray = json.getJSONArray("posts");
					int nrItems = jsonArray.length();
					for (int i=0; i<nrItems; i++) {
						JSONObject values = jsonArray.getJSONObject(i);				
						if (activity.newCommentInserted) {
							CommentItem item = new CommentItem(values, currentLang, activity, activity.getCommentActivityListener());
							// Example: last comment id 7 with stamp 9, and a post with id 7 and
							// stamp 12 arrives: the old entry is removed, posIndex steps back, and
							// the new one goes in at posIndex+1, the same place. posIndex does not
							// move after an insert, so each later post goes in at that same index,
							// ahead of the one added before it.
							if (item.modifiedStamp > modifiedStamp) {
								if (commentId == item.commentId) {
									comments.remove(posIndex);
									posIndex--;
								}
								comments.add((comments.size()>0)?posIndex+1:0, item);
							}
						} else {
							// Each post goes in at index 0, so the list ends up in the reverse
							// order of the "posts" array.
							comments.add(0, new CommentItem(values, currentLang, activity, 
									activity.getCommentActivityListener()));
						}

					}
					if (json.has("thread")) {
						JSONObject threadInfo = json.getJSONObject("thread");
						if (threadInfo.has("nrPosts")) {
							// Taken on every load, overwriting the earlier value.
							totalItems = Integer.parseInt(threadInfo.getString("nrPosts"));
						}
					}
					// If no count came from the thread, the number of comments now held is used
					// instead.
					if (totalItems == 0) {
						totalItems = comments.size();
					}
				}
			}
		} catch (Exception e) {		
		}		
		
	}

	/**
	 * A malformed element is logged and skipped; the others are still added.
	 */
	private ArrayList<? extends Item> fillTextList(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				Item item = new Item(values, whichlang);
				listChild.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

    /**
     * Loads the text page, then on page 1 only fetches the sponsored feed and inserts the first
     * entry of its "texts" array at Item.sponsoredRowPos. If either request fails or cannot be
     * parsed, that part adds nothing and the rest is still returned.
     */
    private ArrayList<? extends Item> fillTextListWithSponsored(String phpFile, String FeedSponsored) {
        String feedResult = loadFeed(phpFile);
        JSONArray json = new JSONArray();
        try {
            if (!feedResult.equals("Error")) {
                JSONObject jsonObject = new JSONObject(feedResult);
                if (totalItems == 0) totalItems = Integer.parseInt(jsonObject.getString("nrFoundRows"));
                json = jsonObject.getJSONArray("items");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<Item> listChild = new ArrayList<Item>();
        for (int i=0; i<json.length(); i++) {
            try {
                JSONObject values = (JSONObject)json.get(i);
                Item item = new Item(values, whichlang);
                listChild.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (page == 1) {
            feedResult = loadFeed(FeedSponsored);
            json = new JSONArray();
            try {
                if (!feedResult.equals("Error")) {
                    JSONObject jsonObject = new JSONObject(feedResult);
                    json = jsonObject.getJSONArray("texts");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (json.length() > 0){
                    JSONObject values = (JSONObject)json.get(0);
                    Item item = new Item(values, whichlang);
                    // With fewer items loaded than Item.sponsoredRowPos, ArrayList.add(index)
                    // throws IndexOutOfBoundsException and the sponsored item is left out.
                    listChild.add(Item.sponsoredRowPos, item);
                    // The static field holds the inserted item's id for code outside this class.
                    Item.sponsoredRowID = item.id;
                }
            } catch (JSONException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return listChild;
    }

	/**
	 * Because && binds tighter than ||, every item is kept when Utils.hasJellyBean() is true;
	 * otherwise only items that have a "type" other than "LiveStream" are kept, and items without
	 * a type are dropped.
	 */
	private ArrayList<? extends Item> fillPlacardsList(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				if (Utils.hasJellyBean() || values.has("type") && !values.getString("type").equals("LiveStream")) {
					listChild.add(new PlacardItem(values, whichlang));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}
    
	/**
	 * One GRTVItem per element; a bad element is skipped.
	 */
	private ArrayList<? extends Item> fillGrtvList(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				listChild.add(new GRTVItem(values));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

	/**
	 * One LivefeedItem per element, with the current language.
	 */
	private ArrayList<? extends Item> fillLiveFeed(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				listChild.add(new LivefeedItem(values, whichlang));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

	/**
	 * Used for the "forums" part of search results.
	 */
	private ArrayList<? extends Item> fillForumThreadList(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				listChild.add(new ForumThreadItem(values, whichlang));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

	private ArrayList<? extends Item> fillBlogsThreadList(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				listChild.add(new BlogThreadItem(values, whichlang));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

	/**
	 * Used for blog lists and for the "blogs" part of search results.
	 */
	private ArrayList<? extends Item> fillBlogsIndexList(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				listChild.add(new BlogIndexItem(values, whichlang));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

	/**
	 * Records each index and type in gallerySettings, and while the selected position is still 0
	 * it takes the index of the first image whose id equals mediaId, e.g. mediaId 42 at index 3
	 * gives position 3.
	 */
	private ArrayList<Item> fillGalleryList(JSONArray json, int mediaId, GalleryInfo gallerySettings) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				GalleryItem galleryItem = new GalleryItem(values);
				if (gallerySettings != null) {
					gallerySettings.setHiddenItems(i, galleryItem.type);
				}
				if (gallerySettings != null && gallerySettings.getPositionSelected() == 0) {
					if (galleryItem.type == GalleryItem.IMAGE) {
						if (mediaId == galleryItem.id) {
							gallerySettings.setPositionSelected(i);
						}
					}
				}
				listChild.add(galleryItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}

	/**
	 * Used by readUserVideos and by the "usertv" part of search results.
	 */
	private ArrayList<Item> fillUserVideos(JSONArray json) {
		ArrayList<Item> listChild = new ArrayList<Item>();
		for (int i=0; i<json.length(); i++) {	
			try {
				JSONObject values = (JSONObject)json.get(i);
				listChild.add(new UserVideoItem(values));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listChild;
	}
	
	/**
	 * Plain GET: no body, no cookie handling.
	 */
	public static String loadFeed(String url) {
		return loadFeed(url, null, null, null);
	}
	
	/**
	 * A non-null params map turns the request into a POST with a form-encoded body. After the
	 * response is read, each named cookie is looked up in its Set-Cookie headers and stored in
	 * preferences. If opening or reading the connection throws an IOException the result is an
	 * empty string; the text "Error" comes only from readStream.
	 */
	public static String loadFeed(String url,  HashMap<String, Object> params, Set<String> cookiesName, Context context) {		
		URL requestUrl = null;
		try {
			requestUrl = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) requestUrl.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		StringBuilder sb = new StringBuilder();
		try {
			if (params != null) {
				conn.setDoOutput(true);
				// A chunk length of 0 lets HttpURLConnection use its default chunk size, so the
				// body length does not have to be known in advance.
				conn.setChunkedStreamingMode(0);
				writeStream(new BufferedOutputStream(conn.getOutputStream()), params);
			}
			try {
				sb = readStream(new BufferedInputStream(conn.getInputStream()));
			} catch (java.lang.ArrayIndexOutOfBoundsException ex) {
				// go on with the cookie handling even if reading the response fails
				Log.i("Error captured ", ex.getMessage());
			}
			if (cookiesName != null) {
				// Cookies are taken only from the raw Set-Cookie header lines of this response.
				List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
				if (cookies != null) {
					for (String cookieName : cookiesName) {
						storeDesiredCookie(cookieName, cookies, context);
					}
				}				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both paths, so the connection is released even when reading fails.
			conn.disconnect();
		}
		return sb.toString();
	}

	/**
	 * Parses each header line and takes only its first cookie; each match is saved under its own
	 * name, so a later line with the same name overwrites an earlier one.
	 */
	public static void storeDesiredCookie(String cookieName, List<String> cookies, Context c) {
		if (cookies != null) {
			for (String possibleCookie: cookies) {
				HttpCookie cookie = HttpCookie.parse(possibleCookie).get(0);
				if (cookie.getName().equals(cookieName)) {
					AuxClass.saveStringPreference(cookieName, cookie.getValue(), c);
				}
			}	
		}
	}
	
	/**
	 * Lines are joined with no separator, e.g. "{\"a\":\n1}" becomes "{\"a\":1}", which is
	 * harmless for JSON. If reading fails, "Error" is appended to whatever was already read, so it
	 * equals "Error" alone only when the failure came before any data.
	 */
	public static StringBuilder readStream(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
			while ((line = br.readLine()) != null) {
			    sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			sb.append("Error");
		}
        try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * Writes the encoded pairs as UTF-8 and closes both the writer and the stream, which ends the
	 * request body before the response is read.
	 */
	public static void writeStream(OutputStream outputStream, HashMap<String, Object> params) {
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(
			        new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(LoadInfo.getPostDataString(params));
			writer.flush();
			writer.close();
			outputStream.close();			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

    
    /**
     * Returns "" for an empty map, so the POST body is then empty.
     */
    public static String getPostDataString(HashMap<String, Object> params) throws UnsupportedEncodingException{
        if (params.size() == 0) {
        	return "";
        }
    	StringBuffer result = new StringBuffer();
        // Pairs are joined in HashMap iteration order, e.g. {a=1, b=2} may give "a=1&b=2". Keys
        // are appended as they are, values URL-encoded.
        for (String key : params.keySet()) {
            // The separator is skipped only before the first pair, so there is no leading "&".
            result.append(result.length() == 0? "" : "&");
            result.append(key)
        	.append("=")
        	.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        }
        return result.toString();
    }
   
	public int getTotalItems() {
		return totalItems;
	}
	
	public void setTotalItems(int nrResults) {
		totalItems = nrResults;
	}		
	
	/**
	 * Each call runs readActive, so each call is a new blocking network request for the current
	 * page.
	 */
	public ArrayList getList() {
		readActive();
		return list;		
	}

	/**
	 * Returns what the last reader stored, with no request; used after readGalleryFeed.
	 */
	public ArrayList getGalleryList(){
		return list;
	}

	public String getAuthkey() {
		return authkey;
	}
	
	public void setAuthkey(String authkey) {
		this.authkey = authkey;
	}
	
	/**
	 * The next getList fetches the following page; totalItems keeps the count from the first page.
	 */
	public void nextPage() {
		page++;		
	}
	
	public int getPage() {
		return page;
	}
	
	/**
	 * Only the page goes back to 1; totalItems keeps its value until setTotalItems changes it.
	 */
	public void resetPage() {
		page = 1;
	}
	
}
