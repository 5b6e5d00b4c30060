/*
 * Shows the nearby players in a list whose rows ContentAdapter builds from listPerson. onCreate
 * registers both lists, the adapter and the activity itself with DemoApplication, so other code
 * fills the lists and refreshes the view. A tap on the footer calls loadMoreData, which posts
 * MSG_NEEDTO_SEARCH_USERS to the worker handler with the filter parameters and a copy of the room
 * record. onScroll hides the footer once every player counted in totalItemInTable is shown, and a
 * long press opens an SMS to the chosen player.
 */
package com.baidu.lbs.happypingpang;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class LBSListActivity extends ListActivity implements OnScrollListener{
	/**
	 * 有数据模型列表，用来数据展示
	 */
	private List<ContentModel> listPerson=new ArrayList<ContentModel>();
	/**
	 * Only handed to DemoApplication here; other code fills it.
	 */
	private List<ContentModel> listRoom=new ArrayList<ContentModel>();
	
	private ContentAdapter listviewAdapter;
	private int visibleLastIndex = 0; //最后的可视项索引
	public ProgressBar progressBar;
	public View loadMoreView;
	public TextView loadMoreViewTextView;
	/**
	 * Total number of players to be loaded; onScroll compares it with the row count to hide the
	 * footer.
	 */
	public int totalItemInTable = 0;
	/**
	 * When set, loadMoreData requests one page further ahead.
	 */
	public boolean hasEncounterSelf = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_listview);
		
		// Footer holding the load-more text and a progress bar; it starts invisible.
		loadMoreView = getLayoutInflater().inflate(R.layout.list_item_footer, null);
		progressBar = (ProgressBar)loadMoreView.findViewById(R.id.progressBar);
		loadMoreViewTextView = (TextView)loadMoreView.findViewById(R.id.main_text);
		loadMoreViewTextView.setOnClickListener(new View.OnClickListener(){  
            @Override  
            public void onClick(View v) {  	  
            	loadMoreData();  
            	progressBar.setVisibility(View.VISIBLE);		//更多按钮，数据加载过程中设置为可见。
            }  
        });  
		
		ListView listView = (ListView)findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		loadMoreView.setVisibility(View.INVISIBLE);
		// The footer is added before setAdapter, which ListView requires on older Android
		// versions.
		listView.addFooterView(loadMoreView);
		
		listView.setOnScrollListener(this);
		// The adapter holds listPerson itself, so code that changes that list through
		// DemoApplication must call notifyDataSetChanged on the registered adapter to redraw.
		listviewAdapter = new ContentAdapter(this, listPerson);
		listView.setAdapter(listviewAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the list from DemoApplication, which onCreate sets to listPerson, so the
				// position matches the tapped row; then it opens the SMS composer addressed to
				// that player's phone.
				ContentModel cm = DemoApplication.getInstance().getListPerson().get(position);
				Uri uri = Uri.parse("smsto:"+cm.getPhoneNum());  
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);  
				intent.putExtra("sms_body","来打球啊!");  
				startActivity(intent); 
				return true;
			}
		});
		// This registration lets the worker and other screens fill the lists, refresh this adapter
		// and read hasEncounterSelf.
		DemoApplication app = DemoApplication.getInstance();
		app.setListPerson(listPerson);
		app.setListRoom(listRoom);
		app.setlistviewAdapter(listviewAdapter);
		app.setListActivity(this);
	}
	
	
	public class ContentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ContentModel> items;

		public ContentAdapter(Context context,List<ContentModel> list) {
			mInflater = LayoutInflater.from(context);
			items = list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			try {
				// Rows are recycled: a new view gets a ViewHolder stored as its tag and a recycled
				// view reuses it, which avoids repeating the findViewById calls.
				if (convertView == null) {
				
					convertView = mInflater.inflate(R.layout.contentitem, null);
	
					holder = new ViewHolder();
	
					holder.userName = (TextView) convertView
							.findViewById(R.id.userName);
					holder.distance = (TextView) convertView
							.findViewById(R.id.distance);
					holder.lastLoginTime= (TextView) convertView
							.findViewById(R.id.lastLoginTime);
					holder.lastConTime= (TextView) convertView
							.findViewById(R.id.lastConTime);
					holder.isOnLine = (TextView) convertView.findViewById(R.id.isOnLine);
					convertView.setTag(holder);
	
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Appending "" turns a null title into the text "null".
				holder.userName.setText(items.get(position).getTitle()
						+ "");
				// A distance of 350 is shown as 350米.
				holder.distance.setText(items.get(position).getDistance()
						+ "米");
				holder.lastLoginTime.setText(items.get(position).getLastLoginTime()
						+ "");
				holder.lastConTime.setText(items.get(position).getLastConTime()
						+ "");
				// A null status throws here; the catch logs the error and the partly filled row is
				// still returned.
				if (items.get(position).getStatus().equals("在线")) {
					holder.isOnLine.setText("在线");
					// Both branches set a colour because recycled views keep the previous row's
					// background; online rows are white and the others transparent.
					convertView.setBackgroundColor(Color.WHITE);
				}else{
					holder.isOnLine.setText("离线");
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}catch (Exception e) {
			       System.err.print("快乐乒乓"+"+getView"+e.getMessage());
			   }
			return convertView;
		}

		private class ViewHolder {
			
			TextView userName;
			TextView distance;
			TextView lastLoginTime;
			TextView lastConTime;
			TextView isOnLine;		//this is not a True/False field.
		}

	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {	 //是当前状态为不滚动
			listviewAdapter.getCount();
        }  
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastIndex = firstVisibleItem+visibleItemCount-1;	//多了一个personItem。
		try {
			visibleLastIndex = lastIndex;
			// totalItemCount includes the footer: 25 players plus the footer gives 26, and 26 - 1
			// == 25 hides the footer.
			if(totalItemCount - 1 == totalItemInTable){		//全部数据都加载完成，就不需要加载更多了。
				loadMoreView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		       System.err.print("快乐乒乓"+"+onScroll"+e.getMessage());
		}
	}


	/**
	 * Blocking network read, so on Android it has to run off the main thread; it returns null on a
	 * bad URL, an I/O error or data BitmapFactory cannot decode.
	 */
	private Bitmap getBitmapFromUrl(String imgUrl) {
		Bitmap bitmap = null;
		try {
			// Construct the URL
			URL url = new URL(imgUrl);
			// Open a connection
			URLConnection conn = url.openConnection();
			// Decode the image stream to a Bitmap object
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// 此处可以对位图进行处理,如以圆角处理
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Asks the worker handler (MSG_NEEDTO_SEARCH_USERS) for the next page of 10. With 25 players
	 * the page index is 25/10 = 2, and an empty list asks for page 0. A null handler sends nothing.
	 * A null myRoomInfo ends in the catch.
	 */
	private void loadMoreData() {
		try {
			if (DemoApplication.getInstance().getchildThreHandler()!= null) {
				Message msgTmp = DemoApplication.getInstance().getchildThreHandler().obtainMessage(MainActivity.MSG_NEEDTO_SEARCH_USERS);
				
				Bundle bundle = new Bundle();
				int page_index = 0;
				// Pages hold 10 players, so the index is the number of full pages already loaded.
				if(DemoApplication.getInstance().getListPerson().size()>0){
					page_index = DemoApplication.getInstance().getListPerson().size()/10;
					if(DemoApplication.getInstance().getListActivity().hasEncounterSelf){
						page_index = page_index+1;
					}
				}
				
				DemoApplication.getInstance().getFilterParams().put("page_index",page_index+"");
				bundle.putSerializable("filterParams", DemoApplication.getInstance().getFilterParams());
				ContentModel cm = null;
				// The room record is cloned so the worker gets its own copy rather than the object
				// the UI keeps.
				cm = (ContentModel) DemoApplication.getInstance().myRoomInfo.clone();
				bundle.putSerializable("ContentModel", cm);
				msgTmp.setData(bundle);
				msgTmp.sendToTarget();
			}
		} catch (Exception e) {
		       System.err.print("快乐乒乓"+" loadMoreData"+e.getMessage());
		}
	}
}
