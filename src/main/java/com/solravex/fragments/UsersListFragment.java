/*
 * Shows one of three JSON lists (users, admins or vehicles, chosen by the "list_id" argument 1, 2
 * or 3) in a grid, with text search and match highlighting, a popup menu on each row, and a
 * public-access checkbox. onCreateView reads the list kind, parses the stored JSON string into
 * itemsList, and applyFilter copies matching entries into filteredList for the adapter to draw.
 * Every change (add, replace, delete, checkbox) updates itemsList, re-filters, notifies the
 * adapter and hands the full list plus its access flag to the hosting SystemSetupActivity.
 * refresh, setFilter and replaceItem use the adapter without a null check, so onCreateView must
 * run before them.
 */
package com.solravex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solravex.activities.SetAlertsActivity;
import com.solravex.activities.SystemSetupActivity;
import com.solravex.adminconsole.R;
import com.solravex.adminconsole.VehicleIcons;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.connector.SolraVexConnector;
import com.solravex.dialog.DialogUtils;
import com.solravex.text.TextHighlighter;
import com.solravex.util.image.BitmapRotator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersListFragment extends Fragment {
	
	/**
	 * Entries shown in the grid. They are the same JSONObject instances as in itemsList, each
	 * stamped with "pos", its index in itemsList.
	 */
	JSONArray filteredList = new JSONArray();
	private UserListAdapter adapter=null;
	private GridView gridView=null;
	/**
	 * Current search text. It is used both to pick rows and to highlight matches inside each row,
	 * and an empty string shows every item.
	 */
	private String filterText = "";
	private Context context;
	/**
	 * 1 means users, 2 admins and 3 vehicles. It stays 0 when no arguments are given, so nothing
	 * is loaded and rows use the user layout.
	 */
	private int listId = 0;
	/**
	 * The full list in stored order. selectedPosition, removeItem and replaceItem all index into
	 * this array, not into filteredList.
	 */
	JSONArray itemsList = new JSONArray();
	/**
	 * Taken from the tapped row's "pos", so it is an itemsList index even while a filter hides
	 * other rows.
	 */
	private int selectedPosition;
	private AppPrefs prefs;
	/**
	 * One access flag per list kind, each defaulting to true. Only the flag matching listId is
	 * sent with the list to the activity.
	 */
	private boolean adminsPublicAccess = true;
	private boolean usersPublicAccess = true;
	private boolean vehiclesPublicAccess = true;
	/**
	 * Null until onCreateView runs, which is why setData checks it.
	 */
	private CheckBox publicAccessBox;
	
	public UsersListFragment(){
	}
	
	/**
	 * getItem and getItemId always return 0, so rows are tied to data through
	 * ListItemView.position rather than through adapter ids.
	 */
	private class UserListAdapter extends BaseAdapter {
		
		private Context context;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		SolraVexConnector serverApi;
		private DisplayImageOptions displayOptions;
		
		public UserListAdapter(Context context){
			this.context = context;
			serverApi = TheApp.getServerApi();
			
			// Images get rounded corners of radius 100 and are cached on disk.
			displayOptions = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(100))
					.cacheOnDisk(true)
					.build();
		}
		
		@Override
		public int getCount() {
			return filteredList == null ? 0 : filteredList.length();
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			// A fresh row is built on every call and the recycled view is ignored, so each row's
			// layout always matches the current listId.
			ListItemView view = new ListItemView(context, null);
			JSONObject item;
			try {
				item = filteredList.getJSONObject(position);
				String name = item.getString("name");
				String mobile = item.getString("mobile");
				String id = item.getString("id");
				view.position = item.getInt("pos");
				
				// The photo is fetched from the server only when the item has no "dpid". The URL
				// is the query URL with the id appended, so id "42" gives that base followed by
				// "42".
				if(!item.has("dpid")){
					//use online url
					String photoUrl = SolraVexConnector.getPpsQueryUrl() + id;
					this.imageLoader.displayImage(photoUrl, view.profilePicView);
				}

				TextHighlighter.setBackgroundHighlightedText(view.nameView, name, filterText);
				TextHighlighter.setBackgroundHighlightedText(view.mobileView, mobile, filterText);
				TextHighlighter.setBackgroundHighlightedText(view.idView, id, filterText);
				
				//Vehicle
				if(listId == 3){
					String route = item.getString("route");
					String routeDetails = item.getString("desc");
					int busType = item.getInt("type");
					String busno = item.getString("busno");
					
					TextHighlighter.setBackgroundHighlightedText(view.routeView, route, filterText);
					TextHighlighter.setBackgroundHighlightedText(view.routeDetailView, routeDetails, filterText);
					TextHighlighter.setBackgroundHighlightedText(view.vehicleNumberView, busno, filterText);
					
					int resourceId = VehicleIcons.getIconResource(busType);
					
					// The icon for the vehicle type is turned 90 degrees and placed to the left of
					// the vehicle number.
					Drawable drawable = BitmapRotator.rotateDrawable(getActivity(), resourceId, 90);
					view.vehicleNumberView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			return view;
		}
	}
	
	/**
	 * One listener is shared by every row. Each action works on itemsList at selectedPosition,
	 * which the row's menu button sets just before showing the popup.
	 */
	private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch(item.getItemId()){
			
			case R.id.mnuVehicleRegister_CallDriver:
				try {
					JSONObject object = itemsList.getJSONObject(selectedPosition);
					String mobile = object.getString("mobile");
					// ACTION_CALL dials the number immediately instead of opening the dialer,
					// which needs the CALL_PHONE permission.
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
					startActivity(callIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			case R.id.mnuVehicleRegister_Configure:
				try {
					JSONObject bus = itemsList.getJSONObject(selectedPosition);
					// The host must be a SystemSetupActivity. It receives the item, its itemsList
					// index and the list kind.
					SystemSetupActivity activity = (SystemSetupActivity)getActivity();
					activity.startVehicleEditor(bus, selectedPosition, listId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case R.id.mnuVehicleRegister_Delete:

				// The item is removed only after the user confirms.
				DialogUtils.showConfirmDialog(
						getActivity(),
						getString(R.string.DeleteConfirmation),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// removeItem already re-filters with an empty filter, notifies and
								// pushes to the activity, so the next two lines repeat that work.
								removeItem(selectedPosition);
								applyFilter("");
								adapter.notifyDataSetChanged();
							}
						});

				break;

			case R.id.mnuVehicleRegister_RouteandAlert:
				Intent intent = new Intent(getActivity(), SetAlertsActivity.class);
				try{
					JSONObject object = itemsList.getJSONObject(selectedPosition);
					String routeName;
					String driverId = object.getString("id");
					routeName= object.getString("route");
					intent.putExtra("routename",routeName );
					intent.putExtra("ExtraDriverId",driverId);

					startActivity(intent);
				}
				catch (JSONException e){
					e.printStackTrace();
				}
				break;
			}
			return true;
		}

		
	};

	
	
	/**
	 * Copies every entry except the given index into a new array. For example, with four items and
	 * index 1, items 0, 2 and 3 remain. An index outside the array removes nothing.
	 */
	private void removeItem(int adapterPosition) {
		JSONArray tempArray = new JSONArray();
		
		if(itemsList != null)
		{
			for(int i = 0; i < itemsList.length(); i++)
			{
				if(i != adapterPosition)
				{
					try {
						tempArray.put(itemsList.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		itemsList = tempArray;
		// The filter is cleared so the whole list shows. filterText keeps its old value, so rows
		// are still highlighted with it.
		applyFilter("");
		
		adapter.notifyDataSetChanged();
		pushToActivity();
	}

	/**
	 * The layout is chosen from listId when the row is built. position holds the itemsList index
	 * copied from "pos".
	 */
	private class ListItemView extends LinearLayout {
		TextView nameView, idView, mobileView, vehicleNumberView, routeView, routeDetailView;
		ImageView profilePicView;
		ImageView menuButton;
		int position;
		
		public ListItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(listId == 3){
				inflater.inflate(R.layout.list_item_vehicle, this);
				vehicleNumberView = (TextView)findViewById(R.id.txtVehicleNumber);
				routeView = (TextView)findViewById(R.id.txtRoute);
				routeDetailView = (TextView)findViewById(R.id.txtRouteDetail);
			}
			else{
				inflater.inflate(R.layout.list_item_user, this);
			}
			
			nameView = (TextView)findViewById(R.id.txtName);
			mobileView = (TextView)findViewById(R.id.txtMobile);
			idView = (TextView)findViewById(R.id.txtId);
			profilePicView = (ImageView)findViewById(R.id.imgProfilePic);
			menuButton = (ImageView)findViewById(R.id.btnPopupMenu);

			menuButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					selectedPosition = position;
					
					PopupMenu popup = new PopupMenu(getActivity(), menuButton);
					Menu menu = popup.getMenu();
					
					// Called before the menu is inflated so the items are drawn with their icons.
					forceShowIcons(popup);
					
					//show a different popup for vehicles and for users/admins
					if(listId == 3){
						//vehicle
						popup.getMenuInflater().inflate(R.menu.vehicles_context_menu, menu);
					}else{
						popup.getMenuInflater().inflate(R.menu.users_context_menu, menu);
					}
					
					popup.setOnMenuItemClickListener(menuItemListener);
					popup.show();
				}
			});

		}
		
		/**
		 * Uses reflection to find the PopupMenu's "mPopup" field and call setForceShowIcon(true)
		 * on the helper it holds. Any failure is caught, and the menu then shows without icons.
		 */
		private void forceShowIcons(PopupMenu popup) {
		    try {
		        Field[] fields = popup.getClass().getDeclaredFields();
		        for (Field field : fields) {
		            if ("mPopup".equals(field.getName())) {
		                field.setAccessible(true);
		                Object menuPopupHelper = field.get(popup);
		                Class<?> classPopupHelper = Class.forName(menuPopupHelper
		                    .getClass().getName());
		                Method setForceIcons = classPopupHelper.getMethod(
		                    "setForceShowIcon", boolean.class);
		                setForceIcons.invoke(menuPopupHelper, true);
		                break;
		            }
		        }
		    } catch (Throwable e) {
		        e.printStackTrace();
		    }
		}
	}
	
	/**
	 * If parsing fails, itemsList keeps its previous contents.
	 */
	private void loadUsers() {
		
		String str_users_list = prefs.load("pref_users_list", "");
		try {
			itemsList = new JSONArray(str_users_list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds filteredList and stamps "pos" on every item, matching or not, which changes the
	 * stored objects. An item matches when all words of searchText appear in name, mobile or id,
	 * and for vehicles also in route, busno or desc. The first field that matches adds the item,
	 * so it is never added twice. Example: searching items A, B, C where only B matches gives [B]
	 * with pos 1. An item missing a checked key throws and is left out.
	 */
	private void applyFilter(String searchText){
		filteredList = new JSONArray();

		for(int i=0; i < itemsList.length(); i++){
			try {
				JSONObject item = itemsList.getJSONObject(i);
				item.put("pos", i); //to map direct filtered object with actual item
				
				if(searchText.length() > 0){
					if(TextHighlighter.containsAllWords(item.getString("name"), searchText)){
						filteredList.put(item);
					}
					else if(TextHighlighter.containsAllWords(item.getString("mobile"), searchText)){
						filteredList.put(item);
					}
					else if(TextHighlighter.containsAllWords(item.getString("id"), searchText)){
						filteredList.put(item);
					}
					else if(listId == 3){
						//filter vehicles by route, bus number and description
						if(TextHighlighter.containsAllWords(item.getString("route"), searchText)){
							filteredList.put(item);
						}
						else if(TextHighlighter.containsAllWords(item.getString("busno"), searchText)){
							filteredList.put(item);
						}
						else if(TextHighlighter.containsAllWords(item.getString("desc"), searchText)){
							filteredList.put(item);
						}
						
					}
				}
				else{
					filteredList.put(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void loadAdmins() {
		
		String str_admins_list = prefs.load("pref_admins_list", "");
		try {
			itemsList = new JSONArray(str_admins_list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadVehicles() {
		
		String vehicle_list_string = prefs.load("pref_vehicle_list", "");
		try {
			itemsList = new JSONArray(vehicle_list_string);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends the whole itemsList, not the filtered view, with the flag for the current kind. Any
	 * other listId sends nothing.
	 */
	private void pushToActivity(){
		
		SystemSetupActivity activity = (SystemSetupActivity)getActivity();
		
		if(listId == 2){
			//admins
			activity.setAdmins(itemsList, adminsPublicAccess);
		}
		else if(listId == 1){
			//users
			activity.setUsers(itemsList, usersPublicAccess);
		}
		else if(listId == 3){
			//vehicles
			activity.setBuses(itemsList, vehiclesPublicAccess);
		}
		
	}

	/**
	 * Reloads from preferences, keeps the current search text, redraws and pushes the reloaded
	 * list to the activity.
	 */
	public void refresh(){

		//based on the listid load appropriate list i.e. admin list / users list
		switch(listId){
		case 1:
			loadUsers();
			break;
			
		case 2:
			loadAdmins();
			break;
			
		case 3:
			loadVehicles();
			break;
		}

		//refresh
		applyFilter(filterText);
		adapter.notifyDataSetChanged();
		pushToActivity();
	}

	/**
	 * The listId parameter hides the field. It only decides which access flag is updated, while
	 * the fragment's own listId stays unchanged. The filter is reset and nothing is pushed to the
	 * activity, and the adapter check allows calling this before onCreateView.
	 */
	public void setData(int listId, JSONArray items, boolean isPublic){
		itemsList = items;
		
		if(listId == 2){
			adminsPublicAccess = isPublic;

			if(publicAccessBox != null)
				publicAccessBox.setChecked(adminsPublicAccess);
		}
		else if(listId == 1){
			usersPublicAccess = isPublic;
			
			if(publicAccessBox != null)
				publicAccessBox.setChecked(usersPublicAccess);
		}
		else if(listId == 3){
			vehiclesPublicAccess = isPublic;
			
			if(publicAccessBox != null)
				publicAccessBox.setChecked(vehiclesPublicAccess);
		}
		applyFilter("");
		
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void setFilter(String filterText){
		this.filterText = filterText;
		applyFilter(this.filterText);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The list is re-filtered with the current text and the grid scrolls to the last visible row.
	 * If the new item does not match, that is the last matching item instead. gridView is used
	 * unchecked, so the view must exist.
	 */
	public void addItem(JSONObject object){
		itemsList.put(object);
		applyFilter(this.filterText);
		if(adapter != null)
			adapter.notifyDataSetChanged();
		gridView.setSelection(filteredList.length()-1);
		pushToActivity();
	}
	
	/**
	 * position is an itemsList index and the entry there is replaced. The filter is then cleared,
	 * as in removeItem.
	 */
	public void replaceItem(JSONObject object, int position){
		try {
			itemsList.put(position, object);
			applyFilter("");
			adapter.notifyDataSetChanged();			
			pushToActivity();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.userslist_fragment_layout, container, false);
		gridView = (GridView)view.findViewById(R.id.gridviewUsersList);
		
		LinearLayout layoutPublicAccess = (LinearLayout)view.findViewById(R.id.layoutPublicAccess);
		publicAccessBox = (CheckBox)view.findViewById(R.id.chkPublic);
		final TextView accessDescription = (TextView)view.findViewById(R.id.txtAccessDescription);

		// Tapping the box stores the new state in the flag for the current kind, sends the list
		// with it to the activity and switches the description text.
		publicAccessBox.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						SystemSetupActivity activity = (SystemSetupActivity)getActivity();
						
						if(listId == 2){
							adminsPublicAccess = publicAccessBox.isChecked();
							activity.setAdmins(itemsList, adminsPublicAccess);
						}
						else if(listId == 1){
							usersPublicAccess = publicAccessBox.isChecked();
							activity.setUsers(itemsList, usersPublicAccess);
						}
						else if(listId == 3){
							vehiclesPublicAccess = publicAccessBox.isChecked();
							activity.setBuses(itemsList, vehiclesPublicAccess);
						}
						
						if(publicAccessBox.isChecked())
							accessDescription.setText(R.string.AnyOneCanAccess);
						else
							accessDescription.setText(R.string.OnlyBelowCanAccess);
					}
				});
		
		// The application context is used for preferences and the adapter. The activity itself is
		// still read through getActivity elsewhere.
		context = getActivity().getApplicationContext();
		prefs = new AppPrefs(context);

		Bundle args = getArguments();
		
		//admins = 2, users = 1, vehicles = 3
		if(args != null){
			// A missing "list_id" yields 0, which matches no case below.
			listId = args.getInt("list_id");
			
			//based on the listid load appropriate list i.e. admin list / users list
			switch(listId){
			case 1:
				loadUsers();
				
				publicAccessBox.setChecked(usersPublicAccess);
				
				break;
				
			case 2:
				loadAdmins();
				
				publicAccessBox.setChecked(adminsPublicAccess);
				break;
				
			case 3:
				loadVehicles();
				publicAccessBox.setChecked(vehiclesPublicAccess);
				break;
			}
		}
		
		//create adapter and set to gridview
		adapter = new UserListAdapter(context);
		try {
			applyFilter("");
			gridView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// When this fragment is not the one visible to the user, it returns false so the context
		// item is offered to other fragments.
		if(!getUserVisibleHint()){
			return false;
		}
		
		AdapterView.AdapterContextMenuInfo info = 
		        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		return super.onContextItemSelected(item);
	}

}
