package com.calralia.mlist.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.calralia.mlist.model.ListItem;

/**
 * Parcelable copy of a {@link ListItem} with some additional state.
 */
public class ParcelableState extends ListItem implements Parcelable {

    private boolean newItem;
    public int position;
	public int listId;
	
	public ParcelableState() {
		newItem = true;
	}
	
	protected ParcelableState(Parcel source) {
		
		// The array lengths and the field order must match writeToParcel exactly: 3 strings, 2
		// doubles, 6 ints, then the id. Each read fills an array of the same length.
		String[] strings = new String[3];
        double[] doubles = new double[2];
        int[] ints = new int[6];
        source.readStringArray(strings);
        source.readDoubleArray(doubles);
        source.readIntArray(ints);
        id = source.readLong();
        // copy text parts
        this.name = strings[0];
        this.category = strings[1];
        this.totalText = strings[2];
        // copy double parts
        this.quantity = doubles[0];
        this.price = doubles[1];
        // copy int parts
        this.newItem = ints[0] == 1;
        this.position = ints[1];
        this.type = ints[2];
        this.quantityUnit = ints[3];
        this.priceUnit = ints[4];
        this.listId = ints[5];
	}

    /**
     * totalText, position and listId are not copied. newItem keeps its field default of false,
     * unlike the no-arg constructor.
     */
    public ParcelableState(ListItem item) {
        this.id = item.id;
        this.name = item.name;
        this.type = item.type;
        this.category = item.category;
        this.quantity = item.quantity;
        this.price = item.price;
        this.quantityUnit = item.quantityUnit;
        this.priceUnit = item.priceUnit;
    }

    /**
     * Returns the newItem flag, which is true by default only for the no-arg constructor.
     */
    public boolean isNewItem() {
        return newItem;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{name, category, totalText});
        dest.writeDoubleArray(new double[]{quantity, price});
		dest.writeIntArray(new int[]{newItem ? 1 : 0, position, type, this.quantityUnit, this.priceUnit, listId});
        dest.writeLong(id);
	}

	public static final Parcelable.Creator<ParcelableState> CREATOR = new Parcelable.Creator<ParcelableState>() {
		 
        @Override
        public ParcelableState createFromParcel(Parcel source) {
            return new ParcelableState(source);
        }
 
        @Override
        public ParcelableState[] newArray(int size) {
            return new ParcelableState[size];
        }
    };
}
