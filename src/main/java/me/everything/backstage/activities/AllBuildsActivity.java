/*
 * Lists builds taken from an RSS feed and opens a build's download link when its row is tapped. A
 * first background task fills buildList and allItems from the builds feed, and its completion
 * binds the list to the ListView. It then starts a second task that appends change-log lines to
 * the matching builds' descriptions, and rebinds the list so they show. The two tasks must run in
 * that order, because change-log entries are matched through allItems, which only the first task
 * fills.
 */
package me.everything.backstage.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.everything.backstage.R;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

public class AllBuildsActivity extends Activity{
	private static final String LOG = "build";
	/**
	 * Rows in feed order, which is also display order; each map holds title, description and link
	 * keys for the adapter and click handler.
	 */
	private List<Map<String, String>> buildList = new ArrayList<Map<String, String>>();
	/**
	 * The same row maps as buildList, keyed by build number, so edits made through this map appear
	 * in the list.
	 */
	private Map<String, Map<String, String>> allItems = new HashMap<String, Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_builds);
		
		// The network reads run off the main thread; the ListView is only touched in
		// onPostExecute, on the main thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				initList();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				final ListView lv = (ListView) findViewById(R.id.listView);
				//create the simple adapter                                                                      
				SimpleAdapter simpleAdpt = new SimpleAdapter(AllBuildsActivity.this, buildList,    
						android.R.layout.simple_list_item_2,                
						new String[] {"title","description"}, new int[] {android.R.id.text1, android.R.id.text2 } );  

				//set it to the ListView						
				lv.setAdapter(simpleAdpt);  
				//add item click listener
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
						// The clicked position indexes buildList, the list the adapter was built
						// from, so the row and its map line up.
						Map<String, String> item = buildList.get(position);
						String url = "https://builds.example/app-launcher."+item.get("link")+".apk";
						Log.e(LOG, url);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						AllBuildsActivity.this.startActivity(intent);
					}
				});
				
				//refresh
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						initChangeLog();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// A new adapter is built over the same buildList so the rows show the
						// descriptions updated by initChangeLog.
						final ListView lv = (ListView) findViewById(R.id.listView);
						//create the simple adapter                                                                      
						SimpleAdapter simpleAdpt = new SimpleAdapter(AllBuildsActivity.this, buildList,    
								android.R.layout.simple_list_item_2,                
								new String[] {"title","description"}, new int[] {android.R.id.text1, android.R.id.text2 } );  

						//set it to the ListView						
						lv.setAdapter(simpleAdpt);  
						//add item click listener
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
								Map<String, String> item = buildList.get(position);
								String url = "https://builds.example/app-launcher."+item.get("link")+".apk";
								Log.e(LOG, url);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								AllBuildsActivity.this.startActivity(intent);
							}
						});
					}
				}.execute();
			}
			
		}.execute();
		

	}
	
	/** Where the feeds are: the system property backstage.feedsUrl, by default the feeds host. */
	private static String feedsUrl() {
		// Setting the system property points both feed reads at another host without changing
		// code.
		return System.getProperty("backstage.feedsUrl", "http://feeds.example");
	}

	private void initList() {
		RssFeed feed = null;
		try {
			URL url = new URL (feedsUrl() + "/rssAll.xml");
			feed = RssReader.read(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return ;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// feed stays null when the read fails with a SAX or IO error, and then no rows are added.
		if(feed == null) {
			Log.e(LOG, "feed is null");
		} else {
			ArrayList<RssItem> rssItems = feed.getRssItems();
			for(RssItem item : rssItems) {
				HashMap<String, String> toAdd = createItem(item);
				if(toAdd != null) {
					// Each row is stored in both collections, keyed here by its build number.
					allItems.put(toAdd.get("link"), toAdd);
					buildList.add(toAdd);
				}
			}
		}
	}

	/**
	 * Attaches change-log lines to already loaded builds by editing their description in place.
	 */
	private void initChangeLog() {
		RssFeed feed = null;
		try {
			URL url = new URL (feedsUrl() + "/rssChangeLog.xml");
			feed = RssReader.read(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return ;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(feed != null) {
			ArrayList<RssItem> rssItems = feed.getRssItems();
			// get all the items.
			for (RssItem rssitem : rssItems) { 
				String title = rssitem.getTitle();
				// Only titles of the form "#<build> <text>" are matched: for "#123 Fix crash",
				// buildNo is "123", and substring(5) yields "Fix crash".
				if(title.startsWith("#")){
					String buildNo = title.split(" ")[0].substring(1);
					// The first numbered entry with no matching build ends the whole loop, so
					// later entries are skipped.
					if (allItems.containsKey(buildNo)) {
						Map<String, String> item = allItems.get(buildNo);
						String description = item.get("description");
						// Each match adds a new line starting with " - ", so a build with several
						// entries collects them in feed order.
						description += "\n - " + title.substring(buildNo.length() + 2);
						item.put("description", description);
					} else
						break;
				}
			}
		}else
			Log.e(LOG, "feed is null");
	}

	/**
	 * Turns one feed item into a row map whose link is the build number used for download URLs and
	 * change-log matching.
	 */
	private HashMap<String, String> createItem(RssItem item) {
		HashMap<String, String> buildItem = new HashMap<String, String>();
		
		// The build number is the last path segment of the item link; for example, a link ending
		// in "/1234" gives "1234".
		String[] linkParts = item.getLink().split("/");
		String buildNo = linkParts[linkParts.length-1];
		String title = "FAILED";
		String desc = item.getDescription();
		// The title keeps only the text before the first comma of the description; an empty or
		// null description leaves it as "FAILED".
		if(desc!= null && desc.length() > 0)
			title = item.getDescription().split(",")[0];
		title = "#"+buildNo+": " + title;
		buildItem.put("title", title);
		// The row's second line starts as the publish date, and initChangeLog may append to it
		// later.
		buildItem.put("description", item.getPubDate().toString());
		buildItem.put("link", buildNo);
		
		return buildItem;
	}
}
