/*
 * Feeds an ExpandableListView with homework grouped under string keys, where each key maps to a
 * list of NewHomework items: the group row is a date header and each child row is one homework.
 * The constructor and updateList copy the map's key order into eventKeyList, and every position
 * lookup goes through that list into the map. checkBoxIds keeps the checked state per homework id.
 * It is seeded from each item's isChecked and then updated by checkbox toggles, so recycled rows
 * show the right state. setListViewMode switches between a dated header with special handling for
 * isOnlyPhoto items and a header that shows the first item's deadline.
 */
package org.lanvalix.mmct.parentapp.model.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.lanvalix.mmct.parentapp.MediaBrowserActivity;
import org.lanvalix.mmct.parentapp.model.NewHomework;
import org.lanvalix.mmct.parentapp.utils.CommonUtils;

public class NewHomeworkListAdapter extends BaseExpandableListAdapter{
	
	private Context context;
	/**
	 * Each list must hold at least one item, because getGroupView reads element 0 of every group.
	 */
	private Map<String, ArrayList<NewHomework>> beanMap;
	
	/**
	 * Group order is the map's iteration order as of the last constructor or updateList call. It
	 * stays null while no map is held, which getGroupCount reports as zero groups.
	 */
	private ArrayList<String> eventKeyList;
	/**
	 * Set by updateList. Only group 0 shows its divider, and only while this is true.
	 */
	private boolean showTopDivider = true;
	
	/**
	 * Callbacks to the host screen. Every call site checks the listener for null before calling
	 * it.
	 */
	public interface onChildEventListener{
		void onChildCheckChangedListener(CompoundButton btn, NewHomework bean,boolean isChecked);
		void onChildClickListener(View view, NewHomework bean);
		public void onGroupPhotoClickListener(String url);
	}
	
	private onChildEventListener listener;
	/**
	 * Checked state keyed by homework id. It lives apart from the CheckBox views, so a recycled
	 * row restores its box from here and not from whatever the view last showed.
	 */
	private SparseBooleanArray checkBoxIds = new SparseBooleanArray();
	/**
	 * Only getGroupView uses this, to parse the group's hwdate as eight digits of year, month and
	 * day.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * False: the header shows the parsed hwdate and isOnlyPhoto items are handled specially. True:
	 * the header shows the first item's deadline and the photo scan is skipped.
	 */
	private boolean isListViewMode = false;
	
	/**
	 * Seeds keys and checked states like updateList but without notifying. A null map leaves
	 * eventKeyList null, so the list shows no groups.
	 */
	public NewHomeworkListAdapter(Context context, Map<String, ArrayList<NewHomework>> beanMap, onChildEventListener listener){
		this.context = context;
		this.beanMap = beanMap;
		if(this.beanMap!=null){
			if(this.eventKeyList == null){
				this.eventKeyList = new ArrayList<String>();
			}
			checkBoxIds.clear();
			for(String key : this.beanMap.keySet()){
				this.eventKeyList.add(key);
				setCheckMap(key, this.beanMap);
			}
		}
		this.listener = listener;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder =null;
		String url ="";
		boolean isphotoHw = false;
		// The header is built from the first item only, and an empty group list would throw here.
		ArrayList<NewHomework> homeworklist = beanMap.get(eventKeyList.get(groupPosition));
		final NewHomework bean = homeworklist.get(0);
		
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.item_new_homework_group, null);
			holder = new GroupViewHolder();
			holder.tvDate = (TextView)convertView.findViewById(R.id.tv_homework_date);
			holder.viewDivider = convertView.findViewById(R.id.view_divider);
			holder.ivHomeworkPhoto = (ImageView) convertView.findViewById(R.id.iv_homework_photo);
			
			convertView.setTag(holder);
		}else{
			holder = (GroupViewHolder)convertView.getTag();
		}
		
		if(!isListViewMode){
			//check if there is any photo homework
			for(int i =0; i<homeworklist.size(); i++){
				if(homeworklist.get(i).isOnlyPhoto()){
					url = homeworklist.get(i).getAttachment().getUrl();
					isphotoHw = true;
					break;
				}
			}
			
			if(groupPosition ==0 && showTopDivider){
				holder.viewDivider.setVisibility(View.VISIBLE);
			}else{
				holder.viewDivider.setVisibility(View.INVISIBLE);
			}
			
			// If the group's only item is photo-only, the header is hidden and getChildView shows
			// that item as a full-width image instead.
			if(isphotoHw && homeworklist.size() == 1){
				convertView.setVisibility(View.GONE);
			}else{
				convertView.setVisibility(View.VISIBLE);
				//has photo homework under this date
				if(isphotoHw){
					holder.ivHomeworkPhoto.setVisibility(View.VISIBLE);
					final String photoUrl = url;
					holder.ivHomeworkPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(listener!=null)
								listener.onGroupPhotoClickListener(photoUrl);
						}
					});
				}else{
					holder.ivHomeworkPhoto.setVisibility(View.INVISIBLE);
				}
				
				try {
					// On a ParseException the date text is not set, so a recycled header keeps
					// what it showed before. The parsed time is passed in seconds.
					Date date = dateFormat.parse(bean.getHwdate());
					holder.tvDate.setText(CommonUtils.getDateFormat(CommonUtils.isZh() ? CommonUtils.dayofWeekMonthYearFormatZh : CommonUtils.dayofWeekMonthYearFormat, date.getTime()/1000));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}else{
			convertView.setVisibility(View.VISIBLE);
			holder.ivHomeworkPhoto.setVisibility(View.INVISIBLE);
			// In list mode the header carries the first item's due-date label, and the divider and
			// photo icon are always hidden.
			holder.tvDate.setText(context.getString(R.string.label_new_homework_due_date, CommonUtils.getDateFormat(CommonUtils.isZh() ? CommonUtils.dayofWeekMonthYearFormatZh : CommonUtils.dayofWeekMonthYearFormat, bean.getDeadline())));
			holder.viewDivider.setVisibility(View.INVISIBLE);
		}
		
		
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childHolder = null;
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.item_new_homework_child, parent,false);
			childHolder = new ChildViewHolder();
			childHolder.tvSubjectName = (TextView)convertView.findViewById(R.id.tv_homework_subject_name);
			childHolder.tvHomeworkName = (TextView)convertView.findViewById(R.id.tv_homework_name);
			childHolder.tvHomeworkDueDate = (TextView)convertView.findViewById(R.id.tv_homework_due_date);
			childHolder.ivHomeworkAttachment = (ImageView)convertView.findViewById(R.id.iv_homework_attachment);
			childHolder.ivHomeworkStauts = (CheckBox)convertView.findViewById(R.id.iv_homework_stauts);
			childHolder.llHomeworkInfo = (LinearLayout)convertView.findViewById(R.id.ll_hw_info);
			childHolder.flAttachmentPhoto = (FrameLayout)convertView.findViewById(R.id.fl_attachment);
			childHolder.divider = (ImageView)convertView.findViewById(R.id.iv_divider);
			
			convertView.setTag(childHolder);
		}else{
			childHolder = (ChildViewHolder)convertView.getTag();
		}
		
		// Any exception while binding is only logged, and the row is returned as far as it got
		// bound.
		try{
			ArrayList<NewHomework> homeworklist = beanMap.get(eventKeyList.get(groupPosition));
			final NewHomework bean = homeworklist.get(childPosition);
			
			if(isListViewMode){
				childHolder.tvHomeworkDueDate.setVisibility(View.GONE);
			}else{
				childHolder.tvHomeworkDueDate.setVisibility(View.VISIBLE);
			}
			
			if(bean.isOnlyPhoto() && homeworklist.size()==1){
				convertView.setVisibility(View.VISIBLE);
				childHolder.tvSubjectName.setVisibility(View.GONE);
				childHolder.llHomeworkInfo.setVisibility(View.GONE);
				
				// Inflated into flAttachmentPhoto. The non-photo branch empties that frame with
				// removeAllViews, so reused rows drop the image.
				ImageView iv = (ImageView) LayoutInflater.from(
						context).inflate(R.layout.item_event_attachment, childHolder.flAttachmentPhoto).findViewById(R.id.iv_event_attachment);
				CommonUtils.loadImage(context, iv, bean.getAttachment().getUrl(), childHolder.flAttachmentPhoto.getRootView().getMeasuredWidth(), false, null);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, MediaBrowserActivity.class);
						i.putExtra("key.url", bean.getAttachment().getUrl());
						// Tapping the image opens MediaBrowserActivity with the attachment URL and
						// a resolution extra of 1000.
						i.putExtra("key.display.resolution", 1000);
						context.startActivity(i);
					}
				});
				
			}else{
				// A photo-only item in a group with other items gets no row of its own; the
				// header's photo icon reaches the first such item instead.
				if(bean.isOnlyPhoto()){
					convertView.setVisibility(View.GONE);
				}else{
					convertView.setVisibility(View.VISIBLE);
					childHolder.flAttachmentPhoto.removeAllViews();
					childHolder.llHomeworkInfo.setVisibility(View.VISIBLE);
					//for group the different subject name in the same date
					if(childPosition !=0 && homeworklist.get(childPosition-1).getSubjectName().equals(bean.getSubjectName())){
						childHolder.tvSubjectName.setVisibility(View.GONE);
					}else{
						childHolder.tvSubjectName.setVisibility(View.VISIBLE);
						childHolder.tvSubjectName.setText(bean.getSubjectName());
					}
					childHolder.tvHomeworkName.setText(bean.getHwname());
					//Set the checkbox tag as id
					childHolder.ivHomeworkStauts.setTag(bean.getId());
					childHolder.ivHomeworkStauts.setChecked(checkBoxIds.get(bean.getId()));
					childHolder.tvHomeworkDueDate.setText(context.getString(R.string.label_new_homework_due_date, CommonUtils.getDateFormat(CommonUtils.dayMonthCommaYearFormat, bean.getDeadline())));
					if(bean.getAttachment()!=null && !TextUtils.isEmpty(bean.getAttachment().getUrl())){
						childHolder.ivHomeworkAttachment.setVisibility(View.VISIBLE);
					}else{
						childHolder.ivHomeworkAttachment.setVisibility(View.INVISIBLE);
					}
					childHolder.ivHomeworkStauts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							int id =(Integer) buttonView.getTag();
							checkBoxIds.put(id, isChecked);
							// Only a user touch reaches the host; programmatic setChecked calls
							// update checkBoxIds alone.
							if(buttonView.isPressed()){
								if(listener!=null)
									listener.onChildCheckChangedListener(buttonView, bean, isChecked);
							}
						}
					});
					
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(listener!=null)
								listener.onChildClickListener(arg0, bean);
						}
					});
					
					int size = beanMap.get(eventKeyList.get(groupPosition)).size();
					
					//set the divider in similar group
					if(size ==1 || childPosition == size -1 || (childPosition!=0 && !homeworklist.get(childPosition-1).getSubjectName().equals(bean.getSubjectName())) || ((childPosition==0) && !homeworklist.get(childPosition+1).getSubjectName().equals(bean.getSubjectName()))){
						childHolder.divider.setVisibility(View.GONE);
					}else{
						childHolder.divider.setVisibility(View.VISIBLE);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getGroupCount() {
		return eventKeyList==null? 0 : eventKeyList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// eventKeyList is null only when beanMap is null, so this check covers both.
		return beanMap==null ? 0 : beanMap.get(eventKeyList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return beanMap.get(eventKeyList.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return beanMap.get(eventKeyList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getCombinedChildId(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	final class GroupViewHolder{
		TextView tvDate;
		ImageView ivHomeworkPhoto;
		View viewDivider;
	}
	
	final class ChildViewHolder{
		TextView tvSubjectName;
		TextView tvHomeworkName;
		TextView tvHomeworkDueDate;
		ImageView ivHomeworkAttachment;
		CheckBox ivHomeworkStauts;
		ImageView ivHomeworkUrgent;
		LinearLayout llHomeworkInfo;
		FrameLayout flAttachmentPhoto;
		ImageView divider;
	}

	/**
	 * Does not call notifyDataSetChanged; the new mode shows on the next rebind or updateList.
	 */
	public void setListViewMode(boolean isListView){
		this.isListViewMode = isListView;
	}
	
	/**
	 * Replaces the data, rebuilds the key order and resets every checked state from the items'
	 * isChecked, so toggles not written back to the items are discarded. A null map empties the
	 * list.
	 */
	public void updateList(Map<String, ArrayList<NewHomework>> beanMap, boolean showTopDivider){
		if(beanMap ==null){
			this.beanMap = null;
			this.eventKeyList = null;
		}else{
			this.beanMap = beanMap;
			if(this.eventKeyList == null){
				this.eventKeyList = new ArrayList<String>();
			}else{
				this.eventKeyList.clear();
			}
			
			checkBoxIds.clear();
			for(String key : beanMap.keySet()){
				this.eventKeyList.add(key);
				setCheckMap(key,beanMap);
			}
		}
		
		this.showTopDivider = showTopDivider;
		this.notifyDataSetChanged();
	}
	
	//Save for checking the status(Checkbox)
	private void setCheckMap(String key, Map<String, ArrayList<NewHomework>> beanMap){
		for(int i =0; i< beanMap.get(key).size(); i++){
			NewHomework bean = beanMap.get(key).get(i);
			checkBoxIds.put(bean.getId(), bean.isChecked());
		}
	}
	
	/**
	 * Takes the child position first, the reverse of getChild. Returns null when there is no data
	 * or a position is out of range.
	 */
	public NewHomework getItem(int childPosition, int groupPosition){
		if(eventKeyList!=null)
		try{
			return beanMap.get(eventKeyList.get(groupPosition)).get(childPosition);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

}
