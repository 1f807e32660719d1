/*
 * Parcelable list entry that carries an index, a kind that chooses its row type, a page and a
 * name.
 */
package com.dalvevio.keepingquran.adapter;

import android.os.Parcel;
import android.os.Parcelable;

public class SurhListe implements Parcelable {
	public int index = 0;
	public int kind = 0;
	public int page;
	public String name;

	/**
	 * The single constructor reads every field from a Parcel, which is how CREATOR builds
	 * instances.
	 */
	public SurhListe(Parcel p) {
		readFromParcel(p);
	}

	public static final Parcelable.Creator<SurhListe> CREATOR = new Parcelable.Creator<SurhListe>() {
		public SurhListe createFromParcel(Parcel p) {
			return new SurhListe(p);
		}

		public SurhListe[] newArray(int size) {
			return new SurhListe[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Write order must match readFromParcel exactly: index, kind, page, then name.
		p.writeInt(index);
		p.writeInt(kind);
		p.writeInt(page);
		p.writeString(name);
	}

	private void readFromParcel(Parcel p) {
		index = p.readInt();
		kind = p.readInt();
		page = p.readInt();
		name = p.readString();
	}

}
