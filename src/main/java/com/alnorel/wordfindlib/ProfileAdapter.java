/*
 * Shows a list of ProfileEntry items as name/value rows, reusing row views through a ViewHolder
 * stored in each view's tag. An entry with an empty value is drawn as a header: the value is
 * hidden, the name is white and the background is orange. Any other entry shows its value on a
 * transparent background, and its name keeps the layout's original colours. Fonts come from
 * GameApplication and are set once per inflated row.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("rawtypes")
public class ProfileAdapter extends ArrayAdapter {

	private List<ProfileEntry> profileItems;
	private Context context;
	private int[] colorCodes = {0x30ffffff, 0x30d9d9d9};

	@SuppressWarnings("unchecked")
	public ProfileAdapter(Context context, int textViewResourceId, List<ProfileEntry> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.profileItems = items;
	}

    @Override
    public int getCount() {
        return profileItems.size();
    }

    public ProfileEntry getProfileItem(int position) {
        return profileItems.get(position);      
    }
    
    @Override
    public Object getItem(int pos) {
    	return getProfileItem(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View v = convertView;
        ProfileEntry profileEntry = getProfileItem(position);
        if (v == null) {
        	holder = new ViewHolder();
        	LayoutInflater vi = LayoutInflater.from(context);
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row; the list view attaches it.
            v = vi.inflate(R.layout.profile_item, parent, false);
            
            holder.nameView = (TextView)v.findViewById(R.id.profile_name);
            holder.valueView = (TextView)v.findViewById(R.id.profile_value);
            // Saved before any recolouring, so that the else branch can restore the original name
            // colours on a recycled header row.
            holder.nameColors = holder.nameView.getTextColors();
            
            v.setTag(holder);

            // The application context must be a GameApplication, or this cast throws
            // ClassCastException.
            holder.nameView.setTypeface(((GameApplication)context.getApplicationContext()).getRegularTypeface());
            holder.valueView.setTypeface(((GameApplication)context.getApplicationContext()).getSemiBoldTypeface());
        } else {
        	holder = (ViewHolder)v.getTag();
        }        
        
        holder.nameView.setText(profileEntry.getName());
        
        // getValue must not return null, or equals throws; only an exact empty string produces a
        // header row.
        if(profileEntry.getValue().equals("")) {
        	holder.valueView.setVisibility(View.GONE);
        	holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
        	v.setBackgroundColor(context.getResources().getColor(R.color.orange3));
        } else {
        	// A recycled header row arrives with its value hidden, a white name and an orange
        	// background, so all three are reset here.
        	holder.nameView.setTextColor(holder.nameColors);
        	holder.valueView.setText(profileEntry.getValue());
        	holder.valueView.setVisibility(View.VISIBLE);
        	v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
        
        return v;
    }
    private final class ViewHolder {
        public TextView nameView;
        public TextView valueView;
        public ColorStateList nameColors;
    }
}
